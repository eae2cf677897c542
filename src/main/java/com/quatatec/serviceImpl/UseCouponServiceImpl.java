/*
 * Marks a coupon as redeemed by setting state 5 on every ipos_czkzcdmx row with the given code.
 * Only couponCode affects the result.
 */
package com.quatatec.serviceImpl;

import com.quatatec.interfaces.BaseInterface;
import com.quatatec.util.jdbc.QueryEngineCoupon;
import com.quatatec.util.tools.ResultUtil;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class UseCouponServiceImpl implements BaseInterface {

    private Logger logger = LoggerFactory.getLogger(UseCouponServiceImpl.class);

    @Override
    public String handle(String procedureName, String brand, String params) throws Exception{
        JSONObject param = new JSONObject(params);
        String couponCode = param.optString("couponCode");
        param.optString("isMember");
        param.optString("memberCode");
        param.optString("orderNo");
        param.optString("description");

        String countSql = "select count(0) from ipos_czkzcdmx w where czkdm = ?";
        // Counting first tells an unknown code apart from one that is already redeemed, which the
        // update alone could not do.
        int count = QueryEngineCoupon.queryCount(countSql,new Object[]{couponCode});
        if(count == 0){
            return ResultUtil.disposeResult("-1","券:" + couponCode + "不存在").toString();
        }
        // The state <> 5 guard makes a repeat call affect zero rows, and that case is reported as
        // already redeemed rather than redeemed twice.
        String updateSql = "update ipos_czkzcdmx set state = 5 where czkdm = ? and state <> 5";
        if(QueryEngineCoupon.doUpdate(updateSql,new Object[]{couponCode}) == 0){
            return ResultUtil.disposeResult("-1","券:" + couponCode + "已核销").toString();
        }
        return ResultUtil.disposeResult("0","券:" + couponCode + "核销成功").toString();
    }

}
