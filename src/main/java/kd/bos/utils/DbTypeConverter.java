package kd.bos.utils;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * Converts a value to the Java type of a java.sql.Types code, answering it unchanged when it does not convert.
 */
public class DbTypeConverter {

    public static Object safeConvert(int dbType, Object value) {
        if (value == null) {
            return null;
        }
        try {
            switch (dbType) {
                case Types.BIGINT:
                    return Long.valueOf(value.toString());
                case Types.INTEGER:
                    return Integer.valueOf(value.toString());
                case Types.DECIMAL:
                case Types.NUMERIC:
                    return new BigDecimal(value.toString());
                case Types.CHAR:
                case Types.VARCHAR:
                    return value.toString();
                default:
                    return value;
            }
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
