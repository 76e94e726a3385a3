package upm.smsplatform.mobius.importer.dao;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import upm.commons.jdbc.CommonDao;
import upm.commons.touple.Touple2;
import upm.smsplatform.mobius.commons.entities.AiPrompt;
import upm.smsplatform.mobius.commons.entities.CampaignVertical;
import upm.smsplatform.mobius.commons.entities.CountryCapability;
import upm.smsplatform.mobius.commons.utils.MongoFilter.MongoFilterException;
import upm.smsplatform.mobius.commons.utils.MongoFilter.MongoFilterItem;
import upm.smsplatform.mobius.importer.dao.entities.Campaign;
import upm.smsplatform.mobius.importer.dao.entities.CampaignInfo;
import upm.smsplatform.mobius.importer.dao.entities.CampaignMoveInfo;
import upm.smsplatform.mobius.importer.dao.entities.CampaignPartitionInfo;
import upm.smsplatform.mobius.importer.dao.entities.ContactsMoveInfo;
import upm.smsplatform.mobius.importer.dao.entities.Country;
import upm.smsplatform.mobius.importer.dao.entities.CountryRegion;
import upm.smsplatform.mobius.importer.dao.entities.FirstName;
import upm.smsplatform.mobius.importer.dao.entities.Hashtag;
import upm.smsplatform.mobius.importer.dao.entities.ImportInfo;
import upm.smsplatform.mobius.importer.dao.entities.NumberLookupPartitionInfo;
import upm.smsplatform.mobius.importer.dao.entities.NumberLookupTask;
import upm.smsplatform.mobius.importer.dao.entities.OneOnOneBatchPartitionInfo;
import upm.smsplatform.mobius.importer.dao.entities.OneOnOneBatchRequest;
import upm.smsplatform.mobius.importer.model.OneOnOneImport;
import upm.smsplatform.mobius.importer.model.RouteReplyAction;
import upm.smsplatform.mobius.importer.operations.ImportStatus;
import upm.smsplatform.mobius.importer.operations.ImportType;

/**
 * Data access for the importer. Every method that returns a ResultSetIterator hands back an open
 * statement and connection, so the caller must close the iterator to release them.
 */
public interface MobiusImporterDao extends CommonDao{

    /**
     * Each hashtag lookup exists with customerId as an int and as a String. A missing hashtag is
     * reported as an empty Optional.
     */
    Optional<Hashtag> getHashtagById(int customerId, int listId);
    Optional<Hashtag> getHashtagByName(int customerId, String name, int countryId);
    Optional<Hashtag> getHashtagById(String customerId, int listId);
    Optional<Hashtag> getHashtagByName(String customerId, String name, int countryId);

    Optional<CampaignInfo> getCampaignInfoById(int campaignId) throws SQLException;
    /**
     * samplePercent and maxRecords are boxed, so the signature accepts null for either. The query
     * has already run when the iterator is returned, and the iterator must be closed.
     */
    ResultSetIterator getContactsResultSetByHashtagIdSeq(int customerId, int listId, String sequence, Integer samplePercent, Integer maxRecords) throws SQLException, MongoFilterException;
    /**
     * Same iterator contract, keyed by campaign and narrowed by a Mongo-style filter item. Filter
     * problems surface as MongoFilterException.
     */
    ResultSetIterator getCampaignContactsResultSetByIdSeq(int campaignId, MongoFilterItem mongoFilter, Integer samplePercent, Integer maxRecords, Boolean skipCampaignContactStatuses)
            throws SQLException, MongoFilterException;
    int getHashtagSize(int customerId, int hashtagId, String seq) throws SQLException, MongoFilterException;
    int getLastNameCount(ArrayList<String> lastNames) throws SQLException;
    HashSet<String> getCampaignsPhoneNumbers(int[] campaignIds) throws SQLException;

