// Replacement of the maker's library, written from the project's calls.
package upm.commons.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the DAOs: holds the data source the queries borrow their connections from.
 */
public abstract class SimpleDbDao implements CommonDao {
    private static final Logger LOGGER = LogManager.getLogger(SimpleDbDao.class.getName());

    private volatile DataSource dataSource;
    private volatile State state = State.NotInitialyzed;

    public SimpleDbDao() {
    }

    public SimpleDbDao(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    protected void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Records the DAO's state. It is informational: queries work in any state.
     */
    protected void fireStateChanged(State state) {
        this.state = state;
        LOGGER.debug("{} state changed to {}", getClass().getName(), state);
    }

    /**
     * Drops the data source reference. The pool itself is closed by the subclass that owns it.
     */
    @Override
    public void release() {
        dataSource = null;
        fireStateChanged(State.NotInitialyzed);
    }

    /**
     * A query on a pooled connection in auto-commit mode: each statement commits on its own.
     */
    protected SimpleDbQuery createQuery() throws SQLException {
        Connection connection = borrow();
        try {
            connection.setAutoCommit(true);
        } catch (SQLException ex) {
            connection.close();
            throw ex;
        }
        return new SimpleDbQuery(connection);
    }

    /**
     * A query whose statements all run in one transaction with the given search_path (a comma
     * separated schema list), set for that transaction only. close() commits it, or rolls it back
     * when a statement run through the query failed.
     */
    protected CommonQuery createSingleTransactionQuery(String searchPath) throws SQLException {
        Connection connection = borrow();
        try {
            connection.setAutoCommit(false);
            try (PreparedStatement stmt = connection.prepareStatement("SELECT set_config('search_path', ?, true)")) {
                stmt.setString(1, searchPath);
                stmt.execute();
            }
        } catch (SQLException ex) {
            try (connection) {
                connection.rollback();
                connection.setAutoCommit(true);
            } catch (SQLException closeEx) {
                ex.addSuppressed(closeEx);
            }
            throw ex;
        }
        return new SimpleDbQuery(connection);
    }

    private Connection borrow() throws SQLException {
        DataSource ds = dataSource;
        if (ds == null) {
            throw new SQLException("No data source (state " + state + ")");
        }
        return ds.getConnection();
    }
}
