/*
 * Describes an entity type: name, table alias, database route key, primary key and access to an
 * entity's key snapshots; DynamicObjectType implements it.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.PkSnapshotSet;

public interface IDataEntityType {

    String getName();

    /** The table that stores the entity. */
    String getAlias();

    void setAlias(String alias);

    String getDBRouteKey();

    IDataEntityProperty getPrimaryKey();

    PkSnapshotSet getPkSnapshot(Object dataEntity);

    Object clone() throws CloneNotSupportedException;
}