    Optional<NumberLookupTask> getNumberLookupTaskById(int taskId) throws SQLException;
    /**
     * Same iterator contract for number lookup task data: close the iterator once reading is done.
     */
    ResultSetIterator getNumberLookupTaskDataResultSetByIdSeq(int taskId, Map<String, Integer> jsonFieldTypesDict, MongoFilterItem mongoFilter, Integer samplePercent,
                                                              Integer maxRecords) throws SQLException, MongoFilterException;

    /**
     * The import id in the returned ImportInfo is the key for the later updateImportStatus and
     * updateImportCounts calls.
     */
    Optional<ImportInfo> createImport(int customerId, ImportType importType, int sourceId, String fileFormat, int fileRecordsCnt) throws SQLException;
    void updateImportStatus(int importId, ImportStatus status, String errorMessage, String[] warnings) throws JsonProcessingException, SQLException;
    /**
     * numberLookupCost is the only non-integer value. Every other argument is a row or number
     * count for the same import.
     */
    void updateImportCounts(int importId, int rowsTotal, int rowsImported, int numbersFiltered,
                            int numbersOptout, int rowsDuplicated, int numbersBad, double numberLookupCost) throws JsonProcessingException, SQLException;
    Map<Integer, Country> getCountries() throws SQLException;

    int createOneOnOneSearchRequest(OneOnOneImport oneOnOneImport, int customerId) throws SQLException;
    void updateOneOnOneSearchRequest(int requestId) throws SQLException;
    /**
     * requestsPerCycle is boxed, so the signature accepts null for it.
     */
    ArrayList<Long> getOneOnOneVideoProofRequestIds(String sessionKey, int customerId, LocalDateTime remoteLastAdded, LocalDateTime dateUntil, Integer requestsPerCycle) throws SQLException;

    /**
     * The partitionId in the returned info keys the temp campaign calls (create, copy, move,
     * drop). The message partition name comes from campaignId.
     */
    Optional<CampaignPartitionInfo> createCampaignPartition(int campaignId, int partitionsTotal) throws SQLException;

    void deleteMessagesByCampaignId(String campaignPartitionName, int campaignId) throws SQLException;
    void createTempCampaign(int partitionId) throws SQLException;
    void dropTempCampaign(int partitionId) throws SQLException;
    List<String> getDomains(int customerId, String[] domains) throws SQLException;
    void updateCampaignPartition(int campaignId, int partitionsTotal) throws SQLException;
    Campaign getCampaign(int campaignId) throws SQLException;
    void insertCampaign(Campaign campaign) throws SQLException, JsonProcessingException;
    void updateCampaign(Campaign campaign) throws SQLException, JsonProcessingException;
    void deleteReplyActions(int campaignId) throws SQLException;
    void saveReplyActions(int campaignId, List<RouteReplyAction> replyActions) throws SQLException;
    void updateShortlinkDomainsLastUse(int customerId, String[] domains) throws SQLException;
    void tempCampaignCopy(int partitionId, List<Object[]> dataArray) throws SQLException, IOException;
    /**
     * Reports how many rows were inserted and how many messages and SMS were skipped.
     */
    CampaignMoveInfo tempCampaignMove(int partitionId, Campaign campaign, int useGsmAlphabetCnt) throws SQLException;

    void updateContactHistory(int customerId, int userId, int contactId, int contactsPreviouslyUsed, List<Integer> countryIds, Integer hasPermission) throws SQLException;

    String createShortLink(int customerId, int campaignId, long oneOnOneRequestId) throws SQLException;

    List<FirstName> getFirstNames() throws SQLException;
    void createTempContact(int mobiusUserId) throws SQLException;
    void dropTempContact(int mobiusUserId) throws SQLException;
    List<CountryRegion> getRegions(int countryId);
    List<CountryRegion> getRegions();

    void tempContactsCopy(int mobiusUserId, List<Object[]> dataArray) throws SQLException, IOException;
    /**
     * Returns the inserted count and the lowest and highest contact ids, which are held as longs.
     */
    ContactsMoveInfo tempContactsMove(int mobiusUserId, List<Integer> fields, int phonesTotal, int customerId) throws SQLException;

