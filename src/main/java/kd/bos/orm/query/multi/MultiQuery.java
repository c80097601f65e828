package kd.bos.orm.query.multi;

import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.EntityQuery;

/**
 * The statements of a query; the ORM builds one statement, so there is one.
 */
public class MultiQuery {

    private final List<EntityQuery> queries;

    public MultiQuery(EntityQuery query) {
        this.queries = Collections.singletonList(query);
    }

    public List<EntityQuery> getQueries() {
        return queries;
    }
}
