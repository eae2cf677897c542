/*
 * Marks an offline shopping guide as having left by setting byzd4 to 1 on that guide's dianyuan
 * row. The guide code comes from the JSON params; the guide must exist there first, and any query
 * or update error becomes a "-1" result rather than an exception.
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
public class GuideInvalidServiceImpl implements BaseInterface {
    private Logger logger = LoggerFactory.getLogger(GuideInvalidServiceImpl.class);

    @Override
    public String handle(String procedureName, String brand, String params) throws Exception {
        logger.info("GuideInvalid-----》params:" + params);

        JSONObject param = new JSONObject(params);
        /**
         * 导购工号
         */
        String offlineGuideCode = param.optString("offlineGuideCode", "");
        //根据线下导购工号查询线下的导购信息,不存在返回错误,存在将其标注为离职
        String queryGuideSql = "select count(0) from dianyuan where dydm = ?";
        try {
            // A missing offlineGuideCode becomes an empty string, which simply matches no guide
            // here and returns "-1".
            Integer count = QueryEngine.queryCount(queryGuideSql, new Object[]{offlineGuideCode});
            if (count == 0) {
                logger.info("该导购线下不存在");
                return ResultUtil.disposeResult("-1","该导购线下不存在").toString();
            }
        } catch (Exception e) {
            logger.info("查询导购出现异常，异常原因：" + e.getMessage());
            return ResultUtil.disposeResult("-1","查询导购出现异常，异常原因：" + e.getMessage()).toString();
        }

        //导购离职,将byzd4字段值改为1
        String updateGuideSql = "update dianyuan set byzd4 = 1 where dydm = ?";
        try {
            // The update runs only after the count above has confirmed that at least one row has
            // this dydm.
            QueryEngine.doUpdate(updateGuideSql,new Object[]{offlineGuideCode});
        } catch (Exception e) {
            logger.info("导购离职出现异常，异常原因：" + e.getMessage());
            return ResultUtil.disposeResult("-1", "导购离职出现异常，异常原因：" + e.getMessage()).toString();
        }
        logger.info("导购离职成功");
        // "0" signals success in the same result format the failure branches use.
        return ResultUtil.disposeResult("0", "导购离职成功").toString();
    }

}
