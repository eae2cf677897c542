/*
 * Binds to an existing offline member found by phone and brand, optionally moves the member's
 * service store and guide, then returns the member's profile. The brand maps, through BrandUtil,
 * to a member code used both as the customer gkdm and as the card vpdm. It also maps to the store
 * attribute list that restricts the first lookup. Store and guide changes are written to
 * ipos_customer and ipos_vip before the profile query, so that query sees them.
 */
package com.quatatec.serviceImpl;

import com.quatatec.interfaces.BaseInterface;
import com.quatatec.util.BrandUtil;
import com.quatatec.util.DateUtils;
import com.quatatec.util.jdbc.QueryEngine;
import com.quatatec.util.tools.ResultUtil;
import com.quatatec.util.tools.StringUtil;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 绑卡接口业务处理类
 */
@Service
public class LoginServiceImpl implements BaseInterface {

	private Logger logger = LoggerFactory.getLogger(LoginServiceImpl.class);

	@Override
	public String handle(String token, String brand,String param){
		JSONObject jsonParam = new JSONObject(param);
		String openId = jsonParam.optString("openId", "");
		String unionId = jsonParam.optString("unionId", "");
		String phone = jsonParam.optString("phone", "");
		String openStoreCode = jsonParam.optString("openStoreCode", "");
		String openGuideCode = jsonParam.optString("openGuideCode", "");
		String source = jsonParam.optString("source", "");
		if(StringUtil.isNull(phone)) {
			return ResultUtil.disposeResult("-1", "手机号不能为空!").toString();
		}

		// A null or empty vpdm means BrandUtil has no code for this brand, and the call ends with
		// -1.
		String vpdm = BrandUtil.getBrandVpdm(brand, phone);
		if(StringUtil.isNull(vpdm)){
			return ResultUtil.disposeResult("-1", "只配置了【示例品牌A】，【示例品牌B】品牌，无法使用其他品牌").toString();
		}
		String brandDm = BrandUtil.getBrandDm(brand);
		logger.info("开始绑卡操作");
		logger.info("开始获取会员信息");
		// brandDm is joined straight after "a.sx1dm in", so getBrandDm must return a complete
		// parenthesised SQL list.
		String sql = "SELECT\n" + 
				"	b.dj_zd as 'c_openStoreId',\n" + 
				"	b.zd_id as 'c_serviceStoreId',\n" + 
				"	b.jddy_id as 'c_openGuideId',\n" + 
				"	b.dy_id as 'c_serviceGuideId',\n" + 
				"	v.zd_id as 'v_openStoreId',\n" + 
				"	v.sszd_id as 'v_serviceStoreId',\n" + 
				"	v.jsdy as 'v_serviceGuideId',\n" + 
				"	b.id as 'c_id',\n" + 
				"	v.id as 'v_id',\n" + 
				"	v.lb_id as 'v_lbid'\n" + 
				"FROM\n" + 
				"	ipos_vip v\n" + 
				"LEFT JOIN ipos_viplb c ON v.lb_id = c.id\n" + 
				"LEFT JOIN ipos_customer b ON v.gk_id = b.id\n" + 
				"LEFT JOIN com_base_kehu a ON v.sszd_id = a.id\n" + 
				"WHERE\n" +
				"a.sx1dm in\n"+brandDm+
				"	 and v.sj = ? and b.gkdm = ? and  v.vpdm= ?";
		// vpdm fills both the gkdm and the vpdm placeholders; no match returns code 8888, telling
		// the caller to open a new card.
		JSONObject vipId = QueryEngine.queryJSONObject(sql, new Object[] {phone,vpdm,vpdm});
		if(vipId == null) {
			return ResultUtil.disposeResult("8888", "线下没有会员,需要重新开卡").toString();
		}
		logger.info("获取会员信息:{}",vipId);
		String c_id = vipId.optString("c_id");
		String v_id = vipId.optString("v_id");
		// Store reassignment runs only when a store code is supplied; an unknown code returns -1
		// before any write.
		if(StringUtil.isNotNull(openStoreCode)) {
			//查询门店信息
			String storeSql = "select id from com_base_kehu w where w.khdm = ?";
			JSONObject storeJson = QueryEngine.queryJSONObject(storeSql, new Object[] {openStoreCode});
			if(storeJson == null) {
				return ResultUtil.disposeResult("-1", "门店:" + openStoreCode + "不存在").toString();
			}
			logger.info("更新服务门店信息:{}",storeJson);
			//更新ipos_customer,ipos_vip表服务门店信息
			String c_serviceStoreId = vipId.optString("c_serviceStoreId");
			String storeId = storeJson.optString("id"); 
			// Each table is updated only if its current id differs; a null column reads as an
			// empty string through optString, so it counts as different.
			if(!c_serviceStoreId.equals(storeId)) {
				logger.info("更新ipos_customer服务门店信息");
				String updateCustomerStoreSql = "update ipos_customer set zd_id = ? where id = ?";
				QueryEngine.doUpdate(updateCustomerStoreSql,new Object[] {storeId,c_id});
			}
			String v_serviceStoreId = vipId.optString("v_serviceStoreId");
			if(!v_serviceStoreId.equals(storeId)) {
				logger.info("更新ipos_vip服务门店信息");
				String updateVipStoreSql = "update ipos_vip set sszd_id = ? where id = ?";
				QueryEngine.doUpdate(updateVipStoreSql,new Object[] {storeId,v_id});
			}
		}
		// Guide handling mirrors the store block: ipos_customer.dy_id and ipos_vip.jsdy are each
		// set only when they differ.
		if(StringUtil.isNotNull(openGuideCode)) {
			//查询导购信息
			String guideSql = "select id from ipos_dianyuan w where w.dydm = ?";
			JSONObject guideJson = QueryEngine.queryJSONObject(guideSql, new Object[] {openGuideCode});
			if(guideJson == null) {
				// Store changes made above are not reverted by this early return.
				return ResultUtil.disposeResult("-1", "导购:" + openGuideCode + "不存在").toString();
			}
			logger.info("更新服务导购信息:{}",guideJson);
			//更新ipos_customer,ipos_vip表服务导购信息
			String guideId = guideJson.optString("id");
			String c_serviceGuideId = vipId.optString("c_serviceGuideId");
			if(!guideId.equals(c_serviceGuideId)) {
				logger.info("更新ipos_customer服务导购信息");
				String updateCustomerGuideSql = "update ipos_customer set dy_id = ? where id = ?";
				QueryEngine.doUpdate(updateCustomerGuideSql,new Object[] {guideId,c_id});
			}
			String v_serviceGuideId = vipId.optString("v_serviceGuideId");
			if(!guideId.equals(v_serviceGuideId)) {
				logger.info("更新ipos_vip服务导购信息");
				String updateVipGuideSql = "update ipos_vip set jsdy = ? where id = ?";
				QueryEngine.doUpdate(updateVipGuideSql,new Object[] {guideId,v_id});
			}
		}
		logger.info("开始查询所有会员信息");
		// Re-read after the updates with the same phone and vpdm, but without the brand filter, to
		// build the reply.
		String vipSql  = "SELECT\n" + 
				"	c.lbdm AS 'levelCode',\n" + 
				"	v.vpdm AS 'offlineCardNo',\n" + 
				"	v.dqjf AS 'countIntegral',\n" + 
				"	v.yxrq AS 'effectiveTime',\n" + 
				"	v.vpmc AS 'name',\n" + 
				"	b.xb AS 'gender',\n" + 
				"	v.sr1 AS 'birthday',\n" + 
				"	e1.region_name AS 'province',\n" + 
				"	e2.region_name AS 'city',\n" + 
				"	e3.region_name AS 'county',\n" + 
				"	b.dz AS 'address',\n" + 
				"	k1.khdm AS 'openStoreCode',\n" + 
				"	k2.khdm AS 'serviceStoreCode',\n" + 
				"	d1.dydm AS 'openGuideCode',\n" + 
				"	d2.dydm AS 'serviceGuideCode',\n" +
				"	v.Id AS 'erpId'\n" + 
				"FROM\n" + 
				"	ipos_vip v\n" + 
				"LEFT JOIN ipos_viplb c ON v.lb_id = c.id\n" + 
				"LEFT JOIN ipos_customer b ON v.gk_id = b.id\n" + 
				"LEFT JOIN com_base_kehu k1 ON b.dj_zd = k1.id\n" + 
				"LEFT JOIN com_base_kehu k2 ON b.zd_id = k2.id\n" + 
				"LEFT JOIN ipos_dianyuan d1 ON b.jddy_id = d1.id\n" + 
				"LEFT JOIN ipos_dianyuan d2 ON b.dy_id = d2.id\n" + 
				"LEFT JOIN region e1 ON e1.region_id = k2.PROVINCE_ID\n" + 
				"LEFT JOIN region e2 ON e2.region_id = k2.CITY_ID\n" + 
				"LEFT JOIN region e3 ON e3.region_id = k2.district_id\n" + 
				"WHERE\n" + 
				"	v.sj = ? and b.gkdm = ? and  v.vpdm= ?";
		JSONObject vipInfo = QueryEngine.queryJSONObject(vipSql, new Object[] {phone,vpdm,vpdm});
		logger.info("查询到的所有会员信息:{}",vipInfo);
		JSONObject resultJson = new JSONObject();
		// Keys are read back in lower case, unlike the aliases in the query.
		resultJson.put("levelCode", vipInfo.optString("levelcode"));
		resultJson.put("offlineCardNo", vipInfo.optString("offlinecardno"));
		resultJson.put("countIntegral", vipInfo.optString("countintegral"));
		// An empty date becomes the character '0'; otherwise the stored value is passed to
		// DateUtils.stampToYMD for formatting.
		resultJson.put("effectiveTime", StringUtil.isNull(vipInfo.optString("effectivetime")) ? '0' : DateUtils.stampToYMD(vipInfo.optString("effectivetime", "0")));
		resultJson.put("name", vipInfo.optString("name"));
		resultJson.put("gender", vipInfo.optString("gender"));
		resultJson.put("birthday", StringUtil.isNull(vipInfo.optString("birthday")) ? '0' : DateUtils.stampToYMD(vipInfo.optString("birthday", "0")));
		resultJson.put("address", vipInfo.optString("address"));
		// openStoreCode comes from b.dj_zd through k1, so it is the customer's opening store, not
		// the service store that may have just changed.
		resultJson.put("openStoreCode", vipInfo.optString("openstorecode"));
		resultJson.put("openGuideCode", vipInfo.optString("openguidecode"));
		resultJson.put("erpId", vipInfo.optString("erpid"));
		
		return ResultUtil.disposeResult("0", "绑卡成功", resultJson).toString();
	}

}
