/*
 * Gives the importer its PostgreSQL access. It builds a pooled data source from the injected
 * configuration, then reads and writes import records, campaigns, contacts, hashtags, stop lists,
 * number-lookup tasks and one-on-one requests. Most bulk imports follow the same order of calls:
 * create an unlogged tmp_*_<importId> table, copy parsed rows into it with copyDataIntoTable, move
 * them into the real, often partitioned, table with one INSERT ... SELECT, then drop the temp
 * table. Queries on customer contact tables first resolve the customer's schema through a
 * MobiusCommonsDao built in init, and run under a search path that puts that schema first. init
 * must run before any other method, because it sets up both the pool and that helper DAO.
 */
package upm.smsplatform.mobius.importer.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.postgresql.util.PGobject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

import upm.commons.jdbc.CommonQuery;
import upm.commons.jdbc.ResultSetMapper;
import upm.commons.jdbc.SimpleDbDao;
import upm.commons.jdbc.SimpleDbQuery;
import upm.commons.jdbc.State;
import upm.commons.touple.Touple;
import upm.commons.touple.Touple2;
import upm.smsplatform.mobius.commons.dao.MobiusCommonsDao;
import upm.smsplatform.mobius.commons.dao.MobiusCommonsDaoImpl;
import upm.smsplatform.mobius.commons.entities.AiPrompt;
import upm.smsplatform.mobius.commons.entities.CampaignVertical;
import upm.smsplatform.mobius.commons.entities.CountryCapability;
import upm.smsplatform.mobius.commons.utils.MongoFilter;
import upm.smsplatform.mobius.importer.config.Configuration;
import upm.smsplatform.mobius.importer.dao.entities.Campaign;
import upm.smsplatform.mobius.importer.dao.entities.CampaignInfo;
import upm.smsplatform.mobius.importer.dao.entities.CampaignMoveInfo;
import upm.smsplatform.mobius.importer.dao.entities.CampaignPartitionInfo;
import upm.smsplatform.mobius.importer.dao.entities.ContactsMoveInfo;
import upm.smsplatform.mobius.importer.dao.entities.Country;
import upm.smsplatform.mobius.importer.dao.entities.CountryCode;
import upm.smsplatform.mobius.importer.dao.entities.CountryRegion;
import upm.smsplatform.mobius.importer.dao.entities.CountryRegionCode;
import upm.smsplatform.mobius.importer.dao.entities.FirstName;
import upm.smsplatform.mobius.importer.dao.entities.Hashtag;
import upm.smsplatform.mobius.importer.dao.entities.ImportInfo;
import upm.smsplatform.mobius.importer.dao.entities.NumberLookupPartitionInfo;
import upm.smsplatform.mobius.importer.dao.entities.NumberLookupTask;
import upm.smsplatform.mobius.importer.dao.entities.OneOnOneBatchPartitionInfo;
import upm.smsplatform.mobius.importer.dao.entities.OneOnOneBatchRequest;
import upm.smsplatform.mobius.importer.dao.entities.ReplyAction;
import upm.smsplatform.mobius.importer.dao.entities.ReplyKeyword;
import upm.smsplatform.mobius.importer.model.OneOnOneImport;
import upm.smsplatform.mobius.importer.model.RouteReplyAction;
import upm.smsplatform.mobius.importer.operations.ImportStatus;
import upm.smsplatform.mobius.importer.operations.ImportType;
import upm.smsplatform.mobius.importer.operations.OneOnOneRequestStatus;
import upm.smsplatform.mobius.importer.utils.Constants;
import upm.smsplatform.mobius.importer.utils.Partition;

/**
 * Registered as the Spring bean named dao and created after the configuration bean, so config is
 * already populated when init runs after injection.
 */
@Component("dao")
@Qualifier("dao")
@DependsOn("configuration")
public class MobiusImporterDaoImpl extends SimpleDbDao implements MobiusImporterDao {

    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    private final Logger logger = LogManager.getLogger(this.getClass().getName());
    /**
     * One pool shared by every method. The driver is set in the constructor, but URL, credentials
     * and pool size are only set in init, so no usable connection exists before init has run.
     */
    private final BasicDataSource dataSource = new BasicDataSource();

    /**
     * Injected configuration that supplies host, port, database, schema names, credentials, pool
     * size and the platform name used in route lookups.
     */
    @Autowired
    @Setter
    @Getter
    private Configuration config;

    /**
     * Helper DAO built in init over the same pool. It resolves a customer id to its schema, builds
     * contact selects and maps campaign ids to message partitions. It stays null until init runs,
     * so every method that calls it depends on init.
     */
    private MobiusCommonsDao mobiusCommonsDao;

    private final static String SELECT_HASHTAG_BY_ID_SQL
            = "SELECT hashtag_id, hashtag, country_id, active, create_ts FROM src_hashtag WHERE hashtag_id = ?";

    private final static String SELECT_HASHTAG_BY_NAME_SQL
            = "SELECT hashtag_id, hashtag, country_id, active, create_ts FROM src_hashtag WHERE hashtag = ? AND country_id = ?";

    private final static String SELECT_CAMPAIGN_BY_ID_SQL
            = "select customer_id, campaign_id, campaign_name, address_book_id from campaign where campaign_id = ?";

    /**
     * Filled in this order: table, WHERE clause, ORDER BY clause, LIMIT clause. An empty string
     * leaves a clause out, so with no filter, no random and no limit the whole partition is read.
     */
    private final static String SELECT_CAMPAIGN_CONTACTS_SQL
            = "select\n"
            + "    address_id,\n"
            + "    dst_address,\n"
            + "    placeholders\n"
            + "from %s %s %s %s\n";

    /**
     * Keeps only numbers that appear in the campaign's conversations. The campaign id is formatted
     * straight into the text, so this piece is appended to the WHERE clause rather than bound.
     */
    private final static String PARTICIPANT_FILTER_SQL
            = "dst_address in"
            + " (select phone_number from conversation where campaign_id = %s)";

    /**
     * Joins the task with its product, so one row gives the column count, the phone column index,
     * the product name, the task name and the phone book id.
     */
    private final static String SELECT_NUMBER_LOOKUP_TASK_BY_ID
            = "select\n"
            + "    t.num_columns,\n"
            + "    t.phone_number_column_id,\n"
            + "    p.product_name,\n"
            + "    t.task_name,\n"
            + "    t.phone_book_id\n"
            + "from nl.task t\n"
            + "join sms_master.nl_product p on t.nl_product_id = p.product_id\n"
            + "where t.task_id = ?\n";

    /**
     * Filled with the comma-separated column list, then the partition table, then the WHERE, ORDER
     * BY and LIMIT clauses, each of which may be empty.
     */
    private final static String  SELECT_NUMBER_LOOKUP_TASK_DATA_SQL
            = "select %s from %s %s %s %s";

    /**
     * RETURNING hands back the generated import_id in the same statement, so createImport reads it
     * from the result set without a separate lookup.
     */
    private final static String INSERT_IMPORT_SERVICE_SQL = "insert into import_service(\n" +
            "    import_user_id,\n" +
            "    import_type,\n" +
            "    import_skip,\n" +
            "    import_mapping,\n" +
            "    dst_id\n" +
            ")\n" +
            "values (?, ?, ?, ?, ?)\n" +
            "returning import_id\n";

    /**
     * Resolves an import to its owning customer through the web user who started it.
     */
    private final static String SELECT_CUSTOMER_ID_BY_IMPORT_ID_SQL = "select\n" +
            "    wu.customer_id,\n" +
            "    wu.web_user_id\n" +
            "from import_service ims\n" +
            "inner join web_user wu\n" +
            "    on ims.import_user_id = wu.web_user_id\n" +
            "where ims.import_id = ?\n";

    private final static String UPDATE_IMPORT_STATUS_SQL = "update import_service\n" +
            "set\n" +
            "    import_status = ?,\n" +
            "    import_error = ?,\n" +
            "    last_errors = ?\n" +
            "where import_id = ?\n";

    /**
     * Sets every counter column outright rather than adding to it, so a later call replaces
     * earlier totals.
     */
    private final static String UPDATE_IMPORT_COUNTS_SQL = "update import_service\n" +
            "set\n" +
            "    rows_total = ?,\n" +
            "    rows_skipped = ?,\n" +
            "    rows_inserted = ?,\n" +
            "    rows_error = ?,\n" +
            "    rows_duplicated = ?,\n" +
            "    total_segments = ?,\n" +
            "    approximate_cost = ?\n" +
            "where import_id = ?\n";

    /**
     * Paired with the country code query: both tables are read in full and joined in memory by
     * getCountries.
     */
    private final static String SELECT_COUNTRIES_ALL_SQL
        = "SELECT country_id, country_iso2, country_name FROM country";
    private final static String SELECT_COUNTRY_CODES_ALL_SQL
        = "SELECT code, min_len, max_len, country_id FROM country_code";

    /**
     * Calls the database function get_shortlink with campaign id, link position and message
     * reference, and reads back one generated link id.
     */
    private final static String EXECUTE_GET_SHORTLINK_SQL
        = "select o_link_id from get_shortlink(?,?,?)";

    /**
     * The function returns the partition id and the campaign id; createCampaignPartition reads
     * them by position, not by name.
     */
    private final static String EXECUTE_GET_CAMPAIGN_PARTITION_SQL
        = "select o_partition_id, o_campaign_id from get_campaign_partition(?, ?)";

    /**
     * RETURNING gives the new search_request_id; requested and found start from the bound values
     * and are recounted later.
     */
    private final static String INSERT_ONE_ON_ONE_REQUEST_SQL =
            "insert into oneonone.search_request (\n" +
                "    name,\n" +
                "    status,\n" +
                "    start_ts,\n" +
                "    end_ts,\n" +
                "    customer_id,\n" +
                "    web_user_id,\n" +
                "    requested,\n" +
                "    found,\n" +
                "    customer_conn_id\n" +
                ")\n" +
                "values (?, ?, ?, ?, ?, ?, ?, ?, ?)\n" +
                "returning search_request_id\n";

    /**
     * Recounts a request from its phone_number rows. requested becomes the number of rows, found
     * counts rows whose status is 1 or 3, and status is set to 1. The request id is bound twice:
     * once inside the subquery and once for the outer update.
     */
    private final static String UPDATE_ONE_ON_ONE_SEARCH_REQUEST_SQL =
            "update oneonone.search_request\n" +
            "set requested = t.requested,\n" +
            "    found = t.found,\n" +
                "    status = t.status\n" +
            "from (\n" +
            "    select count(*) as requested,\n" +
            "           count(*) filter (where status in (1, 3)) as found,\n" +
                "           1 as status\n" +
            "    from oneonone.phone_number\n" +
            "    where search_request_id = ?\n" +
            ") AS t\n" +
            "where search_request_id = ?;\n";

    /**
     * The request_id bounds are numeric keys built by getOneOnOneVideoProofRequestIds from the
     * time window. Only requests with a stored file (file_size above zero) are returned, in
     * ascending id order.
     */
    private final static String GET_ONE_ON_ONE_VIDEO_PROOF_REQUEST_ID_SQL = "select request_id\n" +
            "from oneonone.request\n" +
            "where phone_number = ?\n" +
            "  and customer_id = ?\n" +
            "  and request_id >= ?\n" +
            "  and request_id <= ?\n" +
            "  and file_size > 0\n" +
            "order by request_id\n";

    /**
     * Same lookup, with a fifth placeholder that also filters on the customer connection.
     */
    private final static String GET_ONE_ON_ONE_VIDEO_PROOF_REQUEST_ID_BY_ROUTE_SQL = "select request_id\n" +
            "from oneonone.request\n" +
            "where phone_number = ?\n" +
            "  and customer_id = ?\n" +
            "  and request_id >= ?\n" +
            "  and request_id <= ?\n" +
            "  and customer_conn_id = ?\n" +
            "  and file_size > 0\n" +
            "order by request_id\n";

