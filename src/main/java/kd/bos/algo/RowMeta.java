/*
 * Names and types a DataSet's fields by position, pairing the two arrays by index.
 */
package kd.bos.algo;

/**
 * The fields of a DataSet's rows; names match case-insensitively.
 */
public class RowMeta implements java.io.Serializable {

    private final String[] fieldNames;
    private final DataType[] dataTypes;

    public RowMeta(String[] fieldNames, DataType[] dataTypes) {
        this.fieldNames = fieldNames;
        this.dataTypes = dataTypes;
    }

    public int getFieldCount() {
        return fieldNames.length;
    }

    public String[] getFieldNames() {
        // A clone, so callers can't rename fields through the returned array.
        return fieldNames.clone();
    }

    public DataType getDataType(int index) {
        return dataTypes[index];
    }

    /** The field's index, or -1. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fieldNames.length; i++) {
            // Only the asked name is trimmed, not the stored ones, so " ID " finds "id". The first
            // match wins.
            if (fieldNames[i].equalsIgnoreCase(name.trim())) {
                return i;
            }
        }
        return -1;
    }
}
