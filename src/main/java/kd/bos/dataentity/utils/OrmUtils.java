/*
 * Builds an entity type from a class's DataEntityTypeAttribute and the SimplePropertyAttribute on
 * its fields. Each type is cached per class, so the reflection runs once.
 */
package kd.bos.dataentity.utils;

import java.lang.reflect.Field;
import java.sql.Types;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

/**
 * Entity types of annotated plain Java classes, built once per class.
 */
public class OrmUtils {

    private static final Map<Class<?>, IDataEntityType> TYPES = new ConcurrentHashMap<>();

    public static IDataEntityType getDataEntityType(Class<?> cls) {
        // computeIfAbsent builds at most once per class even under concurrent calls; a build that
        // throws caches nothing, so the next call retries.
        return TYPES.computeIfAbsent(cls, OrmUtils::build);
    }

    private static IDataEntityType build(Class<?> cls) {
        // The class must carry DataEntityTypeAttribute; without it, entity is null and the next
        // line throws NullPointerException.
        DataEntityTypeAttribute entity = cls.getAnnotation(DataEntityTypeAttribute.class);
        MainEntityType type = new MainEntityType(entity.name());
        type.setAlias(entity.tableName());
        type.setDBRouteKey(entity.dbRouteKey());
        for (Field field : cls.getDeclaredFields()) {
            SimplePropertyAttribute column = field.getAnnotation(SimplePropertyAttribute.class);
            if (column != null) {
                Class<?> t = field.getType();
                // Only long and int map to numeric SQL types; any other field type, such as a Date
                // or a boolean, becomes VARCHAR. Example: a Long id field becomes BIGINT.
                int dbType = t == long.class || t == Long.class ? Types.BIGINT : t == int.class || t == Integer.class ? Types.INTEGER : Types.VARCHAR;
                DynamicProperty property = new DynamicProperty(field.getName(), column.alias(), t, dbType);
                type.addProperty(property);
                if (column.isPrimaryKey()) {
                    type.setPrimaryKey(property);
                }
            }
        }
        return type;
    }
}
