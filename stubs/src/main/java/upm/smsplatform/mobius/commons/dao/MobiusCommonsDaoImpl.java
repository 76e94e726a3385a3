// Replacement of the maker's library, written from the project's calls.
package upm.smsplatform.mobius.commons.dao;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.smsplatform.mobius.commons.utils.MongoFilter;
import upm.smsplatform.mobius.commons.utils.MongoFilter.FilterComparison;
import upm.smsplatform.mobius.commons.utils.MongoFilter.MongoFilterException;
import upm.smsplatform.mobius.commons.utils.MongoFilter.MongoFilterItem;
import upm.smsplatform.mobius.commons.utils.MongoFilter.PGFormatterResult;

/**
 * Not a Spring bean: the owner builds it with its data source. It keeps no state besides the
 * data source, so it is thread-safe.
 */
public class MobiusCommonsDaoImpl implements MobiusCommonsDao {
    private final Logger logger = LogManager.getLogger(this.getClass());
    private static final Pattern IDENTIFIER = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*$");

    private static final String SELECT_CONTACT_SQL = "%s\n"
            + "select\n"
            + "    t.contact_id, t.phone_number, t.state, t.tz, t.first_name, t.last_name, t.gender,\n"
            + "    t.custom_1, t.custom_2, t.custom_3, t.custom_4, t.custom_5,\n"
            + "    t.custom_6, t.custom_7, t.custom_8, t.custom_9, t.custom_10, t.birthday\n"
            + "from (%s) t\n"
            + "%s\n"
            + "%s\n"
            + "%s\n"
            + "%s\n";

    private static final String SELECT_HASHTAG_CONTACTS_SQL
            = "(select c.* from %1$s.contact_c%2$d c join %1$s.contact_h%2$d_%3$d h on h.contact_id = c.contact_id)";

    // Every contact passes whose stop list entries (of any customer) all satisfy the comparison.
    private static final String STOP_LIST_SQL = "not exists (select 1 from stop_list s"
            + " where s.phone_number = t.phone_number and not (s.stop_log_ts::date %s ?::date))";

    private static final String CAMPAIGN_MESSAGES_SQL = "exists (select 1 from mobius.%s m"
            + " where m.dst_address = t.phone_number and m.campaign_id in (%s))";

    private static final Set<String> CONTACT_FIELDS = Set.of("contact_id", "phone_number", "state", "tz",
            "first_name", "last_name", "gender", "custom_1", "custom_2", "custom_3", "custom_4", "custom_5",
            "custom_6", "custom_7", "custom_8", "custom_9", "custom_10", "birthday", "import_id");
    private static final Set<String> UNSUPPORTED_FIELDS = Set.of("operator_name", "clicked", "campaign", "speed");
    private static final Set<String> FILTER_FIELDS = Stream.of(CONTACT_FIELDS, UNSUPPORTED_FIELDS,
            Set.of("global_stop_list_ts", "campaigns")).flatMap(Set::stream).collect(Collectors.toUnmodifiableSet());
    private static final Map<String, String> DATE_OPS = Map.of(
            "$eq", "=", "$ne", "<>", "$gt", ">", "$gte", ">=", "$lt", "<", "$lte", "<=");

    private final DataSource dataSource;

