/*
 * Describes an entity through its table alias, route key, ordered property list and primary key,
 * with parentProp set when the type is an entry's item type. addProperty points each property back
 * at this type, and getProperty searches the list case-insensitively, which DynamicObject relies
 * on to resolve names. createInstance yields an empty DynamicObject bound to this type.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;

/**
 * An entity type: its table (alias), route, properties and primary key. An entry's item type is
 * one too, owned by its EntryProp.
 */
public class DynamicObjectType implements IDataEntityType, Cloneable {

    private String name;
    private String alias;
    private String dbRouteKey;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    /**
     * Set only through setPrimaryKey; addProperty never picks it.
     */
    private DynamicProperty primaryKey;
    private EntryProp parentProp;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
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

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /**
     * Sets the back-reference before adding, so every property in the list reports this type as
     * its parent; adding a second property with the same name keeps both, and getProperty then
     * finds the first.
     */
    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
    }

    /**
     * Linear, case-insensitive scan in insertion order that returns the first match, or null when
     * none matches.
     */
    public DynamicProperty getProperty(String name) {
        for (DynamicProperty property : properties) {
            if (property.getName().equalsIgnoreCase(name)) {
                return property;
            }
        }
        return null;
    }

    @Override
    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(DynamicProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    /** The entry property that owns this item type, null for a main entity. */
    public EntryProp getParentProp() {
        return parentProp;
    }

    public void setParentProp(EntryProp parentProp) {
        this.parentProp = parentProp;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public PkSnapshotSet getPkSnapshot(Object dataEntity) {
        return dataEntity instanceof DynamicObject ? ((DynamicObject) dataEntity).getPkSnapshotSet() : null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
