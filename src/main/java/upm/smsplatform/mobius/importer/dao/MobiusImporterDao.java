/*
 * Declares the importer's database operations on top of CommonDao. It covers lookups of hashtags,
 * campaigns, countries, regions, names and permissions, plus queries that return an already
 * executed ResultSetIterator. It also records import bookkeeping and stages imported rows. Staging
 * for campaigns, contacts, number lookups, stop lists, one-on-one searches and one-on-one batches
 * is declared as matching create, copy, move and drop calls, with copy taking rows as a list of
 * Object arrays. The int import id used by these calls and by the status and count updates is the
 * kind of id held in the ImportInfo that createImport returns.
 */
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
 * Some methods here declare no checked exception, for example the String-keyed hashtag lookups,
 * the region lookups, the check methods and tempStopListMove. Callers of those handle no
 * SQLException.
 */
public interface MobiusImporterDao extends CommonDao{

    /**
     * Each hashtag lookup exists with the customer id and with the customer schema. A missing
     * hashtag is reported as an empty Optional.
     */
    Optional<Hashtag> getHashtagById(int customerId, int hashtagId);
    /**
     * The name lookup also takes a countryId, so the same hashtag name is looked up per country as
     * well as per customer.
     */
    Optional<Hashtag> getHashtagByName(int customerId, String name, int countryId);
    Optional<Hashtag> getHashtagById(String customerSchema, int hashtagId);
    Optional<Hashtag> getHashtagByName(String customerSchema, String name, int countryId);

    /**
     * Unlike the hashtag lookups, this declares SQLException, and an absent campaign comes back as
     * an empty Optional.
     */
    Optional<CampaignInfo> getCampaignInfoById(int campaignId) throws SQLException;
    /**
     * random and limit are boxed, so the signature accepts null for either. The query
     * has already run when the iterator is returned, and the iterator must be closed.
     */
    ResultSetIterator getContactsResultSetByHashtagIdSeq(int customerId, int hashtagId, String filterStr, Integer random, Integer limit) throws SQLException, MongoFilterException;
    /**
     * Takes an already parsed MongoFilterItem where the hashtag variant takes a filter string.
     * useParticipants is a boxed Boolean, so null is accepted by the signature. The returned
     * iterator must be closed the same way.
     */
    ResultSetIterator getCampaignContactsResultSetByIdSeq(int campaignId, MongoFilterItem mongoFilter, Integer random, Integer limit, Boolean useParticipants)
            throws SQLException, MongoFilterException;
    /**
     * Takes the same filterStr as getContactsResultSetByHashtagIdSeq, so a size can be asked for
     * with the filter used to stream the contacts. A bad filter can surface as
     * MongoFilterException.
     */
    int getHashtagSize(int customerId, int hashtagId, String filterStr) throws SQLException, MongoFilterException;
    int getLastNameCount(ArrayList<String> lastNames) throws SQLException;
    /**
     * Returns a HashSet, so a phone number found in several of the given campaigns appears once.
     */
    HashSet<String> getCampaignsPhoneNumbers(int[] campaignIds) throws SQLException;

    Optional<NumberLookupTask> getNumberLookupTaskById(int taskId) throws SQLException;
    /**
     * The result is an open ResultSetIterator that the caller closes. random and limit are boxed
     * and accept null, as in the contact queries.
     */
    ResultSetIterator getNumberLookupTaskDataResultSetByIdSeq(int taskId, Map<String, Integer> mapping, MongoFilterItem mongoFilter, Integer random,
                                                              Integer limit) throws SQLException, MongoFilterException;

    /**
     * The result is wrapped in an Optional, so an empty value means no ImportInfo was produced.
     * Its importId keys the later status, count and staging calls.
     */
    Optional<ImportInfo> createImport(int userId, ImportType importType, int importSkip, String mapping, int dstId) throws SQLException;
    /**
     * Declares JsonProcessingException as well as SQLException, so a failure can come from
     * serialising an argument and not only from the database.
     */
    void updateImportStatus(int importId, ImportStatus status, String errorMessage, String[] warnings) throws JsonProcessingException, SQLException;
    /**
     * approximateCost is the only non-integer value. Every other argument is a row or segment
     * count for the same import.
     */
    void updateImportCounts(int importId, int rowsTotal, int rowsSkipped, int rowsInserted,
                            int rowsError, int rowsDuplicated, int totalSegments, double approximateCost) throws JsonProcessingException, SQLException;
    /**
     * Returns every Country keyed by an Integer. Each Country carries its own countryId and a
     * codes list.
     */
    Map<Integer, Country> getCountries() throws SQLException;

