/*
 * Runs one prepared query on a CommonQuery's connection and keeps the connection, statement and
 * result set together so they can be released as a unit. The constructor prepares, binds and
 * executes, so an instance always holds an executed result. No iteration method is declared, so
 * callers read rows through getResultSet() and then call close().
 */
package upm.smsplatform.mobius.importer.dao;

import java.io.Closeable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import lombok.Getter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.commons.jdbc.CommonQuery;

public class ResultSetIterator implements Closeable {
    @Getter
    private final Logger logger = LogManager.getLogger(getClass().getName());

    @Getter
    private final String sql;

    @Getter
    private final CommonQuery query;

    @Getter
    private final PreparedStatement stmt;

    @Getter
    private final ResultSet resultSet;

    /**
     * Binds are set by position starting at 1 in list order. For example, [5, "x"] sets parameter
     * 1 to 5 and parameter 2 to "x". A null or empty list binds nothing.
     */
    public ResultSetIterator(String sql, CommonQuery query, List<Object> binds) throws SQLException {
        this.sql = sql;
        this.query = query;
        this.stmt = query.connection().prepareStatement(sql);

        try {
            if (binds != null && !binds.isEmpty()) {
                int i = 1;
                for (var val : binds) {
                    stmt.setObject(i++, val);
                }
            }

            resultSet = stmt.executeQuery();
        } catch (SQLException ex) {
            // The caller gets no iterator to close, so the statement and the connection are closed
            // here.
            try { stmt.close(); } catch (SQLException e) { logger.error("Cannot close statement, SQL: {}", sql, e); }
            try { query.close(); } catch (SQLException e) { logger.error("Cannot close connection, SQL: {}", sql, e); }
            throw ex;
        }
    }

    /**
     * Releases the result set, then the statement, then the query. Each step has its own try, so a
     * logged failure in one does not stop the rest.
     */
    @Override
    public void close() {
        try { resultSet.close(); } catch (SQLException ex) { logger.error("Cannot close result set, SQL: {}", sql, ex); }
        try { stmt.close(); } catch (SQLException ex) { logger.error("Cannot close statement, SQL: {}", sql, ex); }

        try { query.close(); } catch (SQLException ex) { logger.error("Cannot close connection, SQL: {}", sql, ex); }
    }
}
