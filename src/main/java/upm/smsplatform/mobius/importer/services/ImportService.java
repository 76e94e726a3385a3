/*
 * Turns import requests into asynchronous import jobs for campaigns, contacts, number lookups,
 * stop lists and one-on-one messages. Each single import method creates an import record through
 * the DAO, gets a LineReader for the request's source, settles the column mapping, wraps these in
 * an operation and runs it on the shared executor, returning the import id before the work ends.
 * The batch campaign path reads a CSV instead, clones a template campaign for each row, fills the
 * clone from the row's cells and builds a contact filter per row. Running operations sit in a map
 * keyed by import id, so cancelImport can reach them until they finish.
 */
package upm.smsplatform.mobius.importer.services;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

import upm.commons.validation.ValidationError;
import upm.smsplatform.mobius.commons.utils.MongoFilter;
import upm.smsplatform.mobius.importer.config.Configuration;
import upm.smsplatform.mobius.importer.dao.MobiusImporterDao;
import upm.smsplatform.mobius.importer.dao.entities.Campaign;
import upm.smsplatform.mobius.importer.dao.entities.Hashtag;
import upm.smsplatform.mobius.importer.dao.entities.ImportInfo;
import upm.smsplatform.mobius.importer.mapping.CsvToCampaignMapper;
import upm.smsplatform.mobius.importer.model.CampaignImportParams;
import upm.smsplatform.mobius.importer.model.CampaignsBatchImport;
import upm.smsplatform.mobius.importer.model.ContactsImport;
import upm.smsplatform.mobius.importer.model.NumberLookupImport;
import upm.smsplatform.mobius.importer.model.OneOnOneBatchImport;
import upm.smsplatform.mobius.importer.model.OneOnOneImport;
import upm.smsplatform.mobius.importer.model.StopListImport;
import upm.smsplatform.mobius.importer.model.source.HashTagSourceImportParams;
import upm.smsplatform.mobius.importer.operations.CampaignImportOperation;
import upm.smsplatform.mobius.importer.operations.ContactsImportOperation;
import upm.smsplatform.mobius.importer.operations.ImportOperation;
import upm.smsplatform.mobius.importer.operations.ImportType;
import upm.smsplatform.mobius.importer.operations.NumberLookupImportOperation;
import upm.smsplatform.mobius.importer.operations.OneOnOneBatchImportOperation;
import upm.smsplatform.mobius.importer.operations.OneOnOneImportOperation;
import upm.smsplatform.mobius.importer.operations.StopListImportOperation;
import upm.smsplatform.mobius.importer.source.HashTagSource;
import upm.smsplatform.mobius.importer.source.Source;
import upm.smsplatform.mobius.importer.source.SourceReader;
import upm.smsplatform.mobius.importer.source.SourceType;
import upm.smsplatform.mobius.importer.source.readers.HashtagSourceReader;
import upm.smsplatform.mobius.importer.source.readers.LineReader;
import upm.smsplatform.mobius.importer.source.readers.MappedReader;
import upm.smsplatform.mobius.importer.source.readers.NumberLookupSourceReader;
import upm.smsplatform.mobius.importer.utils.FilterParameterParser;
import upm.smsplatform.mobius.importer.utils.GenderDetector;

/**
 * Spring singleton that holds the import flow; DependsOn makes the beans named dao and
 * configuration get created before this one.
 */
@Service
@DependsOn({"dao", "configuration"})
public class ImportService {

    final Logger logger = LogManager.getLogger(ImportService.class);

    // Injected DAO used for every lookup by name and for creating import records; the Lombok
    // accessors also allow it to be replaced after injection.
    @Autowired
    @Getter
    @Setter
    MobiusImporterDao dao;
    
    // Factory that turns a source description into a LineReader; every import path, the batch one
    // included, gets its readers from it.
    @Autowired
    @Getter
    @Setter
    SourceReader sourceReader;
    
    @Autowired
    @Getter
    @Setter
    Configuration config;
    
    @Autowired
    @Getter
    @Setter
    GenderDetector genderDetector;

    // Validates campaigns before an import is started, both in importCampaign and for each row of
    // a batch.
    @Autowired
    @Getter
    @Setter
    ValidationService validationService;

    // Cached thread pool created in init; it adds threads as tasks arrive, and each single import,
    // like the whole batch loop, runs as one task on it.
    ExecutorService executor;
    // Import id to running operation. It is written from request threads when work is submitted
    // and from executor threads when work ends, hence a concurrent map; cancelImport reads it.
    Map<Integer, ImportOperation> operationsInProgress = new ConcurrentHashMap<>();
    // Jackson mapper used here only to turn column mappings into the JSON string stored with each
    // import record.
    ObjectMapper mapper = new ObjectMapper();

    // Runs once after injection, before the service is used.
    @PostConstruct
    public void init() {
        // Created here rather than at the field so the pool exists only once the bean has been
        // built.
        executor = Executors.newCachedThreadPool();
        // Called once at startup on the injected DAO; at this point this instance has nothing in
        // operationsInProgress.
        dao.setErrorNotCompleted();
    }
    
    // Resolves the hashtag by name for the campaign's customer and its current country, and throws
    // ImportServiceException when none is found. On success it sets the hashtag id, replaces the
    // campaign's mapping with the hashtag reader's mapping for that customer, and marks the source
    // as a hashtag named hashtagName. The batch path calls it before fillConnectionsInfo, so the
    // country used here is the one cloned from the template, not the row's.
    private void fillHashtagInfo(Campaign campaign, String hashtagName) throws ImportServiceException {
        Optional<Hashtag> hashtagOpt = dao.getHashtagByName(campaign.getCustomerId(), hashtagName, campaign.getCountryId());
        if (hashtagOpt.isEmpty()) {
            String message = String.format("(Name: %s, Customer ID: %d): No hashtag found", hashtagName, campaign.getCustomerId());
            logger.error(message);
            throw new ImportServiceException(message);
        }
        Hashtag hashtag = hashtagOpt.get();
        campaign.setHashtagId(hashtag.getId());
        campaign.setMapping(HashtagSourceReader.getMapping(dao, campaign.getCustomerId()));
        campaign.setSourceType(SourceType.SourceTypeHashtag.toString());
        campaign.setCampaignSourceName(hashtagName);                    
    }
    
    // Returns the cell at the given column index, or null when the row is shorter: index 4 on a
    // row of 3 cells gives null. Most lookups by mapping in this class go through it.
    public static String getLineField(int mapping, String[] line) {
        return (mapping < line.length) ? line[mapping] : null;
    }

