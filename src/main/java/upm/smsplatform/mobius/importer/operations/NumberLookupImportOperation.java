/*
 * Imports a delimited file of phone numbers into a number lookup task. execute marks the import as
 * Importing, creates a temp table for this import and starts a fixed number of workers. The
 * workers share one line reader, one error file, a concurrent set of seen numbers and the counters
 * inherited from ImportOperation. Each worker cleans a line's phone number, rejects empty,
 * repeated or wrong-country numbers, normalizes the birthday and queues a 12-slot row. After all
 * workers join, the rows move into a new partition, a task is saved, final status and counts are
 * written and the task may be started. The finally block drops the temp table and shuts the pool
 * down.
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
import upm.smsplatform.mobius.importer.dao.entities.ImportInfo;
import upm.smsplatform.mobius.importer.dao.entities.NumberLookupTask;
import upm.smsplatform.mobius.importer.model.NumberLookupImport;
import upm.smsplatform.mobius.importer.services.ImportService;
import upm.smsplatform.mobius.importer.source.readers.LineReader;
import upm.smsplatform.mobius.importer.utils.CountryDetector;
import upm.smsplatform.mobius.importer.utils.ErrorWriter;
import upm.smsplatform.mobius.importer.utils.NlApiClient;

public class NumberLookupImportOperation extends ImportOperation {
    
    final Logger logger = LogManager.getLogger(NumberLookupImportOperation.class);
    /**
     * Used as the size hint for each worker's row list. It is also the interval, in shared
     * processed lines, between interim count writes.
     */
    private final static int InsertBatchSize = 100_000;
    private final NumberLookupImport numberLookupImport;
    private final Map<String, Integer> mapping;
    private final LineReader reader;
    private final MobiusImporterDao dao;
    private final Configuration config;
    private final ExecutorService executor;
    /**
     * Counts lines whose cleaned number another line already claimed, across all workers; it is
     * reported apart from erroneous.
     */
    private final AtomicInteger duplicated = new AtomicInteger(0);
    /**
     * Status stored in every task this operation saves; isStart decides separately whether the
     * task is then started.
     */
    private final static int NumberLookupTaskStatusStopped = 2;
    
    public NumberLookupImportOperation(ImportInfo importInfo, NumberLookupImport numberLookupImport, LineReader reader, Map<String, Integer> mapping, ImportService importService) {
        super(importInfo.getImportId(), importInfo.getCustomerId(), importService, importService.getDao(), reader, importService.getConfig());
        this.numberLookupImport = numberLookupImport;
        this.mapping = mapping;
        this.reader = reader;
        this.dao = importService.getDao();
        this.config = importService.getConfig();
        // The pool size matches the worker count in execute, so every worker gets its own thread.
        // A configured 0 or negative count still yields one thread.
        this.executor = Executors.newFixedThreadPool(Math.max(1, config.getImportThreadsNumber()));
    }
    
    @Override
    public String toString() {
        return "NumberLookupImportOperation [importId=" + importId + "]";
    }

    /**
     * Leading lines to skip, read from the import settings.
     */
    @Override
    int getSkip() {
        return numberLookupImport.getSkip();
    }

    /**
     * Writes a batch of rows into the temp number lookup table that execute creates for this
     * import.
     */
    @Override
    void tmpDataCopy(int importId, ArrayList<Object[]> readyToInsert) throws IOException, SQLException {
        dao.tempNumberLookupCopy(importId, readyToInsert);
    }

    public void execute() {
        // Everything runs inside this try, so any failure, including one rethrown by a worker at
        // the join, ends as an Error status. The finally below runs on every exit, the early
        // returns included.
        try {
            Instant startTs = Instant.now();
            
            dao.updateImportStatus(importId, ImportStatus.Importing, null, null);
            
            var countryDetector = new CountryDetector(dao);
                    
            // Without a phone_number column index nothing can be imported, so the import is marked
            // Error before any temp table or worker exists.
            var indexPhoneNumber = mapping.get("phone_number");
            if(indexPhoneNumber == null) {
                logger.error("unknown mapping for phone_number");
                dao.updateImportStatus(importId, ImportStatus.Error, "unknown mapping for phone_number", null);
                return;
            }
            
            dao.createTempNumberLookup(importId);
            
            var errorFile = Path.of(importService.getConfig().getImportErrorsDir(), String.format("import_%d.errors", importId));
            if(logger.isDebugEnabled()) 
                logger.debug("Error file: {}", errorFile.toString());
            
            errorWriter = new ErrorWriter(errorFile.toFile(), "Line #,Phone number,Error");
            // Shared by all workers. putIfAbsent is atomic, so exactly one line keeps each number
            // and every other line with it counts as duplicated; which line wins depends on thread
            // timing.
            var phoneNumbers = new ConcurrentHashMap<String,String>();
            var indexBirthday = mapping.get("birthday");
            var birthdayFormat = numberLookupImport.getBirthdayFormat();
            // The birthday is only normalized when both a birthday column and a format are given;
            // otherwise the field is copied as read.
            var formatter = birthdayFormat == null ? null : DateTimeFormatter.ofPattern(birthdayFormat);
            
            ArrayList<CompletableFuture<Void>> futureList = new ArrayList<>(Math.max(1, config.getImportThreadsNumber()));
            // Largest column count seen on any line; it is saved with the task.
            var columns = new AtomicInteger(0);
            
            // Each iteration starts one worker. All workers pull from the same reader through
            // readLine until it returns null or the import is cancelled.
            for(int i = 0; i < Math.max(1, config.getImportThreadsNumber()); i++){
                var workerIndex = i;
                var future = CompletableFuture.runAsync(() -> {
                    try {
                        if(logger.isDebugEnabled())
                            logger.debug("(Import ID: {}, Product ID: {}): Start number lookup import worker {}.", importId, numberLookupImport.getProductId(), workerIndex);
                        
                        ArrayList<Object[]> readyToInsert = new ArrayList<>(InsertBatchSize);
                        
                        long currentProcessed = 0;
                        while(true) {
                            Line line = null;
                            try {
                                // Cancellation is checked before each read, so a worker stops
                                // after its current line; rows it already queued are still passed
                                // to the final checkBatchForFlush call.
                                if(this.cancelled)
                                    break;
                                
                                line = readLine();
                                if(line == null)
                                    break;
                                
                                var lineLen = line.columns.length;
                                
                                // updateAndGet retries when workers race, so the maximum is never
                                // lowered; for example, lines of 8 and 12 columns leave 12.
                                columns.updateAndGet(v -> Math.max(v, lineLen));
                                currentProcessed = processed.incrementAndGet();
                                
                                if(logger.isTraceEnabled() && currentProcessed % 10000 == 0)
                                    logger.trace("(Import ID: {}, Product ID: {}, Worker: {}): Processing: {}", importId, numberLookupImport.getProductId(), workerIndex, currentProcessed);
                                
                                // processed is shared, so only the worker that reaches a multiple
                                // of 100,000 writes interim counts, for example at 100,000 and
                                // 200,000. Imported is written as 0 until the end.
                                if(currentProcessed % InsertBatchSize == 0) {
                                    dao.updateImportCounts(importId, total.get(), skipped.get(), 0, erroneous.get(), duplicated.get(), 0, 0.0);
                                }
                                
                                var phoneNumberBuilder = new StringBuilder();
                                // The prefix is added as given, ahead of the digit filter, so any
                                // non-digit characters in it are kept.
                                if(numberLookupImport.getPhoneAdd() != null)
                                    phoneNumberBuilder.append(numberLookupImport.getPhoneAdd());
                                
                                var phoneNumberFieldStr = lineGetString(line.columns, indexPhoneNumber);
                                // Cut drops leading characters of the raw field before non-digits
                                // are removed. For example, "+44 7700-900" with cut 1 becomes "44
                                // 7700-900", which gives digits "447700900". A cut longer than the
                                // field leaves it empty.
                                if(numberLookupImport.getPhoneCut() != null)
                                    phoneNumberFieldStr = StringUtils.substring(phoneNumberFieldStr, numberLookupImport.getPhoneCut());
                                
                                // Only digits survive from the field, so "(020) 7946-0018" gives
                                // "02079460018" after the prefix.
                                for(var c: phoneNumberFieldStr.toCharArray())
                                    if(Character.isDigit(c))
                                        phoneNumberBuilder.append(c);
                                var phoneNumber = phoneNumberBuilder.toString();
                                
                                // The number is empty only when the prefix is missing or empty and
                                // the field has no digits. Such lines count as erroneous and never
                                // enter the duplicate set.
                                if(phoneNumber.isEmpty()) {
                                    erroneous.incrementAndGet();
                                    errorWriter.add(line.number, "", "phone number is required");
                                    
                                    continue;
                                } else if(phoneNumbers.putIfAbsent(phoneNumber, phoneNumber) != null) {
                                    // The duplicate check runs before the country check, so a
                                    // repeat of a number already rejected for its country still
                                    // counts as duplicated.
                                    duplicated.incrementAndGet();
                                    errorWriter.add(line.number, phoneNumber, "duplicated");
                                    
                                    continue;
                                }
                                
                                var country = countryDetector.detectCountry(phoneNumber);
                                
                                // A number with no detected country, or with a country other than
                                // the import's, is rejected as erroneous.
                                if(country.isEmpty() || country.get().getCountryId() != numberLookupImport.getCountryId()) {
                                    erroneous.incrementAndGet();
                                    errorWriter.add(line.number, phoneNumber, "Invalid country");
                                    
                                    continue;
                                }
                                
                                // Parsed dates are rewritten in place as yyyy-MM-dd. For example,
                                // with format dd.MM.yyyy the value "07.03.1990" becomes
                                // "1990-03-07".
                                if(indexBirthday != null && formatter != null) {
                                    var birthdayStr = lineGetString(line.columns, indexBirthday);
                                    if(birthdayStr != null && !birthdayStr.isEmpty()) {
                                        try {
                                            var birthday = LocalDate.parse(birthdayStr, formatter);
                                            line.columns[indexBirthday] = birthday.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                                        } catch(Exception ex1) {
                                            // A birthday that fails to parse is only logged; the
                                            // line is still imported with the value as read.
                                            logger.error("Cannot parse birthday: {}, {}", birthdayStr, birthdayFormat, ex1);
                                        }
                                    }
                                }

                                // The row holds the line number, the cleaned number, then the
                                // first ten raw columns. A line with 15 columns loses columns 10
                                // to 14, and one with 4 columns leaves slots 6 to 11 null. A
                                // normalized birthday reaches the row only if its column index is
                                // below 10.
                                Object[] row = new Object[12];
                                row[0] = line.number;
                                row[1] = phoneNumber;
                                
                                for(int j = 0; j < Math.min(line.columns.length, 10); j++)
                                    row[j + 2] = line.columns[j];
                                    
                                readyToInsert.add(row);
                                prepared.incrementAndGet();
                                // Called with false after each row here, and with true after the
                                // loop for whatever this worker still holds.
                                checkBatchForFlush(readyToInsert, false);
                            } catch (Exception e) {
                                // A failure on one line is logged and handed to lineFailed, and
                                // the worker goes on to the next line. line is still null if
                                // readLine itself threw.
                                if(line != null)
                                    logger.error("Line (Number: {}) reading error: {}", line.number, line.columns, e);

                                logger.error("Import (Import ID: {}, Product ID: {}) reading error.", importId, numberLookupImport.getProductId(), e);
                                lineFailed(line, e);
                            }
                        }
                        
                        checkBatchForFlush(readyToInsert, true);
                    }
                    catch (Exception ex) {
                        logger.error("Import (Import ID: {}, Product ID: {}) processing error.", importId, numberLookupImport.getProductId(), ex);
                        // The failure reaches the join below, so the import ends in error.
                        throw workerFailed(ex);
                    }
                }, this.executor);
                
                futureList.add(future);
            }
            
            // All workers must finish before the counters are read, so the totals below are final.
            // A worker's failure is thrown only once every worker has finished.
            CompletableFuture.allOf(futureList.toArray(new CompletableFuture[0])).join();
            
            if(!this.cancelled) {
                logger.info("(Import ID: {}, Product ID: {}): Number lookup import complete, Status: total: {}, skipped: {}, prepared: {}, errors: {}, duplicated: {}",
                        importId, numberLookupImport.getProductId(),
                        total, skipped, prepared, erroneous, duplicated);
            }
            
            // The error file is closed once every worker has finished writing to it.
            errorWriter.close();
            
            // Counts are written before the outcome is chosen, so a cancelled or empty import
            // still records how far it got; imported stays 0 here.
            dao.updateImportCounts(importId, total.get(), skipped.get(), 0, erroneous.get(), duplicated.get(), 0, 0.0);
            
            if(this.cancelled) {
                dao.updateImportStatus(importId, ImportStatus.Cancelled, "cancelled", errorWriter.getLastErrors());
                logger.warn("cancelled");
                
                return;
            } else if(prepared.get() == 0) {
                // No line passed every check, which includes a file with no data lines; no
                // partition or task is created.
                dao.updateImportStatus(importId, ImportStatus.Error, "there are no valid rows in the import data", errorWriter.getLastErrors());
                logger.error("there are no valid rows in the import data");
                
                return;
            }
            
            // Returns the customer id first and the user id second for this import.
            Touple2<Integer, Integer> item = dao.getCustomer(importId);
            
            Integer customerId = item.getFirst();
            Integer userId = item.getSecond();
            // The partition is sized as total minus skipped minus erroneous.
            var numberLookupPartitionInfo = dao.createNumberLookupPartition(customerId, total.get() - skipped.get() - erroneous.get());
            
            // Moves the temp rows under the new task id; the temp table itself is dropped in
            // finally.
            dao.tempNumberLookupMove(importId, numberLookupPartitionInfo.getTaskId());
            
            var taskName = reader.getName();
            // A reader name starting with upload_ is replaced by "Task #" and the task id, for
            // example "Task #42".
            if(taskName.startsWith("upload_"))
                taskName = String.format("Task #%d", numberLookupPartitionInfo.getTaskId());
            // Both count arguments are total minus skipped, erroneous and duplicated; for example,
            // 1000 - 2 - 10 - 5 = 983.
            var task = new NumberLookupTask(numberLookupPartitionInfo.getTaskId(), customerId, numberLookupImport.getCountryId(), userId, taskName, NumberLookupTaskStatusStopped, total.get() - skipped.get() - erroneous.get() - duplicated.get(),  columns.get(), indexPhoneNumber, total.get() - skipped.get() - erroneous.get() - duplicated.get(), numberLookupImport.getProductId(), mapping);

            dao.saveNumberLookupTask(task);
            
            // Complete is written before the final counts and the optional start. If startNlTask
            // throws, the catch below overwrites it with Error.
            dao.updateImportStatus(importId, ImportStatus.Complete, "", errorWriter.getLastErrors());
            
            // The final counts report imported as total minus skipped minus erroneous.
            dao.updateImportCounts(importId, total.get(), skipped.get(), total.get() - skipped.get() - erroneous.get(), erroneous.get(), duplicated.get(), 0, 0.0);
            
            if(numberLookupImport.isStart()) {
                var client = new NlApiClient(config);
                client.startNlTask(userId, numberLookupPartitionInfo.getTaskId());
            }
            
            Instant finishTs = Instant.now();
            
            logger.info("Import (Import ID: {}, Product ID: {}, Number Lookup Task ID: {}) finished in {}", importId, numberLookupImport.getProductId(), numberLookupPartitionInfo.getTaskId(), Duration.between(startTs, finishTs).toString());
        } catch (Exception ex) {
            // The exception's message becomes the status text; a failure to write that status is
            // only logged.
            logger.error("Unhandled number lookup import error.", ex);
            try {
                dao.updateImportStatus(importId, ImportStatus.Error, ex.getMessage(), null);
            } catch (SQLException | JsonProcessingException e) {
                logger.error("Set import (ID: {}) error status failure.", importId, e);
            }
        } finally {
            // The reader is closed and cleaned up before the temp table is dropped. An SQL failure
            // here is logged and the remaining cleanup still runs.
            try {
                if(reader!=null) {
                    reader.close();
                    reader.cleanUp();
                }
                dao.dropTempNumberLookup(importId);
            } catch (SQLException ex) {
                logger.error("Cannot drop temp table.", ex);
            }
            closeErrorWriter();
            
            // Called on every path, so the pool's threads end once no work remains.
            this.executor.shutdown();
        }

    }
}
