/*
 * Imports the recipient rows of one campaign and turns them into stored messages. Parallel workers
 * pull lines from one shared reader, normalize and check each phone number, fill a message
 * template from the mapped columns, count its SMS segments and batch the rows into a temporary
 * table for this import. Once every worker has finished, the rows are moved into the campaign
 * partition and may be copied to a one-on-one batch. The campaign is then inserted or updated with
 * its reply actions, and the import status and counts are recorded. Workers share the atomic
 * counters, the duplicate-number set, the boost grouping maps, campaignId and the short link ids
 * on the campaign.
 */
package upm.smsplatform.mobius.importer.operations;

import com.cloudhopper.commons.charset.GSMCharset;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;

import upm.commons.hash.FNV;
import upm.commons.smpp.Smpp;
import upm.simsystem.gsm0340.PduGenerator;
import upm.smsplatform.mobius.commons.entities.CampaignShortLink;
import upm.smsplatform.mobius.commons.template.Template;
import upm.smsplatform.mobius.importer.dao.entities.Campaign;
import upm.smsplatform.mobius.importer.dao.entities.CampaignMoveInfo;
import upm.smsplatform.mobius.importer.dao.entities.CampaignPartitionInfo;
import upm.smsplatform.mobius.importer.dao.entities.Country;
import upm.smsplatform.mobius.importer.dao.entities.CountryRegionCode;
import upm.smsplatform.mobius.importer.dao.entities.ImportInfo;
import upm.smsplatform.mobius.importer.dao.entities.OneOnOneBatchPartitionInfo;
import upm.smsplatform.mobius.importer.dao.entities.OneOnOneBatchRequest;
import upm.smsplatform.mobius.importer.model.CampaignImportParams;
import upm.smsplatform.mobius.commons.entities.CampaignVertical;
import upm.smsplatform.mobius.commons.entities.MessageTemplate;
import upm.smsplatform.mobius.importer.model.source.DatabaseSourceImportParams;
import upm.smsplatform.mobius.importer.services.ImportService;
import upm.smsplatform.mobius.importer.source.readers.LineReader;
import upm.smsplatform.mobius.importer.utils.CountryDetector;
import upm.smsplatform.mobius.importer.utils.ErrorWriter;

public class CampaignImportOperation extends ImportOperation {

    /**
     * Composite key of two longs for the concurrent boost maps. Equality is by value, so two pairs
     * built separately from the same numbers find the same map entry.
     */
    private static class LongPair {
        long first;
        long second;

        public LongPair(long first, long second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            LongPair longPair = (LongPair) o;
            if (first != longPair.first)
                return false;
            return second == longPair.second;
        }

        @Override
        public int hashCode() {
            // Folds each 64-bit value to 32 bits by XOR of its halves, as Long.hashCode does, and
            // combines the two with the usual factor 31. This must stay consistent with equals, or
            // map lookups in the boost grouping would miss.
            int result = (int) (first ^ (first >>> 32));
            result = 31 * result + (int) (second ^ (second >>> 32));
            return result;
        }
    }

    final Logger logger = LogManager.getLogger(CampaignImportOperation.class);
    /**
     * When the campaign's one-on-one mode equals this value, moved rows get status 9 instead of 0
     * and a one-on-one batch is created from them.
     */
    private static final int OneOnOneBatchMode = 2;
    private static final int MessageStatusNew = 0;
    private static final int MessageStatusNewWaitingForOneOnOne = 9;

    // Import parameters
    //
    private final Campaign campaign;
    private final Map<String, Integer> mapping;

    // Import counters
    //
    private final AtomicInteger totalSegments = new AtomicInteger(0);
    private double approximateCost = 0;
    /**
     * Set in execute before any worker starts, then read by the workers and by getShortLinkId.
     */
    private int campaignId;

    // Local processing structures
    //
    private final CampaignImportParams campaignImportParams;
    /**
     * Passed to every Template.replaceURLs call and shared by all workers, so it has to be a
     * concurrent map.
     */
    private final Map<String, Pattern> regexpLinkMap = new ConcurrentHashMap<>();

