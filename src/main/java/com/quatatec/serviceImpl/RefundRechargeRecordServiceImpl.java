/*
 * Handles a stored-value card refund request sent as a JSON string. It first checks the card
 * number and member ID, then confirms the card row exists in recharge_card. A status of "0" or "1"
 * only writes that value into the card's card_status and returns. Any other status inserts a row
 * into recharge_card_refund, then reads the card's principal and gift balances and, if both cover
 * the requested amounts, subtracts them and sets card_status to '1'. Every outcome is the string
 * form of a ResultUtil.disposeResult object with code "0" or "-1".
 */
package com.quatatec.serviceImpl;

import com.quatatec.interfaces.BaseInterface;
import com.quatatec.util.jdbc.QueryEngine;
import com.quatatec.util.tools.ResultUtil;

import java.math.BigDecimal;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
* 新增退款记录信息（当状态=0/1时，仅修改相应会员储蓄卡状态）
*/
@Service
public class RefundRechargeRecordServiceImpl implements BaseInterface {

	private Logger logger = LoggerFactory.getLogger(RefundRechargeRecordServiceImpl.class);
	@Override
	public String handle(String procedureName, String brand, String params) throws Exception {
		logger.info("refundRechargeRecord-----》params:" + params);
		JSONObject inObject = new JSONObject(params);
		JSONObject result = null;
		String petCard = inObject.optString("petCard");
		String refundNo = inObject.optString("refundNo");
		String vipId = inObject.optString("vipId");
		String memberName  = inObject.optString("memberName");
		String memberPhone = inObject.optString("memberPhone");
		// A missing or non-numeric amount or giveAmount defaults to zero, so that balance is left
		// unchanged rather than the request failing.
		BigDecimal amount  = inObject.optBigDecimal("amount", new BigDecimal(0));
		BigDecimal giveAmount=inObject.optBigDecimal("giveAmount", new BigDecimal(0));
		String applyUser   = inObject.optString("applyUser");  //申请退款操作人
		String remark      = inObject.optString("remark");  //备注
		String refundFlowable=inObject.optString("status");//0申请退款：储蓄卡状态置为0 1驳回退款：储蓄卡状态置为1，其他值则新增退款记录
		if (StringUtils.isEmpty(petCard)) {
			logger.info("新增退款记录信息失败，储蓄卡号不能为空");
			return ResultUtil.disposeResult("-1","储蓄卡号不能为空!").toString();
		}
		if (StringUtils.isEmpty(vipId)) {
			logger.info("新增退款记录信息失败，会员ID不能为空");
			return ResultUtil.disposeResult("-1","会员ID不能为空!").toString();
		}
		if ("".equals(amount.toString()) || "".equals(giveAmount.toString())) {
			logger.info("新增退款记录信息失败，金额不能为空");
			return ResultUtil.disposeResult("-1","金额不能为空!").toString();
		}
		String isExistsSql = " select count(1) from recharge_card t where t.recharge_card_id = ?";
		// Existence is checked before branching on status, so the status-only updates and the
		// refund path both return -1 for an unknown card number.
		int count = QueryEngine.queryCount(isExistsSql, new Object[]{petCard});
		if(count < 1){
			return ResultUtil.disposeResult("-1","更新储值卡状态失败，为查询到相应储值卡记录").toString();
		}
		//仅修改相应会员储蓄卡card_status状态
		String updateRecCardSql = " update recharge_card t set t.card_status = ?,t.t_bizmd = sysdate() where t.recharge_card_id = ? ";
		// The status string itself is stored as card_status, e.g. status "0" stores 0 for the
		// card; these branches touch no balances and insert no refund row.
		if("0".equals(refundFlowable)){
			QueryEngine.doUpdate(updateRecCardSql, new Object[]{refundFlowable,petCard});
			return ResultUtil.disposeResult("0", "申请退款流程，更新储蓄卡状态不可用成功!").toString();
		}
		if("1".equals(refundFlowable)){
			QueryEngine.doUpdate(updateRecCardSql, new Object[]{refundFlowable,petCard});
			return ResultUtil.disposeResult("0", "驳回退款流程，更新储蓄卡状态可用成功!").toString();
		}
		//插入退款记录
		StringBuffer insertNoSql = new StringBuffer();
		insertNoSql.append(" INSERT INTO recharge_card_refund ( ");
		insertNoSql.append(" REFUND_NO,VIP_ID,NAME_VIP,MOBILE_VIP,RECHARGE_CARD_ID, ");
		insertNoSql.append(" AMOUNT,GIVE_AMOUNT,APPLY_USER,REFUND_DATE,REMARKS, ");
		insertNoSql.append(" T_BIZCR,T_BIZMD,VALID) ");
		insertNoSql.append(" VALUES(?,?,?,?,?, ");
		insertNoSql.append(" ?,?,?,sysdate(),?, ");
		insertNoSql.append(" sysdate(),sysdate(),'1') ");
		// i holds the insert count and is checked only at the end, after any balance deduction.
		int i = QueryEngine.doSave(insertNoSql.toString(), new Object[] {
				refundNo,vipId,memberName,memberPhone,petCard,
				amount,giveAmount,applyUser,remark
		});
		//查询储蓄卡给定储蓄卡id的余额
		String queryMoneySql = "select t.amount,t.give_amount from recharge_card t where t.recharge_card_id = ? for update";
		JSONObject content = QueryEngine.queryJSONObject(queryMoneySql, new Object[]{petCard});
		// If the SELECT returns no row, no deduction happens and the result depends only on the
		// insert count i.
		if(content != null && content.length() != 0){
			BigDecimal rechargeMoneyCount = content.optBigDecimal("amount",new BigDecimal(0));
			BigDecimal giveAmountCount = content.optBigDecimal("give_amount",new BigDecimal(0));
			logger.info("储值卡原本金余额：" + rechargeMoneyCount);//原本金
			logger.info("储值卡原赠送金额：" + giveAmountCount);//原赠送
			// compareTo returns -1 when the balance is smaller. With amount 100 and giveAmount 20,
			// a card holding 80 principal and 50 gift fails on the principal side and returns -1
			// without updating the card.
			if(rechargeMoneyCount.compareTo(amount) == -1 || giveAmountCount.compareTo(giveAmount) == -1){
				logger.info("储值卡原金额小于退款金额，无法退款！");
				return ResultUtil.disposeResult("-1", "储值卡原金额小于退款金额，无法退款!").toString();
			}
			// The subtraction runs in SQL against the current column values, and the same
			// statement sets card_status to '1'.
			String updateMoneySql = "update recharge_card t set t.amount = t.amount - ?,t.give_amount = t.give_amount - ?,t.card_status = '1',t.t_bizmd = sysdate() where t.recharge_card_id = ? ";
			QueryEngine.doUpdate(updateMoneySql, new Object[]{amount,giveAmount,petCard});
			logger.info("储值卡退款成功，储值卡号为：" + petCard);
		}
		if(i == 0){
			return ResultUtil.disposeResult("-1", "新增储值卡退款记录信息失败").toString();
		}else{
			return ResultUtil.disposeResult("0", "新增储值卡退款记录信息成功").toString();
		}

	}

}
