/*
 * Reads a campaign's contacts from the database as fixed-width string rows. The constructor loads
 * the campaign, failing on an unknown id, takes its phone book id and display name, and renames
 * the custom_N keys of the column mapping to the customer's own field names. next() opens its
 * result set lazily, filtered by campaign id plus an optional Mongo-style filter. line() turns the
 * current row's JSON placeholders into slots chosen by the mapping, then sets the address id and
 * phone number from their own columns. preview() reopens the query with a row limit, and close()
 * and reset() drop the iterator, so the next call to next() queries again from the start.
 */
package upm.smsplatform.mobius.importer.source.readers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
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
import upm.smsplatform.mobius.commons.utils.MongoFilter.FilterComparison;
import upm.smsplatform.mobius.commons.utils.MongoFilter.FilterLogical;
import upm.smsplatform.mobius.commons.utils.MongoFilter.MongoFilterException;
import upm.smsplatform.mobius.commons.utils.MongoFilter.MongoFilterItem;
import upm.smsplatform.mobius.importer.dao.MobiusImporterDao;
import upm.smsplatform.mobius.importer.dao.ResultSetIterator;
import upm.smsplatform.mobius.importer.dao.entities.CampaignInfo;

public class CampaignSourceReader implements MappedReader {

    final Logger logger = LogManager.getLogger(CampaignSourceReader.class);

    @Getter
    private final int id;
    @Getter
    private final MobiusImporterDao dao;
    @Override
    public int getPhoneBookId() {
        return phoneBookId;
    }

    private int phoneBookId;
    @Getter
    @Setter
    private String name;
    @Getter
    @Setter
    private String sourceName;
    /**
     * Passed unchanged to the DAO query that builds the contact rows.
     */
    private Boolean useParticipants;

    private final String filterStr;
    private final Integer random;

    private ObjectMapper mapper = new ObjectMapper();

    private ResultSetIterator resultSetIterator;

    /**
     * Maps a placeholder key to its slot in the output row. The map is per instance because the
     * constructor renames its custom keys for the campaign's customer.
     */
    @Getter
    final Map<String, Integer> mapping = new HashMap<>() {
        {
            put("address_id", 0);
            put("phone_number", 1);
            put("country", 2);
            put("state", 3);
            put("tz", 4);
            put("first_name", 5);
            put("last_name", 6);
            put("gender", 7);
            put("custom_1", 8);
            put("custom_2", 9);
            put("custom_3", 10);
            put("custom_4", 11);
            put("custom_5", 12);
            put("custom_6", 13);
            put("custom_7", 14);
            put("custom_8", 15);
            put("custom_9", 16);
            put("custom_10", 17);
        }
    };

    /**
     * Captured from the 18 initial entries before the constructor renames any keys; it sets the
     * width of every row built by line().
     */
    final Integer mappingSize = mapping.size();

