/*
 * Coupon-database entry points, each delegating to QueryEngine's package-level methods with the
 * jdbc.coupon prefix. Between begin and end, its statements share one connection of their own,
 * held in the same thread-local map as the ERP connection. end commits or rolls back both
 * together.
 */
package com.quatatec.util.jdbc;

import org.json.JSONObject;

/**
 * 券数据库访问，连接取自配置 jdbc.coupon.url、jdbc.coupon.username、jdbc.coupon.password（默认同 jdbc.*）
 */
public class QueryEngineCoupon {

    private static final String SETTINGS = "jdbc.coupon";

    public static JSONObject queryJSONObject(String sql, Object... params) {
        return QueryEngine.queryJSONObjectOn(SETTINGS, sql, params);
    }

    public static int queryCount(String sql, Object... params) {
        return QueryEngine.queryCountOn(SETTINGS, sql, params);
    }

    public static int doUpdate(String sql, Object... params) {
        return QueryEngine.doUpdateOn(SETTINGS, sql, params);
    }

    public static int doSave(String sql, Object... params) {
        return QueryEngine.doUpdateOn(SETTINGS, sql, params);
    }

    public static long doInsert(String sql, Object... params) {
        return QueryEngine.doInsertOn(SETTINGS, sql, params);
    }
}
