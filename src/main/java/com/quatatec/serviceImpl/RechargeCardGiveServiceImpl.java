/*
 * Records a card transfer entry and applies it to one card's balances. The handler parses the JSON
 * request, rejects a blank card number or a record number already stored, then reads the card's
 * principal and bonus under a row lock. Type 1 subtracts the amounts after checking that both
 * balances cover them. Other types add them, and type 2 first creates the card with zero balances
 * when the lookup finds none. It then inserts a transfer row with the resulting balances and
 * writes them back to the card, also setting the validity date for type 2 when one was sent.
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
 * 功能描述 储值卡受赠清单-业务逻辑类
 */
@Service
public class RechargeCardGiveServiceImpl implements BaseInterface {
    private Logger logger = LoggerFactory.getLogger(RechargeCardGiveServiceImpl.class);

    /**
     * Returns ResultUtil's JSON text: "0" when the card update matched a row, "-1" on any
     * rejection or when no row was updated. Unlike the consume handler, a duplicate record number
     * is a "-1" rejection.
     */
    @Override
    public String handle(String procedureName, String brand, String params) throws Exception {
        logger.info("rechargeCardGive-----》params:" + params);
        JSONObject inObject = new JSONObject(params);
        int type = inObject.optInt("type");
        // giveStatus stays null when absent, so GIVE_STATUS is inserted as null rather than 0.
        Integer giveStatus = null;
        if(inObject.has("giveStatus")) {
            giveStatus = inObject.optInt("giveStatus");
        }
        String rechargeCardId = inObject.optString("rechargeCardId");
        BigDecimal amount = inObject.optBigDecimal("amount", new BigDecimal(0));
        BigDecimal giveAmount = inObject.optBigDecimal("giveAmount", new BigDecimal(0));
        String giveDate = inObject.optString("giveDate");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // giveDate must be epoch milliseconds; a missing value becomes "" and Long.parseLong
        // throws.
        giveDate = sdf.format(new Date(Long.parseLong(giveDate)));
        // getString throws JSONException when giveOrReceiveCard, recordNo or memberCardCode is
        // missing, so these three are required, unlike the has()-guarded fields.
        String giveOrReceiveCard = inObject.getString("giveOrReceiveCard");
        String recordNo = inObject.getString("recordNo");
        String validDate = null;
        if(inObject.has("validDate")) {
            // validDate is also epoch milliseconds and uses the same pattern; it stays null when
            // absent, and that decides which update runs later.
            Long validTime  = inObject.getLong("validDate");
            validDate = sdf.format(new Date(validTime));
        }
        String memberCardCode = inObject.getString("memberCardCode");
        String memberName = null;
        if(inObject.has("memberName")) {
            memberName = inObject.getString("memberName");
        }
        String memberPhone = null;
        if(inObject.has("memberPhone")) {
            memberPhone = inObject.getString("memberPhone");
        }

        //判断调用该接口时是否存在卡号
        if (StringUtils.isEmpty(rechargeCardId)) {
            logger.info("新增储值卡转赠信息失败，储蓄卡号不能为空");
            return ResultUtil.disposeResult("-1", "储蓄卡号不能为空!").toString();
        }
        //验证流水号存在性
        String isExistsSql = " select count(1) from recharge_card_give t where t.RECORD_NO = ?";
        int count = QueryEngine.queryCount(isExistsSql, new Object[]{recordNo});
        if (count > 0) {
            return ResultUtil.disposeResult("-1", "该流水号已存在,新增转赠记录失败").toString();
        }

        //取出该卡号的金额和赠送金额
        String queryMoneySql = "select t.amount,t.give_amount from recharge_card t where t.recharge_card_id = ? for update";
        // Inside a transaction, FOR UPDATE holds the card row until commit, so a concurrent
        // transfer waits instead of reading a stale balance.
        JSONObject content = QueryEngine.queryJSONObject(queryMoneySql, new Object[]{rechargeCardId});

        BigDecimal rechargeMoneySum = new BigDecimal(0);
        BigDecimal giveAmountSum = new BigDecimal(0);
        // Card creation happens only when the lookup returned null. The new card stores the member
        // code, name and phone from the request and starts at 0 and 0, so amount 50 and giveAmount
        // 10 make the totals 50 and 10.
        if (type == 2 && content == null) {
            //转赠的储值卡尚未开卡
            StringBuffer cardSaveNoSql = new StringBuffer();
            cardSaveNoSql.append(" insert into recharge_card (recharge_card_id,vip_id,name_vip,mobile_vip,amount,give_amount,");
            cardSaveNoSql.append(" card_status,t_bizcr,t_bizmd,valid,valid_date)");
            cardSaveNoSql.append(" values(?,?,?,?,?,?,");
            cardSaveNoSql.append(" '1',sysdate(),sysdate(),'1',?)");
            int j = QueryEngine.doSave(cardSaveNoSql.toString(), new Object[]{rechargeCardId, memberCardCode, memberName, memberPhone, 0, 0, validDate});
            // If the card insert affected no row, nothing else is written.
            if (j == 0) {
                return ResultUtil.disposeResult("-1", "新增储值卡记录信息失败").toString();
            }
            //原本余额
            BigDecimal rechargeAmountCount = new BigDecimal(0);
            //原赠送金额
            BigDecimal giveAmountCount = new BigDecimal(0);
            rechargeMoneySum = rechargeAmountCount.add(amount);
            giveAmountSum = giveAmountCount.add(giveAmount);
        }
        // After a card was just created, content is still null, so this block is skipped and the
        // totals from the creation branch stand.
        if (content != null && content.length() != 0) {
            //原本余额
            BigDecimal rechargeAmountCount = content.optBigDecimal("amount", new BigDecimal(0));
            logger.info("储值卡原本金余额：" + rechargeAmountCount);
            //原赠送金额
            BigDecimal giveAmountCount = content.optBigDecimal("give_amount", new BigDecimal(0));
            logger.info("储值卡原赠送金额：" + giveAmountCount);
            if (type == 1) {
                // Type 1 requires both balances to cover their amounts: with principal 50 and
                // bonus 10, a request of 20 and 15 is rejected because 10 is less than 15, even
                // though the principal would suffice.
                if (rechargeAmountCount.compareTo(amount) == -1 || giveAmountCount.compareTo(giveAmount) == -1) {
                    logger.info("现有金额小于变更本金金额，现有金额:{},变更本金金额:{}", rechargeAmountCount, amount);
                    return ResultUtil.disposeResult("-1", "现有金额小于变更本金金额").toString();
                }
                //相减
                rechargeMoneySum = rechargeAmountCount.subtract(amount);
                // Example: principal 50 and bonus 10 with a request of 20 and 5 leaves 30 and 5.
                giveAmountSum = giveAmountCount.subtract(giveAmount);

            } else {
                //相加
                rechargeMoneySum = rechargeAmountCount.add(amount);
                // Any type other than 1 adds, e.g. principal 50 plus amount 20 gives 70.
                giveAmountSum = giveAmountCount.add(giveAmount);
            }
        }
        //开始更新相关信息
        String INSERT_RECHARGE_RECORD = "insert into  recharge_card_give (TYPE,RECHARGE_CARD_ID,AMOUNT,GIVE_AMOUNT,GIVE_DATE,T_BIZCR,T_BIZMD,VALID,CURRENT_AMOUNT," +
                "CURRNENT_GIVE_AMOUNT,GIVE_OR_RECEIVE_CARD,RECORD_NO,GIVE_STATUS) values (?,?,?,?,?,sysdate(),sysdate(),?,?,?,?,?,?)";
        // The insert's row count is only logged. For a type other than 2 on a card with no row,
        // the totals stay zero, zeros are recorded here, and the update below matches nothing, so
        // "-1" is returned.
        int i = QueryEngine.doSave(INSERT_RECHARGE_RECORD, new Object[]{type, rechargeCardId, amount, giveAmount,
                giveDate, 1, rechargeMoneySum, giveAmountSum,  giveOrReceiveCard, recordNo, giveStatus});
        if (i > 0) {
            logger.info("插入到recharge_card_give 成功");
        }
        //判断是否有效期
        if (type == 2 && !StringUtils.isEmpty(validDate)) {
            //更新本卡的最后本金金额、赠送金额、有效期
            String updateMoneySql = "update recharge_card t set t.valid_date = ?, t.amount = ?,t.give_amount = ?,t.t_bizmd = sysdate() where t.recharge_card_id = ?";
            // Besides the balances, this sets the card's valid_date to the date sent in the
            // request.
            int update = QueryEngine.doUpdate(updateMoneySql, new Object[]{validDate, rechargeMoneySum, giveAmountSum, rechargeCardId});
            if (update > 0) {
                logger.info("更新 recharge_card 有效期成功，储值卡号为:{},有效期为:{}", rechargeCardId, validDate);
                return ResultUtil.disposeResult("0", "新增储值卡转赠流水成功").toString();
            }
        } else {
            //更新本卡的最后本金金额和赠送金额
            String updateMoneySql = "update recharge_card t set t.amount = ?,t.give_amount = ?,t.t_bizmd = sysdate() where t.recharge_card_id = ? ";
            // Used for type 1, other types, and type 2 without a validDate.
            int update = QueryEngine.doUpdate(updateMoneySql, new Object[]{rechargeMoneySum, giveAmountSum, rechargeCardId});
            if (update > 0) {
                logger.info("更新 recharge_card 成功，储值卡号为:{},当前本金金额:{},当前赠送金额余额:{}", new Object[]{rechargeCardId, rechargeMoneySum, giveAmountSum});
                return ResultUtil.disposeResult("0", "新增储值卡转赠流水成功").toString();
            }
        }
        // Shared failure result when either update matched no card row.
        return ResultUtil.disposeResult("-1", "新增消储值卡转赠流水失败").toString();
    }
}
