package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** The column that stores the property. */
    String getAlias();

    IDataEntityType getParent();

    Class<?> getPropertyType();

    /** The java.sql.Types code of the column. */
    int getDbType();
}
