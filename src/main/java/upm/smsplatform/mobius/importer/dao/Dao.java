/*
 * Declares the data-access contract the importer works through: lookups of phone books, campaigns,
 * lookup tasks and reference data; creation of import records and updates to their status and
 * counts; validation checks; and staging families keyed by an int partitionId. Staging methods
 * take rows as List<Object[]>, where each array is one row. Those copy methods declare IOException
 * alongside SQLException, so a stream failure is kept apart from a database error. Callers see
 * absence either as an empty Optional or as a false check result, depending on the method.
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
import upm.smsplatform.mobius.commons.entities.CountryCapability;
import upm.smsplatform.mobius.commons.utils.MongoFilter;
import upm.smsplatform.mobius.importer.dao.entities.Campaign;
import upm.smsplatform.mobius.importer.dao.entities.CampaignInfo;
import upm.smsplatform.mobius.importer.dao.entities.CampaignMoveInfo;
import upm.smsplatform.mobius.importer.dao.entities.CampaignPartitionInfo;
import upm.smsplatform.mobius.importer.dao.entities.ContactsMoveInfo;
import upm.smsplatform.mobius.importer.dao.entities.Country;
import upm.smsplatform.mobius.importer.dao.entities.CountryRegion;
import upm.smsplatform.mobius.importer.dao.entities.FirstName;
import upm.smsplatform.mobius.importer.dao.entities.ImportInfo;
import upm.smsplatform.mobius.importer.dao.entities.NumberLookupPartitionInfo;
import upm.smsplatform.mobius.importer.dao.entities.NumberLookupTask;
import upm.smsplatform.mobius.importer.dao.entities.OneOnOneBatchPartitionInfo;
import upm.smsplatform.mobius.importer.dao.entities.OneOnOneBatchRequest;
import upm.smsplatform.mobius.importer.dao.entities.PhoneBook;
import upm.smsplatform.mobius.importer.model.OneOnOneImport;
import upm.smsplatform.mobius.importer.model.RouteReplyAction;
import upm.smsplatform.mobius.importer.operations.ImportStatus;
import upm.smsplatform.mobius.importer.operations.ImportType;

/**
 * Extending CommonDao means any Dao reference also exposes the inherited operations, so an
 * implementation must supply both sets.
 */
public interface Dao extends CommonDao {
    Optional<PhoneBook> getPhoneBookById(int phoneBookId);
    Optional<PhoneBook> getPhoneBookByName(int customerId, String name);
    Optional<CampaignInfo> getCampaignInfoById(int campaignInfoId) throws SQLException;
    /**
     * fromContactId is a plain int while regionId and mnc are boxed, so null is a legal argument
     * only for those two. MongoFilterException is declared beside SQLException, so a filter
     * failure reaches the caller as its own checked exception.
     */
    ResultSetIterator getContactsResultSetByPhonebookAndContactIdSeq(int customerId, int phoneBookId, int fromContactId,
                                                                     String dstAddress, Integer regionId, Integer mnc) throws SQLException, MongoFilter.MongoFilterException;
    /**
     * Every paging argument (filter, fromId, limit, ascending) is boxed, so a caller may pass null
     * for any of them; paging starts from an id here, not from an offset.
     */
    ResultSetIterator getCampaignContactsResultSetByIdSeq(int campaignId, MongoFilter.MongoFilterItem filter,
                                                          Integer fromId, Integer limit, Boolean ascending) throws SQLException, MongoFilter.MongoFilterException;
    Optional<NumberLookupTask> getNumberLookupTaskById(int taskId) throws SQLException;
    /**
     * Unlike the campaign variant above, this one pages by offset and also takes a column mapping
     * from name to integer.
     */
    ResultSetIterator getNumberLookupTaskDataResultSetByIdSeq(int taskId, Map<String,Integer> mapping, MongoFilter.MongoFilterItem filter, Integer offset, Integer limit) throws SQLException, MongoFilter.MongoFilterException;

