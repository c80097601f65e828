/*
 * getDataEntityType loads and caches entity types by number. load reads the JSON, picks the entity
 * class from its "type" field and calls build. build turns the properties list into
 * DynamicProperty subclasses and recurses for entries with the parent's route. The operations list
 * is stored on the type as parsed and is wrapped or searched on demand.
 */
package kd.bos.entity;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;

/**
 * Runtime metadata: each entity is read once from t_meta_entitydesign.FData (JSON) on the meta route.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        // Cached per number for the life of the class; a failed load, such as a missing row or bad
        // JSON, stores nothing, so the next call tries again.
        return TYPES.computeIfAbsent(number, EntityMetadataCache::load);
    }

    public static Operations getDataEntityOperations(String number) {
        List<Map<String, Object>> operations = getDataEntityType(number).getOperations();
        // null when the metadata has no operations list.
        return operations == null ? null : new Operations(operations);
    }

    public static Object getDataEntityOperate(String number, String key) {
        List<Map<String, Object>> operations = getDataEntityType(number).getOperations();
        // A missing operations list counts as empty, so the result is null rather than an
        // exception.
        for (Map<String, Object> operation : operations == null ? new ArrayList<Map<String, Object>>() : operations) {
            // Called on the argument, so an operation without a key is skipped, but a null key
            // argument throws NullPointerException.
            if (key.equals(operation.get("key"))) {
                return operation;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType load(String number) {
        // Takes FData from the first row; with no row the result is null.
        String json = DB.query(DBRoute.meta, "select FData from t_meta_entitydesign where FNumber = ?", new Object[] {number},
                rs -> rs.next() ? rs.getString(1) : null);
        if (json == null) {
            throw new IllegalArgumentException("No metadata for entity " + number);
        }
        Map<String, Object> data = SerializationUtils.fromJsonString(json, Map.class);
        Object kind = data.get("type");
        // Example: "type":"basedata" gives a BasedataEntityType, "query" a QueryEntityType, and
        // anything else, or no type, a plain MainEntityType.
        MainEntityType type = "basedata".equals(kind) ? new BasedataEntityType()
                : "query".equals(kind) ? new QueryEntityType() : new MainEntityType();
        // The top-level dbRoute is passed down, so entries use the main entity's route.
        build(type, data, (String) data.get("dbRoute"));
        if (type instanceof BasedataEntityType) {
            BasedataEntityType bt = (BasedataEntityType) type;
            bt.setNumberProperty((String) data.get("numberProperty"));
            bt.setNameProperty((String) data.get("nameProperty"));
            bt.setBillStatus((String) data.get("billStatus"));
        }
        // getDataEntityOperations and getDataEntityOperate read this parsed list of maps.
        type.setOperations((List<Map<String, Object>>) data.get("operations"));
        return type;
    }

    @SuppressWarnings("unchecked")
    private static void build(DynamicObjectType type, Map<String, Object> data, String route) {
        type.setName((String) data.get("name"));
        type.setAlias((String) data.get("alias"));
        type.setDBRouteKey(route);
        // Without a "pk" entry, the property named "id" becomes the primary key.
        Object pk = data.containsKey("pk") ? data.get("pk") : "id";
        // Parent and group properties take the primary key's types, which are known only after the
        // loop has seen the key, so they are fixed up after it.
        List<DynamicProperty> linked = new ArrayList<>();
        // "properties" must be present; a missing list throws NullPointerException.
        for (Map<String, Object> p : (List<Map<String, Object>>) data.get("properties")) {
            String kind = (String) p.get("type");
            DynamicProperty property;
            if ("entry".equals(kind)) {
                EntryProp entry = new EntryProp();
                DynamicObjectType item = new DynamicObjectType();
                // The recursion builds the item type from the entry's own name, alias, pk and
                // properties, and its pk also defaults to "id".
                build(item, p, route);
                entry.setItemType(item);
                property = entry;
            } else if ("billstatus".equals(kind)) {
                property = new BillStatusProp();
            } else if ("parent".equals(kind)) {
                ParentBasedataProp parent = new ParentBasedataProp();
                // Set only when the JSON has a delimiter.
                if (p.get("longNumberDLM") != null) {
                    parent.setLongNumberDLM((String) p.get("longNumberDLM"));
                }
                property = parent;
            } else if ("group".equals(kind)) {
                GroupProp group = new GroupProp();
                group.setBaseEntityId((String) p.get("baseEntityId"));
                // Only a JSON boolean true counts; the string "true" gives false.
                group.setCustom(Boolean.TRUE.equals(p.get("custom")));
                group.setGroupTableName((String) p.get("groupTableName"));
                property = group;
            } else {
                property = new DynamicProperty();
            }
            property.setName((String) p.get("name"));
            property.setAlias((String) p.get("alias"));
            property.setDefValue(p.get("default"));
            // A property without "type" makes the switch in setType throw NullPointerException.
            setType(property, kind);
            if ("parent".equals(kind) || "group".equals(kind)) {
                linked.add(property);
            }
            type.addProperty(property);
            // Exact, case-sensitive match; if several properties share the name, the last one
            // wins.
            if (property.getName().equals(pk)) {
                type.setPrimaryKey(property);
            }
        }
        for (DynamicProperty property : linked) {
            // This level needs a primary key, or getPrimaryKey() is null and this throws; with pk
            // "id" of kind long, a parent property becomes Long and BIGINT.
            property.setPropertyType(type.getPrimaryKey().getPropertyType());
            property.setDbType(type.getPrimaryKey().getDbType());
        }
    }

    private static void setType(DynamicProperty property, String kind) {
        // Maps a JSON kind to Java and SQL types; e.g. "boolean" gives Boolean stored in CHAR,
        // which DB.bind writes as "1" or "0".
        switch (kind) {
            case "long":
                property.setPropertyType(Long.class);
                property.setDbType(Types.BIGINT);
                break;
            case "int":
                property.setPropertyType(Integer.class);
                property.setDbType(Types.INTEGER);
                break;
            case "boolean":
                property.setPropertyType(Boolean.class);
                property.setDbType(Types.CHAR);
                break;
            case "decimal":
                property.setPropertyType(BigDecimal.class);
                property.setDbType(Types.DECIMAL);
                break;
            case "datetime":
                property.setPropertyType(Date.class);
                property.setDbType(Types.TIMESTAMP);
                break;
            // An entry holds a DynamicObjectCollection, hence Object and OTHER.
            case "entry":
                property.setPropertyType(Object.class);
                property.setDbType(Types.OTHER);
                break;
            // Also reached by billstatus, parent, group and any kind not listed above.
            default:
                property.setPropertyType(String.class);
                property.setDbType(Types.VARCHAR);
        }
    }
}
