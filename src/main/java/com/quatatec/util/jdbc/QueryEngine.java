package com.quatatec.util.jdbc;

import com.quatatec.util.SpringUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.json.JSONObject;
import org.springframework.core.env.Environment;

/**
 * ERP 数据库访问，连接取自配置 jdbc.url、jdbc.username、jdbc.password（每次打开连接时读取）
 */
public class QueryEngine {

    private static final String SETTINGS = "jdbc";

    /**
     * 第一行结果，键为小写的列标签；无结果时返回 null
     */
    public static JSONObject queryJSONObject(String sql, Object... params) {
        return queryJSONObjectOn(SETTINGS, sql, params);
    }

    /**
     * 第一行第一列的整数值
     */
    public static int queryCount(String sql, Object... params) {
        return queryCountOn(SETTINGS, sql, params);
    }

    /**
     * 返回变更行数
     */
    public static int doUpdate(String sql, Object... params) {
        return doUpdateOn(SETTINGS, sql, params);
    }

    /**
     * 返回变更行数
     */
    public static int doSave(String sql, Object... params) {
        return doUpdateOn(SETTINGS, sql, params);
    }

    /**
     * 返回生成的主键
     */
    public static long doInsert(String sql, Object... params) {
        return doInsertOn(SETTINGS, sql, params);
    }

    static JSONObject queryJSONObjectOn(String settings, String sql, Object[] params) {
        try (Connection conn = connect(settings); PreparedStatement ps = prepare(conn, sql, params, false);
             ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) {
                return null;
            }
            ResultSetMetaData meta = rs.getMetaData();
            JSONObject row = new JSONObject();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
            }
            return row;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    static int queryCountOn(String settings, String sql, Object[] params) {
        try (Connection conn = connect(settings); PreparedStatement ps = prepare(conn, sql, params, false);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    static int doUpdateOn(String settings, String sql, Object[] params) {
        try (Connection conn = connect(settings); PreparedStatement ps = prepare(conn, sql, params, false)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    static long doInsertOn(String settings, String sql, Object[] params) {
        try (Connection conn = connect(settings); PreparedStatement ps = prepare(conn, sql, params, true)) {
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : 0;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private static Connection connect(String settings) throws SQLException {
        Environment env = SpringUtil.getBean(Environment.class);
        return DriverManager.getConnection(env.getProperty(settings + ".url"),
                env.getProperty(settings + ".username"), env.getProperty(settings + ".password"));
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params, boolean keys) throws SQLException {
        PreparedStatement ps = keys ? conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : conn.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }
        return ps;
    }
}
