/*
 * Property that records where a record's group comes from: either a group entity named by
 * baseEntityId, or a custom table named by groupTableName when custom is set.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;

/**
 * A record's group: the id of a group entity's record, or of a custom group table's row.
 */
public class GroupProp extends DynamicProperty {

    private String baseEntityId;
    private boolean custom;
    private String groupTableName;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public String getGroupTableName() {
        return groupTableName;
    }

    public void setGroupTableName(String groupTableName) {
        this.groupTableName = groupTableName;
    }

    public BasedataEntityType getEntityType() {
        // Looks up baseEntityId in EntityMetadataCache on every call. The cast fails if the entity
        // found is not a BasedataEntityType.
        return (BasedataEntityType) EntityMetadataCache.getDataEntityType(baseEntityId);
    }
}
