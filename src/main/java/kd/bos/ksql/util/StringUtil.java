/*
 * Tests whether a string is null or has no characters.
 */
package kd.bos.ksql.util;

public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
