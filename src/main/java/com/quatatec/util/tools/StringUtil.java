/*
 * Blank checks through toString on any object: null and "  " both count as empty, so valueOf(" ",
 * "x") returns "x".
 */
package com.quatatec.util.tools;

/**
 * 字符串工具类
 */
public class StringUtil {

    /**
     * null 或去掉空白后为空的文本视为空
     */
    public static boolean isNull(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotNull(Object value) {
        return !isNull(value);
    }

    /**
     * 为空时返回默认值
     */
    public static String valueOf(String value, String defaultValue) {
        return isNull(value) ? defaultValue : value;
    }
}
