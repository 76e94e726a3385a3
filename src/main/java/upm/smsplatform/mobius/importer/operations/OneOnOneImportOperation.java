/*
 * Runs one import of phone numbers for a one-on-one search. Worker tasks on a fixed thread pool
 * share one reader and reduce each line to its digits. For each number they look up matching video
 * proof request ids for the customer, route and time window, then collect one row per line into
 * batches handed to the base class. Shared atomic counters and the cancelled flag tie the workers
 * together, and interim counts are written to the import record while lines are read. After all
 * workers finish, the import is marked cancelled or in error, or else a search request is created,
 * the temp rows are moved into it and the import is marked complete.
 */
package upm.smsplatform.mobius.importer.operations;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.commons.touple.Touple2;
import upm.smsplatform.mobius.importer.config.Configuration;
import upm.smsplatform.mobius.importer.dao.MobiusImporterDao;
import upm.smsplatform.mobius.importer.dao.entities.ImportInfo;
import upm.smsplatform.mobius.importer.model.OneOnOneImport;
import upm.smsplatform.mobius.importer.services.ImportService;
import upm.smsplatform.mobius.importer.source.readers.LineReader;
import upm.smsplatform.mobius.importer.utils.ErrorWriter;

public class OneOnOneImportOperation extends ImportOperation {
    final Logger logger = LogManager.getLogger(OneOnOneImportOperation.class);

    /**
     * Initial capacity of each worker's row list, and also the interval in processed lines at
     * which interim counts are written, so counts update at 100,000, 200,000 and so on.
     */
    private static final int InsertBatchSize = 100_000;

    private final OneOnOneImport oneOnOneImport;
    private final Map<String, Integer> mapping;
    private final LineReader reader;
    private final MobiusImporterDao dao;
    private final Configuration config;
    private final ExecutorService executor;
    /**
     * Duplicate count, written alongside the base class counters in every count update.
     */
    private final AtomicInteger duplicated = new AtomicInteger(0);

    /**
     * Takes the import id and customer id from the import record, and the DAO and configuration
     * from the service.
     */
    public OneOnOneImportOperation(
            ImportInfo importInfo,
            OneOnOneImport oneOnOneImport,
            LineReader reader,
            Map<String, Integer> mapping,
            ImportService service) {

        super(importInfo.getImportId(), importInfo.getCustomerId(), service, service.getDao(), reader, service.getConfig());
        this.oneOnOneImport = oneOnOneImport;
        this.mapping = mapping;
        this.reader = reader;
        this.dao = service.getDao();
        this.config = service.getConfig();
        // Sized max(1, configured threads), the same expression used for the number of workers in
        // execute, so a setting of 0 still gives one thread and one worker.
        this.executor = Executors.newFixedThreadPool(Math.max(1, this.config.getImportThreadsNumber()));
    }

    @Override
    public String toString() {
        return "OneOnOneImportOperation [importId=" + this.importId +"]";
    }

    /**
     * Number of leading lines to skip, taken from the file source parameters of this one-on-one
     * import.
     */
    @Override
    int getSkip() {
        return this.oneOnOneImport.getFileSourceImportParams().getSkip();
    }

    /**
     * Base-class hook that hands one batch of rows to the DAO's one-on-one temp copy for this
     * import; each row is the five-element array built in execute.
     */
    @Override
    void tmpDataCopy(int importId, ArrayList<Object[]> readyToInsert) throws IOException, SQLException {
        this.dao.tempOneOnOneCopy(importId, readyToInsert);
    }

