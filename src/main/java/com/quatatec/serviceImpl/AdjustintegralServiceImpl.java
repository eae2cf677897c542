/*
 * Adjusts a member's point balance by a signed amount. It checks the card and the balance, writes
 * a points ledger row into ipos_vplsz, then overwrites dqjf in ipos_vip with the new total. The
 * new total is computed in Java from the balance read at the start, so the read, the insert and
 * the update must stay in that order.
 */
package com.quatatec.serviceImpl;

import com.quatatec.interfaces.BaseInterface;
import com.quatatec.util.jdbc.QueryEngine;
import com.quatatec.util.tools.ResultUtil;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AdjustintegralServiceImpl implements BaseInterface{

	Logger logger = LoggerFactory.getLogger(AdjustintegralServiceImpl.class);
	@Override
	public String handle(String token, String brands,
			String jsondata) {

		JSONObject param = new JSONObject(jsondata);
		//必要数据处理
		String orderBillNo = param.optString("orderBillNo", "");
		//会员卡号
		String offlineCardNo = param.optString("offlineCardNo","");
		//积分变动
		int changeIntegral = param.optInt("changeIntegral",0);
		//业务类型
		String changeType = param.optString("changeType","");
		String  businessType = param.optString("businessType","");
		String  detail = param.optString("detail","");
		// A zero change is rejected before any lookup, so no ledger row is written for it.
		if(changeIntegral == 0){
			return ResultUtil.disposeResult("-1", "积分为0时不允许新增积分流水" ).toString();
		}
		//判断卡号是否存在
		String vipSql = "select v.id,v.dqjf from ipos_vip v\n" + 
				"LEFT JOIN ipos_viplb c ON v.lb_id = c.id\n" + 
				"where v.vpdm = ? for update";
		// The row is read with FOR UPDATE; a null result means the card number matched no ipos_vip
		// row.
		JSONObject vipInfo = QueryEngine.queryJSONObject(vipSql,new Object[] {offlineCardNo});
		if(vipInfo == null){
			return ResultUtil.disposeResult("-1", "线下卡号不存在或已作废时不允许新增积分流水" ).toString();
		}
		logger.info("查询会员id及会员当前总积分:{}",vipInfo);
		int point = vipInfo.optInt("dqjf",0);
		String vipId = vipInfo.optString("id");
		logger.info("判断会员积分是否满足扣减");
		// Only deductions are checked: with dqjf 100, a change of -30 passes with a total of 70,
		// while -150 gives -50 and returns -3101.
		if(changeIntegral < 0 && point + changeIntegral < 0){
			return ResultUtil.disposeResult("-3101", "线下会员积分不足,线下积分为:" + point).toString();
		}
		//添加积分流水
		String insertPointSql = "insert into ipos_vplsz (vp_id,vpdm,vpmc,jfcz,czmc,czsj,zd_id,zddm,zdmc,jf,qmjf,yxjf,lastchanged,xl_id,lb_id,lxdj)SELECT\n" + 
				"	v.id,v.vpdm,v.vpmc,0,?,?,k2.id,k2.khdm,k2.khmc,\n" + 
				"	?,?,?,now(),c.xl_id,c.id,?\n" + 
				"FROM\n" + 
				"	ipos_vip v\n" + 
				"LEFT JOIN ipos_viplb c ON v.lb_id = c.id\n" + 
				"LEFT JOIN ipos_customer b ON v.gk_id = b.id\n" + 
				"LEFT JOIN com_base_kehu k1 ON b.dj_zd = k1.id\n" + 
				"LEFT JOIN com_base_kehu k2 ON b.zd_id = k2.id\n" + 
				"LEFT JOIN ipos_dianyuan d1 ON b.jddy_id = d1.id\n" + 
				"LEFT JOIN ipos_dianyuan d2 ON b.dy_id = d2.id\n" + 
				"WHERE\n" + 
				"	v.id = ?";
		String czmc = detail;
		//获取当前秒数
		String czsj = System.currentTimeMillis() / 1000 + "";
		String jf = changeIntegral + "";
		//当前积分加上变动积分,得到总积分
		String qmjf = point + changeIntegral + "";
		String yxjf = jf;
		// Parameters bind in placeholder order: czmc, czsj, jf, qmjf, yxjf, then orderBillNo into
		// lxdj and vipId into the WHERE. jfcz is fixed at 0, and yxjf always equals jf.
		long l = QueryEngine.doInsert(insertPointSql,new Object[] {czmc,czsj,jf,qmjf,yxjf,orderBillNo,vipId});
		logger.info("新增积分流水信息,获取ipos_vplsz主键:{}",l);
		String updateVipPoint = "update ipos_vip set dqjf = ? where id = ?";
		logger.info("更新ipos_vip表总积分");
		// Written after the insert using qmjf from above, so the stored balance matches the ledger
		// row's qmjf.
		QueryEngine.doUpdate(updateVipPoint, new Object[] {qmjf,vipId});
		JSONObject resultJson = new JSONObject();
		resultJson.put("changeIntegral", changeIntegral);
		resultJson.put("offlineCardNo", offlineCardNo);
		resultJson.put("docNo", orderBillNo);
		//积分调整id
		resultJson.put("integralAdjustId", l);
		return ResultUtil.disposeResult("0", "积分调整成功", resultJson ).toString();
	}

}
