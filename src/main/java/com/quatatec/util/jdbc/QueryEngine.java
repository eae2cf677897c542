/*
 * Shared JDBC engine keyed by a settings prefix: QueryEngine itself uses jdbc, and
 * QueryEngineCoupon uses jdbc.coupon. Outside begin/end, each statement opens its own
 * DriverManager connection, which the statement's try-with-resources closes. Inside begin/end, the
 * first statement per prefix opens a connection with autocommit off. Later statements reach that
 * connection through a proxy whose close does nothing. Every SQLException is rethrown as a
 * RuntimeException with the same message.
 */
package com.quatatec.util.jdbc;

import com.quatatec.util.SpringUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.core.env.Environment;

/**
 * ERP 数据库访问，连接取自配置 jdbc.url、jdbc.username、jdbc.password（每次打开连接时读取）。
 * begin 与 end 之间，同一线程对每个库的语句共用一个连接，由 end 提交或回滚（见 HandlerTransaction）。
 */
public class QueryEngine {

    /**
     * Prefix for this database; open appends .url, .username and .password to it.
     */
    private static final String SETTINGS = "jdbc";

    /** 当前线程事务中的连接，按配置前缀各一个 */
    private static final ThreadLocal<Map<String, Connection>> TRANSACTION = new ThreadLocal<>();

    public static void begin() {
        // Replaces any earlier map on this thread. Connections are added lazily by connect, so a
        // handler that runs no SQL leaves the map empty and end has nothing to do.
        TRANSACTION.set(new HashMap<>());
    }

    /**
     * 提交或回滚 begin 之后打开的连接，并关闭它们
     */
    public static void end(boolean commit) throws SQLException {
        // end needs a begin on the same thread first; without one the map is null and the loop
        // throws NullPointerException. The map is removed before the loop, so later statements on
        // this thread get plain connections again.
        Map<String, Connection> open = TRANSACTION.get();
        TRANSACTION.remove();
        for (Connection conn : open.values()) {
            // Closes the real connection, not the proxy, after its commit or rollback.
            try (conn) {
                if (commit) {
                    conn.commit();
                } else {
                    conn.rollback();
                }
            }
        }
    }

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
        // Same as doUpdate; both run executeUpdate and return the affected row count.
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
            // Only the first row is read; an empty result gives null, not an empty object.
            if (!rs.next()) {
                return null;
            }
            ResultSetMetaData meta = rs.getMetaData();
            JSONObject row = new JSONObject();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                // Labels are lowercased, so "select VALID_DATE" is read back as valid_date. A SQL
                // NULL is left out, because JSONObject.put with null removes the key, so callers
                // use opt. DECIMAL values stay BigDecimal and keep their scale, e.g. 69.50.
                row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
            }
            return row;
        } catch (SQLException e) {
            // Callers never see a checked exception. Inside a handler, the RuntimeException leaves
            // handle and HandlerTransaction rolls back.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    static int queryCountOn(String settings, String sql, Object[] params) {
        try (Connection conn = connect(settings); PreparedStatement ps = prepare(conn, sql, params, false);
             ResultSet rs = ps.executeQuery()) {
            // No row gives 0, and getInt on a SQL NULL also gives 0.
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
        // keys is true only on this path, so only inserts ask the driver for generated keys.
        try (Connection conn = connect(settings); PreparedStatement ps = prepare(conn, sql, params, true)) {
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // Gives 0 when the driver reports no generated key, e.g. for a table without an
                // auto-increment column.
                return keys.next() ? keys.getLong(1) : 0;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private static Connection connect(String settings) throws SQLException {
        // No map means no begin on this thread, so the caller gets an ordinary connection that its
        // try-with-resources closes.
        Map<String, Connection> open = TRANSACTION.get();
        if (open == null) {
            return open(settings);
        }
        Connection conn = open.get(settings);
        if (conn == null) {
            conn = open(settings);
            // Autocommit is switched off once, when the connection joins the map, so every
            // statement up to end commits or rolls back as one unit.
            conn.setAutoCommit(false);
            open.put(settings, conn);
        }
        // conn is reassigned above, so the lambda captures this effectively final copy.
        Connection shared = conn;
        // 事务中的连接在语句结束时不关闭，由 end 关闭
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    // Matched by name alone, so any close call is dropped. Statements and result
                    // sets made through the proxy are still closed by their callers' try blocks.
                    if ("close".equals(method.getName())) {
                        return null;
                    }
                    try {
                        return method.invoke(shared, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflective wrapper, so callers catch the driver's own
                        // SQLException as they would without the proxy.
                        throw e.getCause();
                    }
                });
    }

    private static Connection open(String settings) throws SQLException {
        Environment env = SpringUtil.getBean(Environment.class);
        // Settings are read on every open: for prefix jdbc.coupon these are jdbc.coupon.url,
        // jdbc.coupon.username and jdbc.coupon.password. getProperty gives null for any that are
        // absent.
        return DriverManager.getConnection(env.getProperty(settings + ".url"),
                env.getProperty(settings + ".username"), env.getProperty(settings + ".password"));
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params, boolean keys) throws SQLException {
        PreparedStatement ps = keys ? conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : conn.prepareStatement(sql);
        // A null array binds nothing; a varargs call with no values passes an empty array. Values
        // are bound with setObject, so the driver picks the SQL type. Position i + 1 is used
        // because JDBC parameter indexes start at 1.
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }
        return ps;
    }
}