    Touple2<Integer, Integer> getCustomer(int customerId) throws SQLException;

    /**
     * Number lookup staging uses the same partition-keyed calls. The move step takes taskId and
     * partitionsTotal rather than a single partition.
     */
    NumberLookupPartitionInfo createNumberLookupPartition(int taskId, int partitionsTotal) throws SQLException;
    void createTempNumberLookup(int partitionId) throws SQLException;
    void tempNumberLookupCopy(int partitionId, List<Object[]> dataArray) throws SQLException, IOException;
    void tempNumberLookupMove(int taskId, int partitionsTotal) throws SQLException;
    void saveNumberLookupTask(NumberLookupTask lookupTask) throws SQLException;
    void dropTempNumberLookup(int partitionId) throws SQLException;

    void createTempStopList(int partitionId) throws SQLException;
    void createTempOneOnOne(int partitionId) throws SQLException;
    void tempStopListCopy(int partitionId, List<Object[]> dataArray) throws SQLException, IOException;
    void tempOneOnOneCopy(int partitionId, List<Object[]> dataArray) throws SQLException, IOException;
    void dropTempStopList(int partitionId) throws SQLException;
    void dropTempOneOnOne(int partitionId) throws SQLException;
    void tempOneOnOneMove(int partitionId, int customerId) throws SQLException;
    /**
     * Unlike the other stop-list methods, this one declares no checked exceptions and returns an
     * int.
     */
    int tempStopListMove(int customerId, int importId, int partitionId, int customerIgnoreOwnStopList, String campaignName);
    void setErrorNotCompleted();

    /**
     * From here on, lookups and checks declare no checked exceptions. They report results through
     * Optional or boolean.
     */
    Optional<Integer> getConnectionIdByName(int customerId, int countryId, String connectionName);

    Optional<Integer> getCountryIdByName(String countryName);
    List<String> getApiCampaignNames(int customerId);
    boolean checkConnectionAndCountry(int customerId, int connectionId, int countryId);

    boolean checkAttachment(int customerId, String name);

    Optional<CountryCapability> getCountryCapability(int countryId, int customerId);
    boolean checkBotFilterProfile(int customerId, int botFilterProfileId);
    boolean checkWebUserSmsheartbeatPermissions(int customerId);
    boolean checkIsGptTemplatesGeneratingEnabled(int customerId);

    boolean checkShortlinkDomains(int customerId, List<String> shortlinkDomainNames);
    boolean checkShortlinkHashTags(int customerId, List<String> shortlinkHashtagNames);

    Optional<Integer> getBotFilterProfileId(int customerId, String botFilterProfileName);

    List<String> getPossibleSrcAddresses(int customerId, int countryId);

    /**
     * One-on-one batch staging follows the same partition pattern. tempOneOnOneBatchFromCampaign
     * takes a campaignId instead of copied rows.
     */
    OneOnOneBatchPartitionInfo createOneOnOneBatchPartition(int requestId, int partitionsTotal) throws SQLException;
    void createTempOneOnOneBatch(int partitionId) throws SQLException;
    void tempOneOnOneBatchCopy(int partitionId, List<Object[]> dataArray) throws SQLException, IOException;
    void tempOneOnOneBatchMove(int requestId, int partitionsTotal) throws SQLException;
    void tempOneOnOneBatchFromCampaign(int requestId, int campaignId) throws SQLException;
    void saveOneOnOneBatchRequest(OneOnOneBatchRequest oneOnOneBatchRequest) throws SQLException;
    void dropTempOneOnOneBatch(int partitionId) throws SQLException;
    boolean checkVerticals(int customerId, int countryId, List<String> names);
    List<CampaignVertical> getVerticalByName(int countryId, int customerId, List<String> names);
    Map<String, String> getCustomFieldsMapping(int customerId);
    Optional<AiPrompt> getAiPrompt(String promptName);
}
