/*
 * Transfers a coupon between members. It validates the three codes, confirms that the coupon in
 * ipos_czk belongs to fromMemberCode, resolves the recipient's customer id from the phone number,
 * then rewrites the coupon's owner fields in one update. Each failed check returns a -1 result and
 * stops before any write.
 */
package com.quatatec.serviceImpl;

import com.quatatec.interfaces.BaseInterface;
import com.quatatec.util.jdbc.QueryEngine;
import com.quatatec.util.tools.ResultUtil;
import com.quatatec.util.tools.StringUtil;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class GiveCouponServiceImpl implements BaseInterface {

	private Logger logger = LoggerFactory.getLogger(GiveCouponServiceImpl.class);

	@Override
	public String handle(String token, String brand, String jsondata) throws Exception {
		JSONObject param = new JSONObject(jsondata);
		String couponCode = param.optString("couponCode");
		String toMemberCode = param.optString("toMemberCode");
		String fromMemberCode = param.optString("fromMemberCode");
		String description = param.optString("description");
		// phone is not checked for emptiness here; a phone with no ipos_customer match fails
		// later, at the customer lookup.
		String phone = param.optString("phone");
		if (StringUtil.isNull(couponCode)) {
			return ResultUtil.disposeResult("-1", "请输入couponCode参数").toString();
		}
		if (StringUtil.isNull(toMemberCode)) {
			return ResultUtil.disposeResult("-1", "请输入toMemberCode参数").toString();
		}
		if (StringUtil.isNull(fromMemberCode)) {
			return ResultUtil.disposeResult("-1", "请输入fromMemberCode参数").toString();
		}
		String searchSql = "select t.* from ipos_czk t where t.czkdm = ?";
		JSONObject couponJson = QueryEngine.queryJSONObject(searchSql, new Object[] { couponCode });
		if(couponJson == null || couponJson.length() == 0) {
			return ResultUtil.disposeResult("-1", "不存在:"+ couponCode +"这张券!" ).toString();
		}
		String vipId = couponJson.optString("vip_id");
		// Ownership compares fromMemberCode with the stored vip_id ignoring case, so the caller
		// must pass the vip_id value itself.
		if(!fromMemberCode.equalsIgnoreCase(vipId)) {
			return ResultUtil.disposeResult("-1", "券:"+ couponCode +"不属于:"+ fromMemberCode +"这个会员!" ).toString();
		}
		//根据手机号查询顾客id
		String queryCustomer = "select t.id from ipos_customer t where t.sj = ?";
		JSONObject customerJsonData = QueryEngine.queryJSONObject(queryCustomer,new Object[] {phone});
		if(customerJsonData == null || customerJsonData.length() == 0) {
			return ResultUtil.disposeResult("-1", "未查询到该手机号:"+ phone +"对应顾客ID!" ).toString();
		}
		//更新ipos_czk表券数据,会员卡号为toMemberCode,并将vip_id改为toMemberCode,手机号改为phone
		String updateSql = "update ipos_czk set gk_id = ?,vip_id = ?,sj = ? where czkdm = ?";
		// gk_id, vip_id and sj change together; an update count of 0 is reported as a failed
		// transfer.
		int i = QueryEngine.doUpdate(updateSql,new Object[] {customerJsonData.optString("id"),toMemberCode, phone, couponCode});
		if( i == 0) {
			return ResultUtil.disposeResult("-1", "券转赠失败!" ).toString();
		}
		return ResultUtil.disposeResult("0", "券转增成功").toString();
	}

}