    // Applies the row's country, connection and reply connection to the campaign. Country comes
    // first because both connection lookups are scoped by the campaign's country id. A country
    // name the DAO does not know leaves the cloned country as it was. An unknown connection or
    // reply connection throws with the field name and cell value. A missing connection mapping
    // always throws, even when the template already had a connection.
    void fillConnectionsInfo(Campaign campaign, String[] line, Map<String, Integer> mapping)
            throws ImportServiceException {
        // country id
        var countryMapping = mapping.get("country");
        if (countryMapping != null) {
            String countryName = getLineField(countryMapping, line);
            Optional<Integer> country = dao.getCountryIdByName(countryName);
            country.ifPresent(campaign::setCountryId);
        }
        // connection id
        String connectionName = null;
        var connectionMapping = mapping.get("connection");
        if (connectionMapping != null) {
            connectionName = getLineField(connectionMapping, line);
            // A blank connection cell is not an error: the campaign keeps the connection id it was
            // cloned with.
            if (Strings.isNotBlank(connectionName)) {
                Optional<Integer> connection = dao.getConnectionIdByName(campaign.getCustomerId(),
                        campaign.getCountryId(),
                        connectionName);
                if (connection.isEmpty()) {
                    logger.info("(Name: {}, Customer ID: {}, Country ID: {}): No connection found", connectionName,
                            campaign.getCustomerId(), campaign.getCountryId());
                    throw new ImportServiceException("No connection found", "connection", connectionName);
                }
                campaign.setConnectionId(connection.get());
            }

            // reply connection id
            var replyConnectionMapping = mapping.get("reply_connection");
            if (replyConnectionMapping != null) {
                var replyConnectionName = getLineField(replyConnectionMapping, line);
                // The reply connection is looked up only when it differs from the connection cell.
                // An equal name, a null connection cell or a blank reply cell makes replies use
                // the main connection id.
                if (connectionName != null && Strings.isNotBlank(replyConnectionName)
                        && !connectionName.equals(replyConnectionName)) {
                    Optional<Integer> replyConnection = dao.getConnectionIdByName(campaign.getCustomerId(),
                            campaign.getCountryId(), replyConnectionName);
                    if (replyConnection.isEmpty()) {
                        logger.info("(Name: {}, Customer ID: {}, Country ID: {}): No connection found",
                                replyConnectionName,
                                campaign.getCustomerId(), campaign.getCountryId());
                        throw new ImportServiceException("No connection found", "reply_connection", replyConnectionName);
                    }
                    campaign.setReplyConnectionId(replyConnection.get());
                } else {
                    campaign.setReplyConnectionId(campaign.getConnectionId());
                }
            }
        } else {
            // Reached only when the mapping has no connection key at all; the exception carries a
            // null value.
            logger.info("(Customer ID: {}): No connection mapping", campaign.getCustomerId());
            throw new ImportServiceException("No connection mapping", "connection", null);
        }
    }

