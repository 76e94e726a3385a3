/*
 * Reads the contacts tagged with one hashtag of a customer. The constructor checks that the
 * hashtag exists for that customer, uses its text as the source name and builds the customer's
 * column mapping. Rows are copied column by column from the result set, so their width and order
 * follow the DAO query rather than the mapping, which callers read through getMapping(). preview()
 * fetches a limited set of rows and asks the DAO separately for the total count that matches the
 * filter. Iteration, closing and resetting work as in the campaign reader, with the query opened
 * lazily on the first next().
 */
package upm.smsplatform.mobius.importer.source.readers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.smsplatform.mobius.commons.utils.MongoFilter.MongoFilterException;
import upm.smsplatform.mobius.importer.dao.MobiusImporterDao;
import upm.smsplatform.mobius.importer.dao.ResultSetIterator;
import upm.smsplatform.mobius.importer.dao.entities.Hashtag;

public class HashtagSourceReader implements MappedReader {

    final Logger logger = LogManager.getLogger(HashtagSourceReader.class);

    @Getter
    private final int id;
    @Getter
    @Setter
    private int customerId;
    @Getter
    @Setter
    private String name;
    @Getter
    @Setter
    private String sourceName;

    private final MobiusImporterDao dao;
    private final String filterStr;
    private final Integer random;

    private ResultSetIterator resultSetIterator;

    /**
     * Shared by all instances and copied by getMapping before any renaming, so it is never changed
     * itself. contact_id and address_id both point to slot 0.
     */
    private static final Map<String, Integer> DEFAULT_MAPPING = new HashMap<>() {
        {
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
            put("custom_4", 10);
            put("custom_5", 11);
            put("custom_6", 12);
            put("custom_7", 13);
            put("custom_8", 14);
            put("custom_9", 15);
            put("custom_10", 16);
            put("birthday", 17);
            put("address_id", 0);
        }
    };


    private final Map<String, Integer> mapping;

    /**
     * Static so a mapping can be built from only a DAO and a customer id. Example: if the customer
     * maps custom_1 to "city", the copy holds city→7 instead of custom_1→7.
     */
    public static final Map<String, Integer> getMapping(MobiusImporterDao dao, int customerId) {
        HashMap<String, Integer> mapping = new HashMap<>(DEFAULT_MAPPING);
        Map<String, String> customFieldsMapping = dao.getCustomFieldsMapping(customerId);
        if (!customFieldsMapping.isEmpty()) {
            for (int i = 1; i <= 10; i++) {
                String fieldName = String.format("custom_%d", i);
                Integer fieldMapping = mapping.remove(fieldName);
                mapping.put(customFieldsMapping.getOrDefault(fieldName, fieldName), fieldMapping);
            }
        }
        return mapping;
    }

    @Override
    public Map<String, Integer> getMapping() {
        return mapping;
    }

    @Override
    public int getPhoneBookId() {
        return 0;
    }

    public HashtagSourceReader(int customerId, int id, String name, MobiusImporterDao dao, String filter, Integer random) throws SQLException {
        this.customerId = customerId;
        this.id = id;
        this.dao = dao;
        this.filterStr = filter;
        this.random = random;
        this.name = name;

        // The lookup is scoped by customer, so a hashtag id that belongs to another customer is
        // rejected as incorrect.
        Optional<Hashtag> hashtagOpt = dao.getHashtagById(customerId, id);
        if (hashtagOpt.isEmpty()) {
            throw new RuntimeException("Incorrect hashtag id: " + id);
        }

        this.sourceName = hashtagOpt.get().getHashtag();

        // Built only after the hashtag check, so a failed lookup never queries custom fields.
        this.mapping = getMapping(dao, customerId);
    }

    @Override
    public void close() {
        if (resultSetIterator != null) {
            resultSetIterator.close();
            resultSetIterator = null;
        }
    }

    @Override
    public String[] line() {
        // As in the campaign reader, this needs a prior true result from next(). Each column is
        // converted with toString, and SQL errors return null.
        ResultSet rs = resultSetIterator.getResultSet();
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
            if (resultSetIterator == null) {
                // Opens the full query on the first call; errors below are logged and end the
                // iteration.
                makeRows();
            }

            return resultSetIterator.getResultSet().next();
        } catch (SQLException | MongoFilterException ex) {
            logger.error("Source reading error.", ex);
        }

        return false;
    }

    /**
     * The rows are limited, but dataCount comes from getHashtagSize with the same filter, so it
     * can exceed the number of rows returned.
     */
    @Override
    public Preview preview(int limit) {
        try {
            // An iterator left open by next() or an earlier preview is closed first.
            close();
            makeRows(limit);

            ArrayList<String[]> rowset = new ArrayList<>(limit);
            while (next()) {
                rowset.add(line());
            }
            int size = dao.getHashtagSize(customerId, id, filterStr);

            return new Preview() {{
                setDataRowset(rowset.isEmpty() ? null : rowset.toArray(String[][]::new));
                setDataCount(size);
            }};
        } catch (SQLException | MongoFilterException ex) {
            logger.error("Preview generating error.", ex);
        }

        return null;
    }

    @Override
    public String[] sheets() {
        return null;
    }

    private void makeRows() throws SQLException, MongoFilterException {
        // Limit 0 is what full reads pass to the DAO, as opposed to the positive preview limit.
        makeRows(0);
    }

    private void makeRows(int limit) throws SQLException, MongoFilterException {
        resultSetIterator = dao.getContactsResultSetByHashtagIdSeq(this.customerId, this.id, this.filterStr, this.random, limit);
    }

    @Override
    public void reset() {
        this.close();
        this.resultSetIterator = null;
    }


    /**
     * Pairs an integer amount with a unit string; both are fixed at construction and exposed
     * through generated getters.
     */
    @Getter
    public static class Interval {
        final int val;
        final String unit;

        public Interval(int val, String unit) {
            this.val = val;
            this.unit = unit;
        }
    }
}
