/*
 * Routes a method name to the Spring bean that handles it. The static block fills the map once,
 * when the class is first initialized, with one bean per ConnectConstant code fetched through
 * SpringUtil. Those beans must therefore be available at that moment. After that, lookups only
 * read the map.
 */
package com.quatatec.util;

import com.quatatec.interfaces.BaseInterface;
import com.quatatec.serviceImpl.AdjustintegralServiceImpl;
import com.quatatec.serviceImpl.CancelUseCouponServiceImpl;
import com.quatatec.serviceImpl.GiveCouponServiceImpl;
import com.quatatec.serviceImpl.LoginServiceImpl;
import com.quatatec.serviceImpl.ModifyMemberGradeServiceImpl;
import com.quatatec.serviceImpl.OpencardServiceImpl;
import com.quatatec.serviceImpl.SingleCouponBindServiceImpl;
import com.quatatec.serviceImpl.SingleCouponServiceImpl;
import com.quatatec.serviceImpl.UpdateUserinfoServiceImpl;
import com.quatatec.serviceImpl.UseCouponServiceImpl;

import java.util.HashMap;

public class ConnectFactory {

    /**
     * Keys are the ConnectConstant strings. Values are the beans fetched during class
     * initialization, reused for every request.
     */
    private static HashMap<String, BaseInterface> map = new HashMap<String, BaseInterface>();

    static{
        map.put(ConnectConstant.LOGIN, SpringUtil.getBean(LoginServiceImpl.class));
        map.put(ConnectConstant.OPENCARD, SpringUtil.getBean(OpencardServiceImpl.class));
        map.put(ConnectConstant.UPDATEUSERINFO, SpringUtil.getBean(UpdateUserinfoServiceImpl.class));
        map.put(ConnectConstant.ADJUSTINTEGRAL, SpringUtil.getBean(AdjustintegralServiceImpl.class));
        map.put(ConnectConstant.SINGLECOUPIN, SpringUtil.getBean(SingleCouponServiceImpl.class));
        map.put(ConnectConstant.USECOUPIN, SpringUtil.getBean(UseCouponServiceImpl.class));
        map.put(ConnectConstant.GIVECOUPON, SpringUtil.getBean(GiveCouponServiceImpl.class));
        map.put(ConnectConstant.SINGLECOUPONBIND, SpringUtil.getBean(SingleCouponBindServiceImpl.class));
        map.put(ConnectConstant.CANCELUSECOUPON, SpringUtil.getBean(CancelUseCouponServiceImpl.class));
        map.put(ConnectConstant.MODIFYMEMBERGRADE, SpringUtil.getBean(ModifyMemberGradeServiceImpl.class));
    }

    /**
     * Returns null for any name that is not registered, including ConnectConstant.DEFAULT, so
     * callers must handle a missing service.
     */
    public static BaseInterface getServiceByMethodName(String methodName){
        return map.get(methodName);
    }
}
