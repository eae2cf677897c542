/*
 * Maps an online brand code to offline identifiers: a parenthesized list of series ids and a
 * card-number prefix. Both methods switch on the brand string, so a null brand throws
 * NullPointerException.
 */
package com.quatatec.util;

import com.quatatec.serviceImpl.LoginServiceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrandUtil {

    private static Logger logger = LoggerFactory.getLogger(LoginServiceImpl.class);

    /**
     * The ids are kept as ready-made parenthesized text, not as numbers.
     */
    private static final String BRAND_UNDERLINE_KAIYUN_ID = "(1,2)";

    private static final String BRAND_UNDERLINE_XIAN_ID = "(10,12,14)";

    private static final String BRAND_UNDERLINE_KAIYUN_VPDM = "KY";

    private static final String BRAND_UNDERLINE_XIAN_VPDM = "XA";

    private static final String BRAND_ONLINE_KAIYUN = "KY01";

    private static final String BRAND_ONLINE_XIAN = "XA01";

    //卡号前缀
    public static final String PREFIX = "Y";

    /**
     * 获取xl_id
     */
    public static String getBrandDm(String brand){
        String xl_id = null;
        // An unknown brand falls back to the KY01 list, so this method never returns null.
        switch (brand){
            case BRAND_ONLINE_KAIYUN:
                xl_id = BRAND_UNDERLINE_KAIYUN_ID;
                break;
            case BRAND_ONLINE_XIAN:
                xl_id = BRAND_UNDERLINE_XIAN_ID;
                break;
            default:
                xl_id = BRAND_UNDERLINE_KAIYUN_ID;
                break;
        }
        return xl_id;
    }

    /**
     * @Description: 获取vpdm卡号
     */
    public static String getBrandVpdm(String brand,String gkdm){
        String vpdm = null;
        // An unknown brand returns null. For example, brand "XA01" with gkdm "123" gives "XA123".
        switch (brand) {
            case BRAND_ONLINE_KAIYUN:
                vpdm = BRAND_UNDERLINE_KAIYUN_VPDM + gkdm;
                break;
            case BRAND_ONLINE_XIAN:
                vpdm = BRAND_UNDERLINE_XIAN_VPDM + gkdm;
                break;
            default:
                break;
        }
        return vpdm;
    }
}
