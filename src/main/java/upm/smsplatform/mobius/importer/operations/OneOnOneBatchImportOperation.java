/*
 * Imports a file of phone numbers into a one-on-one batch request. execute marks the import as
 * Importing, creates a temp table for it and runs a fixed pool of workers. The workers read from
 * one shared reader and share one error file, a concurrent set of seen numbers and the inherited
 * counters. Each worker reduces a line to a digit-only number, rejects empty or repeated ones and
 * queues a one-column row. After the workers join, the rows move into a new batch partition, a
 * batch request is saved, status and counts are finalized and the batch may be started. The
 * finally block drops the temp table and shuts the pool down.
 */
package upm.smsplatform.mobius.importer.operations;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;

import upm.commons.touple.Touple2;
import upm.smsplatform.mobius.importer.config.Configuration;
import upm.smsplatform.mobius.importer.dao.MobiusImporterDao;
import upm.smsplatform.mobius.importer.dao.entities.ImportInfo;
import upm.smsplatform.mobius.importer.dao.entities.OneOnOneBatchRequest;
import upm.smsplatform.mobius.importer.model.OneOnOneBatchImport;
import upm.smsplatform.mobius.importer.services.ImportService;
import upm.smsplatform.mobius.importer.source.readers.LineReader;
import upm.smsplatform.mobius.importer.utils.ErrorWriter;
import upm.smsplatform.mobius.importer.utils.OneOnOneApiClient;

public class OneOnOneBatchImportOperation extends ImportOperation {
    final Logger logger = LogManager.getLogger(OneOnOneBatchImportOperation.class);
    /**
     * Capacity hint for each worker's row list. It is also the step, in shared processed lines,
     * between interim count writes.
     */
    private final static int InsertBatchSize = 100_000;
    private final OneOnOneBatchImport oneOnOneBatchImport;
    private final Map<String, Integer> mapping;
    private final LineReader reader;
    private final MobiusImporterDao dao;
    private final Configuration config;
    private final ExecutorService executor;
    /**
     * Lines whose number another line already claimed; these are kept apart from erroneous.
     */
    private final AtomicInteger duplicated = new AtomicInteger(0);

    public OneOnOneBatchImportOperation(ImportInfo importInfo, OneOnOneBatchImport oneOnOneBatchImport, LineReader reader, Map<String, Integer> mapping, ImportService importService) {
        super(importInfo.getImportId(), importInfo.getCustomerId(), importService, importService.getDao(), reader, importService.getConfig());
        this.oneOnOneBatchImport = oneOnOneBatchImport;
        this.mapping = mapping;
        this.reader = reader;
        this.dao = importService.getDao();
        this.config = importService.getConfig();
        // One thread per worker started in execute, and at least one even when the setting is 0 or
        // negative.
        this.executor = Executors.newFixedThreadPool(Math.max(1, config.getImportThreadsNumber()));
    }
    
    @Override
    public String toString() {
        return "OneOnOneBatchImportOperation [importId=" + importId + "]";
    }
    
    /**
     * The skip count comes from the file source parameters, not from the import object itself.
     */
    @Override
    int getSkip() {
        return oneOnOneBatchImport.getFileSourceImportParams().getSkip();
    }

    /**
     * Writes rows to this import's temp one-on-one batch table.
     */
    @Override
    void tmpDataCopy(int importId, ArrayList<Object[]> readyToInsert) throws IOException, SQLException {
        dao.tempOneOnOneBatchCopy(importId, readyToInsert);
    }
    