    // Builds a contact filter as JSON through MongoFilter from the row's filter_ columns. Keys
    // such as "filter_first_name" are cut to "first_name"; since every kept key has the same
    // prefix, the cut names cannot collide, so toMap never sees a duplicate key. Each known name
    // adds one condition to a single $and list, in the fixed order of the code; unknown names are
    // ignored. Returns "" when no filter column is mapped. Static, so it uses no state of the
    // service.
    public static String createContactFilter(Map<String, Integer> mapping, String[] line) throws ImportServiceException {
        // Splitting with a limit of 2 keeps later underscores: "filter_global_stop_list_ts" gives
        // "global_stop_list_ts".
        var filterMapping = mapping.entrySet().stream()
                .filter(e -> e.getKey().startsWith("filter_"))
                .map(e -> new AbstractMap.SimpleEntry<>(e.getKey().split("_", 2)[1], e.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        if (filterMapping.isEmpty()) {
            return "";
        }

        ArrayList<MongoFilter.MongoFilterItem> mongoFilterAndItems = new ArrayList<>();
        var filterLogical = new MongoFilter.FilterLogical("$and", mongoFilterAndItems);
        // Phone number
        var phoneNumberFilterMapping = filterMapping.get("phone_number");
        if (phoneNumberFilterMapping != null) {
            var phoneNumberFilterValue = getLineField(phoneNumberFilterMapping, line);

            // Text fields use $like with the value wrapped in percent signs: the cell "555"
            // becomes "%555%". A blank cell adds no condition.
            if (Strings.isNotBlank(phoneNumberFilterValue)) {
                var phoneNumberFilter = new MongoFilter.FilterComparison("phone_number", "$like",
                        String.format("%%%s%%", phoneNumberFilterValue));
                mongoFilterAndItems.add(phoneNumberFilter);
            }
        }
        // First name
        var firstNameFilterMapping = filterMapping.get("first_name");
        if (firstNameFilterMapping != null) {
            var firstNameFilterValue = getLineField(firstNameFilterMapping, line);

            if (Strings.isNotBlank(firstNameFilterValue)) {
                var firstNameFilter = new MongoFilter.FilterComparison("first_name", "$like",
                        String.format("%%%s%%", firstNameFilterValue));
                mongoFilterAndItems.add(firstNameFilter);
            }
        }
        // Last name
        var lastNameFilterMapping = filterMapping.get("last_name");
        if (lastNameFilterMapping != null) {
            var lastNameFilterValue = getLineField(lastNameFilterMapping, line);

            if (Strings.isNotBlank(lastNameFilterValue)) {
                var lastNameFilter = new MongoFilter.FilterComparison("last_name", "$like",
                        String.format("%%%s%%", lastNameFilterValue));
                mongoFilterAndItems.add(lastNameFilter);
            }
        }
        // Gender
        var genderFilterMapping = filterMapping.get("gender");
        if (genderFilterMapping != null) {
            var genderFilterValue = getLineField(genderFilterMapping, line);

            // The gender cell is converted by FilterParameterParser.parseGender and compared with
            // $eq.
            if (Strings.isNotBlank(genderFilterValue)) {
                var genderFilter = new MongoFilter.FilterComparison("gender", "$eq",
                        FilterParameterParser.parseGender(genderFilterValue));
                mongoFilterAndItems.add(genderFilter);
            }
        }
        // State
        var stateFilterMapping = filterMapping.get("state");
        if (stateFilterMapping != null) {
            var stateFilterValue = getLineField(stateFilterMapping, line);

            // State is a comma list matched with $in, each item trimmed and upper-cased: " ny, Ca
            // " gives ["NY", "CA"].
            if (Strings.isNotBlank(stateFilterValue)) {
                List<String> stateFilterValuesArray = Arrays.stream(stateFilterValue.split(",")).map(String::trim)
                        .map(String::toUpperCase).toList();
                var stateFilter = new MongoFilter.FilterComparison("state", "$in", stateFilterValuesArray);
                mongoFilterAndItems.add(stateFilter);
            }
        }
        // Time zone
        var tzFilterMapping = filterMapping.get("tz");
        if (tzFilterMapping != null) {
            var tzFilterValue = getLineField(tzFilterMapping, line);

            // Time zones are split and trimmed like states but keep their case.
            if (Strings.isNotBlank(tzFilterValue)) {
                List<String> tzFilterValuesArray = Arrays.stream(tzFilterValue.split(",")).map(String::trim).toList();
                var tzFilter = new MongoFilter.FilterComparison("tz", "$in", tzFilterValuesArray);
                mongoFilterAndItems.add(tzFilter);
            }
        }
        // Operator
        var operatorNameFilterMapping = filterMapping.get("operator_name");
        if (operatorNameFilterMapping != null) {
            var operatorNameFilterValue = getLineField(operatorNameFilterMapping, line);

            // Operator names, like time zones, are trimmed and keep their case.
            if (Strings.isNotBlank(operatorNameFilterValue)) {
                List<String> operatorNameFilterValuesArray = Arrays.stream(operatorNameFilterValue.split(","))
                        .map(String::trim).toList();
                var operatorNameFilter = new MongoFilter.FilterComparison("operator_name", "$in",
                        operatorNameFilterValuesArray);
                mongoFilterAndItems.add(operatorNameFilter);
            }
        }

        // Custom
        for (int i = 1; i <= 10; i++) {
            String customName = String.format("custom_%s", i);
            var customFilterMapping = filterMapping.get(customName);
            if (customFilterMapping != null) {
                var customFilterValue = getLineField(customFilterMapping, line);

                if (Strings.isNotBlank(customFilterValue)) {
                    var customFilter = new MongoFilter.FilterComparison(customName, "$like",
                            String.format("%%%s%%", customFilterValue));
                    mongoFilterAndItems.add(customFilter);
                }
            }
        }
        // Clicked
        var clickedFilterMapping = filterMapping.get("clicked");
        if (clickedFilterMapping != null) {
            var clickedFilterValue = getLineField(clickedFilterMapping, line);

            // Clicked and campaign cells go through parseTimeLast, which gets the full column name
            // as its second argument; the parsed value is compared with $eq.
            if (Strings.isNotBlank(clickedFilterValue)) {
                var clickedFilter = new MongoFilter.FilterComparison("clicked", "$eq",
                        FilterParameterParser.parseTimeLast(clickedFilterValue, "filter_clicked"));
                mongoFilterAndItems.add(clickedFilter);
            }
        }
        // Campaign
        var campaignFilterMapping = filterMapping.get("campaign");
        if (campaignFilterMapping != null) {
            var campaignFilterValue = getLineField(campaignFilterMapping, line);

            if (Strings.isNotBlank(campaignFilterValue)) {
                var campaignFilter = new MongoFilter.FilterComparison("campaign", "$eq",
                        FilterParameterParser.parseTimeLast(campaignFilterValue, "filter_campaign"));
                mongoFilterAndItems.add(campaignFilter);
            }
        }
        //Speed
        var speedFilterMapping = filterMapping.get("speed");
        if (speedFilterMapping != null) {
            var speedFilterValue = getLineField(speedFilterMapping, line);

            // Speed is parsed by parseSpeed and compared with $eq.
            if (Strings.isNotBlank(speedFilterValue)) {
                var speedFilter = new MongoFilter.FilterComparison("speed", "$eq",
                        FilterParameterParser.parseSpeed(speedFilterValue));
                mongoFilterAndItems.add(speedFilter);
            }
        }
        // Stop list date
        var globalStopListTsFilterMapping = filterMapping.get("global_stop_list_ts");
        if (globalStopListTsFilterMapping != null) {
            var globalStopListTsFilterValue = getLineField(globalStopListTsFilterMapping, line);

            // The stop-list timestamp uses $lte, so it matches contacts whose stop-list time is at
            // or before the parsed value.
            if (Strings.isNotBlank(globalStopListTsFilterValue)) {
                var globalStopListTsFilter = new MongoFilter.FilterComparison("global_stop_list_ts", "$lte",
                        FilterParameterParser.parseGlobalStopListTs(globalStopListTsFilterValue));
                mongoFilterAndItems.add(globalStopListTsFilter);
            }
        }

        // Campaigns
        var campaignsFilterMapping = filterMapping.get("campaigns");
        if (campaignsFilterMapping != null) {
            var campaignsFilterValue = getLineField(campaignsFilterMapping, line);

            // Campaign ids form an exclusion list with $nin: "12, 34" gives [12, 34]. Any item
            // that is not an integer, as in "12,x", or an empty item, as in "12,,34", raises
            // ImportServiceException naming the campaigns field.
            if (Strings.isNotBlank(campaignsFilterValue)) {
                try {
                    List<Integer> campaignsFilterValuesArray = Arrays.stream(campaignsFilterValue.split(","))
                            .map(String::trim).map(Integer::parseInt).toList();
                    var campaignsFilter = new MongoFilter.FilterComparison("campaigns", "$nin",
                            campaignsFilterValuesArray);
                    mongoFilterAndItems.add(campaignsFilter);
                } catch (NumberFormatException ex) {
                    throw new ImportServiceException("Invalid campaign IDs.", "campaigns", campaignsFilterValue);
                }
            }
        }

        // Filter columns that are mapped but whose cells are all blank end here with "", not with
        // an empty $and.
        if (mongoFilterAndItems.isEmpty()) {
            return "";
        }
        return filterLogical.toJsonString();
    }

    // Opens a reader over a hashtag's contacts using an inline HashTagSource with random fixed at
    // 0. Any exception is logged and turned into null, so callers must check for null before use,
    // as the batch loop does.
    private LineReader createContactsReader(int customerId, int hashtagId, String contactsFilter) {
        try {        
            return sourceReader.getReader(new HashTagSource() {

                @Override
                public Integer getHashtagId() {
                    return hashtagId;
                }

                @Override
                public String getContactsFilter() {
                    return contactsFilter;
                }

                @Override
                public Integer getRandom() {
                    return 0;
                }

                @Override
                public SourceType getSourceType() {
                    return SourceType.SourceTypeHashtag;
                }

                @Override
                public Integer getCustomerId() {
                    return customerId;
                }

            });
        } catch (Exception e) {
            logger.error("(Hashtag ID: {}): Error creating contacts reader", hashtagId, e);
            return null;
        }
    }

    // Names a campaign option that was switched off because the capability for the country and
    // connection does not support it, with the reason.
    public record CountryCapabilitiesWarning(String fieldName, String message) {
    }
    
    // Copies the capability flags for the campaign's country and connection onto the campaign.
    // When no capability is found, the campaign is left as it was and the list is empty.
    // Geo-clicker detection or third-party shortening that the campaign asks for but the
    // capability lacks is turned off and reported as a warning; the other values are copied
    // without a warning. The batch path calls this and ignores the returned list.
    public List<CountryCapabilitiesWarning> checkAndUpdateCountryCapabilities(Campaign campaign) {
        var result = new ArrayList<CountryCapabilitiesWarning>();
        var cc = dao.getCountryCapability(campaign.getCountryId(), campaign.getConnectionId());
        if (cc.isPresent()) {
            var countryCapability = cc.get();
            campaign.setGeoClickerEnabled(countryCapability.isGeoClickerEn());
            if (!countryCapability.isGeoClickerEn() && campaign.isShortLinkGeoClickerDetection()) {
                campaign.setShortLinkGeoClickerDetection(false);
                result.add(new CountryCapabilitiesWarning("shortlink_geo_clicker_detection", "Geo clicker detection is not supported for this country/connection"));
            }
            campaign.setBoostGroupSize(countryCapability.getBoostGroupSize());
            // Boost is on only for groups larger than one: a size of 1 gives false, a size of 3
            // gives true.
            campaign.setBoost(countryCapability.getBoostGroupSize() > 1);
            campaign.setThirdPartyUrlShortener(countryCapability.isThirdPartyUrlShortener());
            if (!countryCapability.isThirdPartyUrlShortener() && campaign.isThirdPartyUrlShortenerEnabled()) {
                campaign.setThirdPartyUrlShortenerEnabled(false);
                result.add(new CountryCapabilitiesWarning("third_party_url_shortener_enabled", "Third party URL shortener is not supported for this country/connection"));
            }
            campaign.setMessagePayloadEnabled(countryCapability.isMessagePayload());
        }
        return result;
    }
    
    // Copies the row's remaining cells into the cloned campaign through CsvToCampaignMapper, keyed
    // by mapping name. Keys handled elsewhere (phone book, read limit, country, connections and
    // every filter_ key) are skipped. For ordinary keys a blank cell leaves the template's value
    // in place. The three flags make each list reset happen once per row, on the first matching
    // key, so the template's entries are dropped before any row value for that list is applied,
    // whatever order the map gives its keys. Ends by setting the short link type from whether any
    // short links remain.
    public void setCampaignFields(Campaign campaign, Map<String, Integer> campaignBatchMapping, String[] line) throws ImportServiceException {
        boolean needResetTemplates = true;
        boolean needResetShortLinks = true;
        boolean needProcessDomains = true;
        for (var entry : campaignBatchMapping.entrySet()) {
            String key = entry.getKey();
            // The value is null when the row is shorter than the mapped index; every branch below
            // either tests it for blank or passes it to the DAO as it is.
            String value = getLineField(entry.getValue(), line);
            // The switch only uses continue; every other key falls out of it to the checks below.
            switch (key) {
            case "phone_book":
            case "phone_book_read_limit":
            case "country":
            case "connection":
            case "reply_connection":
                continue;
            }
            if (key.startsWith("filter_")) {
                continue;
            }
            
            if (logger.isDebugEnabled()) {
                logger.debug("(Customer ID: {}, Campaign UUID: {}): Setting campaign field: {} = {}", campaign.getCustomerId(), campaign.getCampaignUuid(), key, value);
            }

            // Any key starting with message_template clears the cloned templates once, even when
            // its cell is blank, so a mapped but empty template column still empties the list.
            if (key.startsWith("message_template") && needResetTemplates) {
                campaign.getMessageTemplates().clear();
                needResetTemplates = false;
            }
            // Short links work the same way: any key starting with shortlink clears them once,
            // except the domains and hashtags keys, which are handled as a pair below.
            if (key.startsWith("shortlink") && !key.equals("shortlink_domains") && !key.equals("shortlink_hashtags") && needResetShortLinks) {
                campaign.getShortLinks().clear();
                needResetShortLinks = false;
            }
            // Domains and hashtags are handled together, once per row, on whichever of the two
            // keys comes first. If either cell has text, both arrays are reset to empty before the
            // filled ones are applied, so a row that gives only domains also clears the template's
            // hashtags. If both cells are blank, the template's values stay.
            if (key.equals("shortlink_domains") || key.equals("shortlink_hashtags")) {
                if (needProcessDomains) {
                    needProcessDomains = false;
                    String shortlinkDomainsValue = null;
                    var shortlinkDomainsMapping = campaignBatchMapping.get("shortlink_domains");
                    if (shortlinkDomainsMapping != null) {
                        shortlinkDomainsValue = shortlinkDomainsMapping < line.length ? line[shortlinkDomainsMapping] : null;
                    }
                    String shortlinkHashTagsValue = null;
                    var shortlinkHashTagsMapping = campaignBatchMapping.get("shortlink_hashtags");
                    if (shortlinkHashTagsMapping != null) {
                        shortlinkHashTagsValue = getLineField(shortlinkHashTagsMapping, line);
                    }
                    
                    if (Strings.isNotBlank(shortlinkDomainsValue) || Strings.isNotBlank(shortlinkHashTagsValue)) {
                        campaign.setShortLinkDomains(new String[0]);
                        campaign.setShortLinkHashtags(new String[0]);
                    }

                    if (Strings.isNotBlank(shortlinkDomainsValue)) {
                        CsvToCampaignMapper.setField(campaign, "shortlink_domains", shortlinkDomainsValue);
                    }
                    if (Strings.isNotBlank(shortlinkHashTagsValue)) {
                        CsvToCampaignMapper.setField(campaign, "shortlink_hashtags", shortlinkHashTagsValue);
                    }
                }
            } else {
                // The bot filter profile is looked up by name for the customer even when the cell
                // is blank; a missing profile fails the row, and a found one is set and turns bot
                // filtering on.
                if (key.equals("bot_filter_profile")) {
                    var botFilterProfileIdOpt = dao.getBotFilterProfileId(campaign.getCustomerId(), value);
                    if (botFilterProfileIdOpt.isEmpty()) {
                        throw new ImportServiceException("Bot filter profile not found", "bot_filter_profile", value);
                    }
                    campaign.setBotFilterProfileId(botFilterProfileIdOpt.get());
                    campaign.setBotFilterEnabled(true);
                } else if (key.equals("verticals")) {
                    if (Strings.isNotBlank(value)) {
                        var verticals = Arrays.stream(value.split(",")).toList();
                        var campaignVerticals = dao.getVerticalByName(campaign.getCustomerId(), campaign.getCountryId(), verticals);
                        if (verticals.size() != campaignVerticals.size()) {
                            throw new ImportServiceException("Vertical not found", "verticals", value);
                        }
                        campaign.setVerticals(campaignVerticals);
                    }
                } else {
                    if (Strings.isNotBlank(value)) {
                        CsvToCampaignMapper.setField(campaign, key, value);
                    }
                }
            }
        }
        
        // The type is derived from the final list, so it reflects both the template's short links
        // and any reset made for this row.
        if (!campaign.getShortLinks().isEmpty()) {
            campaign.setShortLinkType("create");
        } else {
            campaign.setShortLinkType("none");
        }
    }   

    // Starts a batch of campaigns from one CSV and returns at once; all work runs on the executor
    // and failures are only logged. Each data row clones the template campaign, gets a new UUID
    // and status 0, then is filled in order: hashtag, connections, fields, capabilities,
    // validation, contact reader, import record, import parameters. A row that fails is logged and
    // skipped. Only after every row has been read are the operations run, one after another in the
    // same task.
    public void importCampaignsBatch(CampaignsBatchImport campaignsBatchImport) {
        CompletableFuture.runAsync(() -> {
            try {
                // Key: "phone book name, template filter, with/without limits"
                Map<String, LineReader> sourcesMap = new HashMap<>();
                Map<String, Integer> campaignBatchMapping = campaignsBatchImport.getMapping();
                // A null mapping fails the whole batch before the CSV is opened; the outer catch
                // only logs it.
                if (campaignBatchMapping == null) {
                    throw new ImportServiceException("Mapping should not be null");
                }
                logger.debug("Campaign batch mapping {}", campaignBatchMapping);
                // If this reader cannot be opened, the outer catch logs the failure and the
                // finally that closes readers is never reached.
                LineReader campaignsBatchReader = sourceReader.getReader(campaignsBatchImport.getFileSourceImportParams());
                try { // Closable                
                    // Loaded once; every row starts from templateCampaign.clone().
                    Campaign templateCampaign = dao.getCampaign(campaignsBatchImport.getCampaignId());
                    LinkedList<CampaignImportOperation> importOperations = new LinkedList<>();
                    // Only the first row is treated as a header, and only when hasHeader is set.
                    boolean skipHeader = campaignsBatchImport.isHasHeader();
                    
                    while (campaignsBatchReader.next()) {
                        String[] line = null;
                        // A reader made for this row alone; closed here if the row fails.
                        LineReader rowReader = null;
                        try {
                            line = campaignsBatchReader.line();
                            if (skipHeader) {
                                skipHeader = false; // Skip header
                                continue;
                            } else {
                                logger.debug("Line {}", line);
                            }
                            Campaign campaign = templateCampaign.clone();
                            // A fresh UUID and status 0 are set on each clone so that every row
                            // becomes its own campaign.
                            campaign.setCampaignUuid(UUID.randomUUID());
                            campaign.setCampaignStatus(0);
                            String srcName = null;
                            
                            Integer phoneBookMapping = campaignBatchMapping.get("phone_book");
                            // phone_book wins over hashtag; with neither mapped, every row fails
                            // with the same error.
                            if (phoneBookMapping != null) {
                                srcName = getLineField(phoneBookMapping, line);
                                fillHashtagInfo(campaign, srcName);
                            } else {
                                Integer hashtagMapping = campaignBatchMapping.get("hashtag");
                                if (hashtagMapping != null) {
                                    srcName = getLineField(hashtagMapping, line);
                                    fillHashtagInfo(campaign, srcName);
                                } else {
                                    throw new ImportServiceException("No phonebook or hashtag mapping");
                                }
                            }
                            
                            fillConnectionsInfo(campaign, line, campaignBatchMapping);                     
                            setCampaignFields(campaign, campaignBatchMapping, line);
                            checkAndUpdateCountryCapabilities(campaign);
                            
                            // Validation errors are logged one by one and then fail the row;
                            // unlike in importCampaign they are returned to no one.
                            List<ValidationError> validationErrors = validationService.validateCampaign(campaign).errors();
                            for (var error : validationErrors) {
                                logger.error("Campaign validation error: {}", error);
                            }
                            if (!validationErrors.isEmpty()) {
                                throw new ImportServiceException("Cannot start import there are validation errors");
                            }
                            
                            // A mapped read-limit cell must parse as an integer; otherwise
                            // NumberFormatException is caught by the row handler and the row is
                            // skipped.
                            Integer phonebookReadLimitMapping = campaignBatchMapping.get("phone_book_read_limit");
                            Integer phonebookReadLimit = null;
                            if (phonebookReadLimitMapping != null) {
                                phonebookReadLimit = Integer.parseInt(line[phonebookReadLimitMapping]);
                            }
                            campaign.setBatchCampaignsTemplateId(templateCampaign.getCampaignId());
                            campaign.setBatchCampaignsPhonebookReadLimit(phonebookReadLimit);
                            
                            String filterStr = createContactFilter(campaignBatchMapping, line);
                            final LineReader reader;
                            // Rows with a read limit share readers: rows naming the same phone
                            // book and giving the same filter string get the same LineReader
                            // object from sourcesMap. For example, two rows naming "VIP" with no
                            // filters both use the key "VIP:@with_limit%%". A null from
                            // createContactsReader is not stored by computeIfAbsent, so a later
                            // row with the same key tries again. Shared readers are closed in the
                            // finally below.
                            if (phonebookReadLimit != null) {
                                reader = sourcesMap.computeIfAbsent(srcName + ":" + filterStr + "@with_limit%%", k -> {
                                    return createContactsReader(campaign.getCustomerId(), campaign.getHashtagId(), filterStr);
                                });
                            } else {
                                // A row without a limit gets a reader of its own, kept in
                                // rowReader so the row handler can close it if a later step fails.
                                reader = rowReader = createContactsReader(campaign.getCustomerId(), campaign.getHashtagId(), filterStr);
                            }
                            
                            if (reader == null) {
                                String message = String.format("(HashtagId: %d, Customer ID: %d): Error creating phone book reader.", campaign.getHashtagId(), campaign.getCustomerId());
                                logger.error(message);
                                throw new ImportServiceException(message);
                            }
                            // Lays the reader's column mapping over the one fillHashtagInfo set; a
                            // reader that is not a MappedReader fails the cast with
                            // ClassCastException, which the row handler catches.
                            Map<String,Integer> mapping = campaign.getMapping();
                            mapping.putAll(((MappedReader)reader).getMapping());

                            // One import record per row, with skip 0 and the merged mapping as
                            // JSON.
                            Optional<ImportInfo> importInfoOpt = dao.createImport(campaignsBatchImport.getWebUserId(), 
                                ImportType.Campaign, 
                                0, 
                                mapper.writeValueAsString(campaign.getMapping()),
                                -1);                     
                            if (importInfoOpt.isEmpty()) {
                                logger.error("Unknown error. Import is not created.");
                                throw new ImportServiceException("Unknown error. Import is not created.");
                            }
                            ImportInfo importInfo = importInfoOpt.get();
                            
                            // The prefix defaults to the empty string and cut digits to null when
                            // their columns are not mapped; a mapped cut-digits cell must parse as
                            // an integer or the row fails.
                            String phoneAddPrefix = "";
                            Integer phoneCutDigits = null;
                            Integer phoneAddMapping = campaignBatchMapping.get("phone_add_prefix");
                            if (phoneAddMapping != null) {
                                phoneAddPrefix = line[phoneAddMapping];
                            }
                            Integer phoneCutDigitsMapping = campaignBatchMapping.get("phone_cut_digits");
                            if (phoneCutDigitsMapping != null) {
                                phoneCutDigits = Integer.parseInt(line[phoneCutDigitsMapping]);
                            }
                            
                            // The parameters describe the row as a hashtag source with the row's
                            // read limit, which is null when unmapped, and its phone adjustments.
                            var campaignImportParams = new CampaignImportParams();
                            campaignImportParams.setSourceType("source-hashtag");
                            campaignImportParams.setPhoneBookSourceImportParams(new HashTagSourceImportParams());
                            campaignImportParams.getPhoneBookSourceImportParams().setLimit(phonebookReadLimit);
                            campaignImportParams.setPhoneAdd(phoneAddPrefix);
                            campaignImportParams.setPhoneCut(phoneCutDigits);
                            campaign.setImportParams(campaignImportParams);
                                                        
                            CampaignImportOperation campaignImportOperation = new CampaignImportOperation(importInfo, campaign, reader, this);
                            // Registered at creation, so cancelImport can reach an operation while
                            // the ones before it are still running.
                            operationsInProgress.put(importInfo.getImportId(), campaignImportOperation);
                            importOperations.add(campaignImportOperation);
                        } catch (Throwable ex) {
                            // Catching Throwable means even an Error aborts only this row; a
                            // shared reader stays open for the other rows and is closed in the
                            // finally.
                            logger.error("Cannot create import of batch, campaign: {}, line: {}", templateCampaign, line, ex);
                            if (rowReader != null) {
                                rowReader.close();
                            }
                        }
                    }
                    
                    // Operations run in sequence, each waiting for all the ones before it; a
                    // failure in one is logged and the loop goes on, and the finally removes its
                    // entry either way.
                    for (var importOperation: importOperations) {
                        try {
                            importOperation.execute();
                        } catch (Throwable ex) {
                            logger.error("(ImportID: {}): Campaign import error.", importOperation.getImportId(), ex);
                        } finally {
                            operationsInProgress.remove(importOperation.getImportId());
                        }
                    }
                } catch (Throwable ex) {
                    logger.error("Incorrect data.", ex);
                    // Wrapped and rethrown only to reach the outer catch, which logs it a second
                    // time.
                    throw new ImportServiceException("Campaign batch import failed", ex);
                } finally {
                    // Runs after every operation has executed, so shared readers stay open for all
                    // of them; readers of their own that were handed to operations are not closed
                    // here.
                    campaignsBatchReader.close();
                    sourcesMap.values().forEach(LineReader::close);
                }
            } catch (Throwable ex) {
                logger.error("Campaign import error.", ex);
            }
        }, executor);
    }
    
    // Gives the skip stored with a campaign import: the skip of the file parameters for text and
    // file sources, and 0 for any other source type. A null source type throws
    // NullPointerException.
    public static int getSkip(CampaignImportParams campaignImportParams) {
        if (campaignImportParams.getSourceType().equals("source-text") || campaignImportParams.getSourceType().equals("source-file")) {
            return campaignImportParams.getFileSourceImportParams().getSkip();
        } else {
            return 0;
        }
    }

    // Checked exception for import failures that can name the field at fault and its value;
    // getMessage appends both, so logs show which cell failed.
    public static class ImportServiceException extends Exception {
        @Getter
        private final String fieldName;
        @Getter
        private final String fieldValue;
    
        public ImportServiceException() {
            this.fieldName = null;
            this.fieldValue = null;
        }
    
        public ImportServiceException(String message) {
            super(message);
            this.fieldName = null;
            this.fieldValue = null;
        }
    
        public ImportServiceException(Throwable cause) {
            super(cause);
            this.fieldName = null;
            this.fieldValue = null;
        }
    
        public ImportServiceException(String message, Throwable cause) {
            super(message, cause);
            this.fieldName = null;
            this.fieldValue = null;
        }
    
        public ImportServiceException(String message, String fieldName, String fieldValue) {
            super(message);
            this.fieldName = fieldName;
            this.fieldValue = fieldValue;
        }
    
        public ImportServiceException(Throwable cause, String fieldName, String fieldValue) {
            super(cause);
            this.fieldName = fieldName;
            this.fieldValue = fieldValue;
        }
    
        public ImportServiceException(String message, Throwable cause, String fieldName, String fieldValue) {
            super(message, cause);
            this.fieldName = fieldName;
            this.fieldValue = fieldValue;
        }
    
        /**
         * With the message "No connection found", the field "connection" and the value "ABC" this
         * gives "No connection found (Field: connection, Value: ABC)". A field with a null value
         * prints "Value: null"; without a field the plain message is returned.
         */
        @Override
        public String getMessage() {
            if (fieldName != null) {
                return String.format("%s (Field: %s, Value: %s)", super.getMessage(), fieldName, fieldValue);
            } else {
                return super.getMessage();
            }
        }
    }
    
    // One validation error in the form sent back to the caller: field, value at fault and message.
    public record CampaignValidationError(String field, String value, String message) {
    }
    
    // Result of importCampaign: either an import id with null errors, or a null id with the
    // validation errors; import_id is the JSON name of the id.
    public record CampaignImportResult(@JsonProperty("import_id") Integer importId, List<CampaignValidationError> errors) {
    }
    
    // Validates the campaign, creates its import record, resolves the source and mapping, and
    // starts the import on the executor. Validation failures are returned, not thrown, and create
    // no import record. Exceptions raised before the task is submitted are logged and rethrown;
    // failures inside the task are only logged.
    public CampaignImportResult importCampaign(Campaign campaign) throws SQLException, IOException, ImportServiceException {
        try {
            // Set before validation, so the validator always sees message tracking for short links
            // turned on.
            campaign.setShortLinkTrackMessage(true);
            // Validate campaign
            List<ValidationError> validationErrors = validationService.validateCampaign(campaign).errors();
            if (validationErrors.size() > 0) {
                return new CampaignImportResult(null, validationErrors.stream()
                        .map(e -> new CampaignValidationError(e.getFieldName(), e.getValue(), e.getMessage()))
                        .collect(Collectors.toList()));
            }

            // Create import
            String mappingStr = null;            
            // The mapping is stored as the caller sent it, before any rewrite for the source type
            // below.
            mappingStr = mapper.writeValueAsString(campaign.getMapping());
            Optional<ImportInfo> importInfoOpt = dao.createImport(
                campaign.getImportParams().getUserId(), 
                ImportType.Campaign, 
                getSkip(campaign.getImportParams()), 
                mappingStr,
                -1);
                            
            if (importInfoOpt.isEmpty()) {
                logger.error("Unknown error. Import is not created.");
                throw new ImportServiceException("Unknown error. Import is not created.");
            }
            ImportInfo importInfo = importInfoOpt.get();

            // Create import operation
            CampaignImportParams campaignImportParams = campaign.getImportParams();
            // An unknown source type passes null to getReader.
            Source source = switch (campaignImportParams.getSourceType()) {
            case "source-text" -> campaignImportParams.getFileSourceImportParams();
            case "source-file" -> campaignImportParams.getFileSourceImportParams();
            case "source-hashtag" -> campaignImportParams.getPhoneBookSourceImportParams();
            case "source-number-lookup" -> campaignImportParams.getNumberLookupSourceImportParams();
            case "source-campaign" -> campaignImportParams.getCampaignSourceImportParams();
            default -> null;
            };
            LineReader reader = sourceReader.getReader(source);
            Map<String, Integer> mapping = null;
            // A MappedReader's own mapping wins over the caller's; only for other readers must
            // campaign.getMapping() be non-null.
            if (reader instanceof MappedReader) {
                var mappedReader = (MappedReader) reader;
                mapping = mappedReader.getMapping();
            } else {
                if (campaign.getMapping() == null) {
                    throw new ImportServiceException("Mapping should not be null");
                }
                mapping = campaign.getMapping();
            }
            // For number lookup readers every index moves right by one and address_id takes column
            // 0: {phone_number: 0, first_name: 1} becomes {address_id: 0, phone_number: 1,
            // first_name: 2}. The map is cleared and refilled in place, so any other holder of the
            // same map object sees the new indexes.
            if (reader instanceof NumberLookupSourceReader) {
                var mappingClone = new HashMap<>(mapping);
                mapping.clear();
                for (var entry : mappingClone.entrySet()) {
                    String k = entry.getKey();
                    Integer v = entry.getValue();
                    mapping.put(k, v + 1);
                }
                mapping.put("address_id", 0);
            }
            campaign.setMapping(mapping);
            CampaignImportOperation campaignImportOperation = new CampaignImportOperation(importInfo, campaign, reader, this);
            operationsInProgress.put(importInfo.getImportId(), campaignImportOperation);
            // handle runs whether execute returns or throws, so the entry is removed in both
            // cases; exceptions from execute are already caught and logged inside the task.
            CompletableFuture.runAsync(() -> {
                try {
                    campaignImportOperation.execute(); 
                } catch (Exception ex) {
                    logger.error("Campaing import error, task: {}.", campaignImportOperation, ex);
                }
            }, executor).handle((res, ex) -> operationsInProgress.remove(importInfo.getImportId()));
            // Returned as soon as the task is submitted, before the import has run.
            return new CampaignImportResult(importInfo.getImportId(), null);
        } catch (Exception ex) {
            logger.error("Campaign import error.", ex);
            throw ex;
        }
    }
    
    // Same flow as importCampaign, minus validation, for contacts; the first of the hashtag ids is
    // stored on the import record, or -1 when none are given. Sources are text, file or number
    // lookup, and any other type passes null to getReader.
    public int importContacts(ContactsImport contactsImport) throws SQLException, IOException, ImportServiceException {        
        try {
            String mappingStr = mapper.writeValueAsString(contactsImport.getMapping());
            int hashtagId = (contactsImport.getHashtagsIds() != null && contactsImport.getHashtagsIds().length > 0) 
                ? contactsImport.getHashtagsIds()[0] 
                : -1;
            Optional<ImportInfo> importInfoOpt = dao.createImport(
                contactsImport.getUserId(), 
                ImportType.Contacts, 
                contactsImport.getSkip(), 
                mappingStr,
                hashtagId);
            
            if (importInfoOpt.isEmpty()) {
                logger.error("Unknown error. Import is not created.");
                throw new ImportServiceException("Unknown error. Import is not created.");
            }
            ImportInfo importInfo = importInfoOpt.get();
            Source source = switch (contactsImport.getSourceType()) {
                case "source-text" -> contactsImport.getFileSourceImportParams();
                case "source-file" -> contactsImport.getFileSourceImportParams();
                case "source-number-lookup" -> contactsImport.getNumberLookupSourceImportParams();
                default -> null;
            };
            LineReader reader = sourceReader.getReader(source);
            Map<String, Integer> mapping = null;
            if (reader instanceof MappedReader) {
                var mappedReader = (MappedReader) reader;
                mapping = mappedReader.getMapping();
            } else {
                if (contactsImport.getMapping() == null) {
                    throw new ImportServiceException("Mapping should not be null");
                }
                mapping = contactsImport.getMapping();
            }
            // The operation is built before the number lookup shift; the map object passed here is
            // the same one rewritten in place below.
            ContactsImportOperation contactsImportOperation = new ContactsImportOperation(importInfo, contactsImport, reader, mapping, this);
            if (reader instanceof NumberLookupSourceReader) {
                var mappingClone = new HashMap<>(mapping);
                mapping.clear();
                for (var entry : mappingClone.entrySet()) {
                    String k = entry.getKey();
                    Integer v = entry.getValue();
                    mapping.put(k, v + 1);
                }
                mapping.put("address_id", 0);
            }
            operationsInProgress.put(importInfo.getImportId(), contactsImportOperation);
            CompletableFuture.runAsync(() -> {
                try {
                    contactsImportOperation.execute(); 
                } catch (Exception ex) {
                    logger.error("Phone book import error, task: {}.", contactsImportOperation, ex);
                }
            }, executor).handle((res, ex) -> operationsInProgress.remove(importInfo.getImportId()));
            // The id is returned while the import may still be running.
            return importInfo.getImportId();
        } catch (Exception ex) {
            logger.error("Phone book import error.", ex);
            throw ex;
        }
    }
    
    // Number lookup import: it always reads from the file source parameters and records the import
    // as ImportType.Contacts. A reader with its own mapping overrides the request's, and no index
    // shift is applied here.
    public int importNumberLookup(NumberLookupImport numberLookupImport) throws SQLException, IOException, ImportServiceException {        
        try {
            String mappingStr = mapper.writeValueAsString(numberLookupImport.getMapping());
            Optional<ImportInfo> importInfoOpt = dao.createImport(
                numberLookupImport.getUserId(), 
                ImportType.Contacts, 
                numberLookupImport.getSkip(), 
                mappingStr,
                -1);
            if (importInfoOpt.isEmpty()) {
                logger.error("Unknown error. Import is not created.");
                throw new ImportServiceException("Unknown error. Import is not created.");
            }
            ImportInfo importInfo = importInfoOpt.get();
            LineReader reader = sourceReader.getReader(numberLookupImport.getFileSourceImportParams());
            Map<String, Integer> mapping = null;
            if (reader instanceof MappedReader) {
                var mappedReader = (MappedReader) reader;
                mapping = mappedReader.getMapping();
            } else {
                if (numberLookupImport.getMapping() == null) {
                    throw new ImportServiceException("Mapping should not be null");
                }
                mapping = numberLookupImport.getMapping();
            }
            NumberLookupImportOperation numberLookupImportOperation = new NumberLookupImportOperation(importInfo, numberLookupImport, reader, mapping, this);
            operationsInProgress.put(importInfo.getImportId(), numberLookupImportOperation);
            CompletableFuture.runAsync(() -> {
                try {
                    numberLookupImportOperation.execute(); 
                } catch (Exception ex) {
                    logger.error("Number lookup import error, task: {}.", numberLookupImportOperation, ex);
                }
            }, executor).handle((res, ex) -> operationsInProgress.remove(importInfo.getImportId()));
            return importInfo.getImportId();
        } catch (Exception ex) {
            logger.error("Number lookup import error.", ex);
            throw ex;
        }
    }
    
    // Stop list import: the skip comes from the file parameters rather than the request, so a null
    // getFileSourceImportParams() throws before any record is created.
    public int importStopList(StopListImport stopListImport) throws SQLException, IOException, ImportServiceException {        
        try {
            String mappingStr = mapper.writeValueAsString(stopListImport.getMapping());
            Optional<ImportInfo> importInfoOpt = dao.createImport(
                stopListImport.getUserId(), 
                ImportType.StopList, 
                stopListImport.getFileSourceImportParams().getSkip(), 
                mappingStr,
                -1);
            if (importInfoOpt.isEmpty()) {
                logger.error("Unknown error. Import is not created.");
                throw new ImportServiceException("Unknown error. Import is not created.");
            }
            ImportInfo importInfo = importInfoOpt.get();
            LineReader reader = sourceReader.getReader(stopListImport.getFileSourceImportParams());
            Map<String, Integer> mapping = null;
            if (reader instanceof MappedReader) {
                var mappedReader = (MappedReader) reader;
                mapping = mappedReader.getMapping();
            } else {
                if (stopListImport.getMapping() == null) {
                    throw new ImportServiceException("Mapping should not be null");
                }
                mapping = stopListImport.getMapping();
            }
            StopListImportOperation stopListImportOperation = new StopListImportOperation(importInfo, stopListImport, reader, mapping, this);
            operationsInProgress.put(importInfo.getImportId(), stopListImportOperation);
            CompletableFuture.runAsync(() -> {
                try {
                    stopListImportOperation.execute(); 
                } catch (Exception ex) {
                    logger.error("Stop list import error, task: {}.", stopListImportOperation, ex);
                }
            }, executor).handle((res, ex) -> operationsInProgress.remove(importInfo.getImportId()));
            return importInfo.getImportId();
        } catch (Exception ex) {
            logger.error("Stop list import error.", ex);
            throw ex;
        }
    }
    
    // One-on-one import, shaped like importStopList but recorded as ImportType.OneOnOne, with the
    // skip also taken from the file parameters.
    public int importOneOnOne(OneOnOneImport oneOnOneImport) throws SQLException, IOException, ImportServiceException {        
        try {
            String mappingStr = mapper.writeValueAsString(oneOnOneImport.getMapping());
            Optional<ImportInfo> importInfoOpt = dao.createImport(
                oneOnOneImport.getUserId(), 
                ImportType.OneOnOne, 
                oneOnOneImport.getFileSourceImportParams().getSkip(),
                mappingStr,
                -1);
            if (importInfoOpt.isEmpty()) {
                logger.error("Unknown error. Import is not created.");
                throw new ImportServiceException("Unknown error. Import is not created.");
            }
            ImportInfo importInfo = importInfoOpt.get();
            LineReader reader = sourceReader.getReader(oneOnOneImport.getFileSourceImportParams());
            Map<String, Integer> mapping = null;
            if (reader instanceof MappedReader) {
                var mappedReader = (MappedReader) reader;
                mapping = mappedReader.getMapping();
            } else {
                if (oneOnOneImport.getMapping() == null) {
                    throw new ImportServiceException("Mapping should not be null");
                }
                mapping = oneOnOneImport.getMapping();
            }
            OneOnOneImportOperation oneOnOneImportOperation = new OneOnOneImportOperation(importInfo, oneOnOneImport, reader, mapping, this);
            operationsInProgress.put(importInfo.getImportId(), oneOnOneImportOperation);
            CompletableFuture.runAsync(() -> {
                try {
                    oneOnOneImportOperation.execute(); 
                } catch (Exception ex) {
                    logger.error("OneOnOne import error, task: {}.", oneOnOneImportOperation, ex);
                }
            }, executor).handle((res, ex) -> operationsInProgress.remove(importInfo.getImportId()));
            return importInfo.getImportId();
        } catch (Exception ex) {
            logger.error("OneOnOne import error.", ex);
            throw ex;
        }
    }
    
    // Batch one-on-one import: the same steps as importOneOnOne, recorded as
    // ImportType.OneOnOneBatch and run by a OneOnOneBatchImportOperation.
    public int importOneOnOneBatch(OneOnOneBatchImport oneOnOneBatchImport) throws SQLException, IOException, ImportServiceException {        
        try {
            String mappingStr = mapper.writeValueAsString(oneOnOneBatchImport.getMapping());
            Optional<ImportInfo> importInfoOpt = dao.createImport(
                oneOnOneBatchImport.getUserId(), 
                ImportType.OneOnOneBatch, 
                oneOnOneBatchImport.getFileSourceImportParams().getSkip(),
                mappingStr,
                -1);
            if (importInfoOpt.isEmpty()) {
                logger.error("Unknown error. Import is not created.");
                throw new ImportServiceException("Unknown error. Import is not created.");
            }
            ImportInfo importInfo = importInfoOpt.get();
            LineReader reader = sourceReader.getReader(oneOnOneBatchImport.getFileSourceImportParams());
            Map<String, Integer> mapping = null;
            if (reader instanceof MappedReader) {
                var mappedReader = (MappedReader) reader;
                mapping = mappedReader.getMapping();
            } else {
                if (oneOnOneBatchImport.getMapping() == null) {
                    throw new ImportServiceException("Mapping should not be null");
                }
                mapping = oneOnOneBatchImport.getMapping();
            }
            OneOnOneBatchImportOperation oneOnOneBatchImportOperation = new OneOnOneBatchImportOperation(importInfo, oneOnOneBatchImport, reader, mapping, this);
            operationsInProgress.put(importInfo.getImportId(), oneOnOneBatchImportOperation);
            CompletableFuture.runAsync(() -> {
                try {
                    oneOnOneBatchImportOperation.execute(); 
                } catch (Exception ex) {
                    logger.error("OneOnOne batch import error, task: {}.", oneOnOneBatchImportOperation, ex);
                }
            }, executor).handle((res, ex) -> operationsInProgress.remove(importInfo.getImportId()));
            return importInfo.getImportId();
        } catch (Exception ex) {
            logger.error("OneOnOne batch import error.", ex);
            throw ex;
        }
    }
    
    // Asks a running operation to cancel and returns true if one was registered under the id. It
    // returns false for unknown ids and once the operation has finished and been removed. True
    // only means cancel() was called, not that the work has stopped.
    public boolean cancelImport(int importId) {
        ImportOperation importOperation = operationsInProgress.get(importId);
        if (importOperation != null) {
            importOperation.cancel();
            return true;
        }
        return false;
    }
}
