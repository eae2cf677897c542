/*
 * Records a stored-value card consumption from a JSON request and adjusts the card's balances.
 * When midConsumeId is not "0" and a recharge_card_consume row with that id exists, the row is
 * rewritten with the new card, amounts, times and order number. Then, if the card exists, its
 * principal and gift balances are increased by changeAmount and changeGiveAmount. Otherwise,
 * including when midConsumeId is "0" or matches no row, a new consume row is inserted and the card
 * balances stay untouched. Results come back as ResultUtil.disposeResult strings with code "0" or
 * "-1".
 */
package com.quatatec.serviceImpl;

import com.quatatec.interfaces.BaseInterface;
import com.quatatec.util.jdbc.QueryEngine;
import com.quatatec.util.tools.ResultUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 修改，新增消费记录信息
 */
@Service
public class UpdateConsumeRecordImpl implements BaseInterface {

	private Logger logger = LoggerFactory.getLogger(UpdateConsumeRecordImpl.class);
	@Override
	public String handle(String procedureName, String brand, String params) throws Exception {
		logger.info("updateconsumerecord-----》params:" + params);
		JSONObject inObject = new JSONObject(params);
		String debitCardNo = inObject.optString("debitCardNo");//储值卡号
		inObject.optString("orderNo");
		String orderTime=inObject.optString("orderTime");//日期
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
        // orderTime is read as epoch milliseconds and formatted in the JVM's default time zone,
        // e.g. 0 becomes 1970-01-01 00:00:00 under UTC. An empty or non-numeric orderTime makes
        // Long.parseLong throw before the card number is validated.
        String orderTimeDate = sdf.format(new Date(Long.parseLong(orderTime)));
		
		int type = inObject.optInt("type");//类型
		BigDecimal changeAmount = inObject.optBigDecimal("changeAmount",new BigDecimal(0));//变更金额
		BigDecimal changeGiveAmount = inObject.optBigDecimal("changeGiveAmount",new BigDecimal(0));//变更赠送金额
		inObject.optString("flagInterface","");
		// These values are stored as given in CURRENT_AMOUNT and CURRNENT_GIVE_AMOUNT; nothing
		// here derives them from the card balance.
		BigDecimal rechargeMoneySum =  inObject.optBigDecimal("currentAmount",BigDecimal.valueOf(0));
		BigDecimal giveAmountSum =  inObject.optBigDecimal("currnentGiveAmount",BigDecimal.valueOf(0));
		//中间表id
		String midConsumeId=inObject.optString("midConsumeId");
		//新订单号
		String newOrderNo=inObject.optString("newOrderNo");
		
		if (StringUtils.isEmpty(debitCardNo)) {
			logger.info("新增消费记录信息失败，储蓄卡号不能为空");
			return ResultUtil.disposeResult("-1","储蓄卡号不能为空!").toString();
		}
		// An absent midConsumeId reads as an empty string, which is not "0", so it still takes the
		// lookup path and falls through to the insert when no row matches.
		if (!"0".equals(midConsumeId)) {//非0且记录已存在则修改
			
			String isOrderExistsSql = " select count(1) from recharge_card_consume where id = ?";
			int countOrder = QueryEngine.queryCount(isOrderExistsSql, new Object[]{midConsumeId});
			if (countOrder>0) {
				//修改RECHARGE_CARD_ID，changeAmount，changeGiveAmount,currentAmount,currnentGiveAmount
				String updateSql="update recharge_card_consume"
						+ " set RECHARGE_CARD_ID = ? , ORDER_TIME = ?,TYPE = ? ,CURRENT_AMOUNT = ?,CURRNENT_GIVE_AMOUNT = ?,"
						+ "AMOUNT = ?,"
						+ "GIVE_AMOUNT = ?,"
						+ "CONSUME_DATE= ?,"
						+ "T_BIZCR = sysdate(),T_BIZMD = sysdate(),order_no = ? where id = ?";
				// The formatted order time fills both ORDER_TIME and CONSUME_DATE, and newOrderNo
				// replaces the row's order_no.
				int update = QueryEngine.doUpdate(updateSql, new Object[] {	
						debitCardNo,orderTimeDate,type,rechargeMoneySum,giveAmountSum,changeAmount,changeGiveAmount,orderTimeDate,newOrderNo,midConsumeId
						});
				//根据储值卡号修改金额
				//判断储值卡是否存在
				String isExistsSqlCard = " select count(1) from recharge_card t where t.recharge_card_id = ?";
				int countCard = QueryEngine.queryCount(isExistsSqlCard, new Object[]{debitCardNo});
				if(countCard>0){
					//查询储蓄卡给定储蓄卡id的余额
					String queryMoneySql = "select t.amount,t.give_amount from recharge_card t where t.recharge_card_id = ? for update";
					JSONObject content = QueryEngine.queryJSONObject(queryMoneySql, new Object[]{debitCardNo});
					if(content != null && content.length() != 0){
						BigDecimal rechargeMoneyCount = content.optBigDecimal("amount",new BigDecimal(0));//原本金
						logger.info("储值卡原本金余额：" + rechargeMoneyCount);
						BigDecimal giveAmountCount = content.optBigDecimal("give_amount",new BigDecimal(0));//原赠送
						logger.info("储值卡原赠送金额：" + giveAmountCount);
						// The change is added, not assigned: a balance of 100 with changeAmount
						// -30 becomes 70, so a negative change reduces the card.
						BigDecimal rechargeMoneyTotal = rechargeMoneyCount.add(changeAmount);//现本金
						BigDecimal giveAmountTotal = giveAmountCount.add(changeGiveAmount);//现赠送金额
						// Absolute totals computed in Java are written back, so the new balance
						// depends on the values read just above.
						String updateMoneySql = "update recharge_card t set t.amount = ?,t.give_amount = ?,t.t_bizmd = sysdate() where t.recharge_card_id = ? ";
						int cardResult = QueryEngine.doUpdate(updateMoneySql, new Object[]{rechargeMoneyTotal,giveAmountTotal,debitCardNo});
						if (cardResult==0) {
							logger.info("更新储值卡金额失败");
							return ResultUtil.disposeResult("-1", "更新储值卡金额失败").toString();
						}
						logger.info("更新储值卡金额，储值卡号为：" + debitCardNo);
					}
					
				}
				// The consume row's update count decides the result. A missing card skips the
				// balance change but still reports success if the row was updated.
				if (update>0) {
					return ResultUtil.disposeResult("0", "修改消费记录成功").toString();
				}
				return ResultUtil.disposeResult("-1", "修改消费记录失败").toString();
			}
		}
		//正常消费流程插入数据
			String INSERT_CONSUME_RECORD= "insert into  recharge_card_consume "
					+ "(ID,ORDER_NO,TYPE,RECHARGE_CARD_ID,AMOUNT,GIVE_AMOUNT,T_BIZCR,T_BIZMD,VALID,CURRENT_AMOUNT,CURRNENT_GIVE_AMOUNT,ORDER_TIME,CONSUME_DATE) "
					+ "values (?,?,?,?,?,?,sysdate(),sysdate(),?,?,?,?,?)";
			 // midConsumeId is used as the new row's ID, so when midConsumeId is "0" the inserted
			 // ID is "0". VALID is set to 1.
			 int i = QueryEngine.doSave(INSERT_CONSUME_RECORD,new Object[]{midConsumeId,newOrderNo,type,debitCardNo,changeAmount,changeGiveAmount,1,rechargeMoneySum,giveAmountSum,orderTimeDate,orderTimeDate});
			if (i>0) {
				logger.info("插入到recharge_card_consume 成功");
				return ResultUtil.disposeResult("0", "新增消费记录成功").toString();
			}
			return ResultUtil.disposeResult("-1", "新增消费记录失败").toString();
	}
}
