package kd.bos.orm.impl;

import kd.bos.db.DBRoute;
import kd.bos.orm.sequence.DBType;

public class ORMUtil {

    /** The route's database type, null when it is not one of DBType's. */
    public static DBType getDBType(String routeKey) {
        return DBRoute.of(routeKey).getUrl().startsWith("jdbc:postgresql:") ? DBType.Postgres : null;
    }
}
