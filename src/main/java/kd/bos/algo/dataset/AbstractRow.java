/*
 * Serves field reads over a meta and a values array. Name lookups go through RowMeta, and the
 * typed getters convert the raw value.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * A row over its meta and values.
 */
public abstract class AbstractRow implements Row {

    protected final RowMeta rowMeta;
    protected final Object[] values;

    protected AbstractRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    /** A copy detached from the DataSet it came from. */
    public Row persist() {
        // Clones the values, so later writes to the DataSet's stored array no longer reach this
        // row.
        return new ArrayRow(rowMeta, values.clone());
    }

    @Override
    public Object get(String field) {
        int index = rowMeta.getFieldIndex(field);
        if (index < 0) {
            // An unknown name fails here, not with a null value.
            throw new IllegalArgumentException("No field " + field);
        }
        return values[index];
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    @Override
    public String getString(int index) {
        return values[index] == null ? null : values[index].toString();
    }

    @Override
    public Long getLong(String field) {
        Object value = get(field);
        // Numbers are truncated (3.9 gives 3); other values are parsed as trimmed text, so " 42 "
        // gives 42.
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    @Override
    public Boolean getBoolean(String field) {
        Object value = get(field);
        // A Boolean is returned as is. Otherwise only "1" or "true" in any case give true, and
        // "yes" gives false.
        return value == null ? null : value instanceof Boolean ? (Boolean) value
                : "1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim());
    }

    @Override
    public Object[] values() {
        // The array itself, so writes to it change the row.
        return values;
    }
}
