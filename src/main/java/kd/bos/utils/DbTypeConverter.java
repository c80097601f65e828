package kd.bos.utils;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * Converts a value to the Java type of a java.sql.Types code, answering it unchanged when it does not convert.
 * A Boolean for a CHAR column becomes the flag '1' or '0'.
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
                    return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString();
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
