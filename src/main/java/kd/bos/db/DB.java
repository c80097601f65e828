/*
 * query and execute both go through run. run takes the thread's transaction connection for the
 * route from TX, or opens its own and closes it afterwards. It then translates the SQL, applies
 * the thread's timeout, binds the parameters and hands the result set to the handler. timeout sets
 * a thread-local that run reads, and closing the returned handle restores the previous value.
 * Failures surface as KDException, and a cancelled statement is reported with the timeout code.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.xdb.QueryTimeout;

/**
 * Runs SQL on a route's database, inside the thread's transaction when there is one. The
 * platform's dialect is translated for PostgreSQL: "select top N ..." and a "?" glued to a word.
 */
public class DB {

    /**
     * Matches a whole statement that starts with "select top N", across lines and in any case;
     * group 1 is N, and group 2 is the rest without trailing spaces or semicolon.
     */
    private static final Pattern TOP = Pattern.compile("(?is)^\\s*select\\s+top\\s+(\\d+)\\s+(.*?)\\s*;?\\s*$");
    /**
     * A "?" directly followed by a word character, as in "?and".
     */
    private static final Pattern GLUED = Pattern.compile("\\?(?=\\w)");
    private static final ThreadLocal<Integer> TIMEOUT = new ThreadLocal<>();

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(route, sql, params, handler);
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        run(route, sql, params, null);
    }

    public static long genGlobalLongId() {
        // Reads the next value of sequence t_id_seq on the basedata route.
        return query(DBRoute.basedata, "select nextval('t_id_seq')", rs -> {
            rs.next();
            return rs.getLong(1);
        });
    }

    public static String genStringId(String table) {
        // Base-36 upper-case form of a new global id, e.g. 1295 becomes "ZZ".
        return Long.toString(genGlobalLongId(), 36).toUpperCase();
    }

    /**
     * Statements of this thread are cancelled after the given seconds (0: no limit) until close.
     */
    public static QueryTimeout timeout(int seconds) {
        // Keeps the previous value, so nested timeouts are restored correctly when closed in
        // reverse order.
        Integer old = TIMEOUT.get();
        TIMEOUT.set(seconds);
        return () -> TIMEOUT.set(old);
    }

    static String translate(String sql) {
        Matcher top = TOP.matcher(sql);
        // Example: "select top 10 * from t;" becomes "select * from t limit 10".
        if (top.matches()) {
            sql = "select " + top.group(2) + " limit " + top.group(1);
        }
        // Runs on every statement: "a=?and" becomes "a=? and".
        return GLUED.matcher(sql).replaceAll("? ");
    }

    private static <T> T run(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try {
            // A transaction connection is shared and left open for TX to commit; otherwise a fresh
            // connection in JDBC's default auto-commit mode is opened.
            Connection txCon = TX.getConnection(route);
            Connection con = txCon != null ? txCon : DriverManager.getConnection(route.getUrl());
            try (PreparedStatement ps = con.prepareStatement(translate(sql))) {
                // A null or non-positive timeout leaves the driver's default in place.
                Integer seconds = TIMEOUT.get();
                if (seconds != null && seconds > 0) {
                    ps.setQueryTimeout(seconds);
                }
                bind(ps, params);
                // Without a handler the statement is executed and any result discarded; with one,
                // executeQuery is used, so the SQL must return a result set.
                if (handler == null) {
                    ps.execute();
                    return null;
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            } finally {
                // Only a connection that this call opened is closed here.
                if (txCon == null) {
                    con.close();
                }
            }
        } catch (SQLException e) {
            // SQLSTATE 57014 is what PostgreSQL reports for a cancelled statement, such as one
            // whose query timeout fired.
            if ("57014".equals(e.getSQLState())) {
                throw new KDException(e, BosErrorCode.sQLRWTimeOut, e.getMessage());
            }
            // Other SQL errors carry the original, untranslated SQL text in their message.
            throw new KDException(e, BosErrorCode.sQL, e.getMessage() + " SQL: " + sql);
        } catch (RuntimeException e) {
            // KDExceptions from the handler or TX pass through unwrapped; only checked exceptions
            // from the handler are wrapped below.
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    /**
     * Binds by position from 1; a SqlParameter's name plays no part.
     */
    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof kd.bos.dataentity.SqlParameter) {
                kd.bos.dataentity.SqlParameter sp = (kd.bos.dataentity.SqlParameter) p;
                Object value = sp.getValue();
                int type = sp.getDbType();
                // A Boolean bound to a CHAR or VARCHAR column is written as "1" or "0".
                if (value instanceof Boolean && (type == Types.CHAR || type == Types.VARCHAR)) {
                    value = (Boolean) value ? "1" : "0";
                }
                if (value == null) {
                    // A null value still needs its SQL type, which setNull takes from the
                    // parameter.
                    ps.setNull(i + 1, type);
                } else {
                    ps.setObject(i + 1, value, type);
                }
            } else {
                // Bare values rely on the driver's type inference; a java.util.Date that is not
                // already a Timestamp becomes a Timestamp with the same milliseconds.
                ps.setObject(i + 1, p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)
                        ? new java.sql.Timestamp(((java.util.Date) p).getTime()) : p);
            }
        }
    }
}
