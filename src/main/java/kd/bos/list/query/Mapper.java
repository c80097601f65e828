package kd.bos.list.query;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Ties a row field, by its index, to a property of a list query's return type.
 */
public class Mapper {

    private final int index;
    private final DynamicProperty property;

    public Mapper(int index, DynamicProperty property) {
        this.index = index;
        this.property = property;
    }

    public int getIndex() {
        return index;
    }

    public DynamicProperty getProperty() {
        return property;
    }
}
