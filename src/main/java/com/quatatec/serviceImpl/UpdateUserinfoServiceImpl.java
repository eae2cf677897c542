/*
 * Updates an existing member's profile, found by offline card number, in the customer table and
 * the membership-card table, and can also move the member to a new service store and service
 * guide. handle parses the JSON params and loads the card row joined to its customer. It then
 * resolves the store and guide codes to ids and writes only the links that differ. Last, it
 * applies the other profile fields through IFNULL, so fields that are absent keep their stored
 * values. Failures return a "-1" result and success returns "0".
 */
package com.quatatec.serviceImpl;

import com.quatatec.interfaces.BaseInterface;
import com.quatatec.util.DateUtils;
import com.quatatec.util.jdbc.QueryEngine;
import com.quatatec.util.tools.ResultUtil;
import com.quatatec.util.tools.StringUtil;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class UpdateUserinfoServiceImpl implements BaseInterface {

    private Logger logger = LoggerFactory.getLogger(UpdateUserinfoServiceImpl.class);

    @Override
    public String handle(String procedureName, String brand, String params) throws Exception {
        // Fields missing from params become null, except the three region parts, which become "".
        // A null later goes to IFNULL, so the stored column is kept.
        JSONObject param = new JSONObject(params);
        String phone = param.optString("phone", null);
        String name = param.optString("name", null);
        param.optString("levelCode", null);
        String gender = param.optString("gender", null);
        String birthday = param.optString("birthday", null);
        String province = param.optString("province", "");
        String city = param.optString("city", "");
        String county = param.optString("county", "");
        String address = param.optString("address", null);
        String offlineCardNo = param.optString("offlineCardNo", null);
        param.optString("openStoreCode", null);
        param.optString("openGuideCode", null);
        String serviceStoreCode = param.optString("serviceStoreCode", null);
        String serviceGuideCode = param.optString("serviceGuideCode", null);
        String idCard = param.optString("idCard", null);
        String email = param.optString("email", null);
        String remark = param.optString("remark",null);

        // Returns one row per card. The c_ ids come from ipos_customer through gk_id and can be
        // absent because the join is LEFT. The v_ ids come from ipos_vip itself.
        String vipInfoSql = "SELECT\n" +
                "\tb.dj_zd as 'c_openStoreId',\n" +
                "\tb.zd_id as 'c_serviceStoreId',\n" +
                "\tv.lb_id,\tv.xl_id,\tb.jddy_id as 'c_openGuideId',\n" +
                "\tb.dy_id as 'c_serviceGuideId',\n" +
                "\tv.zd_id as 'v_openStoreId',\n" +
                "\tv.sszd_id as 'v_serviceStoreId',\n" +
                "\tv.jsdy as 'v_serviceGuideId',\n" +
                "\tb.id as 'c_id',\n" +
                "\tv.id as 'v_id'\n" +
                "FROM\n" +
                "\tipos_vip v\n" +
                "LEFT JOIN ipos_customer b ON v.gk_id = b.id\n" +
                "WHERE\n" +
                "\tv.vpdm = ?";

        // An unknown card ends the call before any table is written.
        JSONObject vipInfoJson = QueryEngine.queryJSONObject(vipInfoSql,new Object[]{offlineCardNo});
        if (vipInfoJson == null){
            return ResultUtil.disposeResult("-1","卡号:" + offlineCardNo + "在线下不存在").toString();
        }
        logger.info("获取会员服务导购,服务门店信息:{}",vipInfoJson);

        // optString with no default gives "" for an absent key, so a card with no linked customer
        // yields an empty c_id.
        String c_id = vipInfoJson.optString("c_id");
        String v_id = vipInfoJson.optString("v_id");
        String lb_id = vipInfoJson.optString("lb_id", null);

        // The store block and the guide block run only when their code is supplied; otherwise the
        // current links are left alone.
        if (StringUtil.isNotNull(serviceStoreCode)){
            String storeSql = "select id,pid from com_base_kehu w where w.khdm = ?";
            JSONObject storeJson = QueryEngine.queryJSONObject(storeSql,new Object[] {serviceStoreCode});
            if (storeJson == null){
                return ResultUtil.disposeResult("-1","门店:" + serviceStoreCode + "不存在").toString();
            }
            logger.info("服务门店:{}存在则对比并更新",storeJson);
            String c_serviceStoreId = vipInfoJson.optString("c_servicestoreid");
            String storeId = storeJson.optString("id");
            // The ids are compared as strings, so an empty stored id always differs from the
            // resolved id and triggers the write.
            if (!c_serviceStoreId.equals(storeId)){
                logger.info("更新ipos_customer服务门店");
                String updateCustomerStoreSql = "update ipos_customer set zd_id = ? where id = ?";
                QueryEngine.doUpdate(updateCustomerStoreSql,new Object[]{storeId,c_id});
            }
            String v_serviceStoreId = vipInfoJson.optString("v_servicestoreid");
            if (!v_serviceStoreId.equals(storeId)){
                logger.info("更新ipos_vip服务门店");
                String updateVipStoreSql = "update ipos_vip set sszd_id = ? where id = ?";
                QueryEngine.doUpdate(updateVipStoreSql,new Object[]{storeId,v_id});
            }
            // The vipfw scope rows for this card are rewritten every time a store code is given,
            // even when the store has not changed. The store's pid is written as org_id.
            String orgId = storeJson.optString("pid");
            String insertVpiFwSql = "update ipos_vipfw set org_id = ?,zd_id = ? where pid = ?";
            logger.info("更新ipos_vipfw会员折扣适用范围");
            QueryEngine.doUpdate(insertVpiFwSql,new Object[]{orgId,storeId,v_id});


        }

        if (StringUtil.isNotNull(serviceGuideCode)){
            String guideSql = "select id from ipos_dianyuan w where w.dydm = ?";
            JSONObject guideJson = QueryEngine.queryJSONObject(guideSql,new Object[] {serviceGuideCode});
            // An unknown guide returns an error even after the store updates above have already
            // run.
            if (guideJson == null){
                return ResultUtil.disposeResult("-1","导购:" + serviceGuideCode + "不存在").toString();
            }
            logger.info("服务导购:{}存在则对比并更新",guideJson);
            String guideId = guideJson.optString("id");
            String c_serviceGuideId = vipInfoJson.optString("c_serviceguideid");
            if (!guideId.equals(c_serviceGuideId)){
                logger.info("更新ipos_customer服务导购");
                String updateCustomerGuideSql = "update ipos_customer set dy_id = ? where id = ?";
                QueryEngine.doUpdate(updateCustomerGuideSql,new Object[]{guideId,c_id});
            }
            String v_serviceGuideId = vipInfoJson.optString("v_serviceguideid");
            if (!guideId.equals(v_serviceGuideId)){
                logger.info("更新ipos_vip服务导购");
                String updateVipGuideSql = "update ipos_vip set jsdy = ? where id = ?";
                QueryEngine.doUpdate(updateVipGuideSql,new Object[]{guideId,v_id});
            }
        }
        // Each IFNULL(?, col) keeps the current column when its parameter is null, so only the
        // supplied fields change.
        String updateCustomerSql = "UPDATE ipos_customer\n" +
                "SET email = IFNULL(?, email),\n gkmc = IFNULL(?, gkmc),\n dz = IFNULL(?, dz),\n xb = IFNULL(?, xb),\n sr1 = IFNULL(?, sr1),\n birth = IFNULL(?, birth),\n" +
                " zjh = IFNULL(?, zjh),\n bz = IFNULL(?, bz)\n" +
                "WHERE\n" +
                "\tid = ?";
        // Region parts default to "" and are joined with single spaces. For example, only address
        // "Rd 1" gives "   Rd 1" with three leading spaces. With no address, the stored one is
        // kept whatever region was sent.
        address = address == null ? null : province + " " + city + " " + county + " " + address;
        // Gender "1" is stored as xb "0", and any other non-null value is stored as "1".
        final String xb = gender == null ? null : "1".equals(gender) ? "0" : "1";
        String sr1 = DateUtils.ymdToStamp(birthday);
        // Seconds below -2147483600 become "0", so a very early birthday loses its date in sr1
        // while birth still keeps the month and day.
        if (sr1 != null && (Long.valueOf(sr1) < -2147483600L)){
            sr1 = "0";
        }
        String birth = DateUtils.ymdToM_d(birthday);
        logger.info("更新其他ipos_customer表会员信息");
        int customer = QueryEngine.doUpdate(updateCustomerSql, new Object[]{ email, name, address, xb, sr1, birth, idCard, remark, c_id });
        // If no row is affected, the method returns before the ipos_vip update runs.
        if(customer == 0) {
            return ResultUtil.disposeResult("-1", "更新ipos_customer表会员信息失败").toString();
        }
        String updateVipSql = "UPDATE ipos_vip\n" +
                "SET vpmc = IFNULL(?, vpmc),\n xl_id = IFNULL(?, xl_id),\n lb_id = IFNULL(?, lb_id),\n sj = IFNULL(?, sj),\n" +
                " sr1 = IFNULL(?, sr1),\n birth = IFNULL(?, birth)\n" +
                "WHERE\n" +
                "\tid = ?";
        final String vpmc = name;
        final String sj = phone;
        logger.info("更新其他ipos_vip表会员信息");
        // xl_id is bound to null, so IFNULL never changes it. lb_id is written back with the value
        // read earlier.
        int vip = QueryEngine.doUpdate(updateVipSql, new Object[]{vpmc, null, lb_id, sj, sr1, birth, v_id});
        if(vip == 0) {
            return ResultUtil.disposeResult("-1", "更新ipos_vip表会员信息失败").toString();
        }
        return ResultUtil.disposeResult("0","修改会员资料成功").toString();
    }

}
