package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/**
 * An entity with a table of its own, its entries and its operations.
 */
public class MainEntityType extends DynamicObjectType {

    private List<Map<String, Object>> operations;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** Every field by name, the header's first, then those of the entries at any depth. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        addFields(this, fields);
        return fields;
    }

    private static void addFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                addFields(((EntryProp) property).getItemType(), fields);
            } else {
                fields.putIfAbsent(property.getName(), property);
            }
        }
    }

    /** The property at a path such as "entryentity.qty", optionally prefixed with the entity name. */
    public IDataEntityProperty findProperty(String path) {
        String[] names = path.split("\\.");
        DynamicObjectType type = this;
        DynamicProperty property = null;
        for (int i = 0; i < names.length; i++) {
            if (i == 0 && names.length > 1 && names[0].equalsIgnoreCase(getName())) {
                continue;
            }
            if (type == null) {
                return null;
            }
            property = type.getProperty(names[i]);
            if (property == null) {
                return null;
            }
            type = property instanceof EntryProp ? ((EntryProp) property).getItemType() : null;
        }
        return property;
    }

    public List<Map<String, Object>> getOperations() {
        return operations;
    }

    public void setOperations(List<Map<String, Object>> operations) {
        this.operations = operations;
    }
}
