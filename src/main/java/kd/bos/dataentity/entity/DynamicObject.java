/*
 * Holds one entity's values in a map keyed by the property name that its DynamicObjectType
 * resolves, plus a key snapshot set that other code attaches. Entry properties get their
 * DynamicObjectCollection created on first read, so get never returns null for them.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/**
 * An entity instance: values by property name; an entry property holds a DynamicObjectCollection.
 */
public class DynamicObject {

    private final DynamicObjectType dynamicObjectType;
    private final Map<String, Object> values = new HashMap<>();
    private PkSnapshotSet pkSnapshotSet;

    public DynamicObject(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
    }

    /**
     * The type looks the name up case-insensitively, so get("NAME") and get("name") reach the same
     * slot when the type has that property; a name the type lacks is used verbatim and stays
     * case-sensitive.
     */
    public Object get(String name) {
        DynamicProperty prop = dynamicObjectType.getProperty(name);
        String key = prop == null ? name : prop.getName();
        if (prop instanceof EntryProp && !values.containsKey(key)) {
            values.put(key, new DynamicObjectCollection(((EntryProp) prop).getItemType(), this));
        }
        return values.get(key);
    }

    /**
     * Stores under the same resolved key as get; for an entry property this replaces the
     * collection that get creates lazily.
     */
    public void set(String name, Object value) {
        DynamicProperty prop = dynamicObjectType.getProperty(name);
        values.put(prop == null ? name : prop.getName(), value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /**
     * Reads the primary-key property through get, so the type must have a primary key set.
     */
    public Object getPkValue() {
        return get(dynamicObjectType.getPrimaryKey().getName());
    }

    public PkSnapshotSet getPkSnapshotSet() {
        return pkSnapshotSet;
    }

    public void setPkSnapshotSet(PkSnapshotSet pkSnapshotSet) {
        this.pkSnapshotSet = pkSnapshotSet;
    }
}
