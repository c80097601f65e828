package kd.bos.orm.query.optimize;

public class PrepareJoinDB {

    /** The ORM's statements already join every table of one route, so there is nothing to prepare. */
    public static void prepare(QueryTreeNode root) {
    }
}
