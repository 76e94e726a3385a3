/*
 * Reads the rows of one number lookup task as string arrays for the importer's LineReader
 * contract. The constructor loads the task, fails if it does not exist, and builds the column map
 * that is later handed to the DAO query. The query runs lazily: next() builds the result iterator
 * on its first call, line() copies the current row, and preview() builds a limited iterator and
 * drains it through next(). reset() drops the iterator so that the following next() runs the query
 * again with the same filter.
 */
package upm.smsplatform.mobius.importer.source.readers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.smsplatform.mobius.commons.utils.MongoFilter;
import upm.smsplatform.mobius.importer.dao.MobiusImporterDao;
import upm.smsplatform.mobius.importer.dao.ResultSetIterator;
import upm.smsplatform.mobius.importer.dao.entities.NumberLookupTask;

public class NumberLookupSourceReader implements LineReader {

    final Logger logger = LogManager.getLogger(HashtagSourceReader.class);

    @Getter
    private final int id;

    @Getter
    @Setter
    private int phoneBookId;

    @Getter
    @Setter
    private String name;

    @Getter
    @Setter
    private String sourceName;

    private final String filterStr;

    private final Integer random;

    private final MobiusImporterDao dao;

    private ResultSetIterator resultSetIterator;

    /**
     * Maps column names to positions and is passed to the DAO query; it is filled once in the
     * constructor and not changed afterwards.
     */
    final Map<String, Integer> fields = new HashMap<>();

    public NumberLookupSourceReader(int id, String name, MobiusImporterDao dao, String filter, Integer random) throws SQLException {
        this.id = id;
        this.dao = dao;
        this.filterStr = filter;
        this.random = random;
        this.name = name;

        Optional<NumberLookupTask> lookupTaskOpt = dao.getNumberLookupTaskById(id);
        if (lookupTaskOpt.isEmpty()) {
            throw new RuntimeException("Incorrect number lookup task id: " + id);
        }

        var lookupTask = lookupTaskOpt.get();

        // At most ten extra columns are mapped: a task with four columns maps four, and one with
        // fifteen maps ten.
        int columns = 10;
        if (lookupTask.getNumColumns() < 10) columns = lookupTask.getNumColumns();

        // For example, task "Spring" with id 7 gets the source name "Spring (ID:7)".
        sourceName = String.format("%s (ID:%d)", lookupTask.getTaskName(), id);
        fields.put("contact_id", 0);
        fields.put("phone_number", 1);
        fields.put("first_name", 2);
        fields.put("last_name", 3);
        fields.put("gender", 4);

        int initialSize = fields.size();
        // Extra columns sit after the five fixed fields at 5 + i. The phone number column is left
        // out, so its slot stays unused: with three columns and phone column 1, the map gets c0 at
        // 5 and c2 at 7.
        for (int i = 0; i < columns; i++) {
            if (i != lookupTask.getPhoneNumberColumnId()) fields.put(String.format("c%d", i), initialSize + i);
        }
        phoneBookId = lookupTask.getPhoneBookId();
    }

    @Override
    public void close() {
        if (resultSetIterator != null) resultSetIterator.close();
    }

    @Override
    public String[] line() {
        // Reads whatever row the cursor is on, so it must follow a next() that returned true. Null
        // values stay null and every other value becomes its toString(). A SQLException yields
        // null instead of a row.
        var rs = resultSetIterator.getResultSet();
        try {
            int columnCount = rs.getMetaData().getColumnCount();
            String[] line = new String[columnCount];
            for (int i = 0; i < columnCount; i++) {
                Object value = rs.getObject(i + 1);
                line[i] = value != null ? value.toString() : null;
            }
            return line;
        } catch (SQLException ex) {
            logger.error("Error processing result set.", ex);
            return null;
        }
    }

    @Override
    public boolean next() {
        try {
            // The first call runs the query with limit 0. After a preview the limited iterator is
            // already set, so this call keeps reading it, and once that iterator is exhausted
            // next() returns false until reset(). Query or filter errors are logged and end the
            // reading with false.
            if (resultSetIterator == null) makeRows(0);
            return resultSetIterator.getResultSet().next();
        } catch (SQLException | MongoFilter.MongoFilterException ex) {
            logger.error("Source reading error.", ex);
            return false;
        }
    }

    @Override
    public Preview preview(int limit) {
        try {
            // The limited iterator is built first; next() then reuses it instead of building an
            // unbounded one. An empty result gives a null rowset and a count of 0. An iterator left
            // open by next() or an earlier preview is closed first.
            close();
            makeRows(limit);
            var rowset = new ArrayList<String[]>(limit);

            int i = 0;
            while (next()) {
                rowset.add(line());
                i += 1;
            }
            var _count = i;

            return new Preview() {
                {
                    setDataRowset(rowset.isEmpty() ? null : rowset.toArray(String[][]::new));
                    setDataCount(_count);
                }
            };
        } catch (SQLException | MongoFilter.MongoFilterException ex) {
            logger.error("Preview generating error.", ex);
            return null;
        }
    }

    @Override
    public String[] sheets() {
        return null;
    }

    /**
     * The task_id equality test is always applied. A non-blank filter string is parsed and ANDed
     * with it, while a blank or null one leaves only the task test. A parse error propagates to
     * next() or preview(), which log it.
     */
    private MongoFilter.MongoFilterItem getFilter() throws MongoFilter.MongoFilterException {
        MongoFilter.MongoFilterItem filter = null;
        if (StringUtils.isNotBlank(filterStr)) {
            filter = MongoFilter.processMangoFilterString(filterStr, null);
        }
        var nlFilter = new MongoFilter.FilterComparison("task_id", "$eq", id);
        if (filter == null) return nlFilter;
        return new MongoFilter.FilterLogical("$and", List.of(nlFilter, filter));
    }

    private void makeRows(int limit) throws SQLException, MongoFilter.MongoFilterException {
        var filter = getFilter();
        resultSetIterator = dao.getNumberLookupTaskDataResultSetByIdSeq(id, fields, filter, random, limit);
    }

    @Override
    public void reset() {
        close();
        resultSetIterator = null;
    }
}
