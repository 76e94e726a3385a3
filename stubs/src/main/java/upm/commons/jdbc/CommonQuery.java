// Replacement of the maker's library, written from the project's calls.
package upm.commons.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A pooled connection borrowed for a unit of work. Statements and result sets it opens stay open
 * until close(), which also ends the transaction (if any) and returns the connection to the pool.
 */
public interface CommonQuery extends AutoCloseable {
    Connection connection();

    /**
     * Prepares a new statement, binds params 1-based (a null array means none) and returns its
     * open result set.
     */
    ResultSet execute(String sql, Object... params) throws SQLException;

    /**
     * Prepares, binds (a null array means none) and runs an update or DDL statement, and returns
     * the update count.
     */
    int executeNonQuery(String sql, Object... params) throws SQLException;

    @Override
    void close() throws SQLException;
}
