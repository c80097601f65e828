package kd.bos.orm.query.optimize;

import java.util.List;

import kd.bos.orm.query.EntityQuery;

/**
 * A node of a query's statements: a leaf when they are one statement.
 */
public class QueryTreeNode {

    private final List<?> queries;

    private QueryTreeNode(List<?> queries) {
        this.queries = queries;
    }

    public static QueryTreeNode create(List<?> queries) {
        return new QueryTreeNode(queries);
    }

    public boolean isLeaf() {
        return queries.size() == 1;
    }

    public EntityQuery getQuery() {
        return (EntityQuery) queries.get(0);
    }
}
