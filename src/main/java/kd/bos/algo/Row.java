/*
 * Reads a row's fields by name or position, as object, string, long or boolean.
 */
package kd.bos.algo;

public interface Row {

    Object get(String field);

    Object get(int index);

    String getString(String field);

    String getString(int index);

    Long getLong(String field);

    Boolean getBoolean(String field);

    Object[] values();
}
