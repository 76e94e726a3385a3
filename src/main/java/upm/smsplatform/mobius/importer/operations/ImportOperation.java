/*
 * Base class for import operations. It holds the counters, cancel flag and error writer that all
 * workers share, hands out lines to concurrent workers under a lock on the reader, and provides
 * field extraction and batched copy helpers. Subclasses supply the skip count and the copy into
 * their temporary table, and run the workers. lineFailed and workerFailed decide which failures
 * end a worker and how they reach the join.
 */
package upm.smsplatform.mobius.importer.operations;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.smsplatform.mobius.importer.config.Configuration;
import upm.smsplatform.mobius.importer.dao.MobiusImporterDao;
import upm.smsplatform.mobius.importer.services.ImportService;
import upm.smsplatform.mobius.importer.source.readers.LineReader;
import upm.smsplatform.mobius.importer.utils.ErrorWriter;

public abstract class ImportOperation {
    final Logger logger = LogManager.getLogger(this.getClass());

    static final int InsertBatchSize = 100000;

    public static final String ErrorPhoneNumberNotFound = "unknown mapping for phone_number";
    static final String ErrorCannotCreateTemp = "cannot create temporary table";
    static final String ErrorNoValidRows = "there are no valid rows in the import data";
    static final String ErrorUnknownCountry = "unknown country";
    static final String ErrorCancelled = "cancelled";

    /**
     * Each line read adds to total. Every line counted there is then either skipped or returned by
     * readLine.
     */
    final AtomicInteger total = new AtomicInteger(0);
    final AtomicInteger skipped = new AtomicInteger(0);
    final AtomicInteger prepared = new AtomicInteger(0);
    final AtomicInteger erroneous = new AtomicInteger(0);
    final AtomicInteger processed = new AtomicInteger(0);
    final AtomicInteger duplicated = new AtomicInteger(0);

    @Getter
    final int importId;
    final int customerId;
    final ImportService importService;

    /**
     * Volatile, so that worker threads see a cancel set from another thread.
     */
    volatile boolean cancelled = false;

    final MobiusImporterDao dao;
    final LineReader reader;
    final Configuration config;
    final ExecutorService executor;
    /**
     * Set by execute once the error file is open; execute's finally block closes it.
     */
    ErrorWriter errorWriter;

    public ImportOperation(int importId,
                           int customerId,
                           ImportService importService,
                           MobiusImporterDao dao,
                           LineReader reader,
                           Configuration config) {
        this.importId = importId;
        this.customerId = customerId;
        this.importService = importService;
        this.dao = dao;
        this.reader = reader;
        this.config = config;
        this.executor = Executors.newFixedThreadPool(Math.max(1, config.getImportThreadsNumber()));
    }

    /**
     * A line whose cells are all null or empty counts as empty, such as {"", null}. A cell holding
     * only a space, as in {" "}, makes the line non-empty.
     */
    boolean isEmpty(String[] line) {
        if (line == null || line.length == 0) {
            return true;
        }

        for (String item : line) {
            if (item != null && !item.isEmpty()) {
                return false;
            }
        }

        return true;
    }

    static class Line {
        String[] columns;
        long number; // line number
    }

    Line readLine() {
        // Locking the reader keeps next() and line() paired and makes the line number equal total
        // at that moment. With a skip of 1, the first line is skipped and the second is returned
        // as number 2.
        synchronized (reader) {
            while (true) {
                if (!reader.next()) {
                    // end of file
                    return null;
                }

                class LineRecord extends Line {
                    LineRecord() {
                        columns = reader.line();
                        number = total.incrementAndGet();
                    }
                }

                LineRecord lineRecord = new LineRecord();

                // Line numbers are 1-based positions in the file, skipped lines included, so they
                // match the numbers in the error file.
                if (total.get() <= getSkip()) {
                    skipped.incrementAndGet();
                    continue;
                }

                if (isEmpty(lineRecord.columns)) {
                    skipped.incrementAndGet();
                    continue;
                }

                if (logger.isDebugEnabled() && total.get() % 100000 == 0) {
                    logger.debug("(Import ID: {}): Read: {}", importId, total);
                }

                return lineRecord;
            }
        }
    }

    abstract int getSkip();

    abstract void tmpDataCopy(int importId, ArrayList<Object[]> readyToInsert) throws IOException, SQLException;

    public static String lineGetString(String[] line, Integer index) {
        // Never returns null: an unmapped index, an index out of range or a null cell all give an
        // empty string.
        if (index == null || index < 0 || index >= line.length) {
            return "";
        }
        if (line[index] == null) {
            return "";
        }
        return line[index];
    }

    public static String lineGetStringWithLimitPtr(String[] line, Integer index, int limit) {
        // Unlike lineGetString, this returns null for a missing or empty field. A positive limit
        // truncates, so "Jonathan" with a limit of 4 gives "Jona".
        if (index == null || index < 0 || index >= line.length) {
            return null;
        }
        if (StringUtils.isEmpty(line[index])) {
            return null;
        } else if (limit > 0) {
            return StringUtils.truncate(line[index], limit);
        }
        return line[index];
    }

    void checkBatchForFlush(ArrayList<Object[]> readyToInsert, boolean flushNow) throws IOException, SQLException {
        // If the copy throws, the buffer is kept and the exception goes to the caller. The buffer
        // is cleared only after a successful copy.
        if (readyToInsert.size() >= InsertBatchSize || flushNow) {
            Instant start = Instant.now();
            tmpDataCopy(importId, readyToInsert);
            Instant end = Instant.now();
            if (logger.isDebugEnabled()) {
                logger.debug("Copied: {} in {}, total: {}, errors: {}", readyToInsert.size(), Duration.between(start, end).toString(), total.get(), erroneous.get());
            }
            readyToInsert.clear();
        }
    }

    /**
     * Handles a failure in a worker's per-line loop. A failed read (no line), database call or file
     * write ends the worker and fails the import; any other failure marks just this line erroneous.
     */
    void lineFailed(Line line, Exception ex) throws IOException {
        // The CompletionException thrown here escapes the per-line catch and reaches the worker's
        // outer catch.
        if (line == null || ex instanceof SQLException || ex instanceof IOException) {
            throw new CompletionException(ex);
        }
        erroneous.incrementAndGet();
        errorWriter.add(line.number, "", "cannot process line");
    }

    /**
     * What a worker throws when it fails, so the join in execute sees it and the import ends in
     * error.
     */
    static CompletionException workerFailed(Exception ex) {
        // An exception that is already a CompletionException is returned as it is, so the join
        // sees only one level of wrapping.
        return ex instanceof CompletionException ce ? ce : new CompletionException(ex);
    }

    /**
     * Closes the error file if execute opened it; a failure is only logged.
     */
    void closeErrorWriter() {
        try {
            if (errorWriter != null) {
                errorWriter.close();
            }
        } catch (IOException ex) {
            logger.error("Cannot close error file.", ex);
        }
    }

    public void cancel() {
        // Workers stop before their next read. A line a worker is already processing is finished
        // and buffered.
        this.cancelled = true;
    }
}