    /**
     * %s is the message partition name. A table name cannot be a bind parameter, so it is
     * formatted into the text.
     */
    private final static String EXECUTE_DELETE_MESSAGES_BY_CAMPAIGN_ID
        = "delete from %s where campaign_id = ?";

    /**
     * Per-import staging table. UNLOGGED skips the write-ahead log, which speeds up bulk copies,
     * and PostgreSQL does not keep the table's contents after a crash. IF NOT EXISTS makes a
     * repeated create for the same import do nothing. shortlink_id has no entry in
     * CampaignColumns, so copied rows leave it null.
     */
    private final static String CREATE_CAMPAIGN_IMPORT_TMP_TABLE_SQL =
            "CREATE UNLOGGED TABLE IF NOT EXISTS tmp_campaign_%d (\n" +
                    "    campaign_id INTEGER,\n" +
                    "    address_id BIGINT,\n" +
                    "    dst_address TEXT,\n" +
                    "    message_text TEXT,\n" +
                    "    encoding TEXT,\n" +
                    "    total_segments INTEGER,\n" +
                    "    placeholders JSONB,\n" +
                    "    shortlink_id BIGINT,\n" +
                    "    customer_id INTEGER,\n" +
                    "    src_address VARCHAR,\n" +
                    "    link_reference INTEGER,\n" +
                    "    template_id INTEGER\n" +
                    ")\n";

    /**
     * IF EXISTS lets a drop run for an import whose staging table was never created or was already
     * dropped.
     */
    private final static String DELETE_CAMPAIGN_IMPORT_TMP_TABLE_SQL
            = "DROP table IF EXISTS tmp_campaign_%d";

    /**
     * The hashtag list is bound as one string and cast to varchar[] in SQL. DISTINCT returns each
     * domain of the given customer once, even when several hashtags point to it.
     */
    private final static String SELECT_DOMAINS_BY_HASHTAGS_SQL =
            "select distinct sd.domain_name\n" +
                "from shortlink_hashtag_domain shd\n" +
                "left join shortlink_domain sd on shd.domain_id = sd.domain_id\n" +
                "left join shortlink_hashtag sh on sh.hashtag_id = shd.hashtag_id\n" +
                "where sh.hashtag = ANY(?::varchar[]) and sd.customer_id = ?\n";

    /**
     * Adds the given count to the partition's running message total and stamps last_ts with the
     * current time.
     */
    private final static String UPDATE_CAMPAIGN_PARTITION_SQL =
            "update campaign_partition\n" +
            "set\n" +
            "    last_ts = now(),\n" +
            "    num_messages = num_messages + ?\n" +
            "where partition_id = ?\n" +
            "returning num_messages\n";

    private final static String EXECUTE_DELETE_REPLY_ACTIONS_BY_CAMPAIGN_ID
            = "delete from reply_action where campaign_id = ?";

    /**
     * Matches both the customer's own domain row and any shared row whose customer_id is null, so
     * one host name can update more than one row.
     */
    private final static String UPDATE_SHORTLINK_DOMAINS_LAST_USE_SQL =
        "update shortlink_domain set last_use_ts = now() where (customer_id = ? or customer_id is null) and domain_name = ?";

    /**
     * Column order for the COPY into tmp_campaign_N. Every Object[] given to tempCampaignCopy must
     * hold its 11 values in this order. tempCampaignMove reuses the same list for both the INSERT
     * and the SELECT column lists, so the two always line up.
     */
    private static final List<String> CampaignColumns = List.of(
        "campaign_id",
        "address_id",
        "dst_address",
        "message_text",
        "encoding",
        "total_segments",
        "placeholders",
        "customer_id",
        "src_address",
        "link_reference",
        "template_id"
    );

    /**
     * Per-import contact staging table. The C collation on phone_number, state and tz makes
     * comparisons byte by byte.
     */
    private final static String CREATE_TMP_CONTACT_SQL =
            "CREATE UNLOGGED TABLE IF NOT EXISTS tmp_contact_%d (\n" +
                    "    phone_number VARCHAR COLLATE pg_catalog.\"C\" NOT NULL,\n" +
                    "    state VARCHAR COLLATE pg_catalog.\"C\",\n" +
                    "    tz VARCHAR COLLATE pg_catalog.\"C\",\n" +
                    "    first_name VARCHAR,\n" +
                    "    last_name VARCHAR,\n" +
                    "    gender VARCHAR,\n" +
                    "    custom_1 VARCHAR,\n" +
                    "    custom_2 VARCHAR,\n" +
                    "    custom_3 VARCHAR,\n" +
                    "    custom_4 VARCHAR,\n" +
                    "    custom_5 VARCHAR,\n" +
                    "    custom_6 VARCHAR,\n" +
                    "    custom_7 VARCHAR,\n" +
                    "    custom_8 VARCHAR,\n" +
                    "    custom_9 VARCHAR,\n" +
                    "    custom_10 VARCHAR,\n" +
                    "    opt_in_data JSONB,\n" +
                    "    birthday DATE\n" +
                    ")\n";

    /**
     * Drops the contact staging table for one import; IF EXISTS makes a repeated drop harmless.
     */
    private final static String DROP_TMP_CONTACT_SQL =
            "DROP table IF EXISTS tmp_contact_%d";

    /**
     * 18 columns, in the order each Object[] row given to tempContactsCopy must follow; birthday
     * is last, matching the DATE column of the staging table.
     */
    private static final List<String> ContactColumns = List.of(
            "phone_number",
            "state",
            "tz",
            "first_name",
            "last_name",
            "gender",
            "custom_1",
            "custom_2",
            "custom_3",
            "custom_4",
            "custom_5",
            "custom_6",
            "custom_7",
            "custom_8",
            "custom_9",
            "custom_10",
            "opt_in_data",
            "birthday"
    );

    /**
     * Twelve columns: a row number, the phone number, and up to ten raw columns c0 to c9. Rows for
     * tempNumberLookupCopy must follow this order.
     */
    private static final List<String> NumberLookupColumns = List.of(
            "row_id",
            "phone_number",
            "c0",
            "c1",
            "c2",
            "c3",
            "c4",
            "c5",
            "c6",
            "c7",
            "c8",
            "c9"
    );

    /**
     * nl_status written to every row moved by tempNumberLookupMove.
     */
    private static final int NumberLookupItemStatusCreated = 0;

    private final static String DROP_TMP_NL_SQL =
            "DROP table IF EXISTS tmp_number_lookup_%d";

    /**
     * Rows for tempStopListCopy hold the phone number first, then the country id.
     */
    private static final List<String> StopListColumns = List.of(
            "phone_number",
            "country_id"
    );

    /**
     * Rows for tempOneOnOneCopy. request_id is a bigint array column in the staging table, so each
     * row carries a list of ids.
     */
    private static final List<String> OneOnOneColumns = List.of(
            "phone_number",
            "start_ts",
            "end_ts",
            "status",
            "request_id"
    );

    /**
     * Filled by RequestData.format with a leading clause, the source table, and two trailing
     * clauses. The source is aliased t, and the query yields a single count.
     */
    private static final String SELECT_CONTACTS_COUNT_SQL
        = "%s\nselect count(*)\nfrom %s t\n%s\n%s";

    /**
     * %s receives the comma-joined list of quoted literals built by getLastNameCount.
     */
    private static final String SELECT_LAST_NAMES_COUNT_SQL
            = "select count(*) from last_name where last_name in (%s)";

    /**
     * %s is a message partition name. The bound parameter is an SQL array of campaign ids, matched
     * with any().
     */
    private static final String SELECT_CAMPAIGNS_NUMBERS_SQL =
            "select\n" +
                "    dst_address\n" +
            "from mobius.%s\n" +
            "where campaign_id = any(?)";

    /**
     * Joins two branches with UNION ALL. Connections without a subtype are named platform name +
     * space + rate plan name and need a rate for the country. Connections with a subtype take the
     * vendor gateway name. Parameters are country id, customer id, customer id, then the wanted
     * name; the platform name is formatted in as a quoted literal.
     */
    private static final String SELECT_CUSTOMER_CONNECTIONS_BY_NAME_SQL = "select * from (\n" +
            "    select\n" +
            "          c.id, '%s' || ' ' || rp.rate_plan_name as route_name\n" +
            "    from sms_master.customer_conn c\n" +
            "    join customer_rate_plan rp on rp.rate_plan_id = c.rate_plan_id\n" +
            "    join customer_rate r on r.rate_plan_id = rp.rate_plan_id and r.country_id = ?\n" +
            "    where c.enabled = true and c.id in (\n" +
            "          select\n" +
            "                  distinct(c.id)\n" +
            "          from sms_master.customer_conn c\n" +
            "          where c.id is not null\n" +
            "                  and c.client_id = ?\n" +
            "                  and c.connection_subtype is null\n" +
            "                  and c.connection_type = 3\n" +
            "    )\n" +
            "    union all\n" +
            "    select\n" +
            "          c.id, vc.gateway_name as route_name\n" +
            "    from sms_master.customer_conn c\n" +
            "    join sms_master.routing_rule r on r.routing_group_id = c.routing_group_id\n" +
            "    join sms_master.vendor_conn vc on vc.id = r.vendor_conn_id\n" +
            "    join sms_master.connection_status s on s.id = vc.id and s.connection_type = 1\n" +
            "    where c.enabled = true and vc.id is not null\n" +
            "          and c.client_id = ?\n" +
            "          and c.connection_subtype is not null\n" +
            "          and c.connection_type = 3\n" +
            ") route where route_name = ?\n";

    /**
     * Same two branches as the by-name query, but they return only ids and the outer filter is on
     * id. Parameters are country id, customer id, customer id, connection id.
     */
    private static final String SELECT_CUSTOMER_CONNECTIONS_BY_ID_SQL = "select * from (\n" +
            "    select\n" +
            "          c.id\n" +
            "    from sms_master.customer_conn c\n" +
            "    join customer_rate_plan rp on rp.rate_plan_id = c.rate_plan_id\n" +
            "    join customer_rate r on r.rate_plan_id = rp.rate_plan_id and r.country_id = ?\n" +
            "    where c.enabled = true and c.id in (\n" +
            "          select\n" +
            "                  distinct(c.id)\n" +
            "          from sms_master.customer_conn c\n" +
            "          where c.id is not null\n" +
            "                  and c.client_id = ?\n" +
            "                  and c.connection_subtype is null\n" +
            "                  and c.connection_type = 3\n" +
            "    )\n" +
            "    union all\n" +
            "    select\n" +
            "          c.id\n" +
            "    from sms_master.customer_conn c\n" +
            "    join sms_master.routing_rule r on r.routing_group_id = c.routing_group_id\n" +
            "    join sms_master.vendor_conn vc on vc.id = r.vendor_conn_id\n" +
            "    join sms_master.connection_status s on s.id = vc.id and s.connection_type = 1\n" +
            "    where c.enabled = true and vc.id is not null\n" +
            "          and c.client_id = ?\n" +
            "          and c.connection_subtype is not null\n" +
            "          and c.connection_type = 3\n" +
            ") route where id = ?\n";

    /**
     * Matches an attachment only when it belongs to the given customer.
     */
    private static final String SELECT_CUSTOMER_ATTACHMENTS_BY_ID_SQL = "select attachment_id from attachment where customer_id = ? and attachment_id = ?";

    /**
     * Staging table for a one-on-one batch; it holds phone numbers only.
     */
    private final static String CREATE_TMP_ONEONONE_BATCH_SQL =
            "CREATE UNLOGGED TABLE IF NOT EXISTS tmp_oneonone_batch_%d (phone_number varchar not null)";

    private final static String DROP_TMP_ONEONONE_BATCH_SQL =
            "DROP table IF EXISTS tmp_oneonone_batch_%d";

    private static final List<String> OneOnOneBatchColumns
            = List.of("phone_number");

    /**
     * Bound with a varchar array of names and a country id. The id column is aliased so the row
     * maps onto CampaignVertical.
     */
    private static final String SELECT_VERTICAL_BY_NAME_SQL
            = "SELECT vertical_id as id, vertical FROM vertical WHERE vertical = any(?) and country_id = ?";

