// Stand-in for the host platform: the route (database) a SQL statement runs on.
package kd.bos.db;

/**
 * Names the database a statement runs on.
 */
public class DBRoute {

    public static final DBRoute basedata = of("basedata");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