    public void execute() {
        // Everything runs under this try, so worker failures that surface at the join become an
        // Error status. The finally block runs even after the early returns.
        try {
            Instant startTs = Instant.now();
            
            dao.updateImportStatus(importId, ImportStatus.Importing, null, null);
            
            var indexPhoneNumber = mapping.get("phone_number");
            // A missing phone_number index stops the import before the temp table or any worker
            // exists.
            if(indexPhoneNumber == null) {
                logger.error("unknown mapping for phone_number");
                dao.updateImportStatus(importId, ImportStatus.Error, "unknown mapping for phone_number", null);
                return;
            }
            
            dao.createTempOneOnOneBatch(importId);
            
            var errorFile = Path.of(importService.getConfig().getImportErrorsDir(), String.format("import_%d.errors", importId));
            if(logger.isDebugEnabled()) 
                logger.debug("Error file: {}", errorFile.toString());
            
            errorWriter = new ErrorWriter(errorFile.toFile(), "Line #,Phone number,Error");
            // Shared across workers. putIfAbsent is atomic, so one line keeps each number and the
            // rest become duplicates; which line wins depends on thread timing.
            var phoneNumbers = new ConcurrentHashMap<String,String>();
    
            ArrayList<CompletableFuture<Void>> futureList = new ArrayList<>(Math.max(1, config.getImportThreadsNumber()));
            // Widest line seen, which is recorded in the batch request.
            var columns = new AtomicInteger(0);
            
            for(int i = 0; i < Math.max(1, config.getImportThreadsNumber()); i++){
                var workerIndex = i;
                var future = CompletableFuture.runAsync(() -> {
                    try {
                        if(logger.isDebugEnabled())
                            logger.debug("(Import ID: {}): Start oneonone batch import worker {}.", importId, workerIndex);
                        
                        ArrayList<Object[]> readyToInsert = new ArrayList<>(InsertBatchSize);
                        
                        long currentProcessed = 0;
                        while(true) {
                            Line line = null;
                            try {
                                // Checked before each read; a cancelled worker still passes its
                                // queued rows to the final checkBatchForFlush after the loop.
                                if(this.cancelled)
                                    break;
                                
                                line = readLine();
                                if(line == null)
                                    break;
                                
                                var lineLen = line.columns.length;
                                
                                // updateAndGet retries on contention, so racing workers never
                                // lower the maximum.
                                columns.updateAndGet(v -> Math.max(v, lineLen));
                                currentProcessed = processed.incrementAndGet();
                                
                                if(logger.isTraceEnabled() && currentProcessed % 10000 == 0)
                                    logger.trace("(Import ID: {}, Worker: {}): Processing: {}", importId, workerIndex, currentProcessed);
                                
                                // Interim counts are written at each multiple of 100,000 of the
                                // shared counter, by whichever worker reaches it; imported is
                                // written as 0.
                                if(currentProcessed % InsertBatchSize == 0) {
                                    dao.updateImportCounts(importId, total.get(), skipped.get(), 0, erroneous.get(), duplicated.get(), 0, 0.0);
                                }
                                
                                var phoneNumberBuilder = new StringBuilder();
                                // The prefix is kept as given, ahead of the digit filter.
                                if(oneOnOneBatchImport.getPhoneAdd() != null)
                                    phoneNumberBuilder.append(oneOnOneBatchImport.getPhoneAdd());
                                
                                var phoneNumberFieldStr = lineGetString(line.columns, indexPhoneNumber);
                                // Cut drops leading characters of the raw field before non-digits
                                // are removed. A cut longer than the field leaves it empty.
                                if(oneOnOneBatchImport.getPhoneCut() != null)
                                    phoneNumberFieldStr = StringUtils.substring(phoneNumberFieldStr, oneOnOneBatchImport.getPhoneCut());
                                
                                // Only digits are kept. For example, prefix "44" with a cut of 1
                                // on "07700 900123" leaves "7700 900123", which gives
                                // "447700900123".
                                for(var c: phoneNumberFieldStr.toCharArray())
                                    if(Character.isDigit(c))
                                        phoneNumberBuilder.append(c);
                                var phoneNumber = phoneNumberBuilder.toString();
                                
                                // Empty only when the prefix is null or empty and no digits
                                // remain; such lines count as erroneous.
                                if(phoneNumber.isEmpty()) {
                                    erroneous.incrementAndGet();
                                    errorWriter.add(line.number, "", "phone number is required");
                                    
                                    continue;
                                } else if(phoneNumbers.putIfAbsent(phoneNumber, phoneNumber) != null) {
                                    // Duplicates are counted and written to the error file, but
                                    // they are not added to erroneous.
                                    duplicated.incrementAndGet();
                                    errorWriter.add(line.number, phoneNumber, "duplicated");
                                    
                                    continue;
                                }
                                
                                // Only the cleaned number is stored; the line number and the other
                                // columns are not kept in the row.
                                Object[] row = new Object[1];
                                row[0] = phoneNumber;
                                    
                                readyToInsert.add(row);
                                prepared.incrementAndGet();
                                checkBatchForFlush(readyToInsert, false);
                            } catch (Exception e) {
                                // A failing line is logged and passed to lineFailed, and the loop
                                // continues; line is null if readLine itself threw.
                                if(line != null)
                                    logger.error("Line (Number: {}) reading error: {}", line.number, line.columns, e);

                                logger.error("Import (Import ID: {}) reading error.", importId, e);
                                lineFailed(line, e);
                            }
                        }
                        
                        // Final call with true, for the rows this worker still holds.
                        checkBatchForFlush(readyToInsert, true);
                    }
                    catch (Exception ex) {
                        logger.error("Import (Import ID: {}) processing error.", importId, ex);
                        // The failure reaches the join below, so the import ends in error.
                        throw workerFailed(ex);
                    }
                }, this.executor);
                
                futureList.add(future);
            }
            
            // All workers must finish before the counters are read. A worker's failure is thrown
            // only once every worker has finished.
            CompletableFuture.allOf(futureList.toArray(new CompletableFuture[0])).join();
            
            if(!this.cancelled) {
                logger.info("(Import ID: {}): OneOnOne batch import complete, Status: total: {}, skipped: {}, prepared: {}, errors: {}, duplicated: {}",
                        importId,
                        total, skipped, prepared, erroneous, duplicated);
            }
            
            // The error file is closed only after every worker has stopped writing.
            errorWriter.close();
            
            // Counts are recorded before the outcome is chosen, so cancelled and empty imports
            // keep them; imported is 0 here.
            dao.updateImportCounts(importId, total.get(), skipped.get(), 0, erroneous.get(), duplicated.get(), 0, 0.0);
            
            if(this.cancelled) {
                dao.updateImportStatus(importId, ImportStatus.Cancelled, "cancelled", errorWriter.getLastErrors());
                logger.warn("cancelled");
                
                return;
            } else if(prepared.get() == 0) {
                // No line passed the checks, or the file had none; no partition is created.
                dao.updateImportStatus(importId, ImportStatus.Error, "there are no valid rows in the import data", errorWriter.getLastErrors());
                logger.error("there are no valid rows in the import data");
                
                return;
            }
            
            // Returns the customer id first and the user id second.
            Touple2<Integer, Integer> item = dao.getCustomer(importId);
            
            Integer customerId = item.getFirst();
            Integer userId = item.getSecond();
            // The partition is sized as total minus skipped minus erroneous.
            var batchPartitionInfo = dao.createOneOnOneBatchPartition(customerId, total.get() - skipped.get() - erroneous.get());
            
            // Rows move under the new batch request id; the temp table is dropped in finally.
            dao.tempOneOnOneBatchMove(importId, batchPartitionInfo.getBatchRequestId());
            
            // The original file name is stored with the request.
            var fileName = oneOnOneBatchImport.getFileSourceImportParams().getOriginalFileName();
            var batchRequestName = oneOnOneBatchImport.getName();
            // A blank configured name falls back to the reader name, and a reader name starting
            // with upload_ becomes "Batch #" and the id, for example "Batch #17".
            if(Strings.isBlank(batchRequestName)) {
                batchRequestName = reader.getName();
                if(batchRequestName.startsWith("upload_"))
                    batchRequestName = String.format("Batch #%d", batchPartitionInfo.getBatchRequestId());
            }
            // Both count arguments are total minus skipped, erroneous and duplicated; for example,
            // 500 - 0 - 3 - 7 = 490.
            OneOnOneBatchRequest batchRequest = new OneOnOneBatchRequest(batchPartitionInfo.getBatchRequestId(), customerId, userId, batchRequestName, total.get() - skipped.get() - erroneous.get() - duplicated.get(),  columns.get(), indexPhoneNumber, total.get() - skipped.get() - erroneous.get() - duplicated.get(), mapping, fileName);

            dao.saveOneOnOneBatchRequest(batchRequest);
            
            // Complete is written before the final counts and the optional start. If
            // startOneOnOneBatch throws, the catch below replaces it with Error.
            dao.updateImportStatus(importId, ImportStatus.Complete, "", errorWriter.getLastErrors());
            
            dao.updateImportCounts(importId, total.get(), skipped.get(), total.get() - skipped.get() - erroneous.get(), erroneous.get(), duplicated.get(), 0, 0.0);
            
            if(oneOnOneBatchImport.isStart()) {
                var client = new OneOnOneApiClient(config);
                client.startOneOnOneBatch(userId, batchPartitionInfo.getBatchRequestId());
            }
            
            Instant finishTs = Instant.now();
            
            logger.info("Import (Import ID: {}, OneOnOne batch request ID: {}) finished in {}", importId, batchPartitionInfo.getBatchRequestId(), Duration.between(startTs, finishTs).toString());
        } catch (Exception ex) {
            // The exception's message becomes the status text; a failure to store it is only
            // logged.
            logger.error("Unhandled oneonone batch import error.", ex);
            try {
                dao.updateImportStatus(importId, ImportStatus.Error, ex.getMessage(), null);
            } catch (SQLException | JsonProcessingException e) {
                logger.error("Set import (ID: {}) error status failure.", importId, e);
            }
        } finally {
            // On every exit the reader is closed and cleaned up and the temp table dropped, even
            // after a successful move.
            try {
                if(reader!=null) {
                    reader.close();
                    reader.cleanUp();
                }
                dao.dropTempOneOnOneBatch(importId);
            } catch (SQLException ex) {
                logger.error("Cannot drop temp table.", ex);
            }
            closeErrorWriter();
            
            // Shut down on every path so the pool's threads end once idle.
            this.executor.shutdown();
        }

    }
}
