/*
 * Runs one stop-list import. It checks the requested countries and the phone-number column
 * mapping, then starts one worker per configured thread. Each worker pulls lines from the shared
 * reader and reduces each phone number to digits. Empty, repeated and out-of-country numbers go to
 * the error file, and the rest are batched into the temporary stop-list table. The workers share
 * the line reader, the inherited counters, the cancelled flag and one concurrent map of numbers
 * already seen. Once every worker has finished, the counts are written; unless the run was
 * cancelled or produced no valid rows, the temp rows are then moved into the stop list and the
 * import is marked complete, and a finally block releases the temp table, reader, error writer and
 * thread pool.
 */
package upm.smsplatform.mobius.importer.operations;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.commons.touple.Touple2;
import upm.smsplatform.mobius.importer.config.Configuration;
import upm.smsplatform.mobius.importer.dao.MobiusImporterDao;
import upm.smsplatform.mobius.importer.dao.entities.Country;
import upm.smsplatform.mobius.importer.dao.entities.ImportInfo;
import upm.smsplatform.mobius.importer.model.StopListImport;
import upm.smsplatform.mobius.importer.services.ImportService;
import upm.smsplatform.mobius.importer.source.readers.LineReader;
import upm.smsplatform.mobius.importer.utils.CountryDetector;
import upm.smsplatform.mobius.importer.utils.ErrorWriter;

public class StopListImportOperation extends ImportOperation {

    final Logger logger = LogManager.getLogger(StopListImportOperation.class);
    /**
     * Capacity each worker's batch list is created with; processed counts that are an exact
     * multiple of it, such as 100000 or 200000, also trigger an interim count update in the
     * database.
     */
    private final static int InsertBatchSize = 100000;
    /**
     * Passed unchanged to tempStopListMove together with the user, customer and comment when temp
     * rows are moved into the stop list.
     */
    private static final int ReplyActionStart = 2;
    private final StopListImport stopListImport;
    private final Map<String, Integer> mapping;
    private final LineReader reader;
    private final MobiusImporterDao dao;
    private final Configuration config;
    private final ExecutorService executor;
    /**
     * Shared by all workers; incremented only when a number was already claimed in the run's
     * seen-number map.
     */
    private final AtomicInteger duplicated = new AtomicInteger(0);
    /**
     * Country IDs a detected number must belong to; filled once in execute before any worker
     * starts and only read by the workers afterwards, and never cleared.
     */
    private final ArrayList<Integer> countryIds = new ArrayList<>();

    public StopListImportOperation(
            ImportInfo importInfo,
            StopListImport stopListImport,
            LineReader reader,
            Map<String, Integer> mapping,
            ImportService importService) {
        super(importInfo.getImportId(),
                importInfo.getCustomerId(),
                importService,
                importService.getDao(),
                reader,
                importService.getConfig());
        this.stopListImport = stopListImport;
        this.mapping = mapping;
        this.reader = reader;
        this.dao = importService.getDao();
        this.config = importService.getConfig();
        // One pool per operation, sized exactly like the worker loop in execute so every worker
        // gets its own thread, with at least one thread even if the configured number is zero or
        // negative; execute shuts it down at the end, so a second run on the same instance would
        // have its tasks rejected.
        this.executor = Executors.newFixedThreadPool(Math.max(1, config.getImportThreadsNumber()));
    }

    @Override
    public String toString() {
        return "StopListImportOperation [importId=" + importId + "]";
    }

    @Override
    int getSkip() {
        // Supplies the skip count from this import's file source parameters.
        return stopListImport.getFileSourceImportParams().getSkip();
    }

    @Override
    void tmpDataCopy(int importId, ArrayList<Object[]> readyToInsert) throws IOException, SQLException {
        // Writes one batch of {phone number, country ID} rows, the shape the workers build, to
        // this import's temporary stop-list table.
        dao.tempStopListCopy(importId, readyToInsert);
    }