    /**
     * Only the driver class is set here. The rest of the pool setup needs config, which is not yet
     * injected while the constructor runs.
     */
    public MobiusImporterDaoImpl() {
        this.dataSource.setDriverClassName("org.postgresql.Driver");
    }

    /**
     * Runs once after injection. It builds the JDBC URL with a currentSchema list, sizes the pool,
     * hands the pool to SimpleDbDao, and only then builds the helper DAO. State events are fired
     * before and after the setup.
     */
    @PostConstruct
    public void init() {
        this.fireStateChanged(State.Initialization);
        this.logger.info("Initializing {}", this.getClass());
        // currentSchema takes the comma-separated list from buildSearchPath, so unqualified table
        // names resolve against those schemas in order.
        this.dataSource.setUrl(String.format("jdbc:postgresql://%s:%d/%s?currentSchema=%s",
                this.config.getDbHost(), this.config.getDbPort(), this.config.getDbDatabase(), buildSearchPath()));
        this.dataSource.setUsername(this.config.getDbUser());
        this.dataSource.setPassword(this.config.getDbPassword());
        // Max idle equals max total, so idle connections are kept up to the full pool size instead
        // of being closed.
        this.dataSource.setMaxIdle(this.config.getDatabaseMaxConnections());
        this.dataSource.setMaxTotal(this.config.getDatabaseMaxConnections());
        super.setDataSource(dataSource);
        // The anonymous subclass makes the helper DAO use this class's customer search path, so
        // both DAOs place the customer schema the same way.
        this.mobiusCommonsDao = new MobiusCommonsDaoImpl(this.dataSource) {
            @Override
            public String getCustomerLocalSearchPath(String customerSchema) {
                return MobiusImporterDaoImpl.this.getCustomerLocalSearchPath(customerSchema);
            }
        };
        this.fireStateChanged(State.Initialized);
    }

    /**
     * Closes the pool first. A close failure is logged, and the parent release still runs.
     */
    @Override
    @PreDestroy
    public void release() {
        try {
            this.dataSource.close();
        } catch (SQLException ex) {
            logger.error("Error closing DB connection.", ex);
        }
        super.release();
    }

    /**
     * Builds the default search path from the configured schema names; for example, mobius m,
     * master s and number-lookup n give m,s,n,public.
     */
    private String buildSearchPath() {
        return String.format("%s,%s,%s,public",
                this.config.getDbMobiusSchema(), this.config.getDbMasterSchema(), this.config.getDbNlSchema());
    }

    /**
     * Runs under the customer's search path, so src_hashtag resolves to that customer's table. No
     * matching row yields an empty Optional. Any failure, checked or not, is logged and wrapped in
     * a RuntimeException.
     */
    @Override
    public Optional<Hashtag> getHashtagById(final String customerSchema, final int id) {
        try {
            try (CommonQuery query = createSingleTransactionQuery(getCustomerLocalSearchPath(customerSchema));
                 ResultSet rs = query.execute(SELECT_HASHTAG_BY_ID_SQL, id)) {
                if (rs.next()) {
                    return Optional.of(ResultSetMapper.mapRow(rs, Hashtag.class));
                }
            }
        } catch (Throwable e) {
            this.logger.error("DAO error.", e);
            throw new RuntimeException(e);
        }
        return Optional.empty();
    }

