/*
 * Updates one transfer record in recharge_card_give, matched by record number and card id. It sets
 * the counterpart card number and, when supplied, the give status.
 */
package com.quatatec.serviceImpl;

import com.quatatec.interfaces.BaseInterface;
import com.quatatec.util.jdbc.QueryEngine;
import com.quatatec.util.tools.ResultUtil;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 *修改储值卡转赠流水记录的转赠/受赠人卡号及give_status状态
 */
@Service
public class UpdateRechargeCardGiveServiceImpl implements BaseInterface {
	
	private Logger logger = LoggerFactory.getLogger(UpdateRechargeCardGiveServiceImpl.class);
	@Override
	public String handle(String procedureName, String brand, String params) throws Exception {
		logger.info("updateRechargeCardGive-----》params:" + params);
		JSONObject inObject = new JSONObject(params);
		String rechargeCardId = inObject.optString("rechargeCardId");
		// getString, unlike optString, throws JSONException when giveOrReceiveCard or recordNo is
		// missing, so both are required.
		String giveOrReceiveCard = inObject.getString("giveOrReceiveCard");
		String recordNo = inObject.getString("recordNo");
		// giveStatus stays null when the key is absent, and IFNULL in the update then keeps the
		// stored give_status.
		Integer giveStatus=null;
		if(inObject.has("giveStatus")){
		  giveStatus =  inObject.getInt("giveStatus");
		}
		String isExistsSql = " select count(1) from recharge_card_give t where t.RECORD_NO = ?";
		// This check matches RECORD_NO only, while the update also requires recharge_card_id to
		// match. A known record number with a different card id passes here, then updates zero
		// rows and returns -1.
		int count = QueryEngine.queryCount(isExistsSql, new Object[]{recordNo});
		if(count < 1){
			return ResultUtil.disposeResult("-1","该流水号不存在,更新转赠记录失败").toString();
		}
		String updateMoneySql = "update recharge_card_give t set t.give_or_receive_card = ?,t.give_status = IFNULL(?, t.give_status), t.t_bizmd = sysdate() where t.recharge_card_id = ? and t.record_no = ?";
		int update = QueryEngine.doUpdate(updateMoneySql, new Object[]{giveOrReceiveCard,giveStatus,rechargeCardId,recordNo});
		if (update>0) {
			logger.info("更新 recharge_card_give 成功 ，储值卡号为:{},流水号:{},转赠/受赠人卡号:{}",rechargeCardId,recordNo,giveOrReceiveCard);
			return ResultUtil.disposeResult("0", "更新消储值卡转赠流水成功").toString();
		}
		return ResultUtil.disposeResult("-1", "更新消储值卡转赠流水失败").toString();
	}
}
