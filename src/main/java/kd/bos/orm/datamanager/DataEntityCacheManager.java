package kd.bos.orm.datamanager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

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

    /** Drops the entries holding an object with one of the keys. */
    public void removeByPrimaryKey(Object[] pks) {
        List<Object> keys = Arrays.asList(pks);
        DynamicProperty pk = (DynamicProperty) dt.getPrimaryKey();
        entries().values().removeIf(objects -> Arrays.stream(objects).anyMatch(o -> keys.contains(pk.getValue(o))));
    }
}
