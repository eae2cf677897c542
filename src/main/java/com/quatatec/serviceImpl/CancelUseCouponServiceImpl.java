/*
 * Reverses a coupon redemption. It checks that the code exists in ipos_czkzcdmx through the coupon
 * query engine, then sets state to 2 on every matching row.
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
public class CancelUseCouponServiceImpl implements BaseInterface {

	private Logger logger = LoggerFactory.getLogger(CancelUseCouponServiceImpl.class);

	@Override
	public String handle(String token, String brand, String jsondata) throws Exception {
		JSONObject param = new JSONObject(jsondata);
		String couponCode = param.optString("couponCode");
		
		String countSql = "select count(0) from ipos_czkzcdmx w where czkdm = ?";
		// Only existence is checked; a coupon already in state 2, or in any other state, is
		// updated just the same.
		int count = QueryEngineCoupon.queryCount(countSql, new Object[] {couponCode});
		if(count == 0) {
			return ResultUtil.disposeResult("-1", "券:"+ couponCode +"不存在").toString();
		}
		// 撤销指定券的核销,将券状态更改为2
		String updateSql = "update ipos_czkzcdmx set state = 2 where czkdm = ?";
		QueryEngineCoupon.doUpdate(updateSql, new Object[] {couponCode});
		
		return ResultUtil.disposeResult("0", "券:"+ couponCode +"撤销核销成功").toString();
	}

}
