// Stand-in for the host platform: reads a JDBC result set into a value.
package kd.bos.db;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads a query's result set into a value.
 */
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws SQLException;
}