    /**
     * Returns an int request id. updateOneOnOneSearchRequest takes a requestId and
     * tempOneOnOneMove a searchRequestId of the same type.
     */
    int createOneOnOneSearchRequest(OneOnOneImport oneOnOneImport, int customerId) throws SQLException;
    void updateOneOnOneSearchRequest(int requestId) throws SQLException;
    /**
     * routeId is boxed, so the signature accepts null for it.
     */
    ArrayList<Long> getOneOnOneVideoProofRequestIds(String phoneNumber, int customerId, LocalDateTime startTs, LocalDateTime endTs, Integer routeId) throws SQLException;

    /**
     * The partitionId in the returned info keys updateCampaignPartition; the temp campaign calls
     * (create, copy, move, drop) are keyed by the import id. The message partition name comes from
     * campaignId.
     */
    Optional<CampaignPartitionInfo> createCampaignPartition(int customerId, int count) throws SQLException;

    /**
     * Takes the partition name separately from the campaign id. The name can be derived with
     * CampaignPartitionInfo.getPartitionName.
     */
    void deleteMessagesByCampaignId(String campaignPartitionName, int campaignId) throws SQLException;
    void createTempCampaign(int importId) throws SQLException;
    void dropTempCampaign(int importId) throws SQLException;
    List<String> getDomains(int customerId, String[] hashtags) throws SQLException;
    void updateCampaignPartition(int partitionId, int count) throws SQLException;
    /**
     * Returns a Campaign directly rather than an Optional, unlike the other single-row lookups.
     */
    Campaign getCampaign(int campaignId) throws SQLException;
    /**
     * Insert and update both declare JsonProcessingException, so a Campaign field may be
     * serialised on write.
     */
    void insertCampaign(Campaign campaign) throws SQLException, JsonProcessingException;
    void updateCampaign(Campaign campaign) throws SQLException, JsonProcessingException;
    /**
     * Paired with saveReplyActions below, which takes the same campaignId and a list of
     * RouteReplyAction.
     */
    void deleteReplyActions(int campaignId) throws SQLException;
    void saveReplyActions(int campaignId, List<RouteReplyAction> replyActions) throws SQLException;
    void updateShortlinkDomainsLastUse(int customerId, String[] domains) throws SQLException;
    /**
     * Rows arrive as Object arrays. IOException is declared alongside SQLException, which is true
     * of every temp copy call here.
     */
    void tempCampaignCopy(int importId, List<Object[]> rows) throws SQLException, IOException;
    /**
     * Returns a CampaignMoveInfo with the inserted, skippedMsg and skippedSms counts.
     * messageStatus is passed in by the caller.
     */
    CampaignMoveInfo tempCampaignMove(int importId, Campaign campaign, int messageStatus) throws SQLException;

    /**
     * hashtagId is boxed, so null is accepted. verticals is a list of ints.
     */
    void updateContactHistory(int importId, int campaignId, int customerId, int countryId, List<Integer> verticals, Integer hashtagId) throws SQLException;

    String createShortLink(int campaignId, int linkPosition, long messageReference) throws SQLException;

    List<FirstName> getFirstNames() throws SQLException;
    void createTempContact(int importId) throws SQLException;
    void dropTempContact(int importId) throws SQLException;
    /**
     * Two overloads: one takes a countryId, one takes no argument. Neither declares a checked
     * exception.
     */
    List<CountryRegion> getRegions(int countryId);
    List<CountryRegion> getRegions();

    void tempContactsCopy(int importId, List<Object[]> rows) throws SQLException, IOException;
    /**
     * Returns a ContactsMoveInfo with the inserted count and the smallest and largest contact id
     * as longs.
     */
    ContactsMoveInfo tempContactsMove(int customerId, List<Integer> hashtagsIds, int countryId, int importId) throws SQLException;

