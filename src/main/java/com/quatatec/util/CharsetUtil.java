package com.quatatec.util;

/**
 * 说明：编码
 */
public class CharsetUtil {

    /**
     * 默认编码
     */
    public static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * 本地默认值
     */
    public static final String CURRENTCHARSET = System.getProperty("file.encoding");

}
