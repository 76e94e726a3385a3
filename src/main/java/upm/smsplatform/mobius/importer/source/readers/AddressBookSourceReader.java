/*
 * Reads the contacts of one phone book from the database row by row and hands each row to the
 * importer as an array of strings. The constructor loads the phone book once and keeps its
 * customer id and contact sequence. Every contact query and size query uses these values together
 * with the filter and random value. next() opens the query on first use, line() copies the current
 * row, and preview() runs a limited query plus a separate size count. close() and reset() drop the
 * open iterator, so the following next() starts a fresh query.
 */
package upm.smsplatform.mobius.importer.source.readers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.smsplatform.mobius.commons.utils.MongoFilter;
import upm.smsplatform.mobius.importer.dao.Dao;
import upm.smsplatform.mobius.importer.dao.ResultSetIterator;
import upm.smsplatform.mobius.importer.dao.entities.PhoneBook;

public class AddressBookSourceReader implements MappedReader {

    final Logger logger = LogManager.getLogger(AddressBookSourceReader.class);
    private final int id;
    private final Dao dao;
    private final String filterStr;
    private final Integer random;
    /**
     * Taken from the phone book in the constructor and passed to every contact and size query;
     * when it is 0, preview() returns an empty result without querying at all.
     */
    private int contactIdSeq;
    private int customerId;
    private String name;
    private String sourceName;
    /**
     * Null until next() or preview() opens a query; close() and reset() set it back to null, which
     * makes the following next() run the query again from the first row.
     */
    private ResultSetIterator resultSetIterator;

    /**
     * Fixed column positions of the contact fields in each row that line() returns; being static,
     * the same map is handed out by getMapping() for every instance.
     */
    public final static Map<String, Integer> DEFAULT_MAPPING;
    static {
        DEFAULT_MAPPING = new HashMap<String, Integer>() {{
            put("contact_id", 0);
            put("phone_number", 1);
            put("state", 2);
            put("tz", 3);
            put("first_name", 4);
            put("last_name", 5);
            put("gender", 6);
            put("custom_1", 7);
            put("custom_2", 8);
            put("custom_3", 9);
            put("birthday", 10);
            put("address_id", 0);
        }};
    }

    public AddressBookSourceReader(int id, String name, Dao dao, String filter, Integer random) throws SQLException {
        this.id = id;
        this.dao = dao;
        this.filterStr = filter;
        this.random = random;
        this.name = name;
        // An unknown id fails here at construction, so all later calls can rely on customerId,
        // contactIdSeq and sourceName being set.
        Optional<PhoneBook> phoneBookOpt = dao.getPhoneBookById(id);
        if (phoneBookOpt.isEmpty()) {
            throw new RuntimeException("Incorrect phonebook id: " + id);
        }

        PhoneBook phoneBook = phoneBookOpt.get();
        this.contactIdSeq = phoneBook.getContactIdSeq();
        this.customerId = phoneBook.getCustomerId();
        // A phone book in folder Sales named March gets the source name Sales / March; with a
        // blank folder it becomes No folder / March.
        if (StringUtils.isNotBlank(phoneBook.getFolder())) {
            this.sourceName = String.format("%s / %s", phoneBook.getFolder(), phoneBook.getName());
        } else {
            this.sourceName = String.format("No folder / %s", phoneBook.getName());
        }
    }

    @Override
    public void close() {
        if (this.resultSetIterator != null) {
            this.resultSetIterator.close();
            this.resultSetIterator = null;
        }
    }

    @Override
    public String[] line() {
        // Reads the row under the cursor, so it relies on a prior next() that returned true; JDBC
        // columns are 1-based, hence i+1, and SQL nulls stay null instead of becoming text.
        ResultSet rs = this.resultSetIterator.getResultSet();
        try {
            int columnCount = rs.getMetaData().getColumnCount();
            String[] line = new String[columnCount];
            for (int i = 0; i < columnCount; i++) {
                Object value = rs.getObject(i+1);
                line[i] = value != null ? value.toString() : null;
            }
            return line;
        } catch (SQLException ex) {
            logger.error("Error processing result set.", ex);
        }
        // A failed read is logged and yields null instead of a row.
        return null;
    }

    @Override
    public boolean next() {
        try {
            // The first call opens the query with limit 0; later calls only advance the same
            // cursor.
            if (this.resultSetIterator == null) {
                makeRows();
            }
            ResultSet rs = this.resultSetIterator.getResultSet();
            return rs.next();
        } catch (SQLException | MongoFilter.MongoFilterException ex) {
            logger.error("Source reading error.", ex);
        }
        // A query or filter error is logged and reported as the end of the rows.
        return false;
    }

    @Override
    public LineReader.Preview preview(int limit) {
        if (contactIdSeq == 0) {
            return new LineReader.Preview() {{
                setDataRowset(null);
                setDataCount(0);
            }};
        }
        try {
            // Rows come from a limited query, but the count comes from a separate size query. A
            // preview of 10 rows can therefore report a count of 5000. An iterator left open by
            // next() or an earlier preview is closed first.
            close();
            makeRows(limit);
            ArrayList<String[]> rowset = new ArrayList<>(limit);
            // next() finds the limited iterator already open and only advances it; afterwards that
            // iterator stays open and exhausted, so reading all contacts needs reset() first.
            while (this.next()) {
                rowset.add(this.line());
            }
            int size = dao.getAddressBookSize(this.customerId, this.id, this.contactIdSeq, this.filterStr);
            return new LineReader.Preview() {{
                // An empty rowset is reported as null, not as an empty array.
                setDataRowset(rowset.isEmpty() ? null : rowset.toArray(String[][]::new));
                setDataCount(size);
            }};
        } catch (SQLException | MongoFilter.MongoFilterException ex) {
            logger.error("Preview generating error.", ex);
        }
        // Errors give a null preview, unlike the empty preview object returned for a contact
        // sequence of 0.
        return null;
    }

    @Override
    public String[] sheets() {
        return null;
    }

    public static class Interval {
        final int val;
        final String unit;
        public Interval(int val, String unit) {
            this.val = val;
            this.unit = unit;
        }
        public int getVal() {
            return val;
        }
        public String getUnit() {
            return unit;
        }
    }

    private void makeRows() throws SQLException, MongoFilter.MongoFilterException {
        makeRows(0);
    }

    private void makeRows(int limit) throws SQLException, MongoFilter.MongoFilterException {
        this.resultSetIterator = dao.getContactsResultSetByPhonebookAndContactIdSeq(this.customerId, this.id, this.contactIdSeq, this.filterStr, this.random, limit);
    }

    @Override
    public void reset() {
        // close() already clears the iterator; after this the following next() reruns the full
        // query from the first row.
        close();
        resultSetIterator = null;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getSourceName() {
        return this.sourceName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public int getId() {
        return id;
    }

    @Override
    public Map<String, Integer> getMapping() {
        return DEFAULT_MAPPING;
    }

    @Override
    public int getPhoneBookId() {
        return 0;
    }
}
