// Replacement of the maker's library, written from the project's calls.
package upm.smsplatform.mobius.commons.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Array;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;

import upm.smsplatform.mobius.commons.utils.MongoFilter;

/**
 * Customer schemas and contact selects of the platform database.
 */
public interface MobiusCommonsDao {

    /**
     * account.schema_name of the customer. Throws when the account does not exist.
     */
    String getCustomerSchema(int customerId) throws SQLException;

    String getCustomerLocalSearchPath(String customerSchema);

    /**
     * A String.format template with six %s slots (with, source, joins, where, order by, limit)
     * selecting contact_id, phone_number, state, tz, first_name, last_name, gender,
     * custom_1..custom_10, birthday from the source aliased t.
     */
    String getSelectContactSql();

    /**
     * The select pieces for the contacts of a hashtag, filtered by a Mongo-style filter; null when
     * the customer's contact tables for the country or hashtag do not exist.
     */
    MobiusCommonsDaoImpl.RequestData getContactsSelect(int customerId, int countryId, int hashtagId, String filter,
                                                       Integer random, Integer limit)
            throws SQLException, MongoFilter.MongoFilterException;

    /**
     * Existing message partition tables (without schema) mapped to the integer array of the given
     * campaign ids they hold.
     */
    HashMap<String, Array> getPartitionsByCampaignIds(List<Integer> campaignIds) throws SQLException;

    /**
     * Reads account.custom_subst, a flat JSON object {"custom_1":"City",...}. Null or blank names
     * are skipped; invalid JSON gives an empty map.
     */
    static Map<String, String> readCustomSubstJson(String json) {
        Map<String, String> result = new LinkedHashMap<>();
        if (json == null) {
            return result;
        }
        try {
            JsonNode root = new ObjectMapper().readTree(json);
            if (root != null && root.isObject()) {
                for (Map.Entry<String, JsonNode> e : root.properties()) {
                    if (e.getValue().isValueNode() && !e.getValue().isNull() && !e.getValue().asText().isBlank()) {
                        result.put(e.getKey(), e.getValue().asText());
                    }
                }
            }
        } catch (JsonProcessingException ex) {
            LogManager.getLogger(MobiusCommonsDao.class).error("Invalid custom_subst JSON.", ex);
        }
        return result;
    }
}