    /**
     * Returns two Integers looked up by importId, in a Touple2.
     */
    Touple2<Integer, Integer> getCustomer(int importId) throws SQLException;

    /**
     * Number lookup staging uses the same import-keyed temp table calls. The move step also takes
     * the taskId from the returned partition info.
     */
    NumberLookupPartitionInfo createNumberLookupPartition(int customerId, int count) throws SQLException;
    void createTempNumberLookup(int importId) throws SQLException;
    void tempNumberLookupCopy(int importId, List<Object[]> rows) throws SQLException, IOException;
    void tempNumberLookupMove(int importId, int taskId) throws SQLException;
    void saveNumberLookupTask(NumberLookupTask lookupTask) throws SQLException;
    void dropTempNumberLookup(int importId) throws SQLException;

    void createTempStopList(int importId) throws SQLException;
    void createTempOneOnOne(int importId) throws SQLException;
    void tempStopListCopy(int importId, List<Object[]> rows) throws SQLException, IOException;
    void tempOneOnOneCopy(int importId, List<Object[]> rows) throws SQLException, IOException;
    void dropTempStopList(int importId) throws SQLException;
    void dropTempOneOnOne(int importId) throws SQLException;
    void tempOneOnOneMove(int importId, int searchRequestId) throws SQLException;
    /**
     * Unlike the other move calls, this returns an int and declares no checked exception.
     */
    int tempStopListMove(int importId, int userId, int customerId, int replyAction, String userComment);
    void setErrorNotCompleted();

    /**
     * An unmatched name yields an empty Optional. getCountryIdByName and getBotFilterProfileId
     * follow the same pattern.
     */
    Optional<Integer> getConnectionIdByName(int customerId, int countryId, String connectionName);

    Optional<Integer> getCountryIdByName(String countryName);
    List<String> getApiCampaignNames(int customerId);
    boolean checkConnectionAndCountry(int customerId, int countryId, int connectionId);

    boolean checkAttachment(int customerId, String attachmentId);

    Optional<CountryCapability> getCountryCapability(int countryId, int connectionId);
    boolean checkBotFilterProfile(int customerId, int botFilterProfileId);
    boolean checkWebUserSmsheartbeatPermissions(int webUserId);
    boolean checkIsGptTemplatesGeneratingEnabled(int customerId);

    boolean checkShortlinkDomains(int customerId, List<String> shortlinkDomainNames);
    boolean checkShortlinkHashTags(int customerId, List<String> shortlinkHashtagNames);

    Optional<Integer> getBotFilterProfileId(int customerId, String botFilterProfileName);

    List<String> getPossibleSrcAddresses(int connectionId, int countryId);

    /**
     * Opens the one-on-one batch flow. Its temp table calls are keyed by importId, and the move
     * takes a batchRequestId.
     */
    OneOnOneBatchPartitionInfo createOneOnOneBatchPartition(int customerId, int count) throws SQLException;
    void createTempOneOnOneBatch(int importId) throws SQLException;
    void tempOneOnOneBatchCopy(int importId, List<Object[]> rows) throws SQLException, IOException;
    void tempOneOnOneBatchMove(int importId, int batchRequestId) throws SQLException;
    /**
     * Takes a campaignId instead of an importId, the only batch call here not keyed by the import.
     */
    void tempOneOnOneBatchFromCampaign(int campaignId, int batchRequestId) throws SQLException;
    void saveOneOnOneBatchRequest(OneOnOneBatchRequest oneOnOneBatchRequest) throws SQLException;
    void dropTempOneOnOneBatch(int importId) throws SQLException;
    /**
     * Takes the same arguments as getVerticalByName: a boolean check against a list of names, then
     * a lookup returning the matching CampaignVertical entries.
     */
    boolean checkVerticals(int customerId, int countryId, List<String> names);
    List<CampaignVertical> getVerticalByName(int customerId, int countryId, List<String> names);
    Map<String, String> getCustomFieldsMapping(int customerId);
    Optional<AiPrompt> getAiPrompt(String promptName);
}