    public CampaignImportOperation(
            ImportInfo importInfo,
            Campaign campaign,
            LineReader reader,
            ImportService importService
    ) {
        // The import and customer ids come from importInfo; the dao and config come from the
        // service.
        super(
                importInfo.getImportId(), importInfo.getCustomerId(),
                importService, importService.getDao(),
                reader, importService.getConfig()
        );
        this.campaign = campaign;
        this.campaignImportParams = campaign.getImportParams();
        this.mapping = campaign.getMapping();
    }

    @Override
    int getSkip() {
        // The number of leading source lines to skip is derived from the campaign's import params
        // by ImportService.
        return ImportService.getSkip(campaignImportParams);
    }

    @Override
    void tmpDataCopy(int importId, ArrayList<Object[]> readyToInsert)
            throws IOException, SQLException {
        // Target of the inherited batch flush: the rows collected by a worker are copied into this
        // import's temporary table.
        dao.tempCampaignCopy(importId, readyToInsert);
    }

    @Override
    public String toString() {
        return "CampaignImportOperation [importId=" + importId + "]";
    }

    /**
     * Runs the whole import on the caller's thread and reports every outcome through the import
     * status instead of throwing. The finally block drops the temp table, closes the error writer
     * and shuts down the executor, so an instance is meant to run once.
     */
    public void execute() {
        // The first source set wins, in the order phone book, number lookup, campaign. When none
        // is set the value stays null, no row limit applies and the reader is not closed in
        // finally.
        DatabaseSourceImportParams dbSource = null;
        if (campaignImportParams.getPhoneBookSourceImportParams() != null) {
            dbSource = campaignImportParams.getPhoneBookSourceImportParams();
        } else if (campaignImportParams.getNumberLookupSourceImportParams() != null) {
            dbSource = campaignImportParams.getNumberLookupSourceImportParams();
        } else if (campaignImportParams.getCampaignSourceImportParams() != null) {
            dbSource = campaignImportParams.getCampaignSourceImportParams();
        }
        // An effectively final copy, so the worker lambdas and the finally block can capture it.
        DatabaseSourceImportParams databaseSourceImportParams = dbSource;

        try {
            Instant startTs = Instant.now();
            dao.updateImportStatus(importId, ImportStatus.Importing, null, null);

            CountryDetector countryDetector = new CountryDetector(dao);
            ConcurrentHashMap<Integer, Country> countries = countryDetector.getCountries();

            // The campaign country must be one the detector knows. If it isn't, the import ends
            // with Error before any partition or temp table is created.
            Country countryObject = countries.get(campaign.getCountryId());
            if (countryObject == null) {
                logger.error("unknown country");
                dao.updateImportStatus(importId, ImportStatus.Error, "unknown country", null);
                return;
            }

            // A mapping for phone_number is required. address_id is optional and may be null.
            Integer indexPhoneNumber = mapping.get("phone_number");
            if (indexPhoneNumber == null) {
                logger.error("unknown mapping for phone_number");
                dao.updateImportStatus(importId, ImportStatus.Error, "unknown mapping for phone_number", null);
                return;
            }
            Integer indexAddressId = mapping.get("address_id");

            Optional<CampaignPartitionInfo> partitionInfo;
            // A draft that already has an id keeps it, and its partition is the id divided by
            // 1000: id 12345 gives partition 12. The old messages are deleted first so a re-import
            // does not duplicate them.
            if (campaignImportParams.isDraftCampaign() && campaignImportParams.getCurrentCampaignId() != null) {
                // reuse previous id and partition when saving draft campaign
                //
                partitionInfo = Optional.of(new CampaignPartitionInfo(campaignImportParams.getCurrentCampaignId(), campaignImportParams.getCurrentCampaignId() / 1000));
                // remove saved messages from previous campaign
                //
                dao.deleteMessagesByCampaignId(partitionInfo.get().getPartitionName(), campaignImportParams.getCurrentCampaignId());
            } else {
                // get new campaign id and partition info
                //
                partitionInfo = dao.createCampaignPartition(customerId, 0);
            }

            // An empty Optional from createCampaignPartition throws here. The outer catch then
            // sets the Error status with the exception message.
            int partitionId = partitionInfo.get().getPartitionId();
            campaignId = partitionInfo.get().getCampaignId();
            campaign.setCampaignId(campaignId);
            // A new UUID is assigned on every run, even when a draft is saved again under its old
            // id.
            campaign.setCampaignUuid(UUID.randomUUID());

            if (logger.isDebugEnabled())
                logger.debug("Partition: {}, campaign ID: {}", partitionId, campaignId);

            try {
                dao.createTempCampaign(importId);
            } catch (SQLException e) {
                logger.error("cannot create temporary table", e);
                dao.updateImportStatus(importId, ImportStatus.Error, "cannot create temporary table", null);
                return;
            }

            // The error file is named after the import id, so import 42 writes import_42.errors in
            // the configured errors directory.
            Path errorFile = Path.of(
                    importService.getConfig().getImportErrorsDir(),
                    String.format("import_%d.errors", importId)
            );
            if (logger.isDebugEnabled())
                logger.debug("Error file: {}", errorFile.toString());
            errorWriter = new ErrorWriter(errorFile.toFile(), "Line #,Phone number,Error");

            // These maps are shared by all workers for the whole run. The first counts rows per
            // boost hash; the next three track geo groups; the boost map counts rows per link
            // reference; the set holds the numbers already seen.
            ConcurrentHashMap<Long, AtomicLong> hashes = new ConcurrentHashMap<>();
            ConcurrentHashMap<LongPair, AtomicLong> lataCounters = new ConcurrentHashMap<>();
            ConcurrentHashMap<Long, AtomicLong> fullGroupCounters = new ConcurrentHashMap<>();
            ConcurrentHashMap<LongPair, AtomicLong> groupSizes = new ConcurrentHashMap<>();
            ConcurrentHashMap<Integer, AtomicInteger> boostEffectivenessMap = new ConcurrentHashMap<>();
            Set<String> phoneNumbers = ConcurrentHashMap.newKeySet();

            // At least one worker is started, even when the configured thread count is zero or
            // negative.
            ArrayList<CompletableFuture<Void>> futureList = new ArrayList<>(Math.max(1, config.getImportThreadsNumber()));
            for (int i = 0; i < Math.max(1, config.getImportThreadsNumber()); i++) {
                final int workerIndex = i;
                CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                    try {
                        if (logger.isDebugEnabled())
                            logger.debug("(Import ID: {}, Campaign ID: {}): Start campaign import worker {}.", importId, campaignId, workerIndex);

                        // This state is private to one worker, so none of it needs
                        // synchronization.
                        HashMap<String, String> replaceRow = new HashMap<>();
                        ArrayList<Object[]> readyToInsert = new ArrayList<>(InsertBatchSize);
                        // Seeded with 0 and reseeded for each boosted row. For other rows, the
                        // rotation draws continue the worker's sequence, so the result depends on
                        // which lines this worker happened to read.
                        Random rnd = new Random(0);
                        long currentProcessed = 0;
                        LinkedList<String> domains = new LinkedList<>();

                        // Short link domains are gathered only for the "create" type. The explicit
                        // domains come first, followed by the hashtag domains not already listed,
                        // with order kept. Each worker runs its own hashtag query.
                        if ("create".equals(campaign.getShortLinkType())) {
                            /* get link domains */
                            if (campaign.getShortLinkDomains() != null && campaign.getShortLinkDomains().length > 0) {
                                domains.addAll(Arrays.asList(campaign.getShortLinkDomains()));
                            }
                            if (campaign.getShortLinkHashtags() != null && campaign.getShortLinkHashtags().length > 0) {
                                List<String> hashtagDomains = dao.getDomains(customerId, campaign.getShortLinkHashtags());
                                for (String hd : hashtagDomains) {
                                    boolean contain = false;
                                    for (String d : domains) {
                                        if (hd.equals(d)) {
                                            contain = true;
                                            break;
                                        }
                                    }
                                    if (!contain) {
                                        domains.add(hd);
                                    }
                                }
                            }
                        }
                        // Builds the text that is hashed for boost grouping: only the bracketed
                        // placeholders of each template, one line per template, plus [tz] when
                        // scheduling by time zone. For example, "Hi [name], see [url]" becomes
                        // "[name][url]\n", so rows with equal placeholder values hash alike.
                        StringBuilder boostMessageTemplateBuilder = new StringBuilder();
                        boolean include = false;
                        for (MessageTemplate t : campaign.getMessageTemplates()) {
                            for (char r : t.getText().toCharArray()) {
                                if (r == '[') {
                                    include = true;
                                }
                                if (include) {
                                    boostMessageTemplateBuilder.append(r);
                                }
                                if (r == ']') {
                                    include = false;
                                }
                            }
                            if (campaign.isTimezoneBasedSchedule()) {
                                boostMessageTemplateBuilder.append("[tz]");
                            }
                            boostMessageTemplateBuilder.append("\n");
                        }
                        final String boostHashTemplate = boostMessageTemplateBuilder.toString();

                        // A line that throws is logged and counted erroneous; the worker keeps
                        // reading until cancel, the limit or the end of the source. A failed read,
                        // database call or file write ends the worker and fails the import.
                        while (true) {
                            Line line = null;
                            try {
                                if (cancelled)
                                    break;

                                // A line is claimed before it is read, so the limit holds across
                                // all workers. A claim past the limit or past the end of data is
                                // undone. With limit 100, the 101st claim is taken back and that
                                // worker stops.
                                currentProcessed = processed.incrementAndGet();
                                if (databaseSourceImportParams != null
                                        && databaseSourceImportParams.getLimit() != null
                                        && currentProcessed > databaseSourceImportParams.getLimit()
                                ) {
                                    processed.decrementAndGet();
                                    break;
                                }

                                // Read source line
                                //
                                line = readLine();
                                if (line == null) {
                                    processed.decrementAndGet();
                                    break;
                                }

                                if (logger.isTraceEnabled() && currentProcessed % 10000 == 0)
                                    logger.trace(
                                            "(Import ID: {}, Campaign ID: {}, Worker: {}): Processing: {}",
                                            importId,
                                            campaignId,
                                            workerIndex,
                                            currentProcessed
                                    );

                                // Whichever worker claims a multiple of InsertBatchSize writes the
                                // running counts. The duplicated count is included here but not in
                                // the final update after the join.
                                if (currentProcessed % InsertBatchSize == 0) {
                                    dao.updateImportCounts(
                                            importId,
                                            total.get(),
                                            skipped.get(),
                                            0,
                                            erroneous.get(),
                                            duplicated.get(),
                                            totalSegments.get(),
                                            approximateCost
                                    );
                                }

                                StringBuilder phoneNumberBuilder = new StringBuilder();
                                // lineGetString is inherited and reads the mapped column of the
                                // current line.
                                String phoneNumberFieldStr = lineGetString(line.columns, indexPhoneNumber);
                                // The prefix goes into the builder before the cut, so it is never
                                // cut. With prefix "1", cut 2 and field "00555123", the result is
                                // "1555123". A cut longer than the field leaves it empty.
                                if (campaignImportParams.getPhoneAdd() != null)
                                    phoneNumberBuilder.append(campaignImportParams.getPhoneAdd());
                                if (campaignImportParams.getPhoneCut() != null)
                                    phoneNumberFieldStr = StringUtils.substring(phoneNumberFieldStr, campaignImportParams.getPhoneCut());
                                for (char c : phoneNumberFieldStr.toCharArray())
                                    if (Character.isDigit(c))
                                        phoneNumberBuilder.append(c);
                                String phoneNumber = phoneNumberBuilder.toString();
                                // This can only happen when no prefix is set or the prefix is
                                // empty, since any prefix characters are appended before the
                                // digits.
                                if (phoneNumber.isEmpty()) {
                                    erroneous.incrementAndGet();
                                    errorWriter.add(line.number, "", "phone number is required");
                                    continue;
                                }

                                // Duplicates are checked on the normalized digits, so "+1 (555)
                                // 123" and "1555123" count as the same number. Set.add checks
                                // and inserts in one atomic step.
                                if (campaign.isRemoveDuplicatedNumbers()) {
                                    // The set lives for the whole import, so duplicates are caught
                                    // across workers. Which copy is kept depends on thread timing.
                                    if (!phoneNumbers.add(phoneNumber)) {
                                        duplicated.incrementAndGet();
                                        errorWriter.add(line.number, phoneNumber, "duplicated");
                                        continue;
                                    }
                                }

                                // The country is detected from the normalized digits and must
                                // match the campaign's country id, not just any known country.
                                Optional<Country> country = countryDetector.detectCountry(phoneNumber);
                                if (country.isEmpty() || country.get().getCountryId() != campaign.getCountryId()) {
                                    erroneous.incrementAndGet();
                                    errorWriter.add(line.number, phoneNumber, String.format("phone country is not: %s", countryObject.getCountryName()));
                                    continue;
                                }

                                // By default the link reference is the source line number. Boosted
                                // rows replace it with a value derived from their group.
                                int linkReference = (int) line.number;

                                // The map is reused for each row. Clearing it keeps a tz added for
                                // the previous row from carrying over when this row has no tz
                                // column.
                                replaceRow.clear();

                                for (Map.Entry<String, Integer> entry : mapping.entrySet()) {
                                    String key = entry.getKey();
                                    Integer index = entry.getValue();
                                    replaceRow.put(key, lineGetString(line.columns, index));
                                }

                                // A mapped tz column wins. Otherwise the time zone of the region
                                // code is used, then the region's own zone if that is empty. A
                                // number with no region code is counted erroneous.
                                if (campaign.isTimezoneBasedSchedule()) {
                                    if (!replaceRow.containsKey("tz")) {
                                        Optional<CountryRegionCode> regionCode = countryDetector.detectRegionCode(country.get(), phoneNumber);
                                        if (regionCode.isPresent()) {
                                            String tz = regionCode.get().getTz();
                                            if (Strings.isEmpty(tz)) {
                                                tz = regionCode.get().getCountryRegion().getCountryRegionTz();
                                            }
                                            replaceRow.put("tz", tz);
                                        } else {
                                            erroneous.incrementAndGet();
                                            errorWriter.add(line.number, phoneNumber, String.format("cannot determine timezone"));
                                            continue;
                                        }
                                    }
                                }

                                // Rows whose placeholders give the same text share a hash, which
                                // is then shifted by a group number. Every row in a group of
                                // boostGroupSize therefore gets the same seed, link reference,
                                // template and rotation. In the plain path with size 3, rows 0 to
                                // 2 of a hash add 0 and rows 3 to 5 add 1.
                                if(campaign.isBoost()) {
                                    String hashMessage = Template.replaceTemplate(boostHashTemplate, replaceRow, campaign.getDefaults());
                                    long hashSum = FNV.hash64(hashMessage.getBytes());
                                    // Geo path for numbers starting with 1. The six digits after
                                    // the leading 1 are looked up in the configured LATA map, and
                                    // an unknown key gives 0: "15551234567" gives "555123". A
                                    // number shorter than seven digits throws here and the line
                                    // fails.
                                    if(campaign.isShortLinkGeoClickerDetection() && phoneNumber.startsWith("1")) {
                                        String npanxx = phoneNumber.substring(1, 7);
                                        Long lata = config.getNpanxxLataMap().getOrDefault(npanxx, 0L);
                                        LongPair lataKey = new LongPair(hashSum, lata);
                                        // The group number is the larger of the full groups for
                                        // this hash and the rows already placed for this hash in
                                        // this LATA, so two numbers in one LATA land in different
                                        // groups. With size 2: the first row in LATA 5 goes to
                                        // group 0, the next row in LATA 5 goes to group 1, and a
                                        // row in LATA 7 fills group 0.
                                        long nGroup = Math.max(
                                            fullGroupCounters.computeIfAbsent(hashSum, k -> new AtomicLong(0)).get(),
                                            lataCounters.computeIfAbsent(lataKey, k -> new AtomicLong()).get()
                                        );
                                        LongPair groupSizeKey = new LongPair(hashSum, nGroup);
                                        long newGroupSize = groupSizes.computeIfAbsent(groupSizeKey, k -> new AtomicLong(0)).incrementAndGet();
                                        // Each row that brings its group to at least the group
                                        // size raises the full-group count. Later rows of this
                                        // hash then start at the next group number.
                                        if(newGroupSize >= campaign.getBoostGroupSize()) {
                                            fullGroupCounters.get(hashSum).incrementAndGet();
                                        }
                                        lataCounters.get(lataKey).incrementAndGet();
                                        hashSum += nGroup;
                                    } else {
                                        AtomicLong hashCount = hashes.computeIfAbsent(hashSum, k -> new AtomicLong(0));
                                        hashSum += hashCount.getAndIncrement() / campaign.getBoostGroupSize();
                                    }
                                    // The same seed always gives the same reference, in the range
                                    // 0 to 9,999,999. The reseeded generator is also used for the
                                    // rotation and URL steps of this row.
                                    rnd.setSeed(hashSum);
                                    linkReference = rnd.nextInt(10000000);
                                    // Counts rows per link reference. After the join, the average
                                    // of these counts becomes the campaign's average boost group
                                    // size.
                                    boostEffectivenessMap.computeIfAbsent(linkReference, k -> new AtomicInteger(0)).incrementAndGet();
                                }

                                // The template is picked by the reference modulo the template
                                // count: with 3 templates, reference 10 picks index 1.
                                MessageTemplate messageTemplate = campaign.getMessageTemplates().get(linkReference % campaign.getMessageTemplates().size());

                                int indexTemplate = messageTemplate.getId();
                                String message = messageTemplate.getText();

                                if (message.isEmpty()) {
                                    erroneous.incrementAndGet();
                                    errorWriter.add(line.number, "", "message text is required");
                                    continue;
                                }

                                // Placeholders are filled from the row, with campaign defaults for
                                // missing values, before the rotation choices are drawn from rnd.
                                message = Template.replaceTemplate(message, replaceRow, campaign.getDefaults());

                                message = Template.replaceRotate(message, rnd);

                                // Each short link's id is created once, by the first row to reach
                                // it. The URLs in this message are then replaced using the
                                // worker's domain list.
                                if ("create".equals(campaign.getShortLinkType())) {
                                    // create short links
                                    createShortLinksPreviewUrls(linkReference);
                                    message = Template.replaceURLs(message, domains, campaign.getShortLinks(), regexpLinkMap, false, campaign.isShortLinkUseSubdomain(), rnd);
                                }

                                // The segment count is taken from the final text, after every
                                // substitution, since encoding and length depend on it.
                                EncodingInfo encInfo = calculateSegmentsNumber(message, campaign.isMessagePayloadEnabled());
                                totalSegments.addAndGet(encInfo.segments);

                                // The row's mapped values, including any tz found, are stored as
                                // JSON with the message.
                                String replaceRowJson = mapToJsonString(Collections.unmodifiableMap(replaceRow));

                                prepared.incrementAndGet();

                                // The address id is read from the raw column rather than through
                                // lineGetString. A blank value becomes null, and a non-numeric one
                                // throws and fails the line.
                                String addressId = indexAddressId != null ? line.columns[indexAddressId] : null;
                                // The field order must match what tempCampaignCopy writes into the
                                // temporary table.
                                readyToInsert.add(
                                        new Object[]{
                                                campaignId,
                                                StringUtils.isNotBlank(addressId) ? Long.parseLong(addressId) : null,
                                                phoneNumberBuilder.toString(),
                                                message,
                                                encInfo.encoding,
                                                encInfo.segments,
                                                replaceRowJson,
                                                customerId,
                                                campaign.getSrcAddress(),
                                                linkReference,
                                                indexTemplate
                                        }
                                );

                                // With false, the batch is flushed only when full. The final call
                                // with true after the loop flushes whatever is left.
                                checkBatchForFlush(readyToInsert, false);
                            } catch (Exception readException) {
                                // The line is null when the failure happened before it was read,
                                // for example when readLine itself threw.
                                if (line != null)
                                    logger.error("Line (Number: {}) reading error: {}", line.number, line.columns, readException);
                                logger.error("Import (Import ID: {}, Campaign ID: {}) reading error.", importId, campaignId, readException);
                                lineFailed(line, readException);
                            }
                        }
                        checkBatchForFlush(readyToInsert, true);
                    } catch (Exception ex) {
                        logger.error("Import (Import ID: {}, Campaign ID: {}) processing error.", importId, campaignId, ex);
                        // The failure reaches the join below, so the import ends in error.
                        throw workerFailed(ex);
                    }
                }, executor);
                futureList.add(future);
            }
            // All workers must finish before the counters are final and before the temp table is
            // moved. A worker's failure is thrown only once every worker has finished.
            CompletableFuture.allOf(futureList.toArray(new CompletableFuture[0])).join();
            if (!cancelled) {
                if(campaign.isBoost()) {
                    // Averages the rows per distinct link reference: references holding 3, 3 and 2
                    // rows give about 2.67. With no boosted rows the average is absent and the
                    // field is left unchanged.
                    OptionalDouble boostEffectiveness = boostEffectivenessMap.values().stream().mapToInt(AtomicInteger::get).average();
                    if(boostEffectiveness.isPresent()) {
                        campaign.setAvrBoostGroupSize(boostEffectiveness.getAsDouble());
                    }
                }
                logger.info(
                        "(Import ID: {}, Campaign ID: {}): Campaign import complete, Status: total: {}, skipped: {}, prepared: {}, errors: {}",
                        importId,
                        campaignId,
                        total,
                        skipped,
                        prepared,
                        erroneous
                );
            }

