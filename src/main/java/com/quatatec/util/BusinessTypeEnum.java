/*
 * Maps ten point-transaction kinds to a numeric code string and a Chinese display name, with
 * static lookups in both directions that scan values() in order. Each constant is one shared
 * instance, so the public setters change its fields for every caller and for later lookups.
 */
package com.quatatec.util;

public enum BusinessTypeEnum {

    /**
     * The constants use the two-argument constructor, so businessType stays null unless
     * setBusinessType is called.
     */
    BUSINESS_TYPE_100("1", "赠送"),
    BUSINESS_TYPE_101("2", "消费"),
    BUSINESS_TYPE_102("3", "退货"),
    BUSINESS_TYPE_103("4", "积分调整减积分"),
    BUSINESS_TYPE_104("5", "积分调整增积分"),
    BUSINESS_TYPE_105("6", "积分兑换"),
    BUSINESS_TYPE_106("7", "积分抵现"),
    BUSINESS_TYPE_107("8", "积分抵现返还"),
    BUSINESS_TYPE_108("9", "积分清零"),
    BUSINESS_TYPE_109("10", "赠送退回");
    private String businessType;
    private String integralType;
    private String integralTypeName;

    public String getIntegralType() {
        return integralType;
    }
    public void setIntegralType(String integralType) {
        this.integralType = integralType;
    }

    public String getIntegralTypeName() {
        return integralTypeName;
    }
    public void setIntegralTypeName(String integralTypeName) {
        this.integralTypeName = integralTypeName;
    }

    public String getBusinessType() {
        return businessType;
    }
    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    private BusinessTypeEnum(String integralType, String integralTypeName) {
        this.integralType = integralType;
        this.integralTypeName = integralTypeName;
    }

    private BusinessTypeEnum(String businessType, String integralType, String integralTypeName) {
        this.businessType = businessType;
        this.integralType = integralType;
        this.integralTypeName = integralTypeName;
    }

    public static String getIntegralType(String businessType) {
        for (BusinessTypeEnum c : BusinessTypeEnum.values()) {
            // Matches the argument against display names, not business types: "消费" returns "2",
            // and an unmatched or null argument returns null.
            if (c.integralTypeName.equals(businessType)) {
                return c.integralType;
            }
        }
        return null;
    }

    public static String getIntegralTypeName(String businessType) {
        for (BusinessTypeEnum c : BusinessTypeEnum.values()) {
            // The reverse lookup matches by code: "7" returns "积分抵现", and unknown codes give null.
            if (c.integralType.equals(businessType)) {
                return c.integralTypeName;
            }
        }
        return null;
    }
}
