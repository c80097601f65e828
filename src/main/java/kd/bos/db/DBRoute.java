package kd.bos.db;

/**
 * A database route: the key whose JDBC URL is the system property db.url.&lt;key&gt;, else db.url.
 */
public class DBRoute {

    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute meta = new DBRoute("meta");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getUrl() {
        String url = System.getProperty("db.url", "jdbc:postgresql://localhost:5432/kd?user=kd&password=kd");
        return routeKey == null ? url : System.getProperty("db.url." + routeKey, url);
    }
}
