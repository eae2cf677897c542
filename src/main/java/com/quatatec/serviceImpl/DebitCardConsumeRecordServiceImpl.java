/*
 * Records one stored-value card transaction and applies it to that card's balances. The handler
 * parses a JSON request and rejects a blank card number. It treats an order number that is already
 * recorded as done, confirms the card exists, then reads the card's principal and bonus balances
 * under a row lock. Type 4 subtracts the changes, with a principal sufficiency check unless the
 * call comes from the adjustment path, and every other type adds them. It then inserts a consume
 * row holding the new balances and writes those same balances back onto the card.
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
 * 描述：储值卡消费扣款关联记录接口
 */
@Service
public class DebitCardConsumeRecordServiceImpl implements BaseInterface {
    private Logger logger = LoggerFactory.getLogger(DebitCardConsumeRecordServiceImpl.class);

    /**
     * Returns the JSON text built by ResultUtil: code "0" on success or when the order was already
     * recorded, and "-1" on any rejection or when the card update matched no row.
     */
    @Override
    public String handle(String procedureName, String brand, String params) throws Exception {
        logger.info("debitCardConsume-----》params:" + params);
        JSONObject inObject = new JSONObject(params);
        String debitCardNo = inObject.optString("debitCardNo");
        String orderNo = inObject.optString("orderNo");
        String orderTime = inObject.optString("orderTime");
        //将订单时间转为datetime格式存入
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // orderTime must be epoch milliseconds as text; a missing value becomes "" and
        // Long.parseLong throws, before any of the checks below run.
        String orderTimeDate = sdf.format(new Date(Long.parseLong(orderTime)));
        int type = inObject.optInt("type");
        BigDecimal changeAmount = inObject.optBigDecimal("changeAmount", new BigDecimal(0));
        BigDecimal changeGiveAmount = inObject.optBigDecimal("changeGiveAmount", new BigDecimal(0));
        String flagInterface = inObject.optString("flagInterface", "");

        //判断调用该接口时是否存在卡号
        if (StringUtils.isEmpty(debitCardNo)) {
            logger.info("新增消费记录信息失败，储蓄卡号不能为空");
            return ResultUtil.disposeResult("-1", "储蓄卡号不能为空!").toString();
        }

        //判断订单号是否重复计算
        String isOrderExistsSql = " select count(1) from recharge_card_consume where order_no = ?";
        int countOrder = QueryEngine.queryCount(isOrderExistsSql, new Object[]{orderNo});
        // A repeated order number returns success code "0" without touching balances, so a retried
        // order is not charged twice.
        if (countOrder > 0) {
            return ResultUtil.disposeResult("0", "消费记录已经存在").toString();
        }

        //验证卡号存在性
        String isExistsSql = " select count(1) from recharge_card t where t.recharge_card_id = ?";
        int count = QueryEngine.queryCount(isExistsSql, new Object[]{debitCardNo});
        if (count < 1) {
            return ResultUtil.disposeResult("-1", "未查询到该储蓄卡,新增消费记录失败").toString();
        }

        //取出该卡号的金额和赠送金额
        String queryMoneySql = "select t.amount,t.give_amount from recharge_card t where t.recharge_card_id = ? for update";
        // Inside a transaction, FOR UPDATE holds the card row until commit, so two concurrent
        // consumptions cannot both read the same balance before writing.
        JSONObject content = QueryEngine.queryJSONObject(queryMoneySql, new Object[]{debitCardNo});

        // Both totals start at zero and stay zero if the lookup returns nothing, and those zeros
        // are then what gets inserted and written to the card.
        BigDecimal rechargeMoneySum = new BigDecimal(0);
        BigDecimal giveAmountSum = new BigDecimal(0);
        if (content != null && content.length() != 0) {
            //原本余额
            BigDecimal rechargeMoneyCount = content.optBigDecimal("amount", new BigDecimal(0));
            logger.info("储值卡原本金余额：" + rechargeMoneyCount);
            //原赠送金额
            BigDecimal giveAmountCount = content.optBigDecimal("give_amount", new BigDecimal(0));
            logger.info("储值卡原赠送金额：" + giveAmountCount);
            if (type == 4) {
                // The adjustment path skips the check, so principal may go negative; the bonus
                // balance is not compared on either path and can also drop below zero.
                if (!"".equals(flagInterface) && "adjustRechargeCard".equals(flagInterface)) {
                    //卡调整接口不校验，余额可以扣成负数
                    logger.info("储值卡余额调整接口不校验，现有金额:{},消费金额:{}，可以扣成负数", rechargeMoneyCount, changeAmount);
                } else {
                    //交易
                    if (rechargeMoneyCount.compareTo(changeAmount) == -1) {
                        logger.info("现有金额小于消费金额，现有金额:{},消费金额:{}", rechargeMoneyCount, changeAmount);
                        return ResultUtil.disposeResult("-1", "现有金额小于消费金额").toString();
                    }
                }
                //相减
                rechargeMoneySum = rechargeMoneyCount.subtract(changeAmount);
                giveAmountSum = giveAmountCount.subtract(changeGiveAmount);
            } else {
                //相加
                rechargeMoneySum = rechargeMoneyCount.add(changeAmount);
                // Any type other than 4 adds, e.g. principal 100 plus changeAmount 30 gives 130.
                giveAmountSum = giveAmountCount.add(changeGiveAmount);
            }
        }

        //开始更新相关信息
        String INSERT_CONSUME_RECORD = "insert into  recharge_card_consume (ORDER_NO,TYPE,RECHARGE_CARD_ID,AMOUNT,GIVE_AMOUNT," +
                "CONSUME_DATE,T_BIZCR,T_BIZMD,VALID,CURRENT_AMOUNT,CURRNENT_GIVE_AMOUNT,ORDER_TIME) values (?,?,?,?,?," +
                "sysdate(),sysdate(),sysdate(),?,?,?,?)";
        // VALID is written as 1 and the three timestamps come from the database clock;
        // CURRENT_AMOUNT and CURRNENT_GIVE_AMOUNT store the balances after this change. The
        // insert's row count is only logged, and the card update runs either way.
        int i = QueryEngine.doSave(INSERT_CONSUME_RECORD, new Object[]{orderNo, type, debitCardNo, changeAmount,
                changeGiveAmount, 1, rechargeMoneySum, giveAmountSum, orderTimeDate});
        if (i > 0) {
            logger.info("插入到recharge_card_consume 成功");
        }
        //更新本卡的最后本金金额和赠送金额
        String updateMoneySql = "update recharge_card t set t.amount = ?,t.give_amount = ?,t.t_bizmd = sysdate() where t.recharge_card_id = ? ";
        // The balances are overwritten with the computed totals rather than incremented in SQL,
        // which is why the locked read above matters.
        int update = QueryEngine.doUpdate(updateMoneySql, new Object[]{rechargeMoneySum, giveAmountSum, debitCardNo});
        if (update > 0) {
            logger.info("更新 recharge_card 成功，储值卡号为:{},当前本金金额:{},当前赠送金额余额:{}", new Object[]{debitCardNo, rechargeMoneySum, giveAmountSum});
            return ResultUtil.disposeResult("0", "新增消费记录成功").toString();
        }
        // Reached when the update matched no card row.
        return ResultUtil.disposeResult("-1", "新增消费记录失败").toString();
    }
}
