/*
 * Describes one column-backed property and reads or writes its value on either kind of entity: a
 * DynamicObject through its get and set, or any other object through reflection on a field with
 * this property's name. The type is String and VARCHAR until the constructor or setters change it.
 * Reflection failures are rethrown as KDException with the BOS code.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.lang.reflect.Field;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * A property stored in a column. Its value lives in a DynamicObject, or in the like-named field of
 * a plain Java object.
 */
public class DynamicProperty implements IDataEntityProperty {

    private String name;
    private String alias;
    private IDataEntityType parent;
    private Class<?> propertyType = String.class;
    private int dbType = java.sql.Types.VARCHAR;
    private Object defValue;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, String alias, Class<?> propertyType, int dbType) {
        this.name = name;
        this.alias = alias;
        this.propertyType = propertyType;
        this.dbType = dbType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    @Override
    public int getDbType() {
        return dbType;
    }

    public void setDbType(int dbType) {
        this.dbType = dbType;
    }

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    /**
     * A DynamicObject is read by name through DynamicObject.get, so an entry property yields its
     * collection; for other objects getDeclaredField sees only fields declared on the runtime
     * class itself, not inherited ones.
     */
    public Object getValue(Object dataEntity) {
        if (dataEntity instanceof DynamicObject) {
            return ((DynamicObject) dataEntity).get(name);
        }
        try {
            return field(dataEntity).get(dataEntity);
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
    }

    /**
     * The reflective path converts nothing, so the value must already fit the field's type;
     * otherwise Field.set throws IllegalArgumentException, which passes through unwrapped.
     */
    public void setValue(Object dataEntity, Object value) {
        if (dataEntity instanceof DynamicObject) {
            ((DynamicObject) dataEntity).set(name, value);
            return;
        }
        try {
            field(dataEntity).set(dataEntity, value);
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
    }

    /**
     * Looks the field up again on each call and makes it accessible, so private fields work as
     * well.
     */
    private Field field(Object dataEntity) throws NoSuchFieldException {
        Field f = dataEntity.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
