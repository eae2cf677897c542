/*
 * Holds the method-name strings that ConnectFactory uses as keys to choose the service for a
 * request. DEFAULT has no service registered there, so looking it up returns null.
 */
package com.quatatec.util;

//通信编码
public class ConnectConstant {
    public static final String LOGIN = "wx$login";

    public static final String DEFAULT = "default";

    //开卡
    public static final String OPENCARD = "wx$opencard";

    //修改会员资料
    public static final String UPDATEUSERINFO="wx$updateuserinfo";

    //调整会员积分
    public static final String ADJUSTINTEGRAL="wx$adjustintegral";

    //单张券下载
    public static final String SINGLECOUPIN="wx$singlecoupon";

    //核销
    public static final String USECOUPIN="wx$usecoupon";

    //赠券
    public static final String GIVECOUPON="wx$givecoupon";

    //绑定会员和单张券
    public static final String SINGLECOUPONBIND="wx$singlecouponbind";

    //取消核销
    public static final String CANCELUSECOUPON="wx$cancelusecoupon";

    //修改会员等级
    public static final String MODIFYMEMBERGRADE="wx$modifymembergrade";

}