    public void execute() {
        try {
            Instant startTs = Instant.now();
            // Set before any validation, so each early error return below overwrites this status
            // with Error.
            dao.updateImportStatus(importId, ImportStatus.Importing, null, null);
            // Built once from the DAO and captured by every worker for all number lookups.
            var countryDetector = new CountryDetector(dao);
            var countries = countryDetector.getCountries();
            var countryObject = countries.get(stopListImport.getCountryId());

            Integer[] countryImportIds = stopListImport.getCountryIds();

            // Accepted countries are the single country ID when the detector knows it, plus every
            // ID from the extra list, added without checking; an unknown single ID with extra IDs
            // [5, 7] gives [5, 7], while an unknown single ID and no extra list gives an empty
            // list and the import fails.
            if (countryObject != null) {
                countryIds.add(stopListImport.getCountryId());
            }
            if (countryImportIds != null) {
                countryIds.addAll(Arrays.asList(countryImportIds));
            }
            if (countryObject == null && countryIds.isEmpty()) {
                var error = "unknown country";
                logger.error(error);
                dao.updateImportStatus(importId, ImportStatus.Error, error, null);
                return;
            }
            // get mapping
            Integer indexPhoneNumber = mapping.get("phone_number");
            // The mapping gives the phone number's column index within each line; without it no
            // row can be processed, so the import ends here.
            if (indexPhoneNumber == null) {
                var error = "unknown mapping for phone_number";
                logger.error(error);
                dao.updateImportStatus(importId, ImportStatus.Error, error, null);
                return;
            }

            // create temporary table for stop list import
            var item = dao.getCustomer(importId);
            // The customer lookup yields the customer ID first and the user ID second; both are
            // used only by the final move.
            var customerId = item.getFirst();
            var userId = item.getSecond();
            // The temp table has to exist before the workers start, because batches are copied
            // into it while reading; the finally block drops it.
            dao.createTempStopList(importId);
            // Same import_<id>.errors name under the configured errors directory that the REST
            // error download reads, so import 42 writes import_42.errors.
            var errorFile = Path.of(
                    importService.getConfig().getImportErrorsDir(),
                    String.format("import_%d.errors", importId)
            );
            if (logger.isDebugEnabled()) {
                logger.debug("Error file: {}", errorFile.toString());
            }
            // Header row of the error file; every entry after it holds the line number, the
            // normalised number (empty when there is none) and the reason.
            errorWriter = new ErrorWriter(errorFile.toFile(), "Line #,Phone number,Error");
            // Seen-number set shared by all workers; putIfAbsent lets only the first worker to
            // claim a number go on, so each distinct number is prepared at most once per run.
            var phoneNumbers = new ConcurrentHashMap<String, String>();

            var futureList = new ArrayList<CompletableFuture<Void>>(Math.max(1, config.getImportThreadsNumber()));
            // Process loop
            for (var i = 0; i < Math.max(1, config.getImportThreadsNumber()); i++) {
                final var workerId = i;
                CompletableFuture<Void> future = CompletableFuture.runAsync(
                        () -> {
                            try {
                                if (logger.isDebugEnabled()) {
                                    logger.debug(
                                            "(Import ID: {}, Country ID: {}): Start stop list import worker {}.",
                                            importId,
                                            stopListImport.getCountryId(),
                                            workerId);
                                }
                                // Each worker has its own batch list; only the seen-number map,
                                // the country list and the counters are shared.
                                var readyToInsert = new ArrayList<Object[]>(InsertBatchSize);
                                while (true) {
                                    Line line = null;
                                    try {
                                        // Checked before each read, so a worker stops after its
                                        // current line; rows already batched still go through the
                                        // final flush after the loop.
                                        if (cancelled) {
                                            break;
                                        }
                                        line = readLine();
                                        if (line == null) {
                                            break;
                                        }
                                        var currentProcessed = processed.incrementAndGet();
                                        if (logger.isTraceEnabled() && (currentProcessed % 10_000L) == 0) {
                                            logger.trace(
                                                    "(Import ID: {}, Country ID: {}, Worker: {}): Processing: {}",
                                                    importId,
                                                    stopListImport.getCountryId(),
                                                    workerId,
                                                    currentProcessed);
                                        }

                                        // processed hands out unique values, so exactly one worker
                                        // reaches each multiple of InsertBatchSize and interim
                                        // counts are written about once per 100000 lines overall;
                                        // inserted is still 0 at this point.
                                        if (currentProcessed % InsertBatchSize == 0) {
                                            dao.updateImportCounts(importId,
                                                    total.get(),
                                                    skipped.get(),
                                                    0,
                                                    erroneous.get(),
                                                    duplicated.get(),
                                                    0,
                                                    0.0);
                                        }

                                        // The optional prefix goes in first and is kept as given,
                                        // not filtered to digits.
                                        var phoneNumberBuilder = new StringBuilder();

                                        if (stopListImport.getPhoneAdd() != null) {
                                            phoneNumberBuilder.append(stopListImport.getPhoneAdd());
                                        }

                                        var phoneNumberFieldStr = lineGetString(line.columns, indexPhoneNumber);

                                        if (stopListImport.getPhoneCut() != null) {
                                            // phoneCut drops leading characters before the digit
                                            // filter. If it is longer than the field, the field
                                            // is left empty.
                                            phoneNumberFieldStr = StringUtils.substring(phoneNumberFieldStr, stopListImport.getPhoneCut());
                                        }
                                        // cut off all but digits from the phone number
                                        for (char c : phoneNumberFieldStr.toCharArray()) {
                                            if (Character.isDigit(c)) {
                                                phoneNumberBuilder.append(c);
                                            }
                                        }
                                        // Example: prefix "44", field "+0 (20) 7946" and a cut of
                                        // 2 give " (20) 7946", whose digits make "207946", so the
                                        // number is "44207946".
                                        var phoneNumber = phoneNumberBuilder.toString();

                                        // Empty only when there is no prefix and the field has no
                                        // digits; a non-empty prefix always passes this check.
                                        if (phoneNumber.isEmpty()) {
                                            erroneous.incrementAndGet();
                                            errorWriter.add(line.number, "", "phone number is required");
                                            continue;
                                        }

                                        // This runs before country detection, so a number that
                                        // appears again is reported as duplicated even if its
                                        // first occurrence was rejected for its country.
                                        if (phoneNumbers.putIfAbsent(phoneNumber, phoneNumber) != null) {
                                            duplicated.incrementAndGet();
                                            errorWriter.add(line.number, phoneNumber, "duplicated phone number");
                                            continue;
                                        }

                                        var country = countryDetector.detectCountry(phoneNumber);
                                        // Rejected when no country matches or the match is outside
                                        // the accepted list; the error text shows that list, e.g.
                                        // "country not: [5, 7]".
                                        if (country.isEmpty() || !countryIds.contains(country.get().getCountryId())) {
                                            erroneous.incrementAndGet();
                                            errorWriter.add(
                                                    line.number,
                                                    phoneNumber,
                                                    String.format("country not: %s", countryIds));
                                            continue;
                                        }

                                        // Stored with the detected country, which can differ from
                                        // the single requested ID when several countries are
                                        // accepted.
                                        readyToInsert.add(new Object[]{phoneNumber, country.get().getCountryId()});
                                        prepared.incrementAndGet();
                                        // Non-final check after each added row; the final one runs
                                        // once the loop ends.
                                        checkBatchForFlush(readyToInsert, false);
                                    } catch (Exception e1) {
                                        // A failing line is logged and passed to lineFailed, and
                                        // the worker goes on with the next line rather than
                                        // stopping.
                                        if (line != null) {
                                            logger.error("Line (Number: {}) reading error: {}", line.number, line.columns, e1);
                                        }
                                        logger.error("Import (Import ID: {}, Country ID: {}) reading error.",
                                                importId, stopListImport.getCountryId(), e1);
                                        lineFailed(line, e1);
                                    }
                                }
                                // Flushes whatever is left in this worker's batch, also after
                                // cancellation.
                                checkBatchForFlush(readyToInsert, true);
                            } catch (Exception ex1) {
                                logger.error("Import (Import ID: {}, Country ID: {}) processing error.",
                                        importId, stopListImport.getCountryId(), ex1);
                                // The failure reaches the join below, so the import ends in error.
                                throw workerFailed(ex1);
                            }
                        },
                        executor);
                futureList.add(future);
            }
            // Wait all threads; a worker's failure is thrown only once every worker has finished.
            CompletableFuture.allOf(futureList.toArray(new CompletableFuture[0])).join();

            if (!cancelled) {
                logger.info(
                        "(Import ID: {}, Country ID: {}): Stop list import complete, Status: total: {}, skipped: {}, prepared: {}, errors: {}, duplicated: {}",
                        importId,
                        stopListImport.getCountryId(),
                        total,
                        skipped,
                        prepared,
                        erroneous,
                        duplicated);
            }
            errorWriter.close();
            // Written before the status decision so the counts are stored for cancelled and empty
            // runs too; inserted stays 0 until the move.
            dao.updateImportCounts(importId,
                    total.get(),
                    skipped.get(),
                    0,
                    erroneous.get(),
                    duplicated.get(),
                    0,
                    0.0);
            // A cancelled run never moves its temp rows, so the stop list is left as it was.
            if (cancelled) {
                dao.updateImportStatus(importId, ImportStatus.Cancelled, "cancelled", errorWriter.getLastErrors());
                logger.warn("cancelled");
                return;
            }

            // Every line was rejected or none was read, so nothing is moved and the import ends in
            // Error.
            if (prepared.get() == 0) {
                dao.updateImportStatus(importId,
                        ImportStatus.Error,
                        "there are no valid rows in the import data",
                        errorWriter.getLastErrors());
                logger.error("there are no valid rows in the import data");
                return;
            }
            // Moves the temp rows into the stop list for this customer and user and returns how
            // many were inserted.
            int inserted = dao.tempStopListMove(importId, userId, customerId, ReplyActionStart, stopListImport.getComment());
            dao.updateImportStatus(importId, ImportStatus.Complete, "", errorWriter.getLastErrors());
            // The duplicate slot is now the remainder: total 1000, skipped 10, inserted 900 and
            // erroneous 40 give 50, so it covers any non-skipped, non-erroneous row that was not
            // inserted, not only the in-file repeats the workers counted.
            dao.updateImportCounts(importId,
                    total.get(),
                    skipped.get(),
                    inserted,
                    erroneous.get(),
                    total.get() - skipped.get() - inserted - erroneous.get(),
                    0,
                    0.0);
            var finishTs = Instant.now();
            logger.info("Import (Import ID: {}) finished in {}",
                    importId,
                    Duration.between(startTs, finishTs).toString());
        } catch (Exception ex) {
            // Reached by setup failures and by a worker failure surfaced through the join; the
            // import is set to Error with the exception message, and a failure of that update is
            // only logged.
            logger.error("Unhandled stop list import error.", ex);
            try {
                dao.updateImportStatus(importId, ImportStatus.Error, ex.getMessage(), null);
            } catch (SQLException | JsonProcessingException e) {
                logger.error("Set import (ID: {}) error status failure.", importId, e);
            }
        } finally {
            // Runs after every return above, including the early validation returns.
            try {
                if (reader != null) {
                    reader.close();
                    reader.cleanUp();
                }
                dao.dropTempStopList(importId);
            } catch (SQLException ex) {
                logger.error("Cannot drop temp table.", ex);
            }
            closeErrorWriter();
            // Releases the pool's threads; no new workers can start on this operation after this.
            executor.shutdown();
        }
    }
}