            // The writer is closed here, but its last errors are still read for the status updates
            // below.
            errorWriter.close();
            dao.updateImportCounts(
                    importId,
                    total.get(),
                    skipped.get(),
                    0,
                    erroneous.get(),
                    0,
                    totalSegments.get(),
                    approximateCost
            );

            if (cancelled) {
                dao.updateImportStatus(importId, ImportStatus.Cancelled, "cancelled", errorWriter.getLastErrors());
                logger.warn("cancelled");
                return;
            }

            // A run that read lines but prepared none ends with Error, and nothing is moved out of
            // the temp table.
            if (prepared.get() == 0) {
                dao.updateImportStatus(importId, ImportStatus.Error, "there are no valid rows in the import data", errorWriter.getLastErrors());
                logger.error("there are no valid rows in the import data");
                return;
            }

            // The partition record is updated with the total line count before the rows are moved
            // into it.
            dao.updateCampaignPartition(partitionId, total.get());
            boolean oneOnOneBatchMode = campaign.getOneOnOneEnabled() &&
                    campaign.getOneOnOneMode() != null && campaign.getOneOnOneMode() == OneOnOneBatchMode;
            // The move reports how many messages were inserted and how many messages and SMS were
            // skipped. These figures drive the batch and the campaign totals below.
            CampaignMoveInfo campaignMove = dao.tempCampaignMove(importId, campaign,
                    oneOnOneBatchMode ? MessageStatusNewWaitingForOneOnOne : MessageStatusNew
            );
            if (campaign.getVerticals() != null) {
                // update contact history
                dao.updateContactHistory(importId, campaignId, customerId, campaign.getCountryId(),
                        campaign.getVerticals().stream().map(CampaignVertical::getId).toList(), campaign.getHashtagId());
            }

