// Stand-in for the host platform: SQL on the databases of each route.
package kd.bos.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * Runs SQL through JDBC on one in-memory H2 database per route, created on first use from
 * /db/ddl.sql.
 */
public final class DB {

    private static final Set<String> CREATED = new HashSet<>();

    private DB() {
    }

    /** Runs the query and reads all its rows into the DataSet. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, new ResultSetHandler<DataSet>() {
            @Override
            public DataSet handle(ResultSet rs) throws SQLException {
                final List<Row> rows = new ArrayList<>();
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        values.put(meta.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(new MapRow(values));
                }
                // Unlike the platform's DataSet, which holds the query's resources until it is
                // closed, this one is built only after every row has been copied out and the
                // connection has closed, so its close does nothing and it can be iterated more
                // than once.
                return new DataSet() {
                    @Override
                    public Iterator<Row> iterator() {
                        return rows.iterator();
                    }

                    @Override
                    public void close() {
                    }
                };
            }
        });
    }

    /** Runs the query and hands its result set to the handler. */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = connect(route);
                PreparedStatement statement = prepare(connection, sql, params);
                ResultSet rs = statement.executeQuery()) {
            return handler.handle(rs);
        } catch (SQLException e) {
            throw new IllegalStateException("Query failed: " + sql, e);
        }
    }

    /** Runs an update or DDL statement (the host's part: tests fill the tables with it). */
    public static void execute(DBRoute route, String sql, Object... params) {
        try (Connection connection = connect(route); PreparedStatement statement = prepare(connection, sql, params)) {
            statement.execute();
        } catch (SQLException e) {
            throw new IllegalStateException("Statement failed: " + sql, e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    /** A connection to the route's database; the first one creates the tables. */
    private static synchronized Connection connect(DBRoute route) throws SQLException {
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey() + ";DB_CLOSE_DELAY=-1");
        if (CREATED.add(route.getRouteKey())) {
            try (Statement statement = connection.createStatement()) {
                for (String ddl : readDdl().split(";")) {
                    if (!ddl.trim().isEmpty()) {
                        statement.execute(ddl);
                    }
                }
            }
        }
        return connection;
    }

    private static String readDdl() {
        try (InputStream in = DB.class.getResourceAsStream("/db/ddl.sql")) {
            if (in == null) {
                throw new IllegalStateException("No /db/ddl.sql on the classpath");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read /db/ddl.sql", e);
        }
    }

    /** A row read into a map by column label (case-insensitive). */
    private static final class MapRow implements Row {

        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(String label) {
            if (!values.containsKey(label)) {
                throw new IllegalArgumentException("No column " + label);
            }
            return values.get(label);
        }

        @Override
        public String getString(String label) {
            Object value = get(label);
            return value == null ? null : value.toString();
        }

        @Override
        public Long getLong(String label) {
            Object value = get(label);
            return value == null ? null : Long.valueOf(((Number) value).longValue());
        }
    }
}