    /**
     * Resolves the customer's schema first, then delegates to the schema-based lookup.
     */
    @Override
    public Optional<Hashtag> getHashtagById(final int customerId, final int id) {
        try {
            String customerSchema = mobiusCommonsDao.getCustomerSchema(customerId);
            return getHashtagById(customerSchema, id);
        } catch (Throwable e) {
            this.logger.error("DAO error.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Matches on both the hashtag text and the country, so the same text in two countries names
     * two separate hashtags.
     */
    @Override
    public Optional<Hashtag> getHashtagByName(final String customerSchema, final String name, final int countryId) {
        try {
            try (CommonQuery query = createSingleTransactionQuery(getCustomerLocalSearchPath(customerSchema));
                 ResultSet rs = query.execute(SELECT_HASHTAG_BY_NAME_SQL, name, countryId)) {
                if (rs.next()) {
                    return Optional.of(ResultSetMapper.mapRow(rs, Hashtag.class));
                }
            }
        } catch (Throwable e) {
            this.logger.error("DAO error.", e);
            throw new RuntimeException(e);
        }
        return Optional.empty();
    }

    /**
     * Resolves the customer's schema, then delegates to the schema-based name lookup.
     */
    @Override
    public Optional<Hashtag> getHashtagByName(final int customerId, final String name, final int countryId) {
        try {
            String customerSchema = mobiusCommonsDao.getCustomerSchema(customerId);
            return getHashtagByName(customerSchema, name, countryId);
        } catch (Throwable e) {
            this.logger.error("DAO error.", e);
            throw new RuntimeException(e);
        }
    }
    /**
     * Uses a raw pooled connection instead of the query helpers. An unknown id returns empty; an
     * SQL error is logged and rethrown unchanged.
     */
    @Override
    public Optional<CampaignInfo> getCampaignInfoById(final int id) throws SQLException {
        try (Connection connection = this.dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(SELECT_CAMPAIGN_BY_ID_SQL)) {
            stmt.setInt(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(new CampaignInfo(rs.getInt("customer_id"), rs.getInt("campaign_id"),
                            rs.getString("campaign_name"), rs.getInt("address_book_id")));
                }
            }
        } catch (SQLException e) {
            this.logger.error("DAO error.", e);
            throw e;
        }
        return Optional.empty();
    }

    /**
     * Resolves the schema, loads the hashtag to get its country, and asks the helper DAO for a
     * contact select built from the filter, random and limit. The query object is handed to the
     * returned iterator and is not closed here.
     */
    @Override
    public ResultSetIterator getContactsResultSetByHashtagIdSeq(
            final int customerId, final int hashtagId, final String filterStr,
            final Integer random, final Integer limit
    ) throws SQLException, MongoFilter.MongoFilterException {

        String customerSchema = this.mobiusCommonsDao.getCustomerSchema(customerId);
        Optional<Hashtag> hashtag = getHashtagById(customerSchema, hashtagId);
        MobiusCommonsDaoImpl.RequestData requestData = mobiusCommonsDao.getContactsSelect(customerId,
                hashtag.get().getCountryId(), hashtagId, filterStr, random, limit);
        // With no request data, the template gets an inner select whose WHERE 1=2 matches nothing,
        // so the iterator yields no rows but keeps the usual column shape.
        String sql = requestData == null
                ? String.format(mobiusCommonsDao.getSelectContactSql(), "", "select * from contact_c_t where 1=2", "", "", "", "")
                : requestData.format(mobiusCommonsDao.getSelectContactSql());
        logger.debug("getContactsResultSetByHashtagIdSeq SQL {}", sql);
        CommonQuery query = createSingleTransactionQuery(getCustomerLocalSearchPath(customerSchema));
        return new ResultSetIterator(sql, query, requestData == null ? null : requestData.getBinds());
    }

    /**
     * Reads a campaign's message partition with an optional filter, an optional participants
     * restriction, random sampling and a limit. The created query belongs to the returned
     * iterator, unless building the iterator throws.
     */
    @Override
    public ResultSetIterator getCampaignContactsResultSetByIdSeq(
            final int id, final MongoFilter.MongoFilterItem filter,
            final Integer random, Integer limit, final Boolean useParticipants
    ) throws SQLException, MongoFilter.MongoFilterException {
        String partition = Partition.getPartitionName("message", id);
        String whereSql = "";
        MongoFilter.PGFormatterResult formatterResult = null;
        List<Object> binds = null;
        // The filter's SQL uses placeholders whose values come back as binds. When both are
        // present, the participants clause is ANDed on; when only participants are requested, it
        // forms the whole WHERE clause.
        if (filter != null) {
            formatterResult = MongoFilter.mongoFilterToString(filter);
            whereSql = "where " + formatterResult.getSql();
            binds = formatterResult.getBind();
            if (useParticipants != null && useParticipants) {
                whereSql += " and " + String.format(MobiusImporterDaoImpl.PARTICIPANT_FILTER_SQL, id);
            }
        } else if (useParticipants != null && useParticipants) {
            whereSql = "where " + String.format(MobiusImporterDaoImpl.PARTICIPANT_FILTER_SQL, id);
        }
        String orderbySql = "";
        // Random sampling orders by random(). When no positive limit was given, the sample size
        // becomes the limit: random 100 with limit null gives 'order by random() limit 100', while
        // random 100 with limit 50 keeps limit 50.
        if (random != null && random > 0) {
            orderbySql = "order by random()";
            if (limit == null || limit == 0) {
                limit = random;
            }
        }
        String limitSql = "";
        if (limit != null && limit > 0) {
            limitSql = String.format("limit %d", limit);
        }
        String sql = String.format(SELECT_CAMPAIGN_CONTACTS_SQL,
                partition, whereSql, orderbySql, limitSql);
        // If creating the iterator fails, the query is closed here, because no iterator will own
        // it.
        CommonQuery query = null;
        try {
            query = createQuery();
            return new ResultSetIterator(sql, query, binds);
        } catch (SQLException ex) {
            if (query != null) {
                query.close();
            }
            throw ex;
        }
    }

    /**
     * Joins the task with its product. The result is empty when the task id is unknown or the
     * product join finds nothing; SQL errors are logged and rethrown.
     */
    @Override
    public Optional<NumberLookupTask> getNumberLookupTaskById(final int taskId) throws SQLException {
        try (Connection connection = this.dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(SELECT_NUMBER_LOOKUP_TASK_BY_ID)) {
            stmt.setInt(1, taskId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(new NumberLookupTask(
                            taskId,
                            rs.getInt("num_columns"),
                            rs.getInt("phone_number_column_id"),
                            rs.getString("product_name"),
                            rs.getString("task_name"),
                            rs.getInt("phone_book_id")));
                }
            }
        } catch (SQLException e) {
            this.logger.error("DAO error.", e);
            throw e;
        }
        return Optional.empty();
    }

    @Override
    public ResultSetIterator getNumberLookupTaskDataResultSetByIdSeq(
            final int id, final Map<String, Integer> mapping, final MongoFilter.MongoFilterItem filter,
            final Integer random, Integer limit
    ) throws SQLException, MongoFilter.MongoFilterException {
        // The mapping goes from column name to position, and sorting by position gives the SELECT
        // list. For example, {phone_number=2, c0=1} becomes 'c0, phone_number'.
        String partition = Partition.getPartitionName("task_data", id);
        List<String> columnsList = mapping.entrySet().stream()
                .sorted((e1, e2) -> Integer.compare(e1.getValue(), e2.getValue()))
                .map(e -> e.getKey())
                .collect(Collectors.toList());
        String columns = String.join(", ", columnsList);
        String whereSql = "";
        MongoFilter.PGFormatterResult formatterResult = null;
        List<Object> binds = null;
        if (filter != null) {
            formatterResult = MongoFilter.mongoFilterToString(filter);
            whereSql = "where " + formatterResult.getSql();
            binds = formatterResult.getBind();
        }
        // Same rule as for campaign contacts: a positive random both shuffles the rows and
        // supplies the limit when none was given.
        String orderbySql = "";
        if (random != null && random > 0) {
            orderbySql = "order by random()";
            if (limit == null || limit == 0) {
                limit = random;
            }
        }
        String limitSql = "";
        if (limit != null && limit > 0) {
            limitSql = String.format("limit %d", limit);
        }
        String sql = String.format(SELECT_NUMBER_LOOKUP_TASK_DATA_SQL, columns, partition,
                whereSql, orderbySql, limitSql);
        CommonQuery query = null;
        try {
            query = createQuery();
            return new ResultSetIterator(sql, query, binds);
        } catch (SQLException ex) {
            if (query != null) {
                query.close();
            }
            throw ex;
        }
    }

    /**
     * Runs two statements on one connection. The insert returns the new import id, then a join
     * through web_user gives the customer id. If the insert returns no row, the id stays -1, the
     * second lookup finds nothing, and the result is empty.
     */
    @Override
    public Optional<ImportInfo> createImport(int userId, ImportType importType, int importSkip,
                                             String mapping, int dstId) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            int importId = -1;
            try (PreparedStatement stmt = connection.prepareStatement(INSERT_IMPORT_SERVICE_SQL)) {
                stmt.setInt(1, userId);
                stmt.setInt(2, importType.getValue());
                stmt.setInt(3, importSkip);
                // The mapping string is sent as a jsonb PGobject, so PostgreSQL parses it as JSON
                // and it must be valid JSON text.
                stmt.setObject(4, new PGobject() {{
                    setType("jsonb");
                    setValue(mapping);
                }});
                stmt.setInt(5, dstId);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        importId = rs.getInt("import_id");
                    }
                }
            }
            try (PreparedStatement stmt = connection.prepareStatement(SELECT_CUSTOMER_ID_BY_IMPORT_ID_SQL)) {
                stmt.setInt(1, importId);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        int customerId = rs.getInt("customer_id");
                        return Optional.of(new ImportInfo(importId, customerId));
                    }
                }
            }
        } catch (SQLException e) {
            this.logger.error("DAO error.", e);
            throw e;
        }
        return Optional.empty();
    }

    /**
     * Null or empty lastErrors stores a JSON null. Otherwise the array is serialized, so the two
     * strings a and b become ["a","b"]. A new ObjectMapper is made on each call.
     */
    @Override
    public void updateImportStatus(int importId, ImportStatus importStatus,
                                   String importError, String[] lastErrors) throws JsonProcessingException, SQLException {
        String lastErrorsJsonStr = null;
        ObjectMapper mapper = new ObjectMapper();
        if (lastErrors != null && lastErrors.length > 0) {
            lastErrorsJsonStr = mapper.writeValueAsString(lastErrors);
        }
        // The anonymous PGobject initializer can only capture effectively final locals, hence this
        // copy.
        final String _lastErrorsJsonStr = lastErrorsJsonStr;
        try (Connection connection = this.dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(UPDATE_IMPORT_STATUS_SQL)) {
            stmt.setInt(1, importStatus.getValue());
            stmt.setString(2, importError);
            stmt.setObject(3, new PGobject() {{
                setType("json");
                setValue(_lastErrorsJsonStr);
            }});
            stmt.setInt(4, importId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            this.logger.error("DAO error.", e);
            throw e;
        }
    }

    @Override
    public void updateImportCounts(int importId, int rowsTotal, int rowsSkipped, int rowsInserted,
                                   int rowsError, int rowsDuplicated, int totalSegments, double approximateCost) throws JsonProcessingException, SQLException {
        try (Connection connection = this.dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(UPDATE_IMPORT_COUNTS_SQL)) {
            stmt.setInt(1, rowsTotal);
            stmt.setInt(2, rowsSkipped);
            stmt.setInt(3, rowsInserted);
            stmt.setInt(4, rowsError);
            stmt.setInt(5, rowsDuplicated); // rows_duplicated
            stmt.setInt(6, totalSegments);
            stmt.setDouble(7, approximateCost);
            stmt.setInt(8, importId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            this.logger.error("DAO error.", e);
            throw e;
        }
    }

    /**
     * Loads every country first, then attaches each country code to its country. A code whose
     * country id was not loaded is logged and skipped, and it does not fail the call.
     */
    @Override
    public Map<Integer, Country> getCountries() throws SQLException {
        HashMap<Integer, Country> result = new HashMap<>();
        try (Connection connection = this.dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(SELECT_COUNTRIES_ALL_SQL);
                 ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    int countryId = rs.getInt("country_id");
                    Country country = new Country(countryId,
                        rs.getString("country_iso2"),
                        rs.getString("country_name"));
                    result.put(countryId, country);
                }
            }
            try (PreparedStatement stmt = connection.prepareStatement(SELECT_COUNTRY_CODES_ALL_SQL);
                 ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    int countryId = rs.getInt("country_id");
                    Country country = result.get(countryId);
                    if (country == null) {
                        logger.warn("No country found for country id: {}", countryId);
                        continue;
                    }
                    // getInt returns 0 for SQL NULL, so wasNull turns a missing length back into
                    // null instead of a zero bound.
                    Integer min_len = rs.getInt("min_len");
                    if (rs.wasNull()) {
                        min_len = null;
                    }
                    Integer max_len = rs.getInt("max_len");
                    if (rs.wasNull()) {
                        max_len = null;
                    }
                    country.getCodes().add(new CountryCode(countryId, min_len, max_len, rs.getString("code")));
                }
            }
        } catch (SQLException e) {
            this.logger.error("DAO error.", e);
            throw e;
        }
        return result;
    }

    /**
     * Returns the link id made by get_shortlink, or null when the function yields no row.
     */
    @Override
    public String createShortLink(int campaignId, int linkPosition, long messageReference) throws SQLException {
        try (Connection connection = this.dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(EXECUTE_GET_SHORTLINK_SQL)) {
                stmt.setInt(1, campaignId);
                stmt.setInt(2, linkPosition);
                stmt.setLong(3, messageReference);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getString("o_link_id");
                    }
                }
            }
            return null;
        } catch (SQLException e) {
            this.logger.error("DAO error.", e);
            throw e;
        }
    }

    /**
     * Creates the search request as Running, with requested and found at 0;
     * updateOneOnOneSearchRequest fills them in later. Returns -1 if the insert returns no id.
     */
    @Override
    public int createOneOnOneSearchRequest(final OneOnOneImport oneOnOneImport, int customerId) throws SQLException {
        try (Connection connection = this.dataSource.getConnection()) {
            int requestId = -1;
            try (PreparedStatement stmt = connection.prepareStatement(INSERT_ONE_ON_ONE_REQUEST_SQL)) {
                stmt.setString(1, oneOnOneImport.getName());
                stmt.setInt(2, OneOnOneRequestStatus.Running.getValue());
                stmt.setTimestamp(3, java.sql.Timestamp.valueOf(oneOnOneImport.getStartTs()));
                stmt.setTimestamp(4, java.sql.Timestamp.valueOf(oneOnOneImport.getEndTs()));
                stmt.setInt(5, customerId);
                stmt.setInt(6, oneOnOneImport.getUserId());
                stmt.setInt(7, 0);
                stmt.setInt(8, 0);
                // A null route id is stored as SQL NULL instead of being unboxed.
                if (oneOnOneImport.getRouteId() != null) {
                    stmt.setInt(9, oneOnOneImport.getRouteId());
                } else {
                    stmt.setNull(9, Types.INTEGER);
                }
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        requestId = rs.getInt("search_request_id");
                    }
                }
            }
            return requestId;
        } catch (SQLException e) {
            this.logger.error("DAO error.", e);
            throw e;
        }
    }

    /**
     * Recomputes the request's totals from its stored phone numbers, so it is meant to run after
     * tempOneOnOneMove has filled them.
     */
    @Override
    public void updateOneOnOneSearchRequest(int searchRequestId) throws SQLException {
        try (Connection connection = this.dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(UPDATE_ONE_ON_ONE_SEARCH_REQUEST_SQL)) {
            stmt.setInt(1, searchRequestId);
            stmt.setInt(2, searchRequestId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            this.logger.error("DAO error.", e);
            throw e;
        }
    }

    /**
     * Turns the time window into request id bounds and returns the matching ids in ascending
     * order. When a route id is given, the results are limited to that connection.
     */
    @Override
    public ArrayList<Long> getOneOnOneVideoProofRequestIds(String phoneNumber, int customerId, LocalDateTime startTs,
                                                         LocalDateTime endTs, Integer routeId) throws SQLException {
        try (Connection connection = this.dataSource.getConnection()) {
            ArrayList<Long> requestIds = new ArrayList<>();

            // Each bound is the hour stamp yyMMddHH followed by 11 zeros, a 19-digit number, so
            // ids are compared by the hour they begin with. The end bound is the first id of the
            // end hour itself, so requests later within that hour fall outside the range.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMddHH");
            String startTsStr = String.format("%s00000000000", startTs.format(formatter));
            String endTsStr = String.format("%s00000000000", endTs.format(formatter));
            String sql = (routeId != null)
                    ? GET_ONE_ON_ONE_VIDEO_PROOF_REQUEST_ID_BY_ROUTE_SQL
                    : GET_ONE_ON_ONE_VIDEO_PROOF_REQUEST_ID_SQL;
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setString(1, phoneNumber);
                stmt.setInt(2, customerId);
                stmt.setLong(3, Long.parseLong(startTsStr));
                stmt.setLong(4, Long.parseLong(endTsStr));
                if (routeId != null) {
                    stmt.setInt(5, routeId);
                }
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        requestIds.add(rs.getLong(1));
                    }
                }
            }
            return requestIds;
        } catch (SQLException e) {
            this.logger.error("DAO error.", e);
            throw e;
        }
    }

    /**
     * The function allocates a partition for count messages. The constructor receives the campaign
     * id first (column 2), then the partition id (column 1).
     */
    @Override
    public Optional<CampaignPartitionInfo> createCampaignPartition(int customerId, int count) throws SQLException {
        try (Connection connection = this.dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(EXECUTE_GET_CAMPAIGN_PARTITION_SQL)) {
            stmt.setInt(1, customerId);
            stmt.setInt(2, count);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(new CampaignPartitionInfo(rs.getInt(2), rs.getInt(1)));
                }
            }
        } catch (SQLException e) {
            this.logger.error("DAO error.", e);
            throw e;
        }
        return Optional.empty();
    }

    /**
     * Deletes all of a campaign's rows from the named partition; the caller supplies the partition
     * name.
     */
    @Override
    public void deleteMessagesByCampaignId(String partitionName, int campaignId) throws SQLException {
        try (Connection connection = this.dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(
                     String.format(EXECUTE_DELETE_MESSAGES_BY_CAMPAIGN_ID, partitionName))) {
            stmt.setInt(1, campaignId);
            stmt.execute();
        } catch (SQLException e) {
            this.logger.error("DAO error.", e);
            throw e;
        }
    }

    /**
     * Creates the tmp_campaign_<importId> table; because of IF NOT EXISTS, repeated calls for one
     * import do nothing.
     */
    @Override
    public void createTempCampaign(int importId) throws SQLException {
        try (Connection connection = this.dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(
                     String.format(CREATE_CAMPAIGN_IMPORT_TMP_TABLE_SQL, importId))) {
            stmt.execute();
        } catch (SQLException ex) {
            logger.error("DAO error.", ex);
            throw ex;
        }
    }

    /**
     * Drops the campaign staging table; also used by setErrorNotCompleted for cancelled campaign
     * imports.
     */
    @Override
    public void dropTempCampaign(int importId) throws SQLException {
        try (Connection connection = this.dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(
                     String.format(DELETE_CAMPAIGN_IMPORT_TMP_TABLE_SQL, importId))) {
            stmt.execute();
        } catch (SQLException ex) {
            logger.error("DAO error.", ex);
            throw ex;
        }
    }

    /**
     * Builds a PostgreSQL array literal by joining the names, so promo and sale become
     * {promo,sale}, which the query casts to varchar[].
     */
    @Override
    public List<String> getDomains(int customerId, String[] hashtags) throws SQLException {
        String hashtagsStr = "{" + String.join(",", hashtags) + "}";
        LinkedList<String> result = new LinkedList<>();
        try (Connection connection = this.dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(SELECT_DOMAINS_BY_HASHTAGS_SQL)) {
            stmt.setString(1, hashtagsStr);
            stmt.setInt(2, customerId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String domainName = rs.getString("domain_name");
                    result.add(domainName);
                }
            }
        } catch (SQLException e) {
            this.logger.error("DAO error.", e);
            throw e;
        }
        return result;
    }

    /**
     * Adds count to the partition's stored message total.
     */
    @Override
    public void updateCampaignPartition(int partitionId, int count) throws SQLException {
        try (Connection connection = this.dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(UPDATE_CAMPAIGN_PARTITION_SQL)) {
            stmt.setInt(1, count);
            stmt.setInt(2, partitionId);
            stmt.execute();
        } catch (SQLException ex) {
            logger.error("DAO error.", ex);
            throw ex;
        }
    }

    /**
     * SimpleDbQuery.create writes the entity's columns; errors are logged and rethrown.
     */
    @Override
    public void insertCampaign(Campaign campaign) throws SQLException, JsonProcessingException {
        try (SimpleDbQuery query = createQuery()) {
            query.create(campaign);
        } catch (SQLException ex) {
            logger.error("DAO error.", ex);
            throw ex;
        }
    }

    /**
     * SimpleDbQuery.update writes the campaign's current field values; errors are logged and
     * rethrown.
     */
    @Override
    public void updateCampaign(Campaign campaign) throws SQLException, JsonProcessingException {
        try (SimpleDbQuery query = createQuery()) {
            query.update(campaign);
        } catch (SQLException ex) {
            logger.error("DAO error.", ex);
            throw ex;
        }
    }

    /**
     * Removes all reply actions of the campaign; their keyword rows are not deleted by this
     * statement.
     */
    @Override
    public void deleteReplyActions(int campaignId) throws SQLException {
        try (Connection connection = this.dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(EXECUTE_DELETE_REPLY_ACTIONS_BY_CAMPAIGN_ID)) {
            stmt.setInt(1, campaignId);
            stmt.execute();
        } catch (SQLException ex) {
            logger.error("DAO error.", ex);
            throw ex;
        }
    }

    /**
     * Each route action becomes one reply_action row plus one reply_keyword row per keyword.
     * Actions whose keyword text holds no keywords are skipped entirely.
     */
    @Override
    public void saveReplyActions(int campaignId, List<RouteReplyAction> routeReplyActions) throws SQLException {
        // Splits keywords on runs of whitespace, commas and semicolons: 'yes, y;ok' gives yes, y
        // and ok. A leading separator produces an empty first token, which the check below drops.
        var re = Pattern.compile("[\\s,;]+");
        for (var reply : routeReplyActions) {
            ArrayList<String> keywordsList = new ArrayList<>();
            for (var kw : re.split(reply.getKeywords())) {
                if (!kw.isEmpty()) {
                    keywordsList.add(kw);
                }
            }
            if (keywordsList.isEmpty()) {
                continue;
            }
            // A null message template is stored as an empty string.
            var ra = new ReplyAction(reply.getActionType(), campaignId,
                    reply.getMessageTemplate() != null ? reply.getMessageTemplate() : "");
            // The action row is created first, so the keyword rows can take its id from ra. All
            // rows for one action share one query object.
            try (SimpleDbQuery query = createQuery()) {
                query.create(ra);
                for (var kw : keywordsList) {
                    var kwo = new ReplyKeyword(kw, ra.getId());
                    query.create(kwo);
                }
            }
        }
    }

    /**
     * Runs one update per host name on a single query; each update touches the customer's row and
     * any shared row with a null customer.
     */
    @Override
    public void updateShortlinkDomainsLastUse(int customerId, String[] shortLinkHosts) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            for (var domainName : shortLinkHosts) {
                query.executeNonQuery(UPDATE_SHORTLINK_DOMAINS_LAST_USE_SQL, customerId, domainName);
            }
        }
    }

    /**
     * Bulk-copies the rows into tmp_campaign_<importId> in the column order of CampaignColumns;
     * the table must already exist.
     */
    @Override
    public void tempCampaignCopy(int importId, List<Object[]> rows) throws SQLException, IOException {
        try (SimpleDbQuery query = createQuery()) {
            query.copyDataIntoTable(rows, CampaignColumns, String.format("tmp_campaign_%d", importId));
        }
    }

    /**
     * Moves staged messages into the campaign's message partition, giving each a generated message
     * id and the given status. The skip counts in the result are always zero.
     */
    @Override
    public CampaignMoveInfo tempCampaignMove(int importId, Campaign campaign, int messageStatus) throws SQLException {
        var table = Partition.getPartitionName("message", campaign.getCampaignId());
        var geoClickers = campaign.isShortLinkGeoClickerDetection();
        // A campaign without a boost group size is treated as having size 1.
        double boostGroupSize = 1;
        if (campaign.getBoostGroupSize() != null) {
            boostGroupSize = campaign.getBoostGroupSize();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Destination table: {}, geoClickers: {}, boostGroupSize: {}", table, geoClickers, boostGroupSize);
        }
        String order = "";
        // For boost campaigns, an index on (link_reference, message_text) is built on the staging
        // table and row numbering follows that order, so messages with the same link reference and
        // text get consecutive ids. Without boost, the window has no ORDER BY and numbering
        // follows the scan order.
        if (campaign.isBoost()) {
            try (var query = createQuery()) {
                query.executeNonQuery(String.format(
                        "CREATE INDEX tmp_campaign_%d_idx ON tmp_campaign_%d (link_reference, message_text)",
                        importId, importId
                ));
            }
            order = "order by link_reference, message_text";
        }
        String columns = String.join(", ", CampaignColumns);
        // A message id is 'M', the campaign id padded to 9 digits, '-', then the row number padded
        // to 12 digits: campaign 42, row 7 gives M000000042-000000000007. The campaign id is bound
        // as a string because lpad takes text.
        String sql = String.format(
                "insert into %s (message_id, message_status, %s) " +
                "select 'M' || lpad(?, 9, '0') || '-' || lpad((row_number() over (%s))::text, 12, '0'), ?, %s " +
                "from tmp_campaign_%d",
                table, columns, order, columns, importId
        );
        if (logger.isDebugEnabled()) {
            logger.debug("Move campaign from temp: %{}", sql);
        }
        try (var query = createQuery()) {
            // adding messages
            int total = query.executeNonQuery(sql,
                    Integer.toString(campaign.getCampaignId()),
                    messageStatus);

            int skippedMsg = 0;
            int skippedSms = 0;
            return new CampaignMoveInfo(total, skippedMsg, skippedSms);
        }
    }

    /**
     * Records, per vertical, that the campaign's recipients were contacted. Nothing is written
     * when verticals is null or empty, although the schema lookup still runs first.
     */
    @Override
    public void updateContactHistory(
            int importId,
            int campaignId,
            int customerId,
            int countryId,
            List<Integer> verticals,
            Integer hashtagId
    ) throws SQLException {
        String customerSchema = this.mobiusCommonsDao.getCustomerSchema(customerId);
        if (verticals == null || verticals.isEmpty()) {
            return;
        }
        try (CommonQuery query = createSingleTransactionQuery(getCustomerLocalSearchPath(customerSchema))) {
            // Indexes dst_address on the staging table for the joins below; IF NOT EXISTS lets a
            // repeated call reuse the index.
            query.executeNonQuery(String.format(
                            "CREATE INDEX IF NOT EXISTS tmp_campaign_%d_dst_address_idx ON tmp_campaign_%d (dst_address)"
                    , importId, importId));
            // Only when the campaign was not sent to a hashtag, recipients missing from
            // contact_c<country> are added, with fields taken from the message placeholders. Empty
            // strings become NULL, and DISTINCT ON keeps one row per number.
            if (hashtagId == null) {
                query.executeNonQuery(String.format(
                        "insert into contact_c%d (\n" +
                                "    phone_number,\n" +
                                "    state,\n" +
                                "    tz,\n" +
                                "    first_name,\n" +
                                "    last_name,\n" +
                                "    gender,\n" +
                                "    birthday,\n" +
                                "    custom_1,\n" +
                                "    custom_2,\n" +
                                "    custom_3,\n" +
                                "    custom_4,\n" +
                                "    custom_5,\n" +
                                "    custom_6,\n" +
                                "    custom_7,\n" +
                                "    custom_8,\n" +
                                "    custom_9,\n" +
                                "    custom_10\n" +
                                ")\n" +
                                "select distinct on (t.dst_address)\n" +
                                "    t.dst_address,\n" +
                                "    nullif(t.placeholders->>'state', ''),\n" +
                                "    nullif(t.placeholders->>'tz', ''),\n" +
                                "    nullif(t.placeholders->>'first_name', ''),\n" +
                                "    nullif(t.placeholders->>'last_name', ''),\n" +
                                "    nullif(t.placeholders->>'gender', ''),\n" +
                                "    nullif(t.placeholders->>'birthday', '')::date,\n" +
                                "    nullif(t.placeholders->>'custom_1', ''),\n" +
                                "    nullif(t.placeholders->>'custom_2', ''),\n" +
                                "    nullif(t.placeholders->>'custom_3', ''),\n" +
                                "    nullif(t.placeholders->>'custom_4', ''),\n" +
                                "    nullif(t.placeholders->>'custom_5', ''),\n" +
                                "    nullif(t.placeholders->>'custom_6', ''),\n" +
                                "    nullif(t.placeholders->>'custom_7', ''),\n" +
                                "    nullif(t.placeholders->>'custom_8', ''),\n" +
                                "    nullif(t.placeholders->>'custom_9', ''),\n" +
                                "    nullif(t.placeholders->>'custom_10', '')\n" +
                                "from tmp_campaign_%d t\n" +
                                "left join contact_c%d c on t.dst_address = c.phone_number\n" +
                                "where c.phone_number is null\n",
                        countryId, importId, countryId
                ));
            }
            // For each vertical, every recipient found in contact_c<country> is upserted into
            // contact_v<country>_<vertical> with this campaign id and the current time, replacing
            // older values.
            for (var verticalId : verticals) {
                query.executeNonQuery(String.format(
                        "insert into contact_v%d_%d (contact_id, last_campaign_id, last_campaign_ts)\n" +
                            "    select c.contact_id, ? as last_campaign_id, now() as last_campaign_ts\n" +
                            "    from tmp_campaign_%d t\n" +
                            "    inner join contact_c%d c\n" +
                            "        on t.dst_address = c.phone_number\n" +
                            "    order by c.contact_id\n" +
                        "on conflict (contact_id) do update\n" +
                            "    set last_campaign_id = excluded.last_campaign_id,\n" +
                            "        last_campaign_ts = excluded.last_campaign_ts\n",
                        countryId, verticalId, importId, countryId
                ), campaignId);
            }
        } catch (SQLException ex) {
            logger.error("import={} processing error", importId, ex);
            throw ex;
        }
    }

    /**
     * Marks every Queued or Importing import as Error with the message 'Cancelled', and drops the
     * staging table of those that are campaign imports. Failures are logged and not rethrown.
     */
    @Override
    public void setErrorNotCompleted() {
        try (SimpleDbQuery query = createQuery()) {
                var rows = query.execute("update import_service\n" +
                        "set\n" +
                        "    import_status = ?,\n" +
                        "    import_error = 'Cancelled'\n" +
                        "where import_status in (?, ?)\n" +
                        "returning import_id, import_type\n",
                        ImportStatus.Error.getValue(), ImportStatus.Queued.getValue(), ImportStatus.Importing.getValue()
                );
            while (rows.next()) {
                int importId = rows.getInt("import_id");
                int importType = rows.getInt("import_type");
                if (logger.isDebugEnabled()) {
                    logger.debug("Drop table for import {}", importId);
                }
                // Only Campaign imports have a table dropped here; other import types keep theirs.
                switch (ImportType.valueOf(importType)) {
                    case Campaign:
                        dropTempCampaign(importId);
                        break;
                    default:
                        break;
                }
            }
        } catch (SQLException ex) {
            logger.error("Cannot set error for not completed imports.", ex);
        }
    }

    /**
     * Creates tmp_contact_<importId>; IF NOT EXISTS makes a repeat harmless.
     */
    @Override
    public void createTempContact(int importId) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            query.executeNonQuery(String.format(CREATE_TMP_CONTACT_SQL, importId));
        }
    }

    @Override
    public void dropTempContact(int importId) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            query.executeNonQuery(String.format(DROP_TMP_CONTACT_SQL, importId));
        }
    }

    /**
     * Loads the country's regions, then all their codes in one query built from the region ids,
     * and links each code to its region in both directions. With no regions, the second query is
     * skipped; an error returns an empty list.
     */
    @Override
    public List<CountryRegion> getRegions(int countryId) {
        try (SimpleDbQuery query = createQuery()) {
            List<CountryRegion> regions = query.select(CountryRegion.class, "country_id = ?", countryId);
            LinkedList<String> regionKeys = new LinkedList<>();
            HashMap<Integer, CountryRegion> regionsMap = new HashMap<>();
            for (var r : regions) {
                regionKeys.add(Integer.toString(r.getCountryRegionId()));
                regionsMap.put(r.getCountryRegionId(), r);
            }
            if (!regionKeys.isEmpty()) {
                // The IN list is built from integer ids, so regions 3 and 5 give
                // 'country_region_id in (3, 5)'.
                String where = "country_region_id in (" + String.join(", ", regionKeys) + ")";
                List<CountryRegionCode> codes = query.select(CountryRegionCode.class, where);
                for (var c : codes) {
                    CountryRegion r = regionsMap.get(c.getCountryRegionId());
                    c.setCountryRegion(r);
                    r.getCodes().add(c);
                }
            }
            return regions;
        } catch (SQLException ex) {
            logger.error("Cannot select country regions. Country ID: {}", countryId, ex);
        }
        return List.of();
    }

    /**
     * '1 = 1' selects every region; codes are not attached here.
     */
    @Override
    public List<CountryRegion> getRegions() {
        try (SimpleDbQuery query = createQuery()) {
            return query.select(CountryRegion.class, "1 = 1");
        } catch (SQLException ex) {
            logger.error("Cannot select country regions.", ex);
        }
        return List.of();
    }

    /**
     * Bulk-copies contact rows in ContactColumns order into the import's staging table.
     */
    @Override
    public void tempContactsCopy(int importId, List<Object[]> rows) throws SQLException, IOException {
        try (SimpleDbQuery query = createQuery()) {
            query.copyDataIntoTable(rows, ContactColumns, String.format("tmp_contact_%d", importId));
        }
    }

    /**
     * Search path for customer-scoped queries. The customer schema comes first, so its tables hide
     * same-named ones, followed by the mobius schema (listed twice), master, number-lookup and
     * public. With c7, m, s and n this gives c7,m,m,s,n,public.
     */
    String getCustomerLocalSearchPath(final String customerSchema) {
        return String.format("%s,%s,%s,%s,%s,public",
                customerSchema, this.config.getDbMobiusSchema(), this.config.getDbMobiusSchema(),
                this.config.getDbMasterSchema(), this.config.getDbNlSchema());
    }

    /**
     * Upserts staged contacts into contact_c<country>, keyed by phone number, then attaches each
     * given hashtag. The returned count comes from the last statement run: the last hashtag insert
     * when a non-empty list is given, otherwise the contact upsert.
     */
    @Override
    public ContactsMoveInfo tempContactsMove(int customerId, List<Integer> hashtagsIds, int countryId, int importId) throws SQLException {
        String customerSchema = mobiusCommonsDao.getCustomerSchema(customerId);
        try (CommonQuery query = createSingleTransactionQuery(getCustomerLocalSearchPath(customerSchema))) {
            // On conflict, COALESCE keeps the stored value wherever the incoming one is null, so a
            // sparse file does not erase existing fields. The import id is bound once and written
            // to every row.
            int affected = query.executeNonQuery(String.format(
                    "INSERT INTO contact_c%d as t (\n" +
                        "    phone_number,\n" +
                        "    state,\n" +
                        "    tz,\n" +
                        "    first_name,\n" +
                        "    last_name,\n" +
                        "    gender,\n" +
                        "    custom_1,\n" +
                        "    custom_2,\n" +
                        "    custom_3,\n" +
                        "    custom_4,\n" +
                        "    custom_5,\n" +
                        "    custom_6,\n" +
                        "    custom_7,\n" +
                        "    custom_8,\n" +
                        "    custom_9,\n" +
                        "    custom_10,\n" +
                        "    import_id,\n" +
                        "    birthday\n" +
                        ")\n" +
                        "SELECT\n" +
                        "    phone_number,\n" +
                        "    state,\n" +
                        "    tz,\n" +
                        "    first_name,\n" +
                        "    last_name,\n" +
                        "    gender,\n" +
                        "    custom_1,\n" +
                        "    custom_2,\n" +
                        "    custom_3,\n" +
                        "    custom_4,\n" +
                        "    custom_5,\n" +
                        "    custom_6,\n" +
                        "    custom_7,\n" +
                        "    custom_8,\n" +
                        "    custom_9,\n" +
                        "    custom_10,\n" +
                        "    ?,\n" +
                        "    birthday\n" +
                        "FROM tmp_contact_%d\n" +
                        "ON CONFLICT (phone_number) DO UPDATE SET\n" +
                        "    state = COALESCE(EXCLUDED.state, t.state),\n" +
                        "    tz = COALESCE(EXCLUDED.tz, t.tz),\n" +
                        "    first_name = COALESCE(EXCLUDED.first_name, t.first_name),\n" +
                        "    last_name = COALESCE(EXCLUDED.last_name, t.last_name),\n" +
                        "    gender = COALESCE(EXCLUDED.gender, t.gender),\n" +
                        "    custom_1 = COALESCE(EXCLUDED.custom_1, t.custom_1),\n" +
                        "    custom_2 = COALESCE(EXCLUDED.custom_2, t.custom_2),\n" +
                        "    custom_3 = COALESCE(EXCLUDED.custom_3, t.custom_3),\n" +
                        "    custom_4 = COALESCE(EXCLUDED.custom_4, t.custom_4),\n" +
                        "    custom_5 = COALESCE(EXCLUDED.custom_5, t.custom_5),\n" +
                        "    custom_6 = COALESCE(EXCLUDED.custom_6, t.custom_6),\n" +
                        "    custom_7 = COALESCE(EXCLUDED.custom_7, t.custom_7),\n" +
                        "    custom_8 = COALESCE(EXCLUDED.custom_8, t.custom_8),\n" +
                        "    custom_9 = COALESCE(EXCLUDED.custom_9, t.custom_9),\n" +
                        "    custom_10 = COALESCE(EXCLUDED.custom_10, t.custom_10),\n" +
                        "    import_id = COALESCE(EXCLUDED.import_id, t.import_id),\n" +
                        "    birthday = COALESCE(EXCLUDED.birthday, t.birthday)\n",
                    countryId, importId), importId);
            if (logger.isDebugEnabled()) {
                logger.debug("Added {} contacts into contact_c{} table", affected, countryId);
            }

            // A null list skips hashtag linking; the result then reports only the contact upsert.
            if (hashtagsIds != null) {
                for (int hashtagId : hashtagsIds) {
                    // The CTE adds each staged contact to contact_h<country>_<hashtag>, skipping
                    // contacts already there, and only newly added ones reach contact_g<country>.
                    // There they get a one-element hashtags array, or, on conflict, the hashtag is
                    // appended unless already present. The same id is bound three times.
                    String insertHt = String.format(
                            "with u as (\n" +
                                    "    insert into contact_h%d_%d (\n" +
                                    "        contact_id\n" +
                                    "    )\n" +
                                    "    select\n" +
                                    "        distinct\n" +
                                    "        t.contact_id\n" +
                                    "    from tmp_contact_%d c\n" +
                                    "    left join contact_c%d t on c.phone_number = t.phone_number\n" +
                                    "    on conflict (contact_id) do nothing\n" +
                                    "    returning contact_id\n" +
                                    ")\n" +
                                    "insert into contact_g%d as g (\n" +
                                    "    contact_id,\n" +
                                    "    hashtags\n" +
                                    ")\n" +
                                    "select\n" +
                                    "    u.contact_id,\n" +
                                    "    array[?]\n" +
                                    "from u\n" +
                                    "order by contact_id\n" +
                                    "on conflict(contact_id) do update set\n" +
                                    "hashtags = array_append(g.hashtags, ?)\n" +
                                    "where ? <> all(g.hashtags)\n"
                            , countryId, hashtagId, importId, countryId, countryId);
                    affected = query.executeNonQuery(insertHt, hashtagId, hashtagId, hashtagId);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Added {} contacts into contact_g{} table", affected, countryId);
                    }
                }
            }
            return new ContactsMoveInfo(affected, 0, 0);
        }
    }

    /**
     * Returns (customer id, web user id) for the import's user, or null when the import or user is
     * not found.
     */
    @Override
    public Touple2<Integer, Integer> getCustomer(int importId) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            var rs = query.execute("select wu.customer_id, wu.web_user_id\n" +
                    "from import_service ims\n" +
                    "inner join web_user wu\n" +
                    "    on ims.import_user_id = wu.web_user_id\n" +
                    "where ims.import_id = ?\n", importId);
            if (!rs.next()) {
                return null;
            }
            return Touple.of(rs.getInt("customer_id"), rs.getInt("web_user_id"));
        }
    }

    /**
     * Asks get_task_partition for a task id and a partition sized for count rows; returns null if
     * the function returns nothing.
     */
    @Override
    public NumberLookupPartitionInfo createNumberLookupPartition(int customerId, int count) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            var rs = query.execute("select o_partition_id, o_task_id from get_task_partition(?, ?)", customerId, count);
            if (rs.next()) {
                return new NumberLookupPartitionInfo(
                        rs.getInt("o_task_id"),
                        rs.getInt("o_partition_id")
                );
            }
        }
        return null;
    }

    /**
     * Creates the staging table whose columns match NumberLookupColumns; row_id must not be null.
     */
    @Override
    public void createTempNumberLookup(int importId) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            query.executeNonQuery(String.format(
                "CREATE UNLOGGED TABLE IF NOT EXISTS tmp_number_lookup_%d (\n" +
                    "    row_id integer not null,\n" +
                    "    phone_number varchar,\n" +
                    "    c0 varchar,\n" +
                    "    c1 varchar,\n" +
                    "    c2 varchar,\n" +
                    "    c3 varchar,\n" +
                    "    c4 varchar,\n" +
                    "    c5 varchar,\n" +
                    "    c6 varchar,\n" +
                    "    c7 varchar,\n" +
                    "    c8 varchar,\n" +
                    "    c9 varchar\n" +
                    ")\n",
                importId));
        }
    }

    @Override
    public void tempNumberLookupCopy(int importId, List<Object[]> rows) throws SQLException, IOException {
        try (SimpleDbQuery query = createQuery()) {
            query.copyDataIntoTable(rows, NumberLookupColumns, String.format("tmp_number_lookup_%d", importId));
        }
    }

    /**
     * Task rows go to one table per thousand task ids: task 12345 gives task_data_000012. Each
     * staged row is copied with the task id and the created status.
     */
    @Override
    public void tempNumberLookupMove(int importId, int taskId) throws SQLException {
        String table = String.format("task_data_%06d", taskId / 1000);
        if (logger.isDebugEnabled()) {
            logger.debug("Destination table: {}", table);
        }
        String sql = String.format(
                "insert into %s (task_id, nl_status, row_id, phone_number, c0, c1, c2, c3, c4, c5, c6, c7, c8, c9)\n" +
                        "select ?, ?, row_id, phone_number, c0, c1, c2, c3, c4, c5, c6, c7, c8, c9\n" +
                        "from tmp_number_lookup_%d\n",
                table, importId
        );
        if (logger.isDebugEnabled()) {
            logger.debug("Move nl from temp: {}", sql);
        }
        try (SimpleDbQuery query = createQuery()) {
            query.executeNonQuery(sql, taskId, NumberLookupItemStatusCreated);
        }
    }

    @Override
    public void saveNumberLookupTask(NumberLookupTask task) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            query.create(task);
        }
    }

    @Override
    public void dropTempNumberLookup(int importId) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            query.executeNonQuery(String.format(DROP_TMP_NL_SQL, importId));
        }
    }

    /**
     * Creates the staging table for stop-list rows; phone numbers use the C collation to match
     * stop_list comparisons byte by byte.
     */
    @Override
    public void createTempStopList(int importId) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            query.executeNonQuery(String.format(
                    "CREATE UNLOGGED TABLE IF NOT EXISTS tmp_stop_list_%d (\n" +
                    "    phone_number varchar NOT NULL COLLATE \"C\",\n" +
                    "    country_id integer\n" +
                    ")\n",
                    importId));
        }

    }

    @Override
    public void createTempOneOnOne(int importId) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            query.executeNonQuery(String.format(
                "CREATE UNLOGGED TABLE IF NOT EXISTS tmp_oneonone_%d (\n" +
                    "    phone_number varchar,\n" +
                    "    start_ts timestamptz,\n" +
                    "    end_ts timestamptz,\n" +
                    "    status integer,\n" +
                    "    request_id bigint[]\n" +
                    ")\n",
                    importId));
        }
    }

    @Override
    public void tempStopListCopy(int importId, List<Object[]> rows) throws SQLException, IOException {
        try (SimpleDbQuery query = createQuery()) {
            query.copyDataIntoTable(rows, StopListColumns, String.format("tmp_stop_list_%d", importId));
        }
    }

    @Override
    public void tempOneOnOneCopy(int importId, List<Object[]> rows) throws SQLException, IOException {
        try (SimpleDbQuery query = createQuery()) {
            query.copyDataIntoTable(rows, OneOnOneColumns, String.format("tmp_oneonone_%d", importId));
        }
    }

    @Override
    public void dropTempStopList(int importId) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            query.executeNonQuery(String.format("DROP table IF EXISTS tmp_stop_list_%d", importId));
        }
    }

    @Override
    public void dropTempOneOnOne(int importId) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            query.executeNonQuery(String.format("DROP table IF EXISTS tmp_oneonone_%d", importId));
        }
    }

    /**
     * Copies staged phone numbers into oneonone.phone_number, tagged with the search request id,
     * so updateOneOnOneSearchRequest can then recount them.
     */
    @Override
    public void tempOneOnOneMove(int importId, int searchRequestId) throws SQLException {
        String sql = String.format(
            "insert into oneonone.phone_number (\n" +
                "    phone_number,\n" +
                "    start_ts,\n" +
                "    end_ts,\n" +
                "    request_id,\n" +
                "    search_request_id,\n" +
                "    status\n" +
                ")\n" +
                "select\n" +
                "    phone_number,\n" +
                "    start_ts,\n" +
                "    end_ts,\n" +
                "    request_id,\n" +
                "    ?,\n" +
                "    status\n" +
                "from tmp_oneonone_%d\n",
                importId);
        if (logger.isDebugEnabled()) {
            logger.debug("Move one on one from temp: {}", sql);
        }
        try (SimpleDbQuery query = createQuery()) {
            query.executeNonQuery(sql, searchRequestId);
        }
    }

    /**
     * First removes staged numbers the customer already has on its stop list. Each remaining
     * number is then written to stop_log, and through the CTE's RETURNING the same rows go to
     * stop_list. Returns the number of stop_list rows inserted, or 0 after a logged SQL error.
     */
    @Override
    public int tempStopListMove(int importId, int userId, int customerId, int replyAction, String userComment) {
        try (SimpleDbQuery query = createQuery()) {
            query.executeNonQuery(String.format(
                "delete from tmp_stop_list_%d src\n" +
                    "using stop_list tgt\n" +
                    "where\n" +
                    "    tgt.customer_id = ?\n" +
                    "    and tgt.phone_number = src.phone_number\n", importId), customerId);

            return query.executeNonQuery(String.format(
                "WITH sl AS (\n" +
                        "    INSERT INTO stop_log (stop_log_ts, customer_id, country_id, phone_number, reply_action, user_id, user_comments)\n" +
                        "        SELECT now(), ?, country_id, phone_number, ?, ?, ?\n" +
                        "        FROM tmp_stop_list_%d\n" +
                        "        RETURNING stop_log_id, stop_log_ts, customer_id, country_id, phone_number, user_comments\n" +
                        ")\n" +
                        "INSERT INTO stop_list (stop_log_id, stop_log_ts, customer_id, country_id, phone_number, user_comments)\n" +
                        "SELECT * FROM sl\n", importId), customerId, replyAction, userId, userComment);
        } catch (SQLException ex) {
            logger.error("DAO error", ex);
        }
        return 0;
    }

    /**
     * Counts contacts under a hashtag and filter with the same select builder used for iteration.
     * An unknown hashtag, or no request data, counts as 0.
     */
    @Override
    public int getHashtagSize(
            final int customerId, final int hashtagId, final String filterStr
    ) throws SQLException, MongoFilter.MongoFilterException {

        String customerSchema = mobiusCommonsDao.getCustomerSchema(customerId);
        Optional<Hashtag> hashtag = getHashtagById(customerSchema, hashtagId);
        if (hashtag.isEmpty()) {
            return 0;
        }
        MobiusCommonsDaoImpl.RequestData requestData = mobiusCommonsDao.getContactsSelect(customerId,
                hashtag.get().getCountryId(), hashtagId, filterStr, null, null);
        if (requestData == null) {
            return 0;
        }
        String sql = requestData.format(SELECT_CONTACTS_COUNT_SQL);
        logger.debug("getHashtagSize SQL {}", sql);
        try (CommonQuery query = createSingleTransactionQuery(getCustomerLocalSearchPath(customerSchema))) {
            // Null binds are passed as a null array rather than an empty one.
            ResultSet rs = query.execute(sql, requestData.getBinds() == null ? null : requestData.getBinds().toArray());
            if (!rs.next()) {
                return 0;
            }
            return rs.getInt(1);
        }
    }

    @Override
    public List<FirstName> getFirstNames() throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            return query.select(FirstName.class, null, null, null);
        }
    }

    /**
     * Each name is lowercased, trimmed and has its single quotes doubled before being quoted, so "
     * Ab'c " becomes 'ab''c'. The quoted names are joined with commas into the IN list.
     */
    @Override
    public int getLastNameCount(ArrayList<String> lastNames) throws SQLException {
        String lastNamesStr = lastNames.stream()
                .map(i -> "'" + i.toLowerCase().strip().replace("'", "''") + "'")
                .collect(Collectors.joining(","));
        try (SimpleDbQuery query = createQuery()) {
            ResultSet rs = query.execute(String.format(SELECT_LAST_NAMES_COUNT_SQL, lastNamesStr));
            if (!rs.next()) {
                return 0;
            }
            return rs.getInt(1);
        }
    }

    /**
     * Collects the distinct recipient numbers of the given campaigns. The helper maps each message
     * partition name to an SQL array of the campaign ids stored there, and each partition is
     * queried once on its own connection. Null or empty input, or no partitions, gives an empty
     * set.
     */
    @Override
    public HashSet<String> getCampaignsPhoneNumbers(int[] campaigns) throws SQLException {
        HashSet<String> result = new HashSet<>();
        if (campaigns == null || campaigns.length == 0) {
            return result;
        }
        var campaignIds = new ArrayList<Integer>();
        for (var c: campaigns) {
            campaignIds.add(c);
        }
        HashMap<String, Array> partitions = mobiusCommonsDao.getPartitionsByCampaignIds(campaignIds);
        if (partitions.isEmpty()) {
            return result;
        }
        for (var entry : partitions.entrySet()) {
            try (Connection connection = this.dataSource.getConnection()) {
                PreparedStatement stmt = connection.prepareStatement(String.format(SELECT_CAMPAIGNS_NUMBERS_SQL, entry.getKey()));
                stmt.setArray(1, entry.getValue());
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    result.add(rs.getString("dst_address"));
                }
            } catch (SQLException e) {
                this.logger.error("DAO error.", e);
                throw e;
            }
        }
        return result;
    }

    /**
     * Returns the first matching campaign, or null when none exists.
     */
    @Override
    public Campaign getCampaign(int campaignId) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            List<Campaign> campaignsList = query.select(Campaign.class, "campaign_id = ?", campaignId);
            if (campaignsList.isEmpty()) {
                return null;
            }
            return campaignsList.get(0);
        } catch (SQLException ex) {
            logger.error("DAO error.", ex);
            throw ex;
        }
    }

    /**
     * Looks up an enabled connection by route name for the customer and country; SQL errors give
     * an empty result.
     */
    @Override
    public Optional<Integer> getConnectionIdByName(int customerId, int countryId, String name) {
        try (SimpleDbQuery query = createQuery()) {
            String platformName = this.config.getPlatformName();
            // A platform name starting with a double quote loses its first and last characters, so
            // "X" becomes X.
            if (platformName.startsWith("\"")) {
                platformName = platformName.substring(1, platformName.length() - 1);
            }
            ResultSet rs = query.execute(String.format(SELECT_CUSTOMER_CONNECTIONS_BY_NAME_SQL, platformName),
                    countryId, customerId, customerId, name);
            if (rs.next()) {
                return Optional.of(rs.getInt("id"));
            }
        } catch (SQLException ex) {
            logger.error("DAO error.", ex);
        }
        return Optional.empty();
    }

    /**
     * True when the id belongs to one of the customer's enabled connections usable for the
     * country, by the same rules as the by-name lookup. Returns false on error.
     */
    @Override
    public boolean checkConnectionAndCountry(int customerId, int countryId, int connectionId) {
        try (SimpleDbQuery query = createQuery()) {
            ResultSet rs = query.execute(SELECT_CUSTOMER_CONNECTIONS_BY_ID_SQL,
                    countryId, customerId, customerId, connectionId);
            if (rs.next()) {
                return true;
            }
        } catch (SQLException ex) {
            logger.error("DAO error.", ex);
        }
        return false;
    }

    /**
     * Matches either the full country name or the two-letter ISO code. Blank input returns empty
     * without running a query.
     */
    @Override
    public Optional<Integer> getCountryIdByName(String name) {
        if (Strings.isBlank(name)) {
            return Optional.empty();
        }
        try (SimpleDbQuery query = createQuery()) {
            ResultSet rs = query.execute("select country_id from country where country_name = ? OR country_iso2 = ?",
                    name, name);
            if (rs.next()) {
                return Optional.of(rs.getInt("country_id"));
            }
        } catch (SQLException ex) {
            logger.error("DAO error.", ex);
        }
        return Optional.empty();
    }

    /**
     * Returns the names of the customer's API template campaigns, skipping null names. After an
     * SQL error, it returns whatever was collected before the error.
     */
    @Override
    public List<String> getApiCampaignNames(int customerId) {
        var campaignsNames = new ArrayList<String>();
        try (SimpleDbQuery query = createQuery()) {
            ResultSet rs = query.execute("select campaign_name from campaign where type = ? and customer_id = ?",
                    Constants.CAMPAIGN_TYPE_API_TEMPLATE, customerId);
            while (rs.next()) {
                String name = rs.getString("campaign_name");
                if (name != null) {
                    campaignsNames.add(name);
                }
            }
        } catch (SQLException e) {
            this.logger.error("DAO error.", e);
        }
        return campaignsNames;
    }

    /**
     * True only when the attachment id exists for this customer; false on error.
     */
    @Override
    public boolean checkAttachment(int customerId, String attachmentId) {
        try (SimpleDbQuery query = createQuery()) {
            ResultSet rs = query.execute(SELECT_CUSTOMER_ATTACHMENTS_BY_ID_SQL, customerId, attachmentId);
            if (rs.next()) {
                return true;
            }
        } catch (SQLException ex) {
            logger.error("DAO error.", ex);
        }
        return false;
    }

    /**
     * Prefers a capability row for the exact connection and falls back to the country-wide row
     * with a null connection id. Empty when neither exists, or on error.
     */
    @Override
    public Optional<CountryCapability> getCountryCapability(int countryId, int connectionId) {
        try (SimpleDbQuery query = createQuery()) {
            List<CountryCapability> ccList = query.select(CountryCapability.class, "country_id = ? and connection_id = ?",
                    countryId, connectionId);
            if (ccList.isEmpty()) {
                ccList = query.select(CountryCapability.class, "country_id = ? and connection_id is null",
                        countryId);
            }
            if (!ccList.isEmpty()) {
                return Optional.of(ccList.get(0));
            }
        } catch (SQLException e) {
            this.logger.error("DAO error.", e);
        }
        return Optional.empty();
    }

    /**
     * True when the profile id exists and belongs to the customer.
     */
    @Override
    public boolean checkBotFilterProfile(int customerId, int botFilterProfileId) {
        try (SimpleDbQuery query = createQuery()) {
            ResultSet rs = query.execute("select id from bot_filter_profile where id = ? and customer_id = ?",
                    botFilterProfileId, customerId);
            if (rs.next()) {
                return true;
            }
        } catch (SQLException e) {
            this.logger.error("DAO error.", e);
        }
        return false;
    }

    /**
     * True when the web user has the sms_heartbeat permission row; false when it is missing or the
     * query fails.
     */
    @Override
    public boolean checkWebUserSmsheartbeatPermissions(int webUserId) {
        try (SimpleDbQuery query = createQuery()) {
            ResultSet rs = query.execute("select wu.web_user_id\n" +
                    "from web_user wu\n" +
                    "inner join web_user_permissions wup on wup.web_user_id = wu.web_user_id\n" +
                    "where wu.web_user_id = ? and wup.permission = 'sms_heartbeat'\n", webUserId);
            if (rs.next()) {
                return true;
            }
        } catch (SQLException e) {
            this.logger.error("DAO error.", e);
        }
        return false;
    }

    /**
     * False when the account row is missing or the flag is NULL, since getBoolean returns false
     * for SQL NULL.
     */
    @Override
    public boolean checkIsGptTemplatesGeneratingEnabled(int customerId) {
        try (SimpleDbQuery query = createQuery()) {
            ResultSet rs = query.execute("select tmpl_generator_en\n" +
                    "from account a\n" +
                    "where a.customer_id = ?\n", customerId);
            if (rs.next()) {
                return rs.getBoolean("tmpl_generator_en");
            }
        } catch (SQLException e) {
            this.logger.error("DAO error.", e);
        }
        return false;
    }

    /**
     * True when the number of the customer's rows matching the list equals the list size. With no
     * GROUP BY, the count covers all matched rows and HAVING compares it. A list that repeats a
     * domain counts it twice in the size but once in the rows, so it returns false. An empty list
     * gives count 0 = 0 and returns true.
     */
    @Override
    public boolean checkShortlinkDomains(int customerId, List<String> domains) {
        try (SimpleDbQuery query = createQuery()) {
            var paramsList = new ArrayList<>();
            // The domains travel as one VARCHAR array built on the query's own connection and
            // matched with any().
            paramsList.add(query.connection().createArrayOf("VARCHAR", domains.toArray()));
            paramsList.add(customerId);
            paramsList.add(domains.size());
            ResultSet rs = query.execute("select 1 from shortlink_domain where domain_name = any(?) and customer_id = ? having count(domain_id) = ?",
                    paramsList.toArray());
            return rs.next();
        } catch (SQLException e) {
            this.logger.error("DAO error.", e);
        }
        return false;
    }

    /**
     * Same counting check as checkShortlinkDomains, applied to the customer's shortlink hashtags.
     */
    @Override
    public boolean checkShortlinkHashTags(int customerId, List<String> hashTags) {
        try (SimpleDbQuery query = createQuery()) {
            var paramsList = new ArrayList<>();
            paramsList.add(query.connection().createArrayOf("VARCHAR", hashTags.toArray()));
            paramsList.add(customerId);
            paramsList.add(hashTags.size());
            ResultSet rs = query.execute("select 1 from shortlink_hashtag where hashtag = any(?) and customer_id = ? having count(hashtag_id) = ?",
                    paramsList.toArray());
            return rs.next();
        } catch (SQLException e) {
            this.logger.error("DAO error.", e);
        }
        return false;
    }

    /**
     * Looks up a bot filter profile by name within the customer; empty when absent or on error.
     */
    @Override
    public Optional<Integer> getBotFilterProfileId(int customerId, String name) {
        try (SimpleDbQuery query = createQuery()) {
            ResultSet rs = query.execute("select id from bot_filter_profile where customer_id = ? and name = ?",
                    customerId, name);
            if (rs.next()) {
                return Optional.of(rs.getInt("id"));
            }
        } catch (SQLException e) {
            this.logger.error("DAO error.", e);
        }
        return Optional.empty();
    }

    /**
     * Returns the source numbers registered for the connection and country; an error gives an
     * empty list.
     */
    @Override
    public List<String> getPossibleSrcAddresses(int connectionId, int countryId) {
        try (SimpleDbQuery query = createQuery()) {
            ResultSet rs = query.execute("select number\n" +
                    "from number\n" +
                    "where\n" +
                    "    connection_id = ?\n" +
                    "    and country_id = ?\n", connectionId, countryId);
            var list = new ArrayList<String>();
            while (rs.next()) {
                list.add(rs.getString("number"));
            }
            return list;
        } catch (SQLException ex) {
            logger.error("DAO error.", ex);
        }
        return Collections.emptyList();
    }

    /**
     * Asks the batch partition function for a batch request id and partition sized for count;
     * returns null if the function yields no row.
     */
    @Override
    public OneOnOneBatchPartitionInfo createOneOnOneBatchPartition(int customerId, int count) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            var rs = query.execute("select o_partition_id, o_batch_request_id from oneonone.get_batch_partition(?, ?)",
                    customerId, count);
            if (rs.next()) {
                return new OneOnOneBatchPartitionInfo(
                        rs.getInt("o_batch_request_id"),
                        rs.getInt("o_partition_id")
                );
            }
        }
        return null;
    }

    @Override
    public void createTempOneOnOneBatch(int importId) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            query.executeNonQuery(String.format(CREATE_TMP_ONEONONE_BATCH_SQL, importId));
        }
    }

    @Override
    public void tempOneOnOneBatchCopy(int importId, List<Object[]> rows) throws SQLException, IOException {
        try (SimpleDbQuery query = createQuery()) {
            query.copyDataIntoTable(rows, OneOnOneBatchColumns, String.format("tmp_oneonone_batch_%d", importId));
        }
    }

    /**
     * Staged numbers get ids 1 to n from row_number() over an empty window, so numbering follows
     * the scan order of the staging table.
     */
    @Override
    public void tempOneOnOneBatchMove(int importId, int batchRequestId) throws SQLException {
        String table = Partition.getPartitionName("oneonone.batch_data", batchRequestId);
        if (logger.isDebugEnabled()) {
            logger.debug("Destination table: {}", table);
        }
        String sql = String.format(
                "insert into %s (batch_request_id, id, phone_number)\n" +
                "select ?, row_number() over(), phone_number from tmp_oneonone_batch_%d",
                table, importId
        );
        if (logger.isDebugEnabled()) {
            logger.debug("Move oneonone batch from temp: {}", sql);
        }
        try (SimpleDbQuery query = createQuery()) {
            query.executeNonQuery(sql, batchRequestId);
        }
    }

    /**
     * Builds a batch directly from a sent campaign. Each id is the last 12 characters of the
     * message id, which tempCampaignMove filled with the row number, so M000000042-000000000007
     * gives id 7.
     */
    @Override
    public void tempOneOnOneBatchFromCampaign(int campaignId, int batchRequestId) throws SQLException {
        String srcTable = Partition.getPartitionName("message", campaignId);
        String dstTable = Partition.getPartitionName("oneonone.batch_data", batchRequestId);
        if (logger.isDebugEnabled()) {
            logger.debug("Destination table: {}", dstTable);
        }
        String sql = String.format(
                "insert into %s (batch_request_id, id, phone_number)\n" +
                "select ?, right(message_id, 12)::integer, dst_address from %s where campaign_id = ?",
                dstTable, srcTable
        );
        if (logger.isDebugEnabled()) {
            logger.debug("Create oneonone batch from campaign {}: {}", campaignId, sql);
        }
        try (SimpleDbQuery query = createQuery()) {
            query.executeNonQuery(sql, batchRequestId, campaignId);
        }
    }

    /**
     * Persists the batch request entity through SimpleDbQuery.create.
     */
    @Override
    public void saveOneOnOneBatchRequest(OneOnOneBatchRequest batchRequest) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            query.create(batchRequest);
        }
    }

    @Override
    public void dropTempOneOnOneBatch(int importId) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            query.executeNonQuery(String.format(DROP_TMP_ONEONONE_BATCH_SQL, importId));
        }
    }

    /**
     * Same counting check as checkShortlinkDomains, applied to vertical names for the country
     * under the customer's search path.
     */
    @Override
    public boolean checkVerticals(int customerId, int countryId, List<String> verticals) {
        try (CommonQuery query = createSingleTransactionQuery(
                getCustomerLocalSearchPath(mobiusCommonsDao.getCustomerSchema(customerId)))) {
            var paramsList = new ArrayList<>();
            paramsList.add(query.connection().createArrayOf("VARCHAR", verticals.toArray()));
            paramsList.add(countryId);
            paramsList.add(verticals.size());
            ResultSet rs = query.execute(
                    "select 1 from vertical where vertical = any(?) and country_id = ? having count(vertical) = ?",
                    paramsList.toArray());
            return rs.next();
        } catch (SQLException e) {
            this.logger.error("DAO error.", e);
        }
        return false;
    }

    /**
     * Returns the verticals that match the given names in the country. Any failure is wrapped in a
     * RuntimeException, unlike checkVerticals, which returns false.
     */
    @Override
    public List<CampaignVertical> getVerticalByName(
            final int customerId, final int countryId, final List<String> verticals
    ) {
        LinkedList<CampaignVertical> result = new LinkedList<>();
        try (CommonQuery query = createSingleTransactionQuery(
                getCustomerLocalSearchPath(mobiusCommonsDao.getCustomerSchema(customerId)))) {
            var paramsList = new ArrayList<>();
            paramsList.add(query.connection().createArrayOf("VARCHAR", verticals.toArray()));
            paramsList.add(countryId);
            ResultSet rs = query.execute(SELECT_VERTICAL_BY_NAME_SQL, paramsList.toArray());
            while (rs.next()) {
                result.add(ResultSetMapper.mapRow(rs, CampaignVertical.class));
            }
        } catch (Throwable e) {
            this.logger.error("DAO error.", e);
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Parses the account's custom_subst text with MobiusCommonsDao.readCustomSubstJson. A missing
     * account, a null value or an SQL error yields an empty map.
     */
    @Override
    public Map<String, String> getCustomFieldsMapping(int customerId) {
        try (SimpleDbQuery query = createQuery()) {
            ResultSet rs = query.execute("select custom_subst from account where customer_id = ?", customerId);
            if (rs.next()) {
                String customSubst = rs.getString("custom_subst");
                if (customSubst != null) {
                    return MobiusCommonsDao.readCustomSubstJson(customSubst);
                }
            }
        } catch (SQLException ex) {
          logger.error("DAO error.", ex);
        }
        return Map.of();
    }

    /**
     * Looks up a prompt by alias and returns the first match; empty when there is none or on
     * error.
     */
    @Override
    public Optional<AiPrompt> getAiPrompt(String promptId) {
        try (SimpleDbQuery query = createQuery()) {
            List<AiPrompt> prompts = query.select(AiPrompt.class, "ai_prompt_alias = ?", promptId);
            return prompts.isEmpty() ? Optional.empty() : Optional.of(prompts.get(0));
        } catch (SQLException e) {
            this.logger.error("DAO error.", e);
        }
        return Optional.empty();
    }

}