            // The batch partition is sized by the inserted count, and the request is titled like
            // "Campaign 12345: Spring sale".
            if (oneOnOneBatchMode) {
                // copy data to One-On-One batch tables
                //
                OneOnOneBatchPartitionInfo batchPartitionInfo = dao.createOneOnOneBatchPartition(customerId, campaignMove.getInserted());
                dao.tempOneOnOneBatchFromCampaign(campaignId, batchPartitionInfo.getBatchRequestId());
                OneOnOneBatchRequest batchRequest = new OneOnOneBatchRequest(
                        batchPartitionInfo.getBatchRequestId(), customerId, campaign.getWebUserId(),
                        String.format("Campaign %s: %s", campaignId, campaign.getCampaignName()),
                        campaignMove.getInserted(), campaignId
                );
                dao.saveOneOnOneBatchRequest(batchRequest);
            }

            // New SMS are the total segments minus the SMS skipped by the move.
            campaign.setSmsTotal(totalSegments.get());
            campaign.setSmsNew(totalSegments.get() - campaignMove.getSkippedSms());
            campaign.setSmsFailed(campaignMove.getSkippedSms());
            campaign.setMessagesTotal(campaignMove.getInserted());
            campaign.setMessagesFailedTotal(campaignMove.getSkippedMsg());
            // A draft with an existing id is updated and its old reply actions are deleted. Other
            // campaigns are inserted. The current actions are saved in both cases.
            if (campaignImportParams.isDraftCampaign() && campaignImportParams.getCurrentCampaignId() != null) {
                dao.updateCampaign(campaign);
                // delete and save reply actions
                dao.deleteReplyActions(campaignId);
            } else {
                dao.insertCampaign(campaign);
            }
            dao.saveReplyActions(campaignId, campaign.getRouteReplyActions());
            dao.updateShortlinkDomainsLastUse(customerId, campaign.getShortLinkDomains());
            dao.updateImportStatus(importId, ImportStatus.Complete, "", errorWriter.getLastErrors());
            // Failed rows are derived: with total 100, skipped 2 and inserted 90, the failed count
            // written is 8.
            dao.updateImportCounts(importId, total.get(), skipped.get(), campaignMove.getInserted(), total.get() - skipped.get() - campaignMove.getInserted(), 0, totalSegments.get(), approximateCost);
            Instant finishTs = Instant.now();
            logger.info("Import (Import ID: {}, Campaign ID: {}) finished in {}", importId, campaignId, Duration.between(startTs, finishTs).toString());
        } catch (Exception ex) {
            logger.error("Unhandled campaign import error.", ex);
            try {
                dao.updateImportStatus(importId, ImportStatus.Error, ex.getMessage(), null);
            } catch (SQLException | JsonProcessingException e) {
                logger.error("Set import (ID: {}) error status failure.", importId, e);
            }
        } finally {
            try {
                // The reader is closed and cleaned up only for a database source without a limit.
                // Other readers are left open here.
                if (databaseSourceImportParams != null && databaseSourceImportParams.getLimit() == null) {
                    if (reader != null) {
                        reader.close();
                        reader.cleanUp();
                    }
                }
                // Runs on every exit, including the early returns, so the temporary table never
                // outlives the run.
                dao.dropTempCampaign(importId);
            } catch (SQLException ex) {
                logger.error("Cannot drop temp campaign.", ex);
            }
            closeErrorWriter();
            // The executor is shut down here, so this operation cannot start workers again.
            executor.shutdown();
        }
    }

    /**
     * Asks the dao for a link id tied to this campaign, the link's position and the message
     * reference recorded on it.
     */
    private String getShortLinkId(CampaignShortLink link) throws SQLException {
        return dao.createShortLink(campaignId, link.getPosition(), link.getMessageReference());
    }

    /**
     * Double-checked under the campaign lock, so only one worker creates each link id. The
     * position is the link's index in the list, and the reference is that of the row that got
     * there first. Links that already have an id are kept as they are.
     */
    private void createShortLinksPreviewUrls(long messageReference) throws SQLException {
        int pos = 0;
        for (CampaignShortLink link : campaign.getShortLinks()) {
            if (link.getLinkId() == null) {
                synchronized (campaign) {
                    if (link.getLinkId() == null) {
                        link.setPosition(pos);
                        link.setMessageReference(messageReference);
                        link.setLinkId(getShortLinkId(link));
                    }
                }
            }
            pos++;
        }
    }

    private static class EncodingInfo {
        int segments;
        String encoding;
    }

    /**
     * Picks data coding 0 (GSM 7-bit) when the text fits that charset and 8 (UCS-2) otherwise.
     * Segments are counted by generating the user data parts. In message payload mode the count is
     * always 1. A generator error returns null.
     */
    private EncodingInfo calculateSegmentsNumber(String message, boolean messagePayload) {
        // GSM 7-bit when representable, otherwise UCS-2
        boolean can = GSMCharset.canRepresent(message);
        byte dataCoding = 0;
        if (!can) {
            dataCoding = 8;
        }

        // calculate number of segments
        //
        int segmentsNumber = 1;
        if (!messagePayload) {
            List<PduGenerator.UserData> segmentsList;
            try {
                if (dataCoding == 0)
                    segmentsList = PduGenerator.generateGsm7UserData(0, message, false);
                else
                    segmentsList = PduGenerator.generateUcs2UserData(0, message);
            } catch (PduGenerator.PduGeneratorException ex) {
                logger.error("Cannot generate user data.", ex);
                return null;
            }
            segmentsNumber = segmentsList.size();
        }
        byte dataCodingValue = dataCoding;
        int segmentsCount = segmentsNumber;
        // The values are copied into effectively final locals because the anonymous subclass's
        // initializer block captures them.
        return new EncodingInfo() {{
            segments = segmentsCount;
            encoding = Smpp.getEncodingName(dataCodingValue);
        }};
    }

    /**
     * Each value is added as a POJO node and the object is written pretty-printed, with a new
     * ObjectMapper created on every call.
     */
    private String mapToJsonString(Map<String, Object> data) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode object = mapper.createObjectNode();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            object.putPOJO(entry.getKey(), entry.getValue());
        }
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
    }
}
