// Replacement of the maker's library, written from the project's calls.
package upm.commons.jdbc;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.postgresql.PGConnection;

/**
 * A query on one pooled connection. When the connection is in auto-commit mode every statement
 * commits on its own. When it is not (SimpleDbDao.createSingleTransactionQuery), everything runs
 * in one transaction that close() commits, or rolls back if a statement run through this query
 * failed. Statements opened by execute stay open until close().
 */
public class SimpleDbQuery implements CommonQuery {
    private Connection connection;
    private final List<Statement> statements = new ArrayList<>();
    private boolean failed;

    public SimpleDbQuery(Connection connection) {
        this.connection = connection;
    }

    @Override
    public Connection connection() {
        return connection;
    }

    @Override
    public ResultSet execute(String sql, Object... params) throws SQLException {
        PreparedStatement stmt = prepare(sql, params);
        statements.add(stmt);
        try {
            return stmt.executeQuery();
        } catch (SQLException ex) {
            failed = true;
            throw ex;
        }
    }

    @Override
    public int executeNonQuery(String sql, Object... params) throws SQLException {
        try (PreparedStatement stmt = prepare(sql, params)) {
            return stmt.executeUpdate();
        } catch (SQLException ex) {
            failed = true;
            throw ex;
        }
    }

    /**
     * Runs SELECT * FROM the entity's table, with WHERE where (its ? bound from params) unless
     * where is null, in which case params are ignored. Each row is mapped by ResultSetMapper.
     */
    public <T> List<T> select(Class<T> type, String where, Object... params) throws SQLException {
        String sql = "SELECT * FROM " + ResultSetMapper.entity(type).table() + (where == null ? "" : " WHERE " + where);
        List<T> result = new ArrayList<>();
        try (PreparedStatement stmt = prepare(sql, where == null ? null : params);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                result.add(ResultSetMapper.mapRow(rs, type));
            }
        } catch (SQLException ex) {
            failed = true;
            throw ex;
        }
        return result;
    }

    /**
     * Inserts the entity. An @Id field holding null or 0 is left out and the generated key is
     * read back into it; any other @Id value is inserted as given.
     */
    public void create(Object entity) throws SQLException {
        ResultSetMapper.Entity meta = ResultSetMapper.entity(entity.getClass());
        ResultSetMapper.Prop id = meta.id;
        Object idValue = id == null ? null : id.get(entity);
        boolean generated = id != null && (idValue == null || idValue instanceof Number n && n.longValue() == 0);
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (ResultSetMapper.Prop p : meta.props) {
            if (p != id || !generated) {
                columns.add(p.column);
                values.add(ResultSetMapper.toDb(connection, p, p.get(entity)));
            }
        }
        String sql = "INSERT INTO " + meta.table() + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")";
        if (columns.isEmpty()) {
            sql = "INSERT INTO " + meta.table() + " DEFAULT VALUES";
        }
        if (!generated) {
            executeNonQuery(sql, values.toArray());
            return;
        }
        try (PreparedStatement stmt = prepare(sql + " RETURNING " + id.column, values.toArray());
             ResultSet rs = stmt.executeQuery()) {
            rs.next();
            id.set(entity, ResultSetMapper.read(rs, 1, id));
        } catch (SQLException ex) {
            failed = true;
            throw ex;
        }
    }

    /**
     * Updates every persistent column of the entity's row, found by its @Id.
     */
    public void update(Object entity) throws SQLException {
        ResultSetMapper.Entity meta = ResultSetMapper.entity(entity.getClass());
        if (meta.id == null) {
            throw new SQLException("No @Id on " + entity.getClass().getName());
        }
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (ResultSetMapper.Prop p : meta.props) {
            if (p != meta.id) {
                sets.add(p.column + " = ?");
                values.add(ResultSetMapper.toDb(connection, p, p.get(entity)));
            }
        }
        values.add(ResultSetMapper.toDb(connection, meta.id, meta.id.get(entity)));
        executeNonQuery("UPDATE " + meta.table() + " SET " + String.join(", ", sets)
                + " WHERE " + meta.id.column + " = ?", values.toArray());
    }

    /**
     * Loads rows into table with COPY ... FROM STDIN in CSV format. rows[i][j] goes to
     * columns[j]; null becomes NULL, any other value its toString(), always quoted.
     */
    public void copyDataIntoTable(List<Object[]> rows, List<String> columns, String table) throws SQLException, IOException {
        StringBuilder csv = new StringBuilder();
        for (Object[] row : rows) {
            for (int j = 0; j < row.length; j++) {
                if (j > 0) {
                    csv.append(',');
                }
                if (row[j] != null) {
                    csv.append('"').append(row[j].toString().replace("\"", "\"\"")).append('"');
                }
            }
            csv.append('\n');
        }
        String sql = "COPY " + table + " (" + String.join(", ", columns) + ") FROM STDIN WITH (FORMAT csv)";
        try {
            connection.unwrap(PGConnection.class).getCopyAPI().copyIn(sql, new StringReader(csv.toString()));
        } catch (SQLException | IOException ex) {
            failed = true;
            throw ex;
        }
    }

    /**
     * Closes the statements, ends the transaction of a non-auto-commit connection (commit, or
     * rollback after a failure) and returns the connection to the pool.
     */
    @Override
    public void close() throws SQLException {
        if (connection == null) {
            return;
        }
        try {
            for (Statement s : statements) {
                s.close();
            }
            if (!connection.getAutoCommit()) {
                try {
                    if (failed) {
                        connection.rollback();
                    } else {
                        connection.commit();
                    }
                } finally {
                    connection.setAutoCommit(true);
                }
            }
        } finally {
            statements.clear();
            Connection c = connection;
            connection = null;
            c.close();
        }
    }

    private PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement stmt = connection.prepareStatement(sql);
        try {
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    stmt.setObject(i + 1, params[i]);
                }
            }
        } catch (SQLException ex) {
            stmt.close();
            failed = true;
            throw ex;
        }
        return stmt;
    }
}
