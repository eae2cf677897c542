/*
 * Records a stored-value recharge for a member in the offline tables and returns the new balance.
 * The JSON params are parsed and the required fields checked, then a serial number already in
 * V_HYCZD is rejected. Member, store, guide and account rows are looked up in that order. The
 * recharge header, the detail row and the stored-value ledger row are written, and then the
 * account row is updated or created. Each step returns a "-1" result string as soon as it fails,
 * so any writes already made by earlier steps stay in place.
 */
package com.quatatec.serviceImpl;

import com.quatatec.interfaces.BaseInterface;
import com.quatatec.util.jdbc.QueryEngine;
import com.quatatec.util.tools.ResultUtil;
import com.quatatec.util.tools.StringUtil;

import java.math.BigDecimal;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RechargeRecordServiceImpl implements BaseInterface {

    private Logger logger = LoggerFactory.getLogger(RechargeRecordServiceImpl.class);

    /**
     * Always answers with a string built by ResultUtil.disposeResult: "0" with card, paymentCode
     * and balance on success, and "-1" with a message on any validation, lookup or write failure.
     */
    @Override
    public String handle(String procedureName, String brand, String params) throws Exception {
        logger.info("rechargerecord-----》params:" + params);
        try {
            // If params is not valid JSON, this constructor throws and the outer catch returns
            // "-1".
            JSONObject param = new JSONObject(params);
            //获取参数
            String serialNumber = param.optString("serialNumber", null);//充值流水号
            String vipNo = param.optString("vipNo", null);//会员卡号
            String serviceStoreCode = param.optString("serviceStoreCode", null);//店铺编号
            String serviceGuideCode = param.optString("serviceGuideCode", null);//导购编号dydm
            BigDecimal QCJE = new BigDecimal(0);//期初金额
            // A missing rechargeMoney becomes zero, which the zero check rejects; compareTo
            // ignores scale, so "0.00" is rejected as well.
            BigDecimal JE = param.optBigDecimal("rechargeMoney", new BigDecimal(0));//充值金额
            BigDecimal CZJE = new BigDecimal(0);//线下储值账户充值总金额
            // Set only when an account row is found, and it decides between update and insert at
            // the end.
            boolean queryVipAccount = false;
            //检查充值卡号
            if (StringUtil.isNull(vipNo)) {
                logger.info("充值流水写线下失败。会员卡号不能为空");
                return ResultUtil.disposeResult("-1", "充值流水写线下失败。会员卡号不能为空").toString();
            }
            //检查充值金额
            if (JE.compareTo(new BigDecimal(0)) == 0) {
                logger.info("充值流水写线下失败。充值金额不能为空");
                return ResultUtil.disposeResult("-1", "充值流水写线下失败。充值金额不能为空").toString();
            }
            //检查充值流水号
            if (StringUtil.isNull(serialNumber)) {
                logger.info("充值流水写线下失败。充值流水号不能为空");
                return ResultUtil.disposeResult("-1", "充值流水写线下失败。充值流水号不能为空").toString();
            }
            //检查门店或导购编号
            if (StringUtil.isNull(serviceStoreCode) || StringUtil.isNull(serviceGuideCode)) {
                logger.info("充值流水写线下失败。门店或导购编号不能为空");
                return ResultUtil.disposeResult("-1", "充值流水写线下失败。门店或导购编号不能为空").toString();
            }
            //判断充值流水是否已存在
            String isExistsSql = "select count(0) from V_HYCZD where djbh = ?";
            // A count above zero means this serial number was already recorded, so a repeated call
            // with the same serial writes nothing twice.
            int count = QueryEngine.queryCount(isExistsSql, new Object[]{serialNumber});
            if (count > 0) {
                logger.info("充值流水写线下失败。该流水号线下已存在");
                return ResultUtil.disposeResult("-1", "充值流水写线下失败。该流水号线下已存在.").toString();
            }
            //查询线下会员信息
            String queryVIPSql = "select c.dm c_dm,v.dqjf from V_CUSTOMER c JOIN V_VIPSET v on v.gkdm = c.dm where v.dm = ? and v.tybj = 0";
            JSONObject vipId = QueryEngine.queryJSONObject(queryVIPSql, new Object[]{vipNo});
            if (vipId == null) {
                logger.info("充值流水写线下失败。线下不存在会员：" + vipNo);
                return ResultUtil.disposeResult("-1", "充值流水写线下失败。线下不存在会员：" + vipNo).toString();
            }
            String gkdm = vipId.optString("c_dm");
            // optInt gives 0 when dqjf is absent, and this value goes into the detail row's BYZD6
            // column.
            Integer changeIntegral = vipId.optInt("dqjf");
            //查询门店
            String getStoreNameSql = "select khmc,qddm from kehu where khdm = ?";
            String serviceStoreName = "";
            // Overwritten from the store row, then written into both the header and the ledger
            // insert.
            String qddm = "";
            try {
                JSONObject storeNameJson = QueryEngine.queryJSONObject(getStoreNameSql, new Object[]{serviceStoreCode});
                if (storeNameJson == null) {
                    logger.info("充值流水写线下失败。查询门店异常，线下没有该门店：" + serviceStoreCode);
                    return ResultUtil.disposeResult("-1", "充充值流水写线下失败。查询门店异常，线下没有该门店：" + serviceStoreCode).toString();
                }
                serviceStoreName = storeNameJson.optString("khmc");
                qddm = storeNameJson.optString("qddm");
            } catch (Exception e) {
                logger.info("查询门店出现异常,异常原因：" + e.getMessage());
                return ResultUtil.disposeResult("-1", "查询门店出现异常,异常原因：" + e.getMessage()).toString();
            }
            //查询导购
            String getGuideNameSql = "select dymc from dianyuan where dydm = ?";
            try {
                // This lookup only checks that the guide exists, because the header stores
                // serviceGuideCode itself in byzd3.
                JSONObject guideNameJson = QueryEngine.queryJSONObject(getGuideNameSql, new Object[]{serviceGuideCode});
                if (guideNameJson == null) {
                    logger.info("充值流水写线下失败。查询导购异常，线下没有该导购：" + serviceGuideCode);
                    return ResultUtil.disposeResult("-1", "充值流水写线下失败。查询导购异常，线下没有该导购：" + serviceGuideCode).toString();
                }
            } catch (Exception e) {
                logger.info("查询导购出现异常,异常原因：" + e.getMessage());
                return ResultUtil.disposeResult("-1", "查询导购出现异常,异常原因：" + e.getMessage()).toString();
            }
            //查询线下储值账户信息
            String getQCJESql = "select dqje_1,czje_1 from V_VIP_ACCOUNT where dm = ?";
            try {
                // If no account row is found, QCJE and CZJE stay zero and queryVipAccount stays
                // false, so a first recharge starts from a zero balance.
                JSONObject QCJEJson = QueryEngine.queryJSONObject(getQCJESql, new Object[]{vipNo});
                if (QCJEJson != null) {
                    queryVipAccount = true;
                    QCJE = QCJEJson.optBigDecimal("dqje_1", new BigDecimal(0));
                    CZJE = QCJEJson.optBigDecimal("czje_1", new BigDecimal(0));
                }
            } catch (Exception e) {
                logger.info("查询会员余额异常,异常原因：" + e.getMessage());
                return ResultUtil.disposeResult("-1", "查询会员余额异常,异常原因：" + e.getMessage()).toString();
            }
            // Example: dqje_1 100, czje_1 500 and rechargeMoney 50 give QMJE 150 and CZJE 550; a
            // member without an account gets 50 for both.
            BigDecimal QMJE = QCJE.add(JE);//期末金额
            CZJE = CZJE.add(JE);//总充值金额
            //插入充值单记录
            logger.info("开始插入会员充值单");
            StringBuffer HYCZDSaveSql = new StringBuffer();
            HYCZDSaveSql.append("insert into V_HYCZD(DJBH,RQ,DJXZ,DM1,QDDM,je_3,je_4,jz,js,jsrq,zdr,jsr,byzd3) ");
            HYCZDSaveSql.append("values(?,getDate(),0,?,?,?,?,0,1,getDate(),?,?,?)");
            try {
                // JE fills both je_3 and je_4, the store name fills both zdr and jsr, and the
                // dates come from the database through getDate().
                QueryEngine.doSave(HYCZDSaveSql.toString(), new Object[]{serialNumber, serviceStoreCode, qddm,
                        JE, JE, serviceStoreName, serviceStoreName, serviceGuideCode});
            } catch (Exception e) {
                logger.info("插入会员充值单记录异常,异常原因：" + e.getMessage());
                return ResultUtil.disposeResult("-1", "插入会员充值单记录异常,异常原因：" + e.getMessage()).toString();
            }
            //插入充值单明细表
            logger.info("开始插入会员充值单明细");
            StringBuffer hyczdMxSaveSql = new StringBuffer();
            hyczdMxSaveSql.append("insert into V_HYCZDMX(DJBH,MIBH,VIPDM,GKDM,FSDM,ZFJE,CZJE,OLDJE,NEWJE,BYZD6) ");
            hyczdMxSaveSql.append("values(?,1,?,?,'000',?,?,?,?,?)");
            try {
                // The detail row uses a fixed line number 1 and FSDM '000', with OLDJE set to the
                // opening balance QCJE and NEWJE to QMJE.
                QueryEngine.doSave(hyczdMxSaveSql.toString(), new Object[]{serialNumber, vipNo,
                        gkdm, JE, JE, QCJE, QMJE, changeIntegral});
            } catch (Exception e) {
                logger.info("插入会员充值单明细记录异常,异常原因：" + e.getMessage());
                return ResultUtil.disposeResult("-1", "插入会员充值单明细记录异常,异常原因：" + e.getMessage()).toString();
            }
            //插入线下储值流水
            logger.info("开始插入会员储值流水表");
            StringBuffer czklszSaveSql = new StringBuffer();
            czklszSaveSql.append("insert into V_CZK_LSZ(LQKBH,lqxz,rq,je,je1,je2,hyczdh,sddm,qddm) ");
            czklszSaveSql.append("values(?,0,getDate(),?,?,?,?,?,?)");
            try {
                // The ledger row stores JE in je and je2 and the new balance QMJE in je1, and
                // links back to the header through hyczdh = serialNumber.
                QueryEngine.doSave(czklszSaveSql.toString(), new Object[]{vipNo, JE, QMJE, JE, serialNumber, serviceStoreCode, qddm});
            } catch (Exception e) {
                logger.info("插入会员储值流水记录异常,异常原因：" + e.getMessage());
                return ResultUtil.disposeResult("-1", "插入会员储值流水记录异常,异常原因：" + e.getMessage()).toString();
            }
            //更改或者新增线下储值账户信息
            if (queryVipAccount) {
                String updateAccountSql = "update V_VIP_ACCOUNT set czje_1 = ?, dqje_1 = ?, czrq_1 = getDate() where dm = ?";
                try {
                    QueryEngine.doUpdate(updateAccountSql, new Object[]{CZJE, QMJE, vipNo});
                } catch (Exception e) {
                    logger.info("更改会员余额异常,异常原因：" + e.getMessage());
                    return ResultUtil.disposeResult("-1", "更改会员余额异常,异常原因：" + e.getMessage()).toString();
                }
            } else {
                String insertAccountSql = "insert into V_VIP_ACCOUNT(dm,czje_1,dqje_1,czrq_1) values(?,?,?,getDate())";
                try {
                    // The insert also goes through doUpdate, with CZJE and QMJE both equal to JE
                    // because the starting values were zero.
                    QueryEngine.doUpdate(insertAccountSql, new Object[]{vipNo, CZJE, QMJE});
                } catch (Exception e) {
                    logger.info("新增会员储值卡异常,异常原因：" + e.getMessage());
                    return ResultUtil.disposeResult("-1", "新增会员储值卡异常,异常原因：" + e.getMessage()).toString();
                }
            }
            logger.info("rechargerecord——>新增储值卡充值记录信息成功！");
            JSONObject resultJson = new JSONObject();
            resultJson.put("petCard", vipNo);
            // optString without a default returns an empty string when paymentCode was not sent,
            // so the response always holds the key.
            resultJson.put("paymentCode", param.optString("paymentCode"));
            resultJson.put("balance", QMJE);
            return ResultUtil.disposeResult("0", "新增储值卡充值记录信息成功", resultJson).toString();
        } catch (Exception e) {
            // Catches anything the inner blocks do not handle, such as failures from parsing, the
            // duplicate check or the member lookup, and adds the exception message to the error
            // text.
            return ResultUtil.disposeResult("-1", "新增储值卡充值记录失败：" + e.getMessage()).toString();
        }
    }

}
