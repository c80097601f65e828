package kd.bos.entity;

import kd.bos.algo.DataSet;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.ORM;

/**
 * An entity that is only queried, never written.
 */
public class QueryEntityType extends MainEntityType {

    /** Runs the ORM query of this entity with the builder's filters and order, paged by it when paged. */
    public DataSet getQueryDataSet(QueryBuilder queryBuilder, String selectFields, boolean paged) {
        ORM orm = ORM.create();
        orm.setDataEntityType(getName(), this);
        return orm.queryDataSet(getClass().getName(), getName(), selectFields, queryBuilder.getFilters(),
                queryBuilder.getOrderBys(), paged ? queryBuilder.getStart() : -1, paged ? queryBuilder.getLimit() : -1, null);
    }
}
