/*
 * Moves an offline shopping guide to another store by setting khdm on that guide's dianyuan row to
 * the store code from the request. Two lookups run first: the guide must exist in dianyuan, and
 * the store code must have a row in kehu. Any failed check or database error returns a "-1" result
 * string, and a "0" result is returned only after the update.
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
public class GuideUpdateStoreServiceImpl implements BaseInterface {
    private Logger logger = LoggerFactory.getLogger(GuideUpdateStoreServiceImpl.class);

    @Override
    public String handle(String procedureName, String brand, String params) throws Exception {
        logger.info("GuideUpdateStore-----》params:" + params);

        JSONObject param = new JSONObject(params);

        /**
         * 导购工号
         */
        String offlineGuideCode = param.optString("offlineGuideCode");
        /**
         * 门店编号
         */
        String offlineStoreCode = param.optString("offlineStoreCode");
        // Filled from the store lookup below.
        String qddm = "";
        //根据线下导购工号查询线下的导购信息,不存在返回错误,存在将门店信息更新
        String queryGuideSql = "select count(0) from dianyuan where dydm = ?";
        try {
            Integer count = QueryEngine.queryCount(queryGuideSql, new Object[]{offlineGuideCode});
            if (count == 0) {
                logger.info("该导购线下不存在");
                return ResultUtil.disposeResult("-1","该导购线下不存在").toString();
            }
        } catch (Exception e) {
            logger.info("查询导购出现异常，异常原因：" + e.getMessage());
            return ResultUtil.disposeResult("-1","查询导购出现异常，异常原因：" + e.getMessage()).toString();
        }

        //根据线下门店编号查询渠道号
        String queryStoreSql = "select qddm from kehu where khdm = ?";
        try {
            // A null result means no kehu row matches this store code, and no update is made.
            JSONObject qddmJSON = QueryEngine.queryJSONObject(queryStoreSql, new Object[]{offlineStoreCode});
            if(qddmJSON == null){
                logger.info("该门店线下不存在");
                return ResultUtil.disposeResult("-1", "该门店线下不存在").toString();
            }
            // getString throws if the row has no qddm value, and the catch below turns that into a
            // "-1" result.
            qddm = qddmJSON.getString("qddm");
        }catch (Exception e){
            logger.info("查询导购出现异常，异常原因：" + e.getMessage());
            return ResultUtil.disposeResult("-1","查询导购出现异常，异常原因：" + e.getMessage()).toString();
        }

        //导购转店,将khdm改为线下门店编号
        String updateGuideSql = "update dianyuan set khdm = ? where dydm = ?";
        try {
            // Parameter order follows the SQL: first the new store code for khdm, then the guide
            // code for the WHERE clause.
            QueryEngine.doUpdate(updateGuideSql,new Object[]{offlineStoreCode,offlineGuideCode});
        } catch (Exception e) {
            logger.info("导购调店出现异常，异常原因：" + e.getMessage());
            return ResultUtil.disposeResult("-1","导购调店出现异常，异常原因：" + e.getMessage()).toString();
        }
        logger.info("导购调店成功");
        // Returned only after both lookups have passed and the update has run without an
        // exception.
        return ResultUtil.disposeResult("0", "导购调店成功").toString();
    }

}
