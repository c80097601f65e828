/*
 * A list of DynamicObjects that also carries the entity type of its items, which DynamicObject.get
 * passes in when it creates an entry's collection; the type field is transient, so Java
 * serialization drops it.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient IDataEntityType dynamicObjectType;

    public DynamicObjectCollection(IDataEntityType dynamicObjectType, Object parent) {
        this.dynamicObjectType = dynamicObjectType;
    }

    public IDataEntityType getDynamicObjectType() {
        return dynamicObjectType;
    }
}
