/*
 * Wraps the Java class of a field's values; IntegerType is the shared Integer one.
 */
package kd.bos.algo;

/**
 * A field's value type.
 */
public class DataType implements java.io.Serializable {

    public static final DataType IntegerType = new DataType(Integer.class);

    private final Class<?> javaType;

    public DataType(Class<?> javaType) {
        this.javaType = javaType;
    }
}
