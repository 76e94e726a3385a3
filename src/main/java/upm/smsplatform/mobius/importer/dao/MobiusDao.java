/*
 * Spring data-access component for the importer, working over one PostgreSQL connection pool that
 * is configured from Configuration at startup and shared with the superclass query helper and a
 * MobiusCommonsDaoImpl. It offers single-row lookups, validation checks and lazy ResultSetIterator
 * streams over per-id partition tables. Bulk imports follow one staged pattern: create an unlogged
 * tmp_<kind>_<importId> table, bulk-copy row arrays into it, move the rows into their destination
 * with one INSERT ... SELECT, then drop the temp table. The column lists passed to the copy
 * methods must match the temp table layouts. setErrorNotCompleted cancels queued or running
 * imports and drops their campaign temp tables.
 */
package upm.smsplatform.mobius.importer.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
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

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.postgresql.util.PGobject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

import upm.commons.jdbc.ResultSetMapper;
import upm.commons.jdbc.SimpleDbDao;
import upm.commons.jdbc.SimpleDbQuery;
import upm.commons.jdbc.State;
import upm.commons.touple.Touple;
import upm.commons.touple.Touple2;
import upm.smsplatform.mobius.commons.dao.MobiusCommonsDao;
import upm.smsplatform.mobius.commons.dao.MobiusCommonsDaoImpl;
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
import upm.smsplatform.mobius.importer.dao.entities.ImportInfo;
import upm.smsplatform.mobius.importer.dao.entities.NumberLookupPartitionInfo;
import upm.smsplatform.mobius.importer.dao.entities.NumberLookupTask;
import upm.smsplatform.mobius.importer.dao.entities.OneOnOneBatchPartitionInfo;
import upm.smsplatform.mobius.importer.dao.entities.OneOnOneBatchRequest;
import upm.smsplatform.mobius.importer.dao.entities.PhoneBook;
import upm.smsplatform.mobius.importer.dao.entities.ReplyAction;
import upm.smsplatform.mobius.importer.dao.entities.ReplyKeyword;
import upm.smsplatform.mobius.importer.model.OneOnOneImport;
import upm.smsplatform.mobius.importer.model.RouteReplyAction;
import upm.smsplatform.mobius.importer.operations.ImportStatus;
import upm.smsplatform.mobius.importer.operations.ImportType;
import upm.smsplatform.mobius.importer.operations.OneOnOneRequestStatus;
import upm.smsplatform.mobius.importer.utils.Partition;

/**
 * Registered as the bean named dao; DependsOn makes Spring create the configuration bean first,
 * because init reads connection settings from it.
 */
@Component("dao")
@Qualifier("dao")
@DependsOn("configuration")
public class MobiusDao extends SimpleDbDao implements Dao {

    private final Logger logger = LogManager.getLogger(this.getClass().getName());

    /**
     * Pool built in the constructor but given its URL and credentials only in init; the same
     * instance goes to the superclass (behind createQuery) and to mobiusCommonsDao, and release
     * closes it.
     */
    private final BasicDataSource dataSource;
    /**
     * Injected through setConfig, which Spring calls before the PostConstruct init that reads it,
     * so it is null only during construction.
     */
    private Configuration config;
    /**
     * Created in init over the same pool; used to build contact selects and to map campaign ids to
     * message partitions.
     */
    private MobiusCommonsDao mobiusCommonsDao;

    /**
     * Left join on the folder table, so a phone book with no folder still returns a row, with null
     * folder columns.
     */
    private static final String SELECT_PHONEBOOK_BY_ID_SQL =
            "select b.phone_book_id, b.phone_book_name, f.folder, f.folder_id, b.contact_id_seq, b.country_id, b.customer_id from phone_book b left join phone_book_folder f on b.folder_id = f.folder_id where b.phone_book_id = ?";

    private static final String SELECT_PHONEBOOK_BY_NAME_SQL =
            "select b.phone_book_id, b.phone_book_name, f.folder, f.folder_id, b.contact_id_seq, b.country_id, b.customer_id from phone_book b left join phone_book_folder f on b.folder_id = f.folder_id where b.phone_book_name = ? AND b.customer_id = ?";

    private static final String SELECT_CAMPAIGN_BY_ID_SQL =
            "select campaign_id, campaign_name, address_book_id from campaign where campaign_id = ?";

    /**
     * The four placeholders take the partition table, an optional where clause, an optional order
     * by and an optional limit, any of which may be an empty string.
     */
    private static final String SELECT_CAMPAIGN_CONTACTS_SQL =
            "select address_id, dst_address, placeholders from %s %s %s %s";

    /**
     * The placeholder takes the campaign id formatted as a number; it keeps only addresses that
     * have a conversation row in that campaign.
     */
    private static final String PARTICIPANT_FILTER_SQL =
            "dst_address in (select phone_number from conversation where campaign_id = %s)";

    /**
     * Inner join to the product table, so a task whose product row is missing yields no row and
     * getNumberLookupTaskById returns empty.
     */
    private static final String SELECT_NUMBER_LOOKUP_TASK_BY_ID =
            "select t.num_columns, t.phone_number_column_id, p.product_name, t.task_name, t.phone_book_id from nl.task t join sms_master.nl_product p on t.nl_product_id = p.product_id where t.task_id = ?";

    /**
     * Placeholders are the ordered column list, partition table, where, order by and limit
     * clauses, in that order.
     */
    private static final String SELECT_NUMBER_LOOKUP_TASK_DATA_SQL =
            "select %s from %s %s %s %s";

    /**
     * The returning clause lets createImport read the new key with executeQuery instead of a
     * separate lookup.
     */
    private static final String INSERT_IMPORT_SERVICE_SQL = "insert into import_service(import_user_id, import_type, import_skip, import_mapping, dst_id) values (?, ?, ?, ?, ?) returning import_id";

    /**
     * Inner join to web_user: an import whose user row is missing yields no row, which
     * createImport turns into an empty Optional and getCustomer into null.
     */
    private static final String SELECT_CUSTOMER_ID_BY_IMPORT_ID_SQL =
            "select wu.customer_id, wu.web_user_id from import_service ims inner join web_user wu on ims.import_user_id = wu.web_user_id where ims.import_id = ?";

    private static final String UPDATE_IMPORT_STATUS_SQL = "update import_service set import_status = ?, import_error = ?, last_errors = ? where import_id = ?";

    private static final String UPDATE_IMPORT_COUNTS_SQL = "update import_service set rows_total = ?, rows_skipped = ?, rows_inserted = ?, rows_error = ?, rows_duplicated = ?, total_segments = ?, approximate_cost = ? where import_id = ?";

    /**
     * Run together with the country code query in getCountries on one connection; countries must
     * be loaded first so codes can be attached to them.
     */
    private static final String SELECT_COUNTRIES_ALL_SQL = "SELECT country_id, country_iso2, country_name FROM country";

    private static final String SELECT_COUNTRY_CODES_ALL_SQL = "SELECT code, min_len, max_len, country_id FROM country_code";

    private static final String EXECUTE_GET_SHORTLINK_SQL = "select o_link_id from get_shortlink(?,?,?)";
    /**
     * Columns are read by position in createCampaignPartition: column 1 is the partition id,
     * column 2 the campaign id.
     */
    private static final String EXECUTE_GET_CAMPAIGN_PARTITION_SQL = "select o_partition_id, o_campaign_id from get_campaign_partition(?, ?)";
    private static final String INSERT_ONE_ON_ONE_REQUEST_SQL = "insert into oneonone.search_request (name, status, start_ts, end_ts, customer_id, web_user_id, requested, found, customer_conn_id) values (?, ?, ?, ?, ?, ?, ?, ?, ?) returning search_request_id";
    /**
     * Recomputes the counters from oneonone.phone_number rows of the request: requested is the row
     * count, found counts rows with status 1 or 3, and status is set to 1. The same id is bound
     * twice, once for the subquery and once for the outer where.
     */
    private static final String UPDATE_ONE_ON_ONE_SEARCH_REQUEST_SQL = "update oneonone.search_request set requested=t.requested,     found=t.found,     status = t.status from (     select count(*) as requested,            count(*) filter ( where status in (1, 3) ) as found,            1 as status     from oneonone.phone_number     where search_request_id = ? ) AS t where search_request_id = ?";
    /**
     * request_id is compared numerically against bounds built from hour stamps in
     * getOneOnOneVideoProofRequestIds; only rows with a positive file_size are returned, in id
     * order.
     */
    private static final String GET_ONE_ON_ONE_VIDEO_PROOF_REQUEST_ID_SQL = "select request_id from oneonone.request where phone_number = ? and customer_id = ? and request_id >= ? and request_id <= ? and file_size > 0 order by request_id";
    /**
     * Same as the query above plus a customer_conn_id match, which adds a fifth bind parameter.
     */
    private static final String GET_ONE_ON_ONE_VIDEO_PROOF_REQUEST_ID_BY_ROUTE_SQL = "select request_id from oneonone.request where phone_number = ? and customer_id = ? and request_id >= ? and request_id <= ? and customer_conn_id = ? and file_size > 0 order by request_id";
    /**
     * The placeholder takes a partition table name supplied by the caller; the campaign id is
     * bound.
     */
    private static final String EXECUTE_DELETE_MESSAGES_BY_CAMPAIGN_ID =
            "delete from %s where campaign_id = ?";
    /**
     * Unlogged per-import staging table named by import id. shortlink_id is not in
     * CampaignColumns, so the copy leaves it null and tempCampaignMove does not carry it over.
     */
    private static final String CREATE_CAMPAIGN_IMPORT_TMP_TABLE_SQL =
            "CREATE UNLOGGED TABLE IF NOT EXISTS tmp_campaign_%d (campaign_id INTEGER,address_id BIGINT,dst_address TEXT,message_text TEXT,encoding TEXT,total_segments INTEGER,placeholders JSONB,shortlink_id BIGINT,customer_id INTEGER,src_address VARCHAR,link_reference INTEGER,template_id INTEGER)";