    public CampaignSourceReader(int id, String name, MobiusImporterDao dao, String filter, Integer random, Boolean useParticipants) throws SQLException {
        this.id = id;
        this.dao = dao;
        this.filterStr = filter;
        this.random = random;
        this.name = name;
        this.useParticipants = useParticipants;

        Optional<CampaignInfo> campaignOpt = dao.getCampaignInfoById(id);
        if (campaignOpt.isEmpty()) {
            throw new RuntimeException("Incorrect campaign id: " + id);
        }

        CampaignInfo campaign = campaignOpt.get();
        phoneBookId = campaign.getPhoneBookId();

        this.sourceName = String.format("%s (ID:%d)", campaign.getName(), id);

        // Example: if the customer maps custom_3 to "age", the entry custom_3→10 becomes age→10,
        // so a placeholder named "age" fills slot 10. Custom fields the customer has not mapped
        // keep their custom_N name through getOrDefault.
        Map<String, String> customFieldsMapping = dao.getCustomFieldsMapping(campaign.getCustomerId());
        if (!customFieldsMapping.isEmpty()) {
            for (int i = 1; i <= 10; i++) {
                String fieldName = String.format("custom_%d", i);
                Integer fieldMapping = mapping.remove(fieldName);
                mapping.put(customFieldsMapping.getOrDefault(fieldName, fieldName), fieldMapping);
            }
        }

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
        // Valid only after next() has returned true; before that the iterator is null and this
        // line throws NullPointerException.
        ResultSet rs = resultSetIterator.getResultSet();
        try {
            // getLong returns 0 for an SQL NULL, so wasNull() is what tells a missing address id
            // apart from 0.
            Long addressId = rs.getLong("address_id");
            if (rs.wasNull()) {
                addressId = null;
            }

            String dstAddress = rs.getString("dst_address");
            String placeholders = rs.getString("placeholders");

            Map<String, Object> replacements = Map.of();
            try {
                // SQL NULL and JSON null both leave the row without placeholders.
                if (placeholders != null) {
                    replacements = mapper.readValue(placeholders, new TypeReference<>() {
                    });
                }
            } catch (JsonProcessingException ex) {
                logger.error("Placeholders parsing error. (Campaign ID: {})", id, ex);
            }
            if (replacements == null) {
                replacements = Map.of();
            }

            String[] line = new String[mappingSize];
            // Keys absent from the placeholders leave null slots. For example,
            // {"first_name":"Ann","age":30}, with age mapped to 10, gives line[5]="Ann" and
            // line[10]="30".
            for (Map.Entry<String, Integer> entry : mapping.entrySet()) {
                String targetKey = entry.getKey();
                Integer targetIndex = entry.getValue();
                Object value = replacements.get(targetKey);
                line[targetIndex] = value != null ? value.toString() : null;
            }

            // The address_id column replaces a placeholder value only when it is not NULL, while
            // dst_address always overwrites slot 1, even with null.
            if (addressId != null) {
                line[0] = addressId.toString();
            }

            line[1] = dstAddress;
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
                // The first call opens the full query with limit 0, the value used for reads that
                // are not previews.
                makeRows(0);
            }

            return resultSetIterator.getResultSet().next();
        } catch (SQLException | MongoFilterException ex) {
            logger.error("Source reading error.", ex);
        }

        return false;
    }

    /**
     * dataCount here is the number of rows actually fetched under the limit, not the campaign's
     * full size. The exhausted iterator stays open afterwards, so later next() calls return false
     * until reset() or close().
     */
    @Override
    public Preview preview(int limit) {
        try {
            // An iterator left open by next() or an earlier preview is closed first.
            close();
            makeRows(limit);

            ArrayList<String[]> rowset = new ArrayList<>(limit);
            int i = 0;
            while (next()) {
                rowset.add(line());
                i++;
            }
            int _count = i;

            return new Preview() {{
                // An empty result gives a null rowset and a count of 0.
                setDataRowset(rowset.isEmpty() ? null : rowset.toArray(String[][]::new));
                setDataCount(_count);
            }};
        } catch (SQLException | MongoFilterException ex) {
            logger.error("Preview generating error.", ex);
        }

        return null;
    }

    /**
     * Database sources have no sheets.
     */
    @Override
    public String[] sheets() {
        return null;
    }

    /**
     * A blank filter string gives just campaign_id $eq id; otherwise the result is $and of that
     * comparison and the parsed filter, so rows from other campaigns are never matched.
     */
    private MongoFilterItem getFilter() throws MongoFilterException {
        MongoFilterItem filter = null;
        if (StringUtils.isNotBlank(filterStr)) {
            filter = MongoFilter.processMangoFilterString(filterStr, null);
        }

        FilterComparison campaignFilter = new FilterComparison("campaign_id", "$eq", this.id);

        if (filter == null) {
            return campaignFilter;
        } else {
            return new FilterLogical("$and", List.of(campaignFilter, filter));
        }
    }


    /**
     * Replaces the iterator without closing the old one, so callers close it first, as preview()
     * does, or call this only while it is null, as next() does.
     */
    private void makeRows(Integer limit) throws SQLException, MongoFilterException {
        MongoFilterItem filter = getFilter();
        resultSetIterator = dao.getCampaignContactsResultSetByIdSeq(this.id, filter, this.random, limit, useParticipants);
    }

    @Override
    public void reset() {
        this.close();
        this.resultSetIterator = null;
    }
}
