package kd.bos.orm.datamanager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.utils.DbTypeConverter;

/**
 * A JVM-local cache of an entity type's objects, keyed by the text of the filters that found them.
 */
public class DataEntityCacheManager {

    private static final Map<String, Map<String, Object[]>> CACHE = new ConcurrentHashMap<>();

    private final IDataEntityType dt;

    public DataEntityCacheManager(IDataEntityType dt) {
        this.dt = dt;
    }

    private Map<String, Object[]> entries() {
        return CACHE.computeIfAbsent(dt.getName(), k -> new ConcurrentHashMap<>());
    }

    public Object[] getCachePks(QFilter[] filters) {
        return entries().get(Arrays.toString(filters));
    }

    public void putCachePks(QFilter[] filters, Object[] dataEntities) {
        entries().put(Arrays.toString(filters), dataEntities);
    }

    public void removeByDt() {
        CACHE.remove(dt.getName());
    }

    public void removeByFilterDt() {
        removeByDt();
    }

    /** Drops the entries holding an object with one of the keys, compared as the data manager converts them. */
    public void removeByPrimaryKey(Object[] pks) {
        DynamicProperty pk = (DynamicProperty) dt.getPrimaryKey();
        List<Object> keys = Arrays.stream(pks).map(key -> DbTypeConverter.safeConvert(pk.getDbType(), key)).collect(Collectors.toList());
        entries().values().removeIf(objects -> Arrays.stream(objects)
                .anyMatch(o -> keys.contains(DbTypeConverter.safeConvert(pk.getDbType(), pk.getValue(o)))));
    }
}