    private static final String DELETE_CAMPAIGN_IMPORT_TMP_TABLE_SQL =
            "DROP table IF EXISTS tmp_campaign_%d";
    /**
     * Hashtags arrive as one text array literal cast to varchar[] on the server. The where
     * conditions on sh.hashtag and sd.customer_id drop rows the left joins leave unmatched, and
     * distinct removes domains shared by several hashtags.
     */
    private static final String SELECT_DOMAINS_BY_HASHTAGS_SQL =
            "select distinct sd.domain_name from shortlink_hashtag_domain shd left join shortlink_domain  sd on shd.domain_id = sd.domain_id left join shortlink_hashtag sh on sh.hashtag_id = shd.hashtag_id where sh.hashtag = ANY(?::varchar[]) and sd.customer_id = ?";
    /**
     * Adds to num_messages and touches last_ts; the returned count is not read by
     * updateCampaignPartition.
     */
    private static final String UPDATE_CAMPAIGN_PARTITION_SQL =
            "update campaign_partition set last_ts = now(), num_messages = num_messages + ? where partition_id = ? returning num_messages";
    private static final String EXECUTE_DELETE_REPLY_ACTIONS_BY_CAMPAIGN_ID =
            "delete from reply_action where campaign_id = ?";
    /**
     * Matches a domain owned by the customer or one with a null customer_id, so shared domains are
     * stamped as well.
     */
    private static final String UPDATE_SHORTLINK_DOMAINS_LAST_USE_SQL = 
            "update shortlink_domain set last_use_ts = now() where (customer_id = ? or customer_id is null) and domain_name = ?";

    /**
     * Only the driver is set here because configuration is not injected yet; URL, credentials and
     * pool size come in init.
     */
    public MobiusDao() {
        dataSource = new BasicDataSource();
        dataSource.setDriverClassName("org.postgresql.Driver");
    }

    /**
     * Builds the JDBC URL from config, sizes the pool, hands it to the superclass and builds the
     * commons DAO on it, reporting Initialization and then Initialized state around the setup.
     * MaxIdle equals MaxTotal, so the pool can keep every connection it opens idle rather than
     * closing the surplus.
     */
    @PostConstruct
    public void init() {
        fireStateChanged(State.Initialization);

        logger.info("Initializing {}", this.getClass());

        // currentSchema receives the comma list from buildSearchPath, so unqualified table names
        // resolve through those schemas in order; with schemas a, b and c the parameter is
        // currentSchema=a,b,c,public.
        dataSource.setUrl(String.format("jdbc:postgresql://%s:%d/%s?currentSchema=%s", config.getDbHost(), config.getDbPort(), config.getDbDatabase(), buildSearchPath()));
        dataSource.setUsername(config.getDbUser());
        dataSource.setPassword(config.getDbPassword());
        dataSource.setMaxIdle(config.getDatabaseMaxConnections());
        dataSource.setMaxTotal(config.getDatabaseMaxConnections());
        super.setDataSource(dataSource);
        mobiusCommonsDao = new MobiusCommonsDaoImpl(dataSource);

        fireStateChanged(State.Initialized);
    }

    /**
     * Closes the pool first, then lets the superclass release; a close failure is only logged, so
     * super.release still runs.
     */
    @Override
    @PreDestroy
    public void release() {
        try {
            dataSource.close();
        } catch (SQLException ex) {
            logger.error("Error closing DB connection.", ex);
        }
        super.release();
    }

    /**
     * Order matters: a table name present in several schemas resolves to the first, with public
     * searched last.
     */
    private String buildSearchPath() {
        return String.format("%s,%s,%s,public", config.getDbMobiusSchema(), config.getDbMasterSchema(), config.getDbNlSchema());
    }

    @Autowired
    public void setConfig(Configuration config) {
        this.config = config;
    }

    /**
     * Reads only the first row; any failure, including mapping errors, is logged and rethrown
     * wrapped in a RuntimeException, so callers see an unchecked exception.
     */
    @Override
    public Optional<PhoneBook> getPhoneBookById(int id) {

        Optional<PhoneBook> book = Optional.empty();

        try(SimpleDbQuery query = createQuery()) {
            try (ResultSet rs = query.execute(SELECT_PHONEBOOK_BY_ID_SQL, id)) {
                if (rs.next()) {
                    book = Optional.of(ResultSetMapper.mapRow(rs, PhoneBook.class));
                }
            }
        }
        catch (Throwable e) {
            logger.error("DAO error.", e);
            throw new RuntimeException(e);
        }

        return book;
    }

    /**
     * A blank name returns empty without touching the database; the lookup is scoped to the
     * customer, and if several books share the name only the first row returned is used.
     */
    @Override
    public Optional<PhoneBook> getPhoneBookByName(int customerId, String name) {
        if (Strings.isBlank(name)) {
            return Optional.empty();
        }
        Optional<PhoneBook> book = Optional.empty();
        try (SimpleDbQuery query = createQuery()) {
            try (ResultSet rs = query.execute(SELECT_PHONEBOOK_BY_NAME_SQL, name, customerId)) {
                if (rs.next()) {
                    book = Optional.of(ResultSetMapper.mapRow(rs, PhoneBook.class));
                }
            }
        } catch (Throwable e) {
            logger.error("DAO error.", e);
            throw new RuntimeException(e);
        }
        return book;
    }

    /**
     * Plain JDBC lookup; no row gives an empty Optional, and SQL errors are logged and rethrown
     * unchanged.
     */
    @Override
    public Optional<CampaignInfo> getCampaignInfoById(int id) throws SQLException {

        Optional<CampaignInfo> campaign = Optional.empty();

        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(SELECT_CAMPAIGN_BY_ID_SQL)) {
                stmt.setInt(1, id);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        campaign = Optional.of(new CampaignInfo(rs.getInt("campaign_id"), rs.getString("campaign_name"), rs.getInt("address_book_id")));
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw e;
        }