    /**
     * Returns an Optional, so a creation can yield nothing without throwing; callers must check it
     * before using the import id.
     */
    Optional<ImportInfo> createImport(int customerId, ImportType importType, int userId, String fileName, int fileSize) throws SQLException;
    /**
     * JsonProcessingException is declared, so a failure to encode reason or warnings comes back
     * separately from a database error.
     */
    void updateImportStatus(int importId, ImportStatus importStatus, String reason, String[] warnings) throws JsonProcessingException, SQLException;
    /**
     * completedPct is a double, while every other count is an int.
     */
    void updateImportCounts(int importId, int numRows, int numSuccess, int numErrors, int numWarnings, int numDuplicates, int numLandlines, double completedPct) throws JsonProcessingException, SQLException;
    Map<Integer, Country> getCountries() throws SQLException;

    /**
     * Returns the new request id as a bare int, which is the value updateOneOnOneSearchRequest
     * later takes.
     */
    int createOneOnOneSearchRequest(OneOnOneImport oneOnOneImport, int customerId) throws SQLException;
    void updateOneOnOneSearchRequest(int requestId) throws SQLException;
    /**
     * duration is boxed, so null is allowed; the result is a concrete ArrayList of long ids.
     */
    ArrayList<Long> getOneOnOneVideoProofRequestIds(String phoneNumber, int connectionId, LocalDateTime fromDate, LocalDateTime toDate, Integer duration) throws SQLException;
    /**
     * Returns an Optional, whereas the number-lookup and one-on-one batch partition creators
     * return their info directly.
     */
    Optional<CampaignPartitionInfo> createCampaignPartition(int customerId, int userId) throws SQLException;
    void deleteMessagesByCampaignId(String partitionName, int campaignId) throws SQLException;
    /**
     * Campaign staging methods share the partitionId obtained from partition creation; create,
     * copy, move and drop must all use the same value.
     */
    void createTempCampaign(int partitionId) throws SQLException;
    void dropTempCampaign(int partitionId) throws SQLException;
    List<String> getDomains(int connectionId, String[] contents) throws SQLException;
    void updateCampaignPartition(int partitionId, int campaignId) throws SQLException;
    void insertCampaign(Campaign campaign) throws SQLException, JsonProcessingException;
    void updateCampaign(Campaign campaign) throws SQLException, JsonProcessingException;
    void deleteReplyActions(int campaignId) throws SQLException;
    void saveReplyActions(int campaignId, List<RouteReplyAction> actions) throws SQLException;
    void updateShortlinkDomainsLastUse(int customerId, String[] shortlinkDomains) throws SQLException;
    void tempCampaignCopy(int partitionId, List<Object[]> recipients) throws SQLException, IOException;
    /**
     * Unlike most move methods, this one returns a result object and needs the full Campaign and
     * the customer id.
     */
    CampaignMoveInfo tempCampaignMove(int partitionId, Campaign campaign, int customerId) throws SQLException;
    void updateContactHistory(int contactPartitionId, long phoneBookContactId, int campaignId) throws SQLException;
    String createShortLink(int partitionId, int shortlinkDomainId, long shortlinkId) throws SQLException;
    List<FirstName> getFirstNames() throws SQLException;

    void createTempContact(int partitionId) throws SQLException;
    void dropTempContact(int partitionId) throws SQLException;
    /**
     * There are two overloads: one scoped to a partition and one with no argument. Neither
     * declares a checked exception.
     */
    List<CountryRegion> getRegions(int partitionId);
    List<CountryRegion> getRegions();
    void tempPhoneBookCopy(int partitionId, List<Object[]> recipients) throws SQLException, IOException;
    ContactsMoveInfo tempContactMove(int partitionId, int phoneBookId) throws SQLException;

