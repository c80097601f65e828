/*
 * Answers questions about entity types. It resolves a dotted entity.entry path to an item type by
 * walking entry properties, and it classifies a type as an entry, a sub-entry or multi-select base
 * data.
 */
package kd.bos.orm.impl;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public class ORMConfiguration {

    /** The type at a full object name: "entity", "entity.entry", "entity.entry.subentry". */
    public static IDataEntityType innerGetDataEntityType(String fullObjectName, Map<String, IDataEntityType> types) {
        String[] names = fullObjectName.split("\\.");
        // Only the first segment is looked up by name, in the given map first and in the metadata
        // cache second.
        IDataEntityType type = types.get(names[0]);
        if (type == null) {
            type = EntityMetadataCache.getDataEntityType(names[0]);
        }
        for (int i = 1; i < names.length; i++) {
            Object p = ((DynamicObjectType) type).getProperty(names[i]);
            // A segment that names no entry property, such as a plain field, gives null instead of
            // a type.
            if (!(p instanceof EntryProp)) {
                return null;
            }
            type = ((EntryProp) p).getItemType();
        }
        return type;
    }

    public static boolean isEntryEntityType(IDataEntityType type) {
        // An entry's parent property belongs to the main entity, while a sub-entry's belongs to
        // another entry. A header type has no parent property, so it is neither.
        return type instanceof DynamicObjectType && ((DynamicObjectType) type).getParentProp() != null
                && ((DynamicObjectType) type).getParentProp().getParent() instanceof MainEntityType;
    }

    public static boolean isSubEntityType(IDataEntityType type) {
        return type instanceof DynamicObjectType && ((DynamicObjectType) type).getParentProp() != null
                && !(((DynamicObjectType) type).getParentProp().getParent() instanceof MainEntityType);
    }

    /** Multi-select base data is not modelled: no type is one. */
    public static boolean isMulBasedata(IDataEntityType type) {
        return false;
    }
}