        return campaign;
    }

    /**
     * SQL building is delegated to mobiusCommonsDao. When it returns null request data, a query
     * whose inner select has the always-false condition 1=2 is used, so the caller still gets an
     * iterator, one that yields no rows.
     */
    @Override
    public ResultSetIterator getContactsResultSetByPhonebookAndContactIdSeq(int customerId, int phoneBookId, int contactIdSeq, String filterStr, Integer random, Integer limit) throws SQLException, MongoFilter.MongoFilterException {

        MobiusCommonsDaoImpl.RequestData requestData = mobiusCommonsDao.getContactSelect(customerId, phoneBookId, contactIdSeq, filterStr, random, limit);
        String sql = requestData == null ? String.format(mobiusCommonsDao.getSelectContactSql(), "", "select * from contact where 1=2", "", "", "", "") : requestData.format(mobiusCommonsDao.getSelectContactSql());
        logger.debug("getContactsResultSetByPhonebookAndContactIdSeq SQL {}", sql);

        // On success the open connection is handed to the ResultSetIterator and is not closed
        // here; it is closed here only when opening or running the query throws.
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            return new ResultSetIterator(sql, connection, requestData == null ? null : requestData.getBinds());
        } catch (SQLException ex) {
            if (connection != null) {
                connection.close();
            }

            throw ex;
        }
    }

    /**
     * Streams address_id, dst_address and placeholders from the campaign's message partition. For
     * example, with no filter, useParticipants true, random 100 and no limit, the SQL becomes
     * select ... from <partition> where dst_address in (...) order by random() limit 100. Binds
     * come only from the filter.
     */
    @Override
    public ResultSetIterator getCampaignContactsResultSetByIdSeq(int id,
                                                                 MongoFilter.MongoFilterItem filter,
                                                                 Integer random, Integer limit,
                                                                 Boolean useParticipants)
            throws SQLException, MongoFilter.MongoFilterException {

        // The partition table name is derived from the campaign id by the Partition helper.
        String partition = Partition.getPartitionName("message", id);
        String whereSql = "";
        MongoFilter.PGFormatterResult formatterResult = null;
        List<Object> binds = null;
        if (filter != null) {
            formatterResult = MongoFilter.mongoFilterToString(filter);
            whereSql = "where " + formatterResult.getSql();
            binds = formatterResult.getBind();
            // The participant condition is joined with and after the filter SQL, so both must
            // hold; a null useParticipants counts as false.
            if (useParticipants != null && useParticipants) {
                whereSql += " and " + String.format(PARTICIPANT_FILTER_SQL, id);
            }
        } else {
            if (useParticipants != null && useParticipants) {
                whereSql = "where " + String.format(PARTICIPANT_FILTER_SQL, id);
            }
        }

        String orderbySql = "";
        // A positive random switches to random order and, when limit is null or zero, becomes the
        // limit, so random 50 with no limit returns at most 50 random rows; an explicit positive
        // limit wins over random.
        if (random != null && random > 0) {
            orderbySql = "order by random()";
            if (limit == null || limit == 0) {
                limit = random;
            }
        }

        String limitSql = "";
        // A null, zero or negative limit adds no limit clause, so all matching rows are streamed.
        if (limit != null && limit > 0) {
            limitSql = String.format("limit %d", limit);
        }

        String sql = String.format(SELECT_CAMPAIGN_CONTACTS_SQL, partition, whereSql, orderbySql, limitSql);

        // Same ownership rule as above: the iterator owns the connection once constructed.
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            return new ResultSetIterator(sql, connection, binds);
        } catch (SQLException ex) {
            if (connection != null) {
                connection.close();
            }

            throw ex;
        }

    }

    /**
     * The task id passed in is reused in the result rather than read back; no row gives an empty
     * Optional.
     */
    @Override
    public Optional<NumberLookupTask> getNumberLookupTaskById(int taskId) throws SQLException {

        Optional<NumberLookupTask> task = Optional.empty();
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(SELECT_NUMBER_LOOKUP_TASK_BY_ID)) {
                stmt.setInt(1, taskId);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        task = Optional.of(new NumberLookupTask(taskId, rs.getInt("num_columns"), rs.getInt("phone_number_column_id"), rs.getString("product_name"), rs.getString("task_name"), rs.getInt("phone_book_id")));
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw e;
        }

        return task;
    }

    /**
     * Streams task data from the task's partition, selecting only the mapped columns; the where,
     * order and limit clauses follow the same rules as getCampaignContactsResultSetByIdSeq.
     */
    @Override
    public ResultSetIterator getNumberLookupTaskDataResultSetByIdSeq(int id, Map<String, Integer> mapping, MongoFilter.MongoFilterItem filter, Integer random, Integer limit) throws SQLException, MongoFilter.MongoFilterException {
        String partition = Partition.getPartitionName("task_data", id);

        // Columns are ordered by their mapped position, so {c1=2, phone_number=0, c0=1} produces
        // phone_number, c0, c1; each result row then has its columns in that order.
        List<String> columnsList = mapping.entrySet().stream()
                .sorted((e1, e2) -> Integer.compare(e1.getValue(),e2.getValue()))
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

        String sql = String.format(SELECT_NUMBER_LOOKUP_TASK_DATA_SQL, columns, partition, whereSql, orderbySql, limitSql);

        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            return new ResultSetIterator(sql, connection, binds);
        } catch (SQLException ex) {
            if (connection != null) {
                connection.close();
            }

            throw ex;
        }
    }

    /**
     * Inserts the import row, then reads its customer on the same connection. If the insert
     * returns no key, importId stays -1, the second query finds nothing and the result is empty.
     */
    @Override
    public Optional<ImportInfo> createImport(int userId, ImportType importType, int importSkip, String mapping, int dstId) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            int importId = -1;
            try (PreparedStatement stmt = connection.prepareStatement(INSERT_IMPORT_SERVICE_SQL)) {
                stmt.setInt(1, userId);
                stmt.setInt(2, importType.getValue());
                stmt.setInt(3, importSkip);
                // The mapping string is sent typed as jsonb, so the server parses it as JSON and
                // invalid JSON fails the insert with an SQLException.
                stmt.setObject(4, new PGobject() {
                    {
                        setType("jsonb");
                        setValue(mapping);
                    }
                });
                stmt.setInt(5, dstId);

                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        importId = rs.getInt("import_id");
                    }
                }
            }
            // The customer comes from the web user who started the import, through the join in the
            // lookup query.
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
            logger.error("DAO error.", e);
            throw e;
        }

        return Optional.empty();
    }

    /**
     * Writes status, error text and the last errors as a JSON array; a null or empty lastErrors
     * array stores SQL NULL. For example {"bad row"} is stored as ["bad row"].
     */
    @Override
    public void updateImportStatus(int importId, ImportStatus importStatus, String importError, String[] lastErrors) throws JsonProcessingException, SQLException {
        String lastErrorsJsonStr = null;
        ObjectMapper mapper = new ObjectMapper();
        if (lastErrors != null && lastErrors.length > 0) {
            lastErrorsJsonStr = mapper.writeValueAsString(lastErrors);
        }

        // The anonymous PGobject initializer can only read an effectively final local, hence this
        // copy.
        final String _lastErrorsJsonStr = lastErrorsJsonStr;

        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(UPDATE_IMPORT_STATUS_SQL)) {
                stmt.setInt(1, importStatus.getValue());
                stmt.setString(2, importError);
                stmt.setObject(3, new PGobject() {
                    {
                        setType("json");
                        setValue(_lastErrorsJsonStr);
                    }
                });
                stmt.setInt(4, importId);

                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw e;
        }
    }

    /**
     * Overwrites all counters with the given totals rather than adding to them, so callers pass
     * cumulative values.
     */
    @Override
    public void updateImportCounts(int importId, int rowsTotal, int rowsSkipped, int rowsInserted, int rowsError, int rowsDuplicated, int totalSegments, double approximateCost) throws JsonProcessingException, SQLException {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(UPDATE_IMPORT_COUNTS_SQL)) {
                stmt.setInt(1, rowsTotal);
                stmt.setInt(2, rowsSkipped);
                stmt.setInt(3, rowsInserted);
                stmt.setInt(4, rowsError);
                stmt.setInt(5, rowsDuplicated);
                stmt.setInt(6, totalSegments);
                stmt.setDouble(7, approximateCost);
                stmt.setInt(8, importId);

                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw e;
        }
    }

    /**
     * Builds a map from country id to Country, then attaches each country_code row to its country
     * on the same connection. Codes whose country is missing are logged and skipped; a country
     * with no codes keeps an empty code list.
     */
    @Override
    public Map<Integer, Country> getCountries() throws SQLException {
        Map<Integer, Country> result = new HashMap<>();
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(SELECT_COUNTRIES_ALL_SQL); ResultSet rs = stmt.executeQuery()) {

                while (rs.next()) {
                    int countryId = rs.getInt("country_id");
                    Country country = new Country(countryId, rs.getString("country_iso2"), rs.getString("country_name"));
                    result.put(countryId, country);
                }
            }
            try (PreparedStatement stmt = connection.prepareStatement(SELECT_COUNTRY_CODES_ALL_SQL); ResultSet rs = stmt.executeQuery()) {

                while (rs.next()) {
                    int countryId = rs.getInt("country_id");
                    Country country = result.get(countryId);
                    if (country == null) {
                        logger.warn("No country found for country id: {}", countryId);
                        continue;
                    }
                    // getInt returns 0 for SQL NULL, so wasNull is checked to keep a missing
                    // length as null rather than zero.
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
            return result;
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw e;
        }
    }

    /**
     * Calls the get_shortlink database function and returns its link id, or null when the function
     * returns no row.
     */
    @Override
    public String createShortLink(int campaignId, int linkPosition, long messageReference) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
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
            logger.error("DAO error.", e);
            throw e;
        }

    }

    /**
     * Creates the request in Running state with both counters zero; they are filled later by
     * updateOneOnOneSearchRequest. A null route is stored as SQL NULL, and -1 is returned if the
     * insert yields no key.
     */
    @Override
    public int createOneOnOneSearchRequest(OneOnOneImport oneOnOneImport, int customerId) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            int requestId = -1;
            try (PreparedStatement stmt = connection.prepareStatement(INSERT_ONE_ON_ONE_REQUEST_SQL)) {
                stmt.setString(1, oneOnOneImport.getName());
                stmt.setInt(2, OneOnOneRequestStatus.Running.getValue());
                stmt.setTimestamp(3, Timestamp.valueOf(oneOnOneImport.getStartTs()));
                stmt.setTimestamp(4, Timestamp.valueOf(oneOnOneImport.getEndTs()));
                stmt.setInt(5, customerId);
                stmt.setInt(6, oneOnOneImport.getUserId());
                stmt.setInt(7, 0); // requested
                stmt.setInt(8, 0); // found
                if (oneOnOneImport.getRouteId() != null) {
                    stmt.setInt(9, oneOnOneImport.getRouteId());
                } else {
                    stmt.setNull(9, Types.INTEGER);
                }

                try(ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        requestId = rs.getInt("search_request_id");
                    }
                }

            }

            return requestId;
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw e;
        }
    }

    /**
     * Counts come from oneonone.phone_number, so this must run after tempOneOnOneMove has inserted
     * the request's rows to include them.
     */
    @Override
    public void updateOneOnOneSearchRequest(int searchRequestId) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {

            try (PreparedStatement stmt = connection.prepareStatement(UPDATE_ONE_ON_ONE_SEARCH_REQUEST_SQL)) {
                stmt.setInt(1, searchRequestId);
                stmt.setInt(2, searchRequestId);

                stmt.executeUpdate();
            }

        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw e;
        }
    }

    /**
     * Turns the time window into request id bounds: each timestamp is formatted as yyMMddHH and
     * eleven zeros are appended, giving a 19-digit number that still fits in a long. Both bounds
     * are cut to the start of their hour.
     */
    @Override
    public ArrayList<Long> getOneOnOneVideoProofRequestIds(String phoneNumber, int customerId, LocalDateTime startTs, LocalDateTime endTs, Integer routeId) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            ArrayList<Long> requestIds = new ArrayList<>();

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMddHH");
            String startTsStr = String.format("%s00000000000", startTs.format(formatter));
            String endTsStr = String.format("%s00000000000", endTs.format(formatter));

            // With a route id the query variant with the connection filter is used, and the route
            // is bound as parameter 5.
            String sql = routeId != null ? GET_ONE_ON_ONE_VIDEO_PROOF_REQUEST_ID_BY_ROUTE_SQL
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
            logger.error("DAO error.", e);
            throw e;
        }
    }

    /**
     * Asks get_campaign_partition for a campaign id and partition for count messages;
     * CampaignPartitionInfo receives the campaign id (column 2) first and the partition id (column
     * 1) second.
     */
    @Override
    public Optional<CampaignPartitionInfo> createCampaignPartition(int customerId, int count) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {

            try (PreparedStatement stmt = connection.prepareStatement(EXECUTE_GET_CAMPAIGN_PARTITION_SQL)) {
                stmt.setInt(1, customerId);
                stmt.setInt(2, count);

                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return Optional.of(new CampaignPartitionInfo(rs.getInt(2), rs.getInt(1)));
                    }
                }
            }

        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw e;
        }
        return Optional.empty();
    }

    /**
     * The partition name is formatted into the SQL text, so it must be a valid table name; only
     * the campaign id is bound.
     */
    @Override
    public void deleteMessagesByCampaignId(String partitionName, int campaignId) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(String.format(EXECUTE_DELETE_MESSAGES_BY_CAMPAIGN_ID, partitionName))) {
                stmt.setInt(1, campaignId);
                stmt.execute();
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw e;
        }
    }

    /**
     * IF NOT EXISTS makes a repeated call for the same import a no-op instead of an error.
     */
    @Override
    public void createTempCampaign(int importId) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(String.format(CREATE_CAMPAIGN_IMPORT_TMP_TABLE_SQL, importId))) {
                stmt.execute();
            }
        } catch (SQLException ex) {
            logger.error("DAO error.", ex);
            throw ex;
        }
    }

    /**
     * IF EXISTS lets cleanup run even when the table was never created or was already dropped.
     */
    @Override
    public void dropTempCampaign(int importId) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(String.format(DELETE_CAMPAIGN_IMPORT_TMP_TABLE_SQL, importId))) {
                stmt.execute();
            }
        } catch (SQLException ex) {
            logger.error("DAO error.", ex);
            throw ex;
        }
    }

    /**
     * Hashtags are joined into a Postgres array literal, so {"x", "y"} is sent as {x,y} and cast
     * to varchar[] on the server. Returns the distinct domain names linked to any of them for the
     * customer.
     */
    @Override
    public List<String> getDomains(int customerId, String[] hashtags) throws SQLException {
        String hashtagsStr = "{" + String.join(",", hashtags) + "}";
        List<String> result = new LinkedList<>();
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(SELECT_DOMAINS_BY_HASHTAGS_SQL)) {
                stmt.setString(1, hashtagsStr);
                stmt.setInt(2, customerId);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        String domainName = rs.getString("domain_name");
                        result.add(domainName);
                    }
                }
            }
            return result;
        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw e;
        }
    }

    /**
     * Adds count to the partition's message total and refreshes its timestamp.
     */
    @Override
    public void updateCampaignPartition(int partitionId, int count) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(UPDATE_CAMPAIGN_PARTITION_SQL)) {
                stmt.setInt(1, count);
                stmt.setInt(2, partitionId);
                stmt.execute();
            }
        } catch (SQLException ex) {
            logger.error("DAO error.", ex);
            throw ex;
        }
    }

    /**
     * Insertion is done by SimpleDbQuery's entity mapping for Campaign.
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
     * Updated through SimpleDbQuery's entity mapping for Campaign.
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
     * Removes every reply action of the campaign.
     */
    @Override
    public void deleteReplyActions(int campaignId) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement(EXECUTE_DELETE_REPLY_ACTIONS_BY_CAMPAIGN_ID)) {
                stmt.setInt(1, campaignId);
                stmt.execute();
            }
        } catch (SQLException ex) {
            logger.error("DAO error.", ex);
            throw ex;
        }
    }

    /**
     * Splits each action's keyword string on runs of whitespace, commas and semicolons, so "stop,
     * quit;;end" gives stop, quit and end. Actions with no keywords are skipped; a null template
     * is stored as an empty string. Each action opens its own SimpleDbQuery.
     */
    @Override
    public void saveReplyActions(int campaignId, List<RouteReplyAction> routeReplyActions) throws SQLException {
        Pattern re = Pattern.compile("[\\s,;]+");
        for (RouteReplyAction reply : routeReplyActions) {
            List<String> keywordsList = new ArrayList<>();
            for (String kw : re.split(reply.getKeywords())) {
                // Leading separators produce an empty first token
                if (kw.isEmpty())
                    continue;
                keywordsList.add(kw);
            }
            // An action without keywords is not saved
            if (keywordsList.isEmpty())
                continue;
            ReplyAction ra = new ReplyAction(
                    reply.getActionType(),
                    campaignId,
                    reply.getMessageTemplate() != null ? reply.getMessageTemplate() : "");
            try (SimpleDbQuery query = createQuery()) {
                // Created before its keywords, because each keyword row takes the action's id read
                // from ra after this call.
                query.create(ra);
                for (String kw : keywordsList) {
                    ReplyKeyword kwo = new ReplyKeyword(kw, ra.getId());
                    query.create(kwo);
                }

            }
        }
    }

    /**
     * Runs the same update once per host over one SimpleDbQuery; an empty array does nothing.
     */
    @Override
    public void updateShortlinkDomainsLastUse(int customerId, String[] shortLinkHosts) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            for (String domainName : shortLinkHosts) {
                query.executeNonQuery(UPDATE_SHORTLINK_DOMAINS_LAST_USE_SQL, customerId, domainName);
            }
        }
    }

    /**
     * Column order for the campaign staging copy and move; each row array given to
     * tempCampaignCopy must hold values in this order, and the move uses the same list for the
     * insert and select column lists.
     */
    private static final List<String> CampaignColumns = List.of("campaign_id", "address_id", "dst_address", "message_text", "encoding",
            "total_segments", "placeholders", "customer_id", "src_address", "link_reference", "template_id");

    /**
     * Staging table for contact imports; the phone number, state and tz columns use the C
     * collation, so they compare byte by byte.
     */
    private static final String CREATE_TMP_CONTACT_SQL = "CREATE UNLOGGED TABLE IF NOT EXISTS tmp_contact_%d " +
            "(phone_book_id INTEGER NOT NULL, phone_number VARCHAR COLLATE pg_catalog.\"C\" NOT NULL, state VARCHAR COLLATE pg_catalog.\"C\", tz VARCHAR COLLATE pg_catalog.\"C\", " +
            "first_name VARCHAR, last_name VARCHAR, gender VARCHAR, custom_1 VARCHAR, custom_2 VARCHAR, custom_3 VARCHAR, opt_in_data JSONB, birthday DATE)";

    private static final String DROP_TMP_CONTACT_SQL = "DROP table IF EXISTS tmp_contact_%d";

    /**
     * Bulk-copies rows into the import's campaign staging table, which createTempCampaign must
     * have created.
     */
    @Override
    public void tempCampaignCopy(int importId, List<Object[]> rows) throws SQLException, IOException {
        try (SimpleDbQuery query = createQuery()) {
            query.copyDataIntoTable(rows, CampaignColumns, String.format("tmp_campaign_%d", importId));
        }
    }

    /**
     * Moves staged rows into the campaign's message partition in one insert, generating message
     * ids and setting every row's status to messageStatus. The returned info carries the inserted
     * row count.
     */
    @Override
    public CampaignMoveInfo tempCampaignMove(int importId, Campaign campaign, int messageStatus) throws SQLException {
        String table = Partition.getPartitionName("message", campaign.getCampaignId());
        boolean geoClickers = campaign.isShortLinkGeoClickerDetection();
        double boostGroupSize = 1.0;
        if (campaign.getBoostGroupSize() != null) {
            boostGroupSize = (double) campaign.getBoostGroupSize();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Destination table: {}, geoClickers: {}, boostGroupSize: {}", table, geoClickers, boostGroupSize);
        }

        String order = "";
        // For boost campaigns an index is built and rows are numbered in link_reference,
        // message_text order, so messages sharing a link and text get consecutive ids; otherwise
        // row_number has no defined order.
        if (campaign.isBoost()) {
            try (SimpleDbQuery query = createQuery()) {
                query.executeNonQuery(String.format("CREATE INDEX tmp_campaign_%d_idx ON tmp_campaign_%d (link_reference, message_text)", importId, importId));
            }
            order = "order by link_reference, message_text";
        }

        String columns = String.join(", ", CampaignColumns);

        // The message id is M, the campaign id left-padded to 9 digits, a dash and the row number
        // padded to 12 digits: campaign 42, row 3 gives M000000042-000000000003.
        String sql = String.format("insert into %s (message_id, message_status, %s) select 'M' || lpad(?, 9, '0') || '-' || lpad((row_number() over (%s))::text, 12, '0'), ?, %s from tmp_campaign_%d",
                table,
                columns,
                order,
                columns,
                importId);
        if (logger.isDebugEnabled()) {
            logger.debug("Move campaign from temp: %{}", sql);
        }
        try (SimpleDbQuery query = createQuery()) {
            // The campaign id is bound as a string because lpad pads text.
            int total = query.executeNonQuery(sql, Integer.toString(campaign.getCampaignId()), messageStatus);
            int skippedMsg = 0;
            int skippedSms = 0;
            return new CampaignMoveInfo(total, skippedMsg, skippedSms);
        }
    }

    /**
     * Stamps last_campaign_ts and last_campaign_id on the book's contacts that appear in the
     * import's staging table, one contact partition at a time. Nothing is done when the phone book
     * row is missing.
     */
    @Override
    public void updateContactHistory(int importId, long bookId, int campaignId) throws SQLException {
        try {
            try (SimpleDbQuery query = createQuery()) {
                ResultSet rs = query.execute("select contact_id_seq from phone_book where phone_book_id = ?", bookId);
                if (rs.next()) {
                    long contactId = rs.getLong("contact_id_seq");
                    if (logger.isDebugEnabled()) {
                        logger.debug("import={} Making temp index on address_id...", importId);
                    }

                    // Indexing address_id first speeds up the per-partition range selects in the
                    // loop below.
                    query.executeNonQuery(String.format("CREATE INDEX tmp_campaign_%d_address_id_idx ON tmp_campaign_%d (address_id)", importId, importId));

                    // The partition count is contact_id_seq divided by one million, rounded up: a
                    // sequence of 2,500,000 gives (2,500,000 + 999,999) / 1,000,000 = 3
                    // partitions, numbered 0 to 2.
                    for (int part = 0; part < (contactId + 999999L) / 1000000L; part++) {
                        // Book 12, partition 1 gives contact_0012001, the book id padded to four
                        // digits and the partition to three.
                        String contactTable = String.format("contact_%04d%03d", bookId, part);
                        // to_regclass returns null for a missing table instead of raising an
                        // error, so absent partitions are skipped rather than failing the update.
                        ResultSet row = query.execute("SELECT to_regclass('" + contactTable + "') is not null as part_exists");
                        if (row.next()) {
                            boolean exists = row.getBoolean(1);
                            if (exists) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("import={} update partition {}", importId, contactTable);
                                }
                                // Each partition holds ids (book * 1000 + part) * 1,000,000
                                // through that value plus 999,999; book 12, partition 1 covers
                                // 12,001,000,000 to 12,001,999,999.
                                query.executeNonQuery(String.format("update %s c set last_campaign_ts = now(), last_campaign_id = ? from " +
                                        "(select address_id from tmp_campaign_%d where address_id between ? and ? order by address_id ) m " +
                                        "where c.contact_id = m.address_id", contactTable, importId), campaignId, (bookId * 1000L + part) * 1000000L, (bookId * 1000L + part) * 1000000L + 999999L);
                            } else {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("import={} partition does not exist {}", importId, contactTable);
                                }
                            }
                        } else {
                            logger.error("(Phone book ID: {})No partitions found for history and contacts.", bookId);
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            logger.error("import={} processing error", importId, ex);
            throw ex;
        }
    }

    /**
     * Marks every Queued or Importing import as Error with the text Cancelled, and drops the
     * campaign staging table of each returned campaign import. Failures are logged, not thrown.
     */
    @Override
    public void setErrorNotCompleted() {
        try(SimpleDbQuery query = createQuery()) {
            ResultSet rows = query.execute("update import_service set import_status = ?,import_error = 'Cancelled' where import_status in (?, ?) returning import_id, import_type", ImportStatus.Error.getValue(), ImportStatus.Queued.getValue(), ImportStatus.Importing.getValue());
            while (rows.next()) {
                int importId = rows.getInt("import_id");
                int importType = rows.getInt("import_type");
                if (logger.isDebugEnabled()) {
                    logger.debug("Drop table for import {}", importId);
                }
                switch (ImportType.valueOf(importType)) {
                    case Campaign:
                        dropTempCampaign(importId);
                        break;
                    default:
                        //Nothing to do here
                        break;
                }
            }
        } catch (SQLException ex) {
            logger.error("Cannot set error for not completed imports.", ex);
        }
    }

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
     * Loads the country's regions, then all their codes in one query, and links each code to its
     * region both ways. Region ids 5 and 9 give the condition country_region_id in (5, 9). No
     * regions skips the second query, and an SQL error returns an empty list.
     */
    @Override
    public List<CountryRegion> getRegions(int countryId) {
        try (SimpleDbQuery query = createQuery()) {
            List<CountryRegion> regions = query.select(CountryRegion.class, "country_id = ?", countryId);
            List<String> regionKeys = new LinkedList<>();
            Map<Integer, CountryRegion> regionsMap = new HashMap<>();
            for (CountryRegion r : regions) {
                regionKeys.add(Integer.toString(r.getCountryRegionId()));
                regionsMap.put(r.getCountryRegionId(), r);
            }
            if (!regionKeys.isEmpty()) {
                String where = "country_region_id in (" + String.join(", ", regionKeys) + ")";
                List<CountryRegionCode> codes = query.select(CountryRegionCode.class, where);
                for (CountryRegionCode c : codes) {
                    CountryRegion r = regionsMap.get(c.getCountryRegionId());
                    c.setCountryRegion(r);
                    r.getCodes().add(c);
                }
            }
            return regions;
        } catch (SQLException ex) {
            logger.error("Cannot select country regions. Country ID: {}", countryId, ex);
            return List.of();
        }
    }

    /**
     * The condition 1 = 1 selects every region; codes are not loaded here, unlike the overload
     * above.
     */
    @Override
    public List<CountryRegion> getRegions() {
        try (SimpleDbQuery query = createQuery()) {
            List<CountryRegion> regions = query.select(CountryRegion.class, "1 = 1");
            return regions;
        } catch (SQLException ex) {
            logger.error("Cannot select country regions.", ex);
            return List.of();
        }
    }

    /**
     * Column order for the contact staging copy; row arrays given to tempPhoneBookCopy must follow
     * it.
     */
    private static final List<String> ContactColumns = List.of("phone_book_id", "phone_number", "state", "tz", "first_name", "last_name", "gender", "custom_1", "custom_2", "custom_3", "opt_in_data", "birthday");

    @Override
    public void tempPhoneBookCopy(int importId, List<Object[]> rows) throws SQLException, IOException {
        try (SimpleDbQuery query = createQuery()) {
            query.copyDataIntoTable(rows, ContactColumns, String.format("tmp_contact_%d", importId));
        }
    }

    /**
     * Moves staged contacts into the phone book and returns the inserted count with the contact id
     * range reserved for them.
     */
    @Override
    public ContactsMoveInfo tempContactMove(int bookId, int importId) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            //Delete existing contacts
            query.executeNonQuery(String.format("delete from tmp_contact_%d src using contact tgt " +
                    "where tgt.contact_id BETWEEN CAST(1000000000 AS BIGINT) * ? AND CAST(1000000000 AS BIGINT) * (? + 1) - 1 and " +
                    "src.phone_number = tgt.phone_number", importId), bookId, bookId);
            int count = 0;
            ResultSet rs = query.execute(String.format("select count(*) from tmp_contact_%d", importId));
            if (rs.next()) {
                count = rs.getInt(1);
            }
            long minContactId = 0;
            long maxContactId = 0;
            if (logger.isDebugEnabled()) {
                logger.debug("Rows: {}", count);
            }
            //Create partitions if necessary and get range of contactIds
            rs = query.execute("select o_min_contact_id, o_max_contact_id from create_contact_partitions(?, ?)", bookId, count);
            if (rs.next()) {
                minContactId = rs.getLong("o_min_contact_id");
                maxContactId = rs.getLong("o_max_contact_id");
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Min contact ID: {}", minContactId);
            }
            //Insert generated contactId
            int affected = query.executeNonQuery(String.format("INSERT INTO contact " +
                            "(contact_id,phone_book_id,phone_number,state,tz,first_name,last_name,gender,custom_1,custom_2,custom_3,opt_in_data, birthday) " +
                            "SELECT ?::bigint - 1 + row_number() over (),?,phone_number,state,tz,first_name,last_name," +
                            "gender,custom_1,custom_2,custom_3,opt_in_data, birthday " +
                            "FROM tmp_contact_%d", importId),
                    minContactId, bookId);

            return new ContactsMoveInfo(affected, minContactId, maxContactId);
        }
    }

    /**
     * Returns the customer id and web user id of the import's user, or null when the import or
     * user row is missing.
     */
    @Override
    public Touple2<Integer, Integer> getCustomer(int importId) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            ResultSet rs = query.execute(SELECT_CUSTOMER_ID_BY_IMPORT_ID_SQL, importId);
            if (!rs.next()) {
                return null;
            }
            return Touple.of(rs.getInt("customer_id"), rs.getInt("web_user_id"));
        }
    }

    /**
     * Calls get_task_partition for a task id and partition sized for count rows; null when the
     * function returns no row.
     */
    @Override
    public NumberLookupPartitionInfo createNumberLookupPartition(int customerId, int count) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            ResultSet rs = query.execute("select o_partition_id, o_task_id from get_task_partition(?, ?)", customerId, count);
            if (rs.next()) {
                return new NumberLookupPartitionInfo(rs.getInt("o_task_id"), rs.getInt("o_partition_id"));
            }
            return null;
        }
    }

    /**
     * Staging table with a row id, the phone number and ten generic text columns c0 to c9.
     */
    @Override
    public void createTempNumberLookup(int importId) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            query.executeNonQuery(String.format("CREATE UNLOGGED TABLE IF NOT EXISTS tmp_number_lookup_%d " +
                    "(row_id integer not null,phone_number varchar,c0 varchar,c1 varchar,c2 varchar,c3 varchar," +
                    "c4 varchar,c5 varchar,c6 varchar,c7 varchar,c8 varchar,c9 varchar)", importId));
        }
    }

    /**
     * Order matches the number lookup staging table; row arrays for tempNumberLookupCopy must
     * follow it.
     */
    private static final List<String> NumberLookupColumns = List.of("row_id", "phone_number", "c0", "c1", "c2", "c3", "c4", "c5", "c6", "c7", "c8", "c9");
    /**
     * Status value written into nl_status for every row moved by tempNumberLookupMove.
     */
    private static final int NumberLookupItemStatusCreated = 0;

    private static final String DROP_TMP_NL_SQL = "DROP table IF EXISTS tmp_number_lookup_%d";

    @Override
    public void tempNumberLookupCopy(int importId, List<Object[]> rows) throws SQLException, IOException {
        try (SimpleDbQuery query = createQuery()) {
            query.copyDataIntoTable(rows, NumberLookupColumns, String.format("tmp_number_lookup_%d", importId));
        }
    }

    /**
     * Tasks are grouped a thousand per table: task 123456 lands in task_data_000123, the quotient
     * padded to six digits.
     */
    @Override
    public void tempNumberLookupMove(int importId, int taskId) throws SQLException {

        String table = String.format("task_data_%06d", taskId / 1000);
        if (logger.isDebugEnabled()) {
            logger.debug("Destination table: {}", table);
        }

        String sql = String.format("insert into %s (task_id, nl_status, row_id, phone_number, c0, c1, c2, c3, c4, c5, c6, c7, c8, c9)\n" +
                "select ?, ?, row_id, phone_number, c0, c1, c2, c3, c4, c5, c6, c7, c8, c9 from tmp_number_lookup_%d", table, importId);

        if (logger.isDebugEnabled()) {
            logger.debug("Move nl from temp: {}", sql);
        }

        try (SimpleDbQuery query = createQuery()) {
            query.executeNonQuery(sql, taskId, NumberLookupItemStatusCreated);
        }
    }

    /**
     * Inserted through SimpleDbQuery's entity mapping.
     */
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
     * Staging table for stop list numbers, with the phone number compared under the C collation.
     */
    @Override
    public void createTempStopList(int importId) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            query.executeNonQuery(String.format("CREATE UNLOGGED TABLE IF NOT EXISTS tmp_stop_list_%d " +
                    "(phone_number varchar NOT NULL COLLATE \"C\", country_id integer)", importId));
        }
    }

    /**
     * Staging table for one-on-one numbers; request_id holds an array of request ids per number.
     */
    @Override
    public void createTempOneOnOne(int importId) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            query.executeNonQuery(String.format("CREATE UNLOGGED TABLE IF NOT EXISTS tmp_oneonone_%d " +
                    "(phone_number varchar, start_ts timestamptz, end_ts timestamptz, status integer, request_id bigint[])", importId));
        }
    }

    private static final List<String> StopListColumns = List.of("phone_number", "country_id");

    private static final List<String> OneOnOneColumns = List.of("phone_number", "start_ts", "end_ts", "status", "request_id");

    /**
     * Filled by RequestData.format in getAddressBookSize; the contact select becomes subquery t
     * under count(*).
     */
    private static final String SELECT_CONTACTS_COUNT_SQL = "%s\n" +
            "select count(*)\n" +
            "from (%s) t\n" +
            "%s\n" +
            "%s";

    /**
     * Receives the quoted, comma-separated list built in getLastNameCount.
     */
    private static final String SELECT_LAST_NAMES_COUNT_SQL = "select count(*) from last_name where last_name in (%s)";

    /**
     * Returns a row only when the book's customer has a schema name and the book has a country.
     */
    private static final String SELECT_PHONE_BOOK_DETAILS_SQL =
            "select\n" +
            "    a.schema_name,\n" +
            "    b.country_id\n" +
            "from phone_book b\n" +
            "left join account a on a.customer_id = b.customer_id\n" +
            "where b.phone_book_id = ? and a.schema_name is not null and b.country_id is not null";

    /**
     * Turns the hashtag array into rows and looks for a table in the customer schema named
     * contact_h, the country id, an underscore and the 64-bit hash of the hashtag in hex,
     * left-padded to 16 digits; country 3 with hash abc gives contact_h3_0000000000000abc.
     * Hashtags without such a table are dropped.
     */
    private static final String SELECT_CONTACT_HASHTAG_TABLES_SQL =
            "select\n" +
            "    t.tablename,\n" +
            "    h.hashtag\n" +
            "from (select unnest(?::text[]) as hashtag) h\n" +
            "left join pg_tables t on t.schemaname = ?\n" +
            "    and t.tablename = 'contact_h' || ? || '_' || right('0000000000000000' || to_hex(hashtextextended(h.hashtag, 0)), 16)\n" +
            "where t.tablename is not null";

    /**
     * The placeholder takes a message partition name from getPartitionsByCampaignIds; the campaign
     * ids are bound as one array.
     */
    private static final String SELECT_CAMPAIGNS_NUMBERS_SQL =
            "select\n" +
            "    dst_address\n" +
            "from mobius.%s\n" +
            "where campaign_id = any(?)";

    /**
     * Two branches joined by union all: rate-plan connections without a subtype that have a rate
     * for the country, named as the platform name, a space and the rate plan name, and routed
     * connections with a subtype, named by vendor gateway. Binds are country, customer, customer,
     * name.
     */
    private static final String SELECT_CUSTOMER_CONNECTIONS_BY_NAME_SQL =
            "select * from (\n" +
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
     * Same two branches as the by-name query, matched on connection id; binds are country,
     * customer, customer, connection id.
     */
    private static final String SELECT_CUSTOMER_CONNECTIONS_BY_ID_SQL =
            "select * from (\n" +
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
     * Matches only an attachment owned by the given customer.
     */
    private static final String SELECT_CUSTOMER_ATTACHMENTS_BY_ID_SQL = "select attachment_id from attachment where customer_id = ? and attachment_id = ?";

    /**
     * Bulk-copies stop list rows into the import's staging table.
     */
    @Override
    public void tempStopListCopy(int importId, List<Object[]> rows) throws SQLException, IOException {
        try (SimpleDbQuery query = createQuery()) {
            query.copyDataIntoTable(rows, StopListColumns, String.format("tmp_stop_list_%d", importId));
        }
    }

    /**
     * Bulk-copies one-on-one rows into the import's staging table.
     */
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
     * Moves staged numbers into oneonone.phone_number, tagging each with the search request id.
     */
    @Override
    public void tempOneOnOneMove(int importId, int searchRequestId) throws SQLException {
        String sql = String.format(
                "insert into oneonone.phone_number (phone_number, start_ts, end_ts, request_id, search_request_id, status)\n" +
                        "select phone_number, start_ts, end_ts, request_id, ?, status from tmp_oneonone_%d", importId);

        if (logger.isDebugEnabled()) {
            logger.debug("Move one on one from temp: {}", sql);
        }

        try (SimpleDbQuery query = createQuery()) {
            query.executeNonQuery(sql, searchRequestId);
        }
    }

    /**
     * Staged numbers already in the customer's stop list are deleted first, then one statement
     * inserts the rest into stop_log and feeds the returned rows into stop_list, so each stop_list
     * row carries its log id and timestamp. Returns the rows added to stop_list, or 0 after
     * logging an SQL error.
     */
    @Override
    public int tempStopListMove(int importId, int userId, int customerId, int replyAction, String userComment) {
        try (SimpleDbQuery query = createQuery()) {
            //Delete existing stop numbers for customer
            query.executeNonQuery(String.format("delete from tmp_stop_list_%d src using stop_list tgt " +
                    "where tgt.customer_id = ? AND tgt.phone_number = src.phone_number", importId), customerId);
            int affected = query.executeNonQuery(
                    String.format("WITH sl AS (INSERT INTO stop_log " +
                            "(stop_log_ts, customer_id, country_id, phone_number, reply_action, user_id, user_comments) " +
                            "SELECT now(), ?, country_id, phone_number, ?, ?, ? FROM tmp_stop_list_%d " +
                            "RETURNING stop_log_id, stop_log_ts, customer_id, country_id, phone_number, user_comments " +
                            ") INSERT INTO stop_list " +
                            "(stop_log_id, stop_log_ts, customer_id, country_id, phone_number, user_comments) " +
                            "SELECT * FROM sl", importId), customerId, replyAction, userId, userComment);

            return affected;
        } catch (SQLException ex) {
            logger.error("DAO error", ex);
            return 0;
        }
    }

    /**
     * Counts contacts matching the filter with the same select builder as
     * getContactsResultSetByPhonebookAndContactIdSeq; null request data or no result row gives 0.
     */
    @Override
    public int getAddressBookSize(int customerId, int phoneBookId, int contactIdSeq, String filterStr) throws SQLException, MongoFilter.MongoFilterException {
        MobiusCommonsDaoImpl.RequestData requestData = mobiusCommonsDao.getContactSelect(customerId, phoneBookId, contactIdSeq, filterStr, null, null);
        if (requestData == null) {
            return 0;
        }
        String sql = requestData.format(SELECT_CONTACTS_COUNT_SQL);
        logger.debug("getAddressBookSize SQL {}", sql);
        try (SimpleDbQuery query = createQuery()) {
            ResultSet rs = query.execute(sql, requestData.getBinds() == null ? null : requestData.getBinds().toArray());
            if (!rs.next()) {
                return 0;
            }
            int size = rs.getInt(1);
            return size;
        }
    }

    /**
     * Loads every first name row, with no condition.
     */
    @Override
    public List<FirstName> getFirstNames() throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            return query.select(FirstName.class, null, null, null);
        }
    }

    /**
     * Each name is lower-cased, stripped and has single quotes doubled before quoting, so " O'Neil
     * " becomes 'o''neil'; the quoted names are joined into the IN list and the matching last_name
     * rows are counted.
     */
    @Override
    public int getLastNameCount(ArrayList<String> lastNames) throws SQLException {
        final String lastNamesStr = lastNames.stream()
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
     * Builds the join clauses a contact query uses for hashtag filtering: first the base join to
     * the customer's contact_c<country> table as cc, then one join per include hashtag (i0, i1,
     * ...) and one per exclude hashtag (e0, ...). For include a and exclude b, both found, the
     * list is cc, i0, e0. No hashtags returns an empty list.
     */
    public List<String> getContactHashtagTables(int phobebookId, String contactTable, ArrayList<String> includeHashtags, ArrayList<String> excludeHashtags) throws SQLException {
        ArrayList<String> result = new ArrayList<>();

        ArrayList<String> all = new ArrayList<>();

        if (includeHashtags != null) {
            all.addAll(includeHashtags);
        }
        if (excludeHashtags != null) {
            all.addAll(excludeHashtags);
        }
        if (all.isEmpty()) {
            return result;
        }
        String customerSchema = null;
        int countryId = -1;
        try (Connection connection = dataSource.getConnection()) {
            PreparedStatement stmt = connection.prepareStatement(SELECT_PHONE_BOOK_DETAILS_SQL);
            stmt.setInt(1, phobebookId);

            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                customerSchema = rs.getString("schema_name");
                countryId = rs.getInt("country_id");
            }

            // With a null schema this query matches no table, so every lookup below finds no table
            // name.
            stmt = connection.prepareStatement(SELECT_CONTACT_HASHTAG_TABLES_SQL);
            stmt.setArray(1, connection.createArrayOf("VARCHAR", all.toArray()));
            stmt.setString(2, customerSchema);
            stmt.setInt(3, countryId);

            rs = stmt.executeQuery();

            HashMap<String, String> hastagTables = new HashMap<>();

            while (rs.next()) {
                hastagTables.put(rs.getString("hashtag"), rs.getString("tablename"));
            }
            // Aliases use the hashtag's index in its own list, so include and exclude joins never
            // clash.
            if (includeHashtags != null) {
                for (int i = 0; i < includeHashtags.size(); i++) {
                    String tableName = hastagTables.get(includeHashtags.get(i));
                    if (tableName == null || customerSchema == null) {
                        //When tag not found or partition not exists query will return empty list of contacts
                        result.add(String.format("left join (select null::bigint as contact_id) i%s on i%s.contact_id = cc.contact_id", i, i));
                    } else {
                        result.add(String.format("left join %s.%s i%s on i%s.contact_id = cc.contact_id", customerSchema, tableName, i, i));
                    }
                }
            }
            if (excludeHashtags != null) {
                for (int i = 0; i < excludeHashtags.size(); i++) {
                    String tableName = hastagTables.get(excludeHashtags.get(i));
                    if (tableName == null) {
                        //When tag not found or partition not exists query will return all contacts in the phone book
                        result.add(String.format("left join (select 0::bigint as contact_id) e%s on e%s.contact_id = cc.contact_id", i, i));
                    } else {
                        result.add(String.format("left join %s.%s e%s on e%s.contact_id = cc.contact_id", customerSchema, tableName, i, i));
                    }
                }
            }
            if (customerSchema != null && countryId != -1) {
                result.add(0, String.format("left join %s.contact_c%s cc on %s.phone_number = cc.phone_number", customerSchema, countryId, contactTable));
            } else {
                result.add(0, "left join (select 0 as contact_id) cc on 1=1");
            }

        } catch (SQLException e) {
            logger.error("DAO error.", e);
            throw e;
        }

        return result;
    }

    /**
     * Collects the distinct destination numbers of the given campaigns, querying each message
     * partition once with the array of its campaign ids. A null or empty array returns an empty
     * set without querying.
     */
    @Override
    public HashSet<String> getCampaignsPhoneNumbers(int[] campaigns) throws SQLException {
        HashSet<String> result = new HashSet<>();

        if (campaigns == null || campaigns.length == 0) {
            return result;
        }

        ArrayList<Integer> campaignIds = new ArrayList<>();
        for (int c : campaigns) {
            campaignIds.add(c);
        }

        HashMap<String, Array> partitions = mobiusCommonsDao.getPartitionsByCampaignIds(campaignIds);
        if (!partitions.isEmpty()) {
            for (Map.Entry<String, Array> entry : partitions.entrySet()) {
                try (Connection connection = dataSource.getConnection()) {
                    PreparedStatement stmt = connection.prepareStatement(String.format(SELECT_CAMPAIGNS_NUMBERS_SQL, entry.getKey()));
                    stmt.setArray(1, entry.getValue());

                    ResultSet rs = stmt.executeQuery();
                    while (rs.next()) {
                        result.add(rs.getString("dst_address"));
                    }
                } catch (SQLException e) {
                    logger.error("DAO error.", e);
                    throw e;
                }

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
            Campaign campaign = campaignsList.get(0);
            return campaign;
        } catch (SQLException ex) {
            logger.error("DAO error.", ex);
            throw ex;
        }
    }

    /**
     * The configured platform name becomes the prefix of rate-plan route names; a value starting
     * with a quote loses its first and last character, so "abc" in quotes becomes abc. Errors and
     * no match give an empty Optional.
     */
    @Override
    public Optional<Integer> getConnectionIdByName(int customerId, int countryId, String name) {
        try (SimpleDbQuery query = createQuery()) {
            String platformName = config.getPlatformName();
            if (platformName.startsWith("\"")) {
                platformName = platformName.substring(1, platformName.length() - 1);
            }
            ResultSet rs = query.execute(String.format(SELECT_CUSTOMER_CONNECTIONS_BY_NAME_SQL, platformName), countryId, customerId, customerId, name);
            if (rs.next()) {
                return Optional.of(rs.getInt("id"));
            }
        } catch (SQLException ex) {
            logger.error("DAO error.", ex);
        }
        return Optional.empty();
    }

    /**
     * True when the connection is one of the customer's enabled routes usable for the country, by
     * the same rules as the by-name lookup; errors give false.
     */
    @Override
    public boolean checkConnectionAndCountry(int customerId, int countryId, int connectionId) {
        try (SimpleDbQuery query = createQuery()) {
            ResultSet rs = query.execute(SELECT_CUSTOMER_CONNECTIONS_BY_ID_SQL, countryId, customerId, customerId, connectionId);
            if (rs.next()) {
                return true;
            }
        } catch (SQLException ex) {
            logger.error("DAO error.", ex);
        }
        return false;
    }

    /**
     * Matches either the country name or its ISO2 code; a blank name returns empty without
     * querying.
     */
    @Override
    public Optional<Integer> getCountryIdByName(String name) {
        if (Strings.isBlank(name)) {
            return Optional.empty();
        }
        try (SimpleDbQuery query = createQuery()) {
            ResultSet rs = query.execute("select country_id from country where country_name = ? OR country_iso2 = ?", name, name);
            if (rs.next()) {
                return Optional.of(rs.getInt("country_id"));
            }
        } catch (SQLException ex) {
            logger.error("DAO error.", ex);
        }
        return Optional.empty();
    }

    /**
     * Names of the customer's campaigns of type 1, skipping null names; an error returns the names
     * read so far.
     */
    @Override
    public List<String> getApiCampaignNames(int customerId) {
        ArrayList<String> campaignsNames = new ArrayList<>();
        try (SimpleDbQuery query = createQuery()) {
            ResultSet rs = query.execute("select campaign_name from campaign where type = ? and customer_id = ?", 1, customerId);
            while (rs.next()) {
                String name = rs.getString("campaign_name");
                if (name != null) {
                    campaignsNames.add(name);
                }
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return campaignsNames;
    }

    /**
     * True only when the attachment exists for this customer; errors give false.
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
     * Looks for a capability specific to the connection first, then falls back to the country row
     * with a null connection; the first row found wins.
     */
    @Override
    public Optional<CountryCapability> getCountryCapability(int countryId, int connectionId) {
        try (SimpleDbQuery query = createQuery()) {
            List<CountryCapability> ccList = query.select(CountryCapability.class, "country_id = ? and connection_id = ?", countryId, connectionId);
            if (ccList.isEmpty()) {
                ccList = query.select(CountryCapability.class, "country_id = ? and connection_id is null", countryId);
            }
            if (!ccList.isEmpty()) {
                return Optional.of(ccList.get(0));
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return Optional.empty();
    }

    /**
     * True when the profile exists and belongs to the customer.
     */
    @Override
    public boolean checkBotFilterProfile(int customerId, int botFilterProfileId) {
        try (SimpleDbQuery query = createQuery()) {
            ResultSet rs = query.execute("select id from bot_filter_profile where id = ? and customer_id = ?", botFilterProfileId, customerId);
            if (rs.next()) {
                return true;
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return false;
    }

    /**
     * True when the web user has the sms_heartbeat permission row.
     */
    @Override
    public boolean checkWebUserSmsheartbeatPermissions(int webUserId) {
        try (SimpleDbQuery query = createQuery()) {
            ResultSet rs = query.execute("""
                    select wu.web_user_id
                    from web_user wu
                    inner join web_user_permissions wup on wup.web_user_id = wu.web_user_id
                    where wu.web_user_id = ? and wup.permission = 'sms_heartbeat'
                    """, webUserId);
            if (rs.next()) {
                return true;
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return false;
    }

    /**
     * Returns the account's flag; a missing account row or an error gives false.
     */
    @Override
    public boolean checkIsGptTemplatesGeneratingEnabled(int customerId) {
        try (SimpleDbQuery query = createQuery()) {
            ResultSet rs = query.execute("""
                    select tmpl_generator_en
                    from account a
                    where a.customer_id = ?
                    """, customerId);
            if (rs.next()) {
                return rs.getBoolean("tmpl_generator_en");
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return false;
    }

    /**
     * True only when the count of the customer's domains matching the list equals the list size.
     * Without group by, having yields one row when it holds and none otherwise, so {a, b} with
     * both present gives 2 = 2 and true. A name repeated in the list counts twice in the size but
     * matches its row once, giving false.
     */
    @Override
    public boolean checkShortlinkDomains(int customerId, List<String> domains) {
        try (var query = createQuery()) {
            var paramsList = new ArrayList<>();
            paramsList.add(query.connection().createArrayOf("VARCHAR", domains.toArray()));
            paramsList.add(customerId);
            paramsList.add(domains.size());
            var rs = query.execute(
                    "select 1 from shortlink_domain where domain_name = any(?) and customer_id = ? " +
                            "having count(domain_id) = ?",
                    paramsList.toArray());
            return rs.next();
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return false;
    }

    /**
     * Same count rule as checkShortlinkDomains, applied to the customer's hashtags.
     */
    @Override
    public boolean checkShortlinkHashTags(int customerId, List<String> hashTags) {
        try (var query = createQuery()) {
            var paramsList = new ArrayList<>();
            paramsList.add(query.connection().createArrayOf("VARCHAR", hashTags.toArray()));
            paramsList.add(customerId);
            paramsList.add(hashTags.size());
            var rs = query.execute(
                    "select 1 from shortlink_hashtag where hashtag = any(?) and customer_id = ? " +
                            "having count(hashtag_id) = ?",
                    paramsList.toArray());
            return rs.next();
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return false;
    }

    /**
     * Looks up a profile id by name within the customer; errors or no match give an empty
     * Optional.
     */
    @Override
    public Optional<Integer> getBotFilterProfileId(int customerId, String name) {
        try (SimpleDbQuery query = createQuery()) {
            ResultSet rs = query.execute("select id from bot_filter_profile where customer_id = ? and name = ?", customerId, name);
            if (rs.next()) {
                return Optional.of(rs.getInt("id"));
            }
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return Optional.empty();
    }

    /**
     * Numbers registered for the connection in the country; an error returns an empty list.
     */
    @Override
    public List<String> getPossibleSrcAddresses(int connectionId, int countryId) {
        try (var query = createQuery()) {
            var rs = query.execute("""
                    select number
                    from number
                    where
                        connection_id = ?
                        and country_id = ?
                    """, connectionId, countryId);
            var list = new ArrayList<String>();
            while (rs.next()) {
                list.add(rs.getString("number"));
            }
            return list;
        } catch (SQLException e) {
            logger.error("DAO error.", e);
        }
        return Collections.emptyList();
    }

    /**
     * Calls get_batch_partition for a batch request id and partition sized for count numbers; null
     * when it returns no row.
     */
    @Override
    public OneOnOneBatchPartitionInfo createOneOnOneBatchPartition(int customerId, int count) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            ResultSet rs = query.execute("select o_partition_id, o_batch_request_id from oneonone.get_batch_partition(?, ?)", customerId, count);
            if (rs.next()) {
                return new OneOnOneBatchPartitionInfo(rs.getInt("o_batch_request_id"), rs.getInt("o_partition_id"));
            }
            return null;
        }
    }

    /**
     * Staging table holding only phone numbers for a one-on-one batch.
     */
    @Override
    public void createTempOneOnOneBatch(int importId) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            query.executeNonQuery(String.format("CREATE UNLOGGED TABLE IF NOT EXISTS tmp_oneonone_batch_%d (phone_number varchar not null)", importId));
        }
    }

    private static final List<String> OneOnOneBatchColumns = List.of("phone_number");

    private static final String DROP_TMP_ONEONONE_BATCH_SQL = "DROP table IF EXISTS tmp_oneonone_batch_%d";
    @Override
    public void tempOneOnOneBatchCopy(int importId, List<Object[]> rows) throws SQLException, IOException {
        try (SimpleDbQuery query = createQuery()) {
            query.copyDataIntoTable(rows, OneOnOneBatchColumns, String.format("tmp_oneonone_batch_%d", importId));
        }
    }

    /**
     * Moves staged numbers into the batch request's partition, numbering them with row_number
     * starting at 1.
     */
    @Override
    public void tempOneOnOneBatchMove(int importId, int batchRequestId) throws SQLException {
        String table = Partition.getPartitionName("oneonone.batch_data", batchRequestId);
        if (logger.isDebugEnabled()) {
            logger.debug("Destination table: {}", table);
        }

        String sql = String.format("insert into %s (batch_request_id, id, phone_number)\n" +
                "select ?, row_number() over(), phone_number from tmp_oneonone_batch_%d", table, importId);

        if (logger.isDebugEnabled()) {
            logger.debug("Move oneonone batch from temp: {}", sql);
        }

        try (SimpleDbQuery query = createQuery()) {
            query.executeNonQuery(sql, batchRequestId);
        }
    }

    /**
     * Builds a batch from a campaign's messages: the id is the last 12 characters of message_id,
     * the row number written by tempCampaignMove, so M000000042-000000000003 gives id 3.
     */
    @Override
    public void tempOneOnOneBatchFromCampaign(int campaignId, int batchRequestId) throws SQLException {
        String srcTable = Partition.getPartitionName("message", campaignId);
        String dstTable = Partition.getPartitionName("oneonone.batch_data", batchRequestId);
        if (logger.isDebugEnabled()) {
            logger.debug("Destination table: {}", dstTable);
        }

        String sql = String.format("insert into %s (batch_request_id, id, phone_number)\n" +
                "select ?, right(message_id, 12)::integer, dst_address from %s where campaign_id = ?", dstTable, srcTable);

        if (logger.isDebugEnabled()) {
            logger.debug("Create oneonone batch from campaign {}: {}", campaignId, sql);
        }

        try (SimpleDbQuery query = createQuery()) {
            query.executeNonQuery(sql, batchRequestId, campaignId);
        }
    }

    /**
     * Inserted through SimpleDbQuery's entity mapping.
     */
    @Override
    public void saveOneOnOneBatchRequest(OneOnOneBatchRequest batchRequest) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            query.create(batchRequest);
        }
    }

    /**
     * IF EXISTS lets this run even when the batch staging table is absent.
     */
    @Override
    public void dropTempOneOnOneBatch(int importId) throws SQLException {
        try (SimpleDbQuery query = createQuery()) {
            query.executeNonQuery(String.format(DROP_TMP_ONEONONE_BATCH_SQL, importId));
        }
    }

}
