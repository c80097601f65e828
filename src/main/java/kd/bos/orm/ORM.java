/*
 * Runs entity queries by entity name: it resolves the type, builds an EntityQuery for it and
 * executes that into a DataSet, or wraps the query in a MultiQuery. Types registered with
 * setDataEntityType take precedence over EntityMetadataCache for the same name, so they must be
 * set before the query runs. The shorter queryDataSet overloads fall through to the eight-argument
 * one, passing -1 for no offset and no limit.
 */
package kd.bos.orm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.EntityQuery;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.orm.query.multi.MultiQuery;

/**
 * Queries entities by name: the types set on this ORM, else those of EntityMetadataCache.
 */
public class ORM {

    /**
     * Overrides held per ORM instance; another ORM does not see them.
     */
    private final Map<String, IDataEntityType> types = new HashMap<>();

    public static ORM create() {
        return new ORM();
    }

    public void setDataEntityType(String name, IDataEntityType type) {
        types.put(name, type);
    }

    /**
     * A name set on this ORM wins; otherwise the cache's answer is used as it comes.
     */
    private IDataEntityType getType(String entityName) {
        IDataEntityType type = types.get(entityName);
        return type != null ? type : EntityMetadataCache.getDataEntityType(entityName);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1, -1, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int top, WithEntityEntryDistinctable distinctable) {
        // The top value becomes the limit with no offset, so a top of 10 yields at most the first
        // 10 rows.
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1, top, distinctable);
    }

    /** start and limit page the joined rows; -1 means none. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int start, int limit, WithEntityEntryDistinctable distinctable) {
        // Only whether a distinctable is given matters: any non-null one lets EntityQuery choose
        // select distinct, which it does only when a filter or order joins an entry table that no
        // selected field uses.
        return new EntityQuery(getType(entityName), selectFields, filters, orderBys, start, limit, distinctable != null).execute();
    }

    public MultiQuery $createMultiQuery(String entityName, String selectFields, QFilter[] filters) {
        // The MultiQuery gets an unordered, unpaged, non-distinct query.
        return new MultiQuery(new EntityQuery(getType(entityName), selectFields, filters, null, -1, -1, false));
    }
}
