/*
 * Opens an offline membership card from a JSON request. It resolves the card level, and optionally
 * the opening store and guide, from their codes. It then writes a customer row, but only when none
 * exists for the phone and derived card number, followed by a membership row and an opening log
 * row. Finally it reads the new membership back through joins to build the response. A lookup that
 * finds nothing returns a "-1" result before any insert runs. New customer and membership rows
 * copy some columns from fixed template rows, so those rows must exist for the INSERT ... SELECT
 * statements to add anything.
 */
package com.quatatec.serviceImpl;

import com.quatatec.common.ApiException;
import com.quatatec.interfaces.BaseInterface;
import com.quatatec.util.BrandUtil;
import com.quatatec.util.DateUtils;
import com.quatatec.util.jdbc.QueryEngine;
import com.quatatec.util.tools.ResultUtil;
import com.quatatec.util.tools.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;


@Service
public class OpencardServiceImpl implements BaseInterface {
	private Logger logger =LoggerFactory.getLogger(OpencardServiceImpl.class);
	@Override
	public String handle(String procedureName,String brand, String params) throws Exception {
		JSONObject param = new JSONObject(params);
		String openId = param.optString("openId", "");
		String unionId = param.optString("unionId", "");
		String phone = param.optString("phone", "");
		String name = param.optString("name", "");
		String levelCode = param.optString("levelCode", "");
		String gender = param.optString("gender", "");
		String birthday = param.optString("birthday", "");
		String openStoreCode = param.optString("openStoreCode", "");
	    String openGuideCode = param.optString("openGuideCode", "");
		String province = param.optString("province", "");
		String city = param.optString("city", "");
		String county = param.optString("county", "");
		String address = param.optString("address", "");
		String effectiveTime = param.optString("effectiveTime", "");
		String source = param.optString("source", "");
		String email = param.optString("email", "");
		// When no store or guide code is sent, these "0" defaults stay in place, so the store,
		// organisation and guide ids written below are then "0".
		String storeId = "0";
		String guideId = "0";
		String orgId="0";
		String storeName= "";
		// The level code is looked up first, so an unknown code returns "-1" before anything is
		// written.
		String vipTypeSql="select id,xl_id,zk from ipos_viplb where lbdm = ?";
		JSONObject vipTypeJson=QueryEngine.queryJSONObject(vipTypeSql, levelCode);
		if(vipTypeJson==null){
			return ResultUtil.disposeResult("-1", "会员卡:"+levelCode+"不存在").toString();
		}
		logger.info("查询会员卡code信息:{}",vipTypeJson);
		if(StringUtil.isNotNull(openStoreCode)){
			String storeSql="select id,pid from com_base_kehu w where w.khdm = ?";
			JSONObject storeJson=QueryEngine.queryJSONObject(storeSql, openStoreCode);
			if(storeJson==null){
				return ResultUtil.disposeResult("-1", "门店:"+openStoreCode+"不存在").toString();
			}
			logger.info("获取开卡门店信息:{}",storeJson);
			storeId=storeJson.optString("id");
			// The store's pid is used as the organisation id. It is written to org_id of the
			// customer and to both org_id and ssorg_id of the membership.
			orgId=storeJson.optString("pid");
		}
		if(StringUtil.isNotNull(openGuideCode)){
			String guideSql="select id from ipos_dianyuan w where w.dydm = ?";
			JSONObject guideJson=QueryEngine.queryJSONObject(guideSql, openGuideCode);
			if(guideJson==null){
				return ResultUtil.disposeResult("-1", "导购:"+openGuideCode+"不存在").toString();
			}
			logger.info("获取开卡导购信息:{}",guideJson);
			guideId=guideJson.optString("id");
		}
		String vp_id = vipTypeJson.optString("id");
		String xl_id = vipTypeJson.optString("xl_id");
		// The card number is derived from brand and phone. It serves as the customer code and,
		// derived again below, as the membership vpdm.
		String gkdm = BrandUtil.getBrandVpdm(brand,phone);
		logger.info("获取卡号信息:{}",gkdm);
		// Matches an existing customer by phone and card number. Whether a row comes back decides
		// between inserting a customer and reusing one below.
		String queryCustomerCountSql="select * from ipos_customer where sj = ? and gkdm = ?";
		JSONObject customerJson =QueryEngine.queryJSONObject(queryCustomerCountSql, phone,gkdm);
		String gkmc=name;
		String gkmc2=name;
		String dj_zd=storeId;
		String zd_id=storeId;
		String jddy_id=guideId;
		String dy_id=guideId;
		// Gender mapping: "1" becomes "0", and any other value, including an empty one, becomes
		// "1".
		String xb="1".equals(gender)?"0":"1";
		// The one birthday input feeds two stored forms: sr1 through ymdToStamp and birth through
		// ymdToM_d.
		String sr1=DateUtils.ymdToStamp(birthday);
		String yb="";
		String sj=phone;
		String dh=phone;
		String birth=DateUtils.ymdToM_d(birthday);
		String dz=address;
		Long customerId=null;
		if(customerJson==null) {
			logger.info("新增ipos_customer表信息");
			// qy_id and vip are copied from the template customer row with id 1
			String insertCustomerSql="insert into ipos_customer(gkdm,gkmc,gkmc2,qy_id,org_id,dj_zd,zd_id,jddy_id,dy_id,vip,xb,sr1,yb,sj,dh,birth,dz,jdrq)select ?,?,?,qy_id,?,?,?,?,?,vip,?,?,?,?,?,?,?,UNIX_TIMESTAMP() from ipos_customer where id = 1";
			// The value returned by doInsert is kept as the customer id and later becomes both pid
			// and gk_id of the membership.
			customerId = QueryEngine.doInsert(insertCustomerSql, gkdm,gkmc,gkmc2,orgId,dj_zd,zd_id,jddy_id,dy_id,xb,sr1,yb,sj,dh,birth,dz);
		}else {
			// An existing customer keeps its own id and stored gkdm, and both then go into the
			// membership and log rows.
			customerId=customerJson.optLong("id");
			gkdm=customerJson.optString("gkdm");
		}

		logger.info("新增ipos_vip表信息");
		// status is fixed to 1, qy and fklx_id are copied from membership row 5, lastchanged is
		// now(), and syfw and jfsyfw are 0. The 21 placeholders are filled in the exact order of
		// the argument list below.
		String insertVipSql="insert into ipos_vip\n" +
				"\t\t(pid,vpdm,vpmc,xl_id,lb_id,gk_id,org_id,ssorg_id,zd_id,\n" +
				"\t\t`status`,qy,qyrq,dqjf,jdrq,bz,lastchanged,zddm,\n" +
				"\t\tgkdm,fklx_id,sj,sr1,birth,sszd_id,zk,jsdy,syfw,jfsyfw)\n" +
				"select ?,?,?,?,?,?,?,?,?,\n" +
				"\t\t1,qy,?,?,?,?,now(),?,\n" +
				"\t\t?,fklx_id,?,?,?,?,?,?,0,0\n" +
				" from ipos_vip where id = 5";
		String pid=customerId+"";
		String vpdm = BrandUtil.getBrandVpdm(brand,phone);
		String vpmc = name;
		String lb_id = vipTypeJson.optString("id");
		String gk_id=pid;
		// Opening date in whole seconds since the epoch, reused as jdrq.
		String qyrq = System.currentTimeMillis()/1000L+"";
		String dqjf="0";
		String jdrq=qyrq;
		String bz="新建顾客时同步生成By WeChat";
		String zddm=openStoreCode;
		String sszd_id = storeId;
		String zk = vipTypeJson.optString("zk");
		String jsdy=guideId;
		// orgId is passed twice, for org_id and ssorg_id, and zd_id and sszd_id both carry the
		// store id. The returned value is the membership id used by the log row.
		long vipId = QueryEngine.doInsert(insertVipSql,pid, vpdm, vpmc, xl_id, lb_id, gk_id, orgId, orgId, zd_id, qyrq, dqjf, jdrq, bz, zddm, gkdm, sj, sr1, birth, sszd_id, zk, jsdy);

		Date now = new Date();
	      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String nowStr = dateFormat.format(now);
		// pid and vp_id both take the membership id, and xl_id is the literal '1'. The formatted
		// current time is converted to seconds by unix_timestamp for both Czsj and Yyrq.
		String insertLszSql="insert ipos_vplsz(pid,tn_id,vp_id,vpdm,vpmc,czmc,Czsj,Zddm,zd_id,Zdmc,Lastchanged,dy_id,xl_id,lb_id,Yyrq) values(?,'0',?,?,?,'开卡',unix_timestamp(?),?,?,?,now(),?,'1',?,unix_timestamp(?))";
		try {
			// storeName is still the empty string at this point, so Zdmc is stored empty.
			QueryEngine.doSave(insertLszSql,vipId,vipId,gkdm,vpmc,nowStr,zddm,storeId,storeName,guideId,lb_id,nowStr);
		} catch (Exception e) {
			logger.info("开卡新插记录出错");
			e.printStackTrace();
			// A failed log insert reaches the caller as ApiException, not as a "-1" result.
			throw new ApiException("开卡新插记录失败！");
		}

		String vipSql="SELECT\n" +
				"\tc.lbdm AS 'levelCode',\n" +
				"\tv.vpdm AS 'offlineCardNo',\n" +
				"\tv.dqjf AS 'countIntegral',\n" +
				"\tv.yxrq AS 'effectiveTime',\n" +
				"\tv.vpmc AS 'name',\n" +
				"\tb.xb AS 'gender',\n" +
				"\tv.sr1 AS 'birthday',\n" +
				"\te1.region_name AS 'province',\n" +
				"\te2.region_name AS 'city',\n" +
				"\te3.region_name AS 'county',\n" +
				"\tb.dz AS 'address',\n" +
				"\tk1.khdm AS 'openStoreCode',\n" +
				"\tk2.khdm AS 'serviceStoreCode',\n" +
				"\td1.dydm AS 'openGuideCode',\n" +
				"\td2.dydm AS 'serviceGuideCode',\n" +
				"\tv.Id AS 'erpId'\n" +
				"FROM\n" +
				"\tipos_vip v\n" +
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
				"\tv.sj = ? and b.gkdm = ? and  v.vpdm= ?";
		// gkdm is bound twice, matching both the customer code and the membership card number,
		// together with the phone.
		JSONObject vipInfo = QueryEngine.queryJSONObject(vipSql, phone,gkdm,gkdm);
		logger.info("查询品牌下会员信息:{}",vipInfo);
		JSONObject resultJson=new JSONObject();
		if(StringUtil.isNotNull(resultJson)){
			// Keys are read in lower case although the SQL aliases are camelCase, so these reads
			// depend on the row keys coming back lower-cased. A missing key gives an empty string
			// from optString.
			resultJson.put("levelCode",vipInfo.optString("levelcode"));
			resultJson.put("offlineCardNo",vipInfo.optString("offlinecardno"));
			resultJson.put("countIntegral",vipInfo.optString("countintegral"));
			resultJson.put("effectiveTime",vipInfo.optString("effectivetime"));
			resultJson.put("name",vipInfo.optString("name"));
			resultJson.put("gender",vipInfo.optString("gender"));
			resultJson.put("birthday",vipInfo.optString("birthday"));
			resultJson.put("address",vipInfo.optString("address"));
			resultJson.put("openStoreCode",vipInfo.optString("openstorecode"));
			resultJson.put("openGuideCode",vipInfo.optString("openguidecode"));
			resultJson.put("erpId",vipInfo.optString("erpid"));
			// firstandingCheck is always "0", and phone echoes the request value rather than a
			// stored one.
			resultJson.put("firstandingCheck","0");
			resultJson.put("phone",phone);
		}
		// Success carries code "0" along with the assembled member fields.
		return ResultUtil.disposeResult("0", "线下会员开卡成功", resultJson).toString();

	}
}