    /**
     * Returns a two-value tuple of Integers for the given campaign.
     */
    Touple2<Integer, Integer> getCustomer(int campaignId) throws SQLException;
    /**
     * Number-lookup staging follows the same partitionId pattern: create, copy, move into a task,
     * then drop.
     */
    NumberLookupPartitionInfo createNumberLookupPartition(int connectionId, int userId) throws SQLException;
    void createTempNumberLookup(int partitionId) throws SQLException;
    void tempNumberLookupCopy(int partitionId, List<Object[]> data) throws SQLException, IOException;
    void tempNumberLookupMove(int partitionId, int taskId) throws SQLException;
    void saveNumberLookupTask(NumberLookupTask task) throws SQLException;
    void dropTempNumberLookup(int partitionId) throws SQLException;

    /**
     * The stop-list and one-on-one staging methods are declared together and share the partitionId
     * convention.
     */
    void createTempStopList(int partitionId) throws SQLException;
    void createTempOneOnOne(int partitionId) throws SQLException;
    void tempStopListCopy(int partitionId, List<Object[]> recipients) throws SQLException, IOException;
    void tempOneOnOneCopy(int partitionId, List<Object[]> recipients) throws SQLException, IOException;
    void dropTempStopList(int partitionId) throws SQLException;
    void dropTempOneOnOne(int partitionId) throws SQLException;
    void tempOneOnOneMove(int partitionId, int connectionId) throws SQLException;
    /**
     * This is the only move method that returns an int and declares no checked exception, so SQL
     * failures cannot surface here as SQLException.
     */
    int tempStopListMove(int partitionId, int connectionId, int userId, int importId, String fileName);

    /**
     * Takes no arguments and declares no exceptions, so any failure inside must be handled or
     * rethrown unchecked.
     */
    void setErrorNotCompleted();

    /**
     * Declares MongoFilterException, so a filter can fail even though none is passed in directly.
     */
    int getAddressBookSize(int partitionId, int countryId, int connectionId, String remoteSrcAddr) throws SQLException, MongoFilter.MongoFilterException;
    int getLastNameCount(ArrayList<String> lastNames) throws SQLException;
    HashSet<String> getCampaignsPhoneNumbers(int[] contactPartitionIds) throws SQLException;
    Campaign getCampaign(int campaignId) throws SQLException, JsonProcessingException;

    /**
     * None of the lookups and checks from here on declare checked exceptions. Absence comes back
     * as an empty Optional and a failed validation as false.
     */
    Optional<Integer> getConnectionIdByName(int customerId, int connectionType, String srcAddr);
    Optional<Integer> getCountryIdByName(String iso2Code);
    List<String> getApiCampaignNames(int customerId);
    boolean checkConnectionAndCountry(int connectionId, int countryId, int bulkCountRecipients);
    boolean checkAttachment(int campaignId, String imageTypes);
    Optional<CountryCapability> getCountryCapability(int countryId, int connectionId);
    boolean checkBotFilterProfile(int customerId, int botfilterProfileId);
    boolean checkWebUserSmsheartbeatPermissions(int userId);
    boolean checkIsGptTemplatesGeneratingEnabled(int customerId);
    boolean checkShortlinkDomains(int countryId, List<String> shortLinkDomainsList);
    boolean checkShortlinkHashTags(int tenantId, List<String> allHashTagsList);
    Optional<Integer> getBotFilterProfileId(int connectionId, String srcProfileName);
    List<String> getPossibleSrcAddresses(int connectionId, int connectionType);

    /**
     * The one-on-one batch staging set follows the same create, copy, move, drop pattern. It can
     * also be filled from an existing campaign by batch request id.
     */
    OneOnOneBatchPartitionInfo createOneOnOneBatchPartition(int customerId, int userId) throws SQLException;
    void createTempOneOnOneBatch(int partitionId) throws SQLException;
    void tempOneOnOneBatchCopy(int partitionId, List<Object[]> recipients) throws SQLException, IOException;
    void tempOneOnOneBatchMove(int partitionId, int connectionId) throws SQLException;
    void tempOneOnOneBatchFromCampaign(int batchRequestId, int campaignId) throws SQLException;
    void saveOneOnOneBatchRequest(OneOnOneBatchRequest request) throws SQLException;
    void dropTempOneOnOneBatch(int partitionId) throws SQLException;
}