    public void execute() {
        // Everything not handled per line, including a worker failure coming out of the join,
        // lands in the outer catch, which sets the Error status with the exception message.
        try {
            Instant startTs = Instant.now();
            this.dao.updateImportStatus(this.importId, ImportStatus.Importing, null, null);

            // Initialize parameters.
            var indexPhoneNumber = this.mapping.get("phone_number");
            // Without a phone column nothing can be imported, so the import is marked Error before
            // the temp table or error file exist and the method returns; the finally block still
            // runs.
            if (indexPhoneNumber == null) {
                var errorMessage = "unknown mapping for phone_number";
                this.logger.error(errorMessage);
                this.dao.updateImportStatus(this.importId, ImportStatus.Error, errorMessage, null);
                return;
            }
            // The customer id read back here is used both for the request lookup of every line and
            // for creating the search request at the end.
            var item = this.dao.getCustomer(this.importId);
            Integer customerId = item.getFirst();
            // Created before any worker starts; the finally block drops it by the same import id
            // whatever the outcome.
            this.dao.createTempOneOnOne(this.importId);
            var errorFile = Path.of(
                this.importService.getConfig().getImportErrorsDir(),
                String.format("import_%d.errors", this.importId)
            );
            if (this.logger.isDebugEnabled()) {
                this.logger.debug("Error file: {}", errorFile.toString());
            }
            // Rejected lines go here under the three-column header; its last errors are stored
            // with the final status.
            this.errorWriter = new ErrorWriter(errorFile.toFile(), "Line #,Phone number,Error");
            var indexTimeframe = this.mapping.get("timeframe");
            var dateFormat = this.oneOnOneImport.getDateFormat();
            // With no date format the timeframe column is ignored, and every row takes the
            // import's own start and end.
            var dateFormatter = (dateFormat == null) ? null : DateTimeFormatter.ofPattern(dateFormat);
    
            // Start processing.
            var futureList = new ArrayList<CompletableFuture<Void>>(Math.max(1, this.config.getImportThreadsNumber()));
            // All workers run the same loop against the shared reader, so lines are split among
            // them in read order; each worker keeps its own batch list.
            for (var i = 0; i < Math.max(1, this.config.getImportThreadsNumber()); i++) {
                final var workerIndex = i;
                final var future = CompletableFuture.runAsync(() -> {
                    try {
                        if (this.logger.isDebugEnabled()) {
                            this.logger.debug("(Import ID: {}): OneOnOne import worker {}.", this.importId, workerIndex);
                        }
                        var readyToInsert = new ArrayList<Object[]>(InsertBatchSize);
                        Line line;
                        // Each worker pulls lines until the reader is exhausted or the import is
                        // cancelled. A failure on one line is logged, the line is counted
                        // erroneous and the loop goes on to the next line.
                        for (;;) {
                            // Reset before each read so the catch below can tell a failure in
                            // readLine itself, where line is still null, from a failure while
                            // handling a line already read.
                            line = null;
                            try {
                                if (this.cancelled) {
                                    break;
                                }
                                line = readLine();
                                if (line == null) {
                                    break;
                                }
    
                                // Increment global processed variable.
                                var currentProcessed = this.processed.incrementAndGet();
                                if (this.logger.isTraceEnabled() && (currentProcessed % 10_000 == 0)) {
                                    this.logger.trace("(Import ID: {}, OneOnOne Worker: {}): Processing: {}", 
                                        this.importId, workerIndex, currentProcessed);
                                }
    
                                // Only the worker whose increment lands on a multiple of the batch
                                // size writes counts; the imported count is 0 here and is set only
                                // at the end.
                                if (currentProcessed % InsertBatchSize == 0) {
                                    this.dao.updateImportCounts(
                                        this.importId,
                                        this.total.get(),
                                        this.skipped.get(),
                                        0,
                                        this.erroneous.get(),
                                        this.duplicated.get(),
                                        0,
                                        0
                                    );
                                }
                                
                                // Get phone number.
                                var phoneNumberBuilder = new StringBuilder();
                                var phoneNumberFieldStr = this.lineGetString(line.columns, indexPhoneNumber);
                                // Keeps only digits, so "+1 (555) 010-9999" becomes "15550109999";
                                // a field with no digits becomes empty and is rejected below.
                                for (var c : phoneNumberFieldStr.toCharArray()) {
                                    if (Character.isDigit(c)) {
                                        phoneNumberBuilder.append(c);
                                    }
                                }
                                var phoneNumber = phoneNumberBuilder.toString();
                                if (phoneNumber.isEmpty()) {
                                    this.erroneous.incrementAndGet();
                                    errorWriter.add(line.number, "", "phone number is required");
                                    continue;
                                }
    
                                // Look up matching video proof requests.
                                var videoProofRequestIds = this.dao.getOneOnOneVideoProofRequestIds(
                                    phoneNumber,
                                    customerId,
                                    this.oneOnOneImport.getStartTs(),
                                    this.oneOnOneImport.getEndTs(),
                                    this.oneOnOneImport.getRouteId()
                                );
    
                                // Status follows the number of matching ids: none gives NotFound,
                                // exactly one gives Found, two or more give FoundMultiple.
                                var phoneNumberStatus = OneOnOneNumberStatus.Found.getValue();
                                if (videoProofRequestIds.size() == 0) {
                                    phoneNumberStatus = OneOnOneNumberStatus.NotFound.getValue();
                                } else if (videoProofRequestIds.size() > 1) {
                                    phoneNumberStatus = OneOnOneNumberStatus.FoundMultiple.getValue();
                                }
    
                                // Get timeframe.
                                var timeframeStr = this.lineGetString(line.columns, indexTimeframe);
    
                                LocalDate startDate = null;
                                LocalDate endDate = null;
                                // A blank field or missing format leaves both dates null, so the
                                // row falls back to the import's own window.
                                if (timeframeStr == null || timeframeStr.isEmpty() || dateFormatter == null) {
                                    // skip
                                } else {
                                    try {
                                        // A parsed day D becomes the range from D to D plus one
                                        // day; a parse failure is only logged, and the row still
                                        // goes in with the import's window without being counted
                                        // as erroneous.
                                        startDate = LocalDate.parse(timeframeStr, dateFormatter);
                                        endDate = startDate.plusDays(1);
                                    } catch (Exception ex) {
                                        this.logger.error("Cannot parse timeframe: {}, {}", timeframeStr, dateFormatter, ex);
                                    }
                                }
    
                                // Column order is phone, start, end, status, request ids. The id
                                // list's text has its brackets swapped for braces, so [12, 34]
                                // becomes "{12, 34}"; with no match the field is null.
                                readyToInsert.add(new Object[] {
                                    phoneNumber, 
                                    (startDate != null) ? startDate : this.oneOnOneImport.getStartTs(), 
                                    (endDate != null) ? endDate : this.oneOnOneImport.getEndTs(), 
                                    phoneNumberStatus, 
                                    (videoProofRequestIds.size() > 0) 
                                        ? videoProofRequestIds.toString().replace("[", "{").replace("]", "}") 
                                        : null
                                });
                                this.prepared.incrementAndGet();
                                // Called with false after each row; the call with true after the
                                // loop is made once per worker for whatever rows remain in its
                                // list.
                                this.checkBatchForFlush(readyToInsert, false);
                            } catch (Exception ex1) {
                                if (line != null) {
                                    this.logger.error("Line (Number: {}) reading error: {}", line.number, line.columns, ex1);
                                }
                                this.logger.error("Import (Import ID: {}) reading error.", this.importId, ex1);
                                // The failure is handed to the base class, and the loop continues
                                // with the next line.
                                this.lineFailed(line, ex1);
                            }
                        }
                        this.checkBatchForFlush(readyToInsert, true);
                    } catch (Exception ex1) {
                        this.logger.error("Import (Import ID: {}) processing error.", this.importId, ex1);
                        // The failure reaches the join below, so the import ends in error.
                        throw workerFailed(ex1);
                    }
                }, this.executor);
                futureList.add(future);
            }
    
            // Wait for processing to complete. A worker's failure is thrown only once every worker
            // has finished.
            CompletableFuture.allOf(futureList.toArray(new CompletableFuture[0])).join();
            // The summary is logged only for a run that was not cancelled; counts are written
            // either way.
            if (!this.cancelled) {
                this.logger.info(
                    "(Import ID: {}): One on one import complete, " + 
                    "Status: total: {}, skipped: {}, prepared: {}, errors: {}, duplicated: {}",
                    this.importId,
                    this.total,
                    this.skipped,
                    this.prepared,
                    this.erroneous,
                    this.duplicated
                );
            }
            errorWriter.close();
            this.dao.updateImportCounts(
                this.importId,
                this.total.get(),
                this.skipped.get(),
                0,
                this.erroneous.get(),
                this.duplicated.get(),
                0,
                0
            );
            // Cancelled runs and runs with no prepared rows stop here, after their counts are
            // written, so no search request is created.
            if (this.cancelled) {
                this.dao.updateImportStatus(this.importId, ImportStatus.Cancelled, "cancelled", errorWriter.getLastErrors());
                this.logger.warn("cancelled");
                return;
            } else if (this.prepared.get() == 0) {
                this.dao.updateImportStatus(this.importId, ImportStatus.Error, "there are no valid rows in the import data", errorWriter.getLastErrors());
                this.logger.error("there are no valid rows in the import data");
                return;
            }
            // The search request must exist before the temp rows are moved under its id; it is
            // updated after the move, and only then is the import marked Complete.
            var searchRequestId = this.dao.createOneOnOneSearchRequest(this.oneOnOneImport, customerId);
            this.dao.tempOneOnOneMove(this.importId, searchRequestId);
            this.dao.updateOneOnOneSearchRequest(searchRequestId);
            this.dao.updateImportStatus(this.importId, ImportStatus.Complete, "", errorWriter.getLastErrors());
            // The final counts set imported to total minus skipped minus erroneous: total 1000,
            // skipped 10 and erroneous 5 give 985.
            this.dao.updateImportCounts(
                this.importId,
                this.total.get(),
                this.skipped.get(),
                this.total.get() - this.skipped.get() - this.erroneous.get(),
                this.erroneous.get(),
                this.duplicated.get(),
                0,
                0
            );
            var finishTs = Instant.now();
            this.logger.info("Import (Import ID: {}) finished in {}", this.importId, Duration.between(startTs, finishTs).toString());

        } catch (Exception ex) {
            this.logger.error("Unhandled one on one import error.", ex);
            try {
                // If recording the error status fails too, that is only logged, so the finally
                // block still runs.
                this.dao.updateImportStatus(
                    this.importId,
                    ImportStatus.Error,
                    ex.getMessage(),
                    null
                );
            } catch (SQLException | JsonProcessingException e) {
                this.logger.error("Set import (ID: {}) error status failure.", this.importId, e);
            }
        } finally {
            // Runs on every path, including the early return for a missing phone mapping: it
            // closes and cleans up the reader, drops the temp table and shuts the pool down so its
            // threads can end.
            try {
                if (this.reader != null) {
                    this.reader.close();
                    this.reader.cleanUp();
                }
                this.dao.dropTempOneOnOne(this.importId);
            } catch (SQLException ex) {
                this.logger.error("Cannot drop temp table.", ex);
            }
            this.closeErrorWriter();
            this.executor.shutdown();
        }
    }
}
