package kd.bos.orm.query.multi;

import kd.bos.orm.query.optimize.QueryTreeNode;

public class QueryUtils {

    /** The ORM builds one statement over tables of the same route, so the nodes are already joined. */
    public static void joinInSameDatabase(QueryTreeNode root) {
    }
}
