package com.quatatec.util;

public class SerialNumberUtil {

    /**
     * @Description: 生成 传入一个前缀，连接符，序列号长度，数字，然后拼接到一起
     * @Param: prefix 前缀
     * @Param: joint 连接符
     * @Param: length 序列号长度
     * @Param: number 序列号数字
     * @return: 生成的编号
     */
    public static String getSerialNumber(String prefix,String joint,Integer length,Object number){

        StringBuilder patten = new StringBuilder();

        // For example, ("Y", "-", 6, 42) gives "Y-000042". Longer numbers are not cut, and a
        // non-integer number throws IllegalFormatConversionException.
        patten.append(prefix).append(joint).append("%0").append(length).append("d");

        return String.format(patten.toString(),number);
    }

}
