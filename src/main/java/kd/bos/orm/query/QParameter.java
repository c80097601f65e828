/*
 * Pairs SQL text with its positional parameter values, storing both as given with no checks and no
 * copy of the array.
 */
package kd.bos.orm.query;

/**
 * A SQL text with its parameters.
 */
public class QParameter {

    private final String sql;
    private final Object[] params;

    public QParameter(String sql, Object[] params) {
        this.sql = sql;
        this.params = params;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParams() {
        return params;
    }
}
