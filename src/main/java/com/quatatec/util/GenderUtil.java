/*
 * Converts gender codes between local, online and offline numberings through fixed switch tables,
 * each method returning a fallback code for any value it does not list.
 */
package com.quatatec.util;

/**
 * 性别工具类
 */
public class GenderUtil {

    /**
     * 性别编码转线上性别编码，未识别时返回 3
     */
    public static String transferGenderToOnline(String gender){
        // A switch on a null string throws NullPointerException, so callers of every method here
        // must pass a non-null value.
        switch (gender) {
            case "0":
                return "2";
            case "1":
                return "1";
            case "2":
                return "3";
            default:
                return "3";
        }
    }
    /**
     * 性别编码转线上性别编码（另一种对应关系），未识别时返回 3
     */
    public static String transferGenderToOnline2(String gender){
        // Swaps 0 and 1, so "0" gives "1" here but "2" in transferGenderToOnline.
        switch (gender) {
            case "0":
                return "1";
            case "1":
                return "0";
            case "2":
                return "3";
            default:
                return "3";
        }
    }
    /**
     * 中文性别名称转性别编码，未识别时返回 3
     */
    public static String transferGender(String gender){
        switch (gender) {
            case "男":
                return "2";
            case "女":
                return "1";
            case "未知":
                return "3";
            default:
                return "3";
        }

    }

    /**
     * 性别编码转线下性别编码，未识别时返回 2
     */
    public static String transferGenderToOffline(String gender){
        // Matches transferGenderToOnline2 except that "2" and unrecognized values give "2" instead
        // of "3".
        switch (gender) {
            case "0":
                return "1";
            case "1":
                return "0";
            case "2":
                return "2";
            default:
                return "2";
        }
    }

}