    public MobiusCommonsDaoImpl(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * The pieces of a contact select, put into a template by format in the order with, source,
     * joins, where, order by, limit. The binds belong to the "?" of with, source, joins and where;
     * order by and limit hold none.
     */
    public static class RequestData {
        private final String with;
        private final String source;
        private final String joins;
        private final String where;
        private final String orderBy;
        private final String limit;
        private final List<Object> binds;

        RequestData(String with, String source, String joins, String where, String orderBy, String limit,
                    List<Object> binds) {
            this.with = with;
            this.source = source;
            this.joins = joins;
            this.where = where;
            this.orderBy = orderBy;
            this.limit = limit;
            this.binds = binds;
        }

        public String format(String sqlTemplate) {
            return String.format(sqlTemplate, with, source, joins, where, orderBy, limit);
        }

        public List<Object> getBinds() {
            return binds;
        }
    }

    @Override
    public String getCustomerSchema(int customerId) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(
                     "select schema_name from account where customer_id = ?")) {
            stmt.setInt(1, customerId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next() && rs.getString(1) != null) {
                    return rs.getString(1);
                }
            }
        }
        throw new SQLException(String.format("No schema for customer %d.", customerId));
    }

    @Override
    public String getCustomerLocalSearchPath(String customerSchema) {
        return customerSchema + ",mobius,sms_master,nl,public";
    }

    @Override
    public String getSelectContactSql() {
        return SELECT_CONTACT_SQL;
    }

    @Override
    public RequestData getContactsSelect(int customerId, int countryId, int hashtagId, String filter,
                                         Integer random, Integer limit) throws SQLException, MongoFilterException {
        String schema = getCustomerSchema(customerId);
        if (!IDENTIFIER.matcher(schema).matches()) {
            throw new SQLException("Invalid customer schema name: " + schema);
        }
        if (countryId < 0 || hashtagId < 0 || !tablesExist(schema, countryId, hashtagId)) {
            return null;
        }
        String source = String.format(SELECT_HASHTAG_CONTACTS_SQL, "\"" + schema + "\"", countryId, hashtagId);
        String where = "";
        List<Object> binds = new ArrayList<>();
        if (filter != null && !filter.isBlank()) {
            MongoFilterItem item = MongoFilter.processMangoFilterString(filter, FILTER_FIELDS);
            if (item != null) {
                PGFormatterResult result = MongoFilter.mongoFilterToString(item, this::renderPseudoField);
                where = "where " + result.getSql();
                binds.addAll(result.getBind());
            }
        }
        String orderBy = "";
        if (random != null && random > 0) {
            orderBy = "order by random()";
            if (limit == null || limit == 0) {
                limit = random;
            }
        }
        String limitSql = limit != null && limit > 0 ? String.format("limit %d", limit) : "";
        return new RequestData("", source, "", where, orderBy, limitSql, binds);
    }

    private boolean tablesExist(String schema, int countryId, int hashtagId) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(
                     "select to_regclass(?) is not null and to_regclass(?) is not null")) {
            stmt.setString(1, String.format("\"%s\".contact_c%d", schema, countryId));
            stmt.setString(2, String.format("\"%s\".contact_h%d_%d", schema, countryId, hashtagId));
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() && rs.getBoolean(1);
            }
        }
    }

    // Contact columns take the default rendering; pseudo-fields become subqueries on t.
    private PGFormatterResult renderPseudoField(FilterComparison c) throws MongoFilterException {
        String field = c.getField();
        if (CONTACT_FIELDS.contains(field)) {
            return null;
        }
        if (field.equals("global_stop_list_ts")) {
            String op = DATE_OPS.get(c.getOperator());
            if (op == null || !(c.getValue() instanceof String)) {
                throw new MongoFilterException("global_stop_list_ts needs a comparison with a date string.");
            }
            return new PGFormatterResult(String.format(STOP_LIST_SQL, op), List.of(c.getValue()));
        }
        if (field.equals("campaigns")) {
            return renderCampaigns(c);
        }
        if (UNSUPPORTED_FIELDS.contains(field)) {
            throw new MongoFilterException("unsupported filter field: " + field);
        }
        throw new MongoFilterException("Unknown filter field: " + field);
    }

    // $nin: no message of the listed campaigns went to the contact; $in: at least one did.
    private PGFormatterResult renderCampaigns(FilterComparison c) throws MongoFilterException {
        boolean in = c.getOperator().equals("$in");
        if (!(in || c.getOperator().equals("$nin")) || !(c.getValue() instanceof List<?> values)) {
            throw new MongoFilterException("campaigns needs $in or $nin with a list of campaign ids.");
        }
        List<Integer> ids = new ArrayList<>();
        for (Object v : values) {
            if (!(v instanceof Integer || v instanceof Long)) {
                throw new MongoFilterException("Invalid campaign id: " + v);
            }
            ids.add(((Number) v).intValue());
        }
        Map<String, List<Integer>> partitions;
        try {
            partitions = existingPartitions(ids);
        } catch (SQLException ex) {
            throw new MongoFilterException("Cannot read campaign partitions.", ex);
        }
        if (partitions.isEmpty()) {
            return new PGFormatterResult(in ? "false" : "true", List.of());
        }
        List<String> parts = new ArrayList<>();
        List<Object> binds = new ArrayList<>();
        for (Map.Entry<String, List<Integer>> e : partitions.entrySet()) {
            parts.add(String.format(CAMPAIGN_MESSAGES_SQL, e.getKey(),
                    String.join(", ", e.getValue().stream().map(i -> "?").toList())));
            binds.addAll(e.getValue());
        }
        String sql = "(" + String.join(" or ", parts) + ")";
        return new PGFormatterResult(in ? sql : "not " + sql, binds);
    }

    @Override
    public HashMap<String, Array> getPartitionsByCampaignIds(List<Integer> campaignIds) throws SQLException {
        HashMap<String, Array> result = new HashMap<>();
        Map<String, List<Integer>> partitions = existingPartitions(campaignIds);
        if (partitions.isEmpty()) {
            return result;
        }
        try (Connection connection = dataSource.getConnection()) {
            for (Map.Entry<String, List<Integer>> e : partitions.entrySet()) {
                result.put(e.getKey(), connection.createArrayOf("integer", e.getValue().toArray()));
            }
        }
        return result;
    }

    // Campaign ids grouped by their message partition (message_%06d of id / 1000), keeping only
    // partitions that exist in the mobius schema.
    private Map<String, List<Integer>> existingPartitions(List<Integer> campaignIds) throws SQLException {
        Map<String, List<Integer>> byName = new LinkedHashMap<>();
        if (campaignIds == null) {
            return byName;
        }
        for (Integer id : campaignIds) {
            if (id != null && id >= 0) {
                byName.computeIfAbsent(String.format("message_%06d", id / 1000), k -> new ArrayList<>()).add(id);
            }
        }
        if (byName.isEmpty()) {
            return byName;
        }
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(
                     "select p from unnest(?::text[]) p where to_regclass('mobius.' || p) is null")) {
            stmt.setArray(1, connection.createArrayOf("text", byName.keySet().toArray()));
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    logger.debug("Message partition {} does not exist.", rs.getString(1));
                    byName.remove(rs.getString(1));
                }
            }
        }
        return byName;
    }
}
