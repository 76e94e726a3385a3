/*
 * Imports the lines of one uploaded file as contacts into an existing phone book, in parallel.
 * execute checks that the book and the phone_number column mapping exist, creates a temp contact
 * table for the import, and then starts a fixed number of workers on this instance's own pool. The
 * workers share the line reader, a set of phone numbers already seen, the country detector and the
 * counters from the base class. Each worker cleans and validates a number, fills in state, time
 * zone, gender, opt-in data and birthday, and buffers the row for batched copying into the temp
 * table. After all workers have been joined, execute writes the counts, moves the temp rows into
 * the book and sets the final status; the finally block closes the reader, drops the temp table
 * and shuts the pool down.
 */
package upm.smsplatform.mobius.importer.operations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;

import upm.smsplatform.mobius.importer.config.Configuration;
import upm.smsplatform.mobius.importer.dao.Dao;
import upm.smsplatform.mobius.importer.dao.entities.ContactsMoveInfo;
import upm.smsplatform.mobius.importer.dao.entities.Country;
import upm.smsplatform.mobius.importer.dao.entities.CountryRegionCode;
import upm.smsplatform.mobius.importer.dao.entities.ImportInfo;
import upm.smsplatform.mobius.importer.dao.entities.PhoneBook;
import upm.smsplatform.mobius.importer.model.PhoneBookImport;
import upm.smsplatform.mobius.importer.services.ImportService;
import upm.smsplatform.mobius.importer.source.readers.LineReader;
import upm.smsplatform.mobius.importer.utils.CountryDetector;
import upm.smsplatform.mobius.importer.utils.ErrorWriter;
import upm.smsplatform.mobius.importer.utils.GenderDetector;
import upm.smsplatform.mobius.importer.utils.NlApiClient;

/**
 * The thread pool is created per instance and shut down at the end of execute, so each instance
 * runs execute once; a second call would have its tasks rejected by the stopped executor.
 */
public class PhoneBookImportOperation extends ImportOperation {
    final Logger logger = LogManager.getLogger(PhoneBookImportOperation.class);

    /**
     * Used only as the starting capacity of each worker's row buffer.
     */
    private static final int InsertBatchSize = 100000;

    private final PhoneBookImport phoneBookImport;
    /**
     * Maps a target field name to the column index in a line. Only phone_number must be present;
     * every other key may be missing and is looked up as a null index.
     */
    private final Map<String, Integer> mapping;
    private final LineReader reader;

    private final Dao dao;
    private final Configuration config;
    private final ExecutorService executor;
    private final GenderDetector genderDetector;

    public PhoneBookImportOperation(ImportInfo importInfo,
                                    PhoneBookImport phoneBookImport,
                                    LineReader reader,
                                    Map<String, Integer> mapping,
                                    ImportService importService) {
        super(importInfo.getImportId(),
                importInfo.getCustomerId(),
                importService,
                importService.getDao(),
                reader,
                importService.getConfig());

        this.phoneBookImport = phoneBookImport;
        this.mapping = mapping;
        this.reader = reader;

        dao = importService.getDao();
        config = importService.getConfig();
        genderDetector = importService.getGenderDetector();

        // The pool size is clamped to at least one, so a configured value of 0 or -3 still gives
        // one thread. The worker loop in execute uses the same expression, so each worker gets its
        // own thread.
        executor = Executors.newFixedThreadPool(Math.max(1, this.config.getImportThreadsNumber()));
    }

    @Override
    public String toString() {
        return "PhoneBookImportOperation [" +
                "importId=" + importId +
                ']';
    }

    @Override
    int getSkip() { return phoneBookImport.getSkip(); }

    @Override
    void tmpDataCopy(int _importId, ArrayList<Object[]> readyToInsert) throws IOException, SQLException {
        dao.tempPhoneBookCopy(_importId, readyToInsert);
    }

    /**
     * Handles every failure itself and records it as an import status instead of throwing. The
     * order is validate, create the temp table, parse in parallel, join, write counts, move the
     * rows into the book, then the optional product call.
     */
    public void execute() {
        try {
            Instant startTs = Instant.now();

            Optional<PhoneBook> bookOpt = dao.getPhoneBookById(phoneBookImport.getPhoneBookId());
            // A missing book ends the import with Error before any temp table exists; the finally
            // block still closes the reader and runs the temp table drop.
            if (bookOpt.isEmpty()) {
                logger.error("Cannot found phone book: {}", phoneBookImport.getPhoneBookId());
                dao.updateImportStatus(importId, ImportStatus.Error,
                        String.format("Cannot found phone book: %s", phoneBookImport.getPhoneBookId()), null);
                return;
            }
            PhoneBook book = bookOpt.get();

            // The gender data is refreshed once, before the workers start, and only when gender
            // guessing is requested.
            if (phoneBookImport.isGuessGender()) genderDetector.update();

            dao.updateImportStatus(importId, ImportStatus.Importing, null, null);

            // One detector instance is shared by all workers.
            CountryDetector countryDetector = new CountryDetector(dao);

            Integer indexPhoneNumber = mapping.get("phone_number");
            // Without a phone number column nothing can be imported, so this check runs before any
            // temp table is created.
            if (indexPhoneNumber == null) {
                logger.error("unknown mapping for phone_number");
                dao.updateImportStatus(importId, ImportStatus.Error, "unknown mapping for phone_number", null);
                return;
            }

            dao.createTempContact(importId);

            // The file is named after the import id, for example import_42.errors for import 42,
            // in the configured errors directory.
            Path errorFile = Path.of(importService.getConfig().getImportErrorsDir(),
                    String.format("import_%d.errors", importId));

            if (logger.isDebugEnabled()) logger.debug("Error file: {}", errorFile.toString());

            // The header matches the three values that each errorWriter.add call writes: line
            // number, phone number and message.
            errorWriter = new ErrorWriter(errorFile.toFile(), "Line #,Phone number,Error");

            // Used as a concurrent set. putIfAbsent is atomic, so when two workers meet the same
            // number, exactly one of them keeps it and the other counts a duplicate. Duplicates
            // are found only within this file.
            final ConcurrentHashMap<String, String> phoneNumbers = new ConcurrentHashMap<>();
            final Integer indexState = mapping.get("state");
            final Integer indexTz = mapping.get("tz");
            final Integer indexFirstName = mapping.get("first_name");
            final Integer indexLastName = mapping.get("last_name");
            final Integer indexGender = mapping.get("gender");
            final Integer indexCustom1 = mapping.get("custom_1");
            final Integer indexCustom2 = mapping.get("custom_2");
            final Integer indexCustom3 = mapping.get("custom_3");
            final Integer indexTrackingId = mapping.get("tracking_id");
            final Integer indexBirthday = mapping.get("birthday");

            String birthdayFormat = phoneBookImport.getBirthdayFormat();
            // With no birthday format there is no formatter, and every birthday column is ignored.
            DateTimeFormatter formatter = birthdayFormat == null ? null : DateTimeFormatter.ofPattern(birthdayFormat);

            ArrayList<CompletableFuture<Void>> futureList = new ArrayList<>(Math.max(1, config.getImportThreadsNumber()));
            for (int i = 0; i < Math.max(1, config.getImportThreadsNumber()); i++) {
                final int workerId = i;

                CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug("(Import ID: {}, Phone Book ID: {}): Start import worker {}.",
                                    importId, phoneBookImport.getPhoneBookId(), workerId);
                        }

                        // Each worker has its own buffer, so adding rows needs no locking; only
                        // the reader, the number set and the counters are shared.
                        ArrayList<Object[]> readyToInsert = new ArrayList<>(InsertBatchSize);

                        Line line;
                        long currentProcessed = 0;
                        while (true) {
                            line = null;
                            try {
                                // Cancellation is checked before each read, so workers stop after
                                // the line they are on and then still flush what they have
                                // buffered.
                                if (cancelled) break;

                                // All workers read from the same reader; a null line means the
                                // input is used up and ends this worker's loop.
                                line = readLine();
                                if (line != null) {
                                    // The value returned by the shared counter decides which
                                    // worker does the periodic work below. Across all workers,
                                    // only the line that makes the count an exact multiple
                                    // triggers it.
                                    currentProcessed = processed.incrementAndGet();
                                } else {
                                    break;
                                }

                                if (logger.isTraceEnabled() && (currentProcessed % 10000) == 0) {
                                    logger.trace("(Import ID: {}, Phone Book ID: {}, Worker: {}): Processing: {}",
                                            importId, phoneBookImport.getPhoneBookId(), workerId, currentProcessed);
                                }

                                // Writes interim progress every 100000 lines. The inserted count
                                // is passed as 0 because nothing has been moved into the book yet.
                                if ((currentProcessed % 100000) == 0) {
                                    dao.updateImportCounts(importId, total.get(), skipped.get(), 0, erroneous.get(),
                                            duplicated.get(), 0, 0.0);
                                }

                                // The number is built as the configured prefix followed by the
                                // digits of the field after the leading cut. For example, prefix
                                // 44, cut 3 and field "00 555-0100" give "555-0100", then digits
                                // 5550100, then 445550100.
                                StringBuilder phoneNumberBuilder = new StringBuilder();
                                if (phoneBookImport.getPhoneAdd() != null) {
                                    phoneNumberBuilder.append(phoneBookImport.getPhoneAdd());
                                }

                                String phoneNumberFieldStr = lineGetString(line.L, indexPhoneNumber);
                                if (phoneBookImport.getPhoneCut() != null) {
                                    // A cut longer than the field leaves it empty.
                                    phoneNumberFieldStr = StringUtils.substring(phoneNumberFieldStr, phoneBookImport.getPhoneCut());
                                }
                                // Only digits are kept, so signs, spaces, dashes and parentheses
                                // are dropped.
                                for (char c : phoneNumberFieldStr.toCharArray()) {
                                    if (Character.isDigit(c)) {
                                        phoneNumberBuilder.append(c);
                                    }
                                }
                                String phoneNumber = phoneNumberBuilder.toString();

                                // An empty result is possible only when there is no non-empty
                                // prefix, because the prefix is appended without filtering.
                                if (phoneNumber.isEmpty()) {
                                    erroneous.incrementAndGet();
                                    errorWriter.add(line.N, "", "phone number is required");
                                    continue;
                                }

                                // The number is claimed before the country check. A later row with
                                // a number whose first row failed that check is therefore reported
                                // as duplicated, not as a country error.
                                if (phoneNumbers.putIfAbsent(phoneNumber, phoneNumber) != null) {
                                    duplicated.incrementAndGet();
                                    errorWriter.add(line.N, phoneNumber, "duplicated");
                                    continue;
                                }

                                Optional<Country> country = countryDetector.detectCountry(phoneNumber);
                                // The number must resolve to a country, and that country must be
                                // the phone book's own country.
                                if (country.isEmpty() || country.get().getCountryId() != book.getCountryId()) {
                                    erroneous.incrementAndGet();
                                    errorWriter.add(line.N, phoneNumber, "Country doesn't match with phone book");
                                    continue;
                                }

                                String state = lineGetString(line.L, indexState);
                                String tz = lineGetString(line.L, indexTz);
                                // Guessing only fills fields that are empty; values given in the
                                // file are kept. The region lookup runs only when at least one
                                // requested guess applies to an empty field.
                                if (state.isEmpty() || tz.isEmpty()) {
                                    if ((phoneBookImport.isGuessState() && state.isEmpty()) ||
                                            (phoneBookImport.isGuessTimeZone() && tz.isEmpty())) {
                                        Optional<CountryRegionCode> regionCodeOpt =
                                                countryDetector.detectRegionCode(country.get(), phoneNumber);

                                        if (regionCodeOpt.isPresent()) {
                                            CountryRegionCode r = regionCodeOpt.get();
                                            if (phoneBookImport.isGuessState() && state.isEmpty()) {
                                                state = r.getCountryRegion().getCountryRegionCode();
                                            }
                                            if (phoneBookImport.isGuessTimeZone() && tz.isEmpty()) {
                                                tz = r.getTz();
                                                // The time zone comes from the matched region code
                                                // first and falls back to the region's own time zone
                                                // when that is empty.
                                                if (Strings.isEmpty(tz)) {
                                                    tz = r.getCountryRegion().getCountryRegionTz();
                                                }
                                            }
                                        }
                                    }
                                }

                                String firstName = lineGetStringWithLimitPtr(line.L, indexFirstName,
                                        phoneBookImport.getLimits().getOrDefault("first_name", 0));

                                String gender = lineGetStringWithLimitPtr(line.L, indexGender,
                                        phoneBookImport.getLimits().getOrDefault("gender", 0));
                                // A gender is guessed only when the gender value is null, not when
                                // it is an empty string, and only from a non-blank first name,
                                // which is lowercased first. A null result from the detector
                                // leaves the gender null.
                                if (phoneBookImport.isGuessGender() && StringUtils.isNotBlank(firstName) && gender == null) {
                                    Character g = genderDetector.detect(firstName.toLowerCase());
                                    if (g != null) {
                                        gender = g.toString();
                                    }
                                }

                                // State and time zone are truncated after guessing, so guessed
                                // values also respect the limits. A missing limit or a limit of 0
                                // means no truncation; for example, a limit of 2 turns "CA-North"
                                // into "CA".
                                Integer limit = phoneBookImport.getLimits().getOrDefault("state", 0);
                                if (limit > 0) {
                                    state = StringUtils.truncate(state, limit);
                                }
                                limit = phoneBookImport.getLimits().getOrDefault("tz", 0);
                                if (limit > 0) {
                                    tz = StringUtils.truncate(tz, limit);
                                }

                                // Opt-in data stays "{}" unless there is a non-empty tracking id.
                                // In that case it becomes a pretty-printed JSON object whose only
                                // key is tracking_id.
                                String optInData = "{}";
                                try {
                                    JsonNodeFactory factory = new JsonNodeFactory(false);
                                    ObjectMapper mapper = new ObjectMapper();

                                    ObjectNode rootNode = factory.objectNode();

                                    String trackingID = lineGetStringWithLimitPtr(line.L, indexTrackingId,
                                            phoneBookImport.getLimits().getOrDefault("tracking_id", 0));
                                    if (trackingID != null && !trackingID.isEmpty()) {
                                        rootNode.put("tracking_id", trackingID);
                                        optInData = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
                                    }
                                } catch (JsonProcessingException ex) {
                                    // The JSON failure is rethrown unchecked and lands in the
                                    // per-line catch below, which records the line as failed.
                                    throw new RuntimeException(ex);
                                }

                                String birthdayStr = lineGetString(line.L, indexBirthday);
                                LocalDate birthday = null;
                                // A birthday that cannot be parsed is logged and left null. The
                                // row is still imported and does not count as erroneous.
                                if (birthdayStr != null && !birthdayStr.isEmpty() && formatter != null) {
                                    try {
                                        birthday = LocalDate.parse(birthdayStr, formatter);
                                    } catch (Exception ex) {
                                        logger.error("Cannot parse birthday: {}, {}", birthdayStr, birthdayFormat, ex);
                                    }
                                }

                                // The order of these twelve values is the column order that the
                                // temp copy receives: book id, phone, state, tz, first name, last
                                // name, gender, three custom fields, opt-in data, birthday.
                                readyToInsert.add(new Object[]{
                                        book.getId(),
                                        phoneNumber,
                                        state,
                                        tz,
                                        firstName,
                                        lineGetStringWithLimitPtr(line.L, indexLastName,
                                                phoneBookImport.getLimits().getOrDefault("last_name", 0)),
                                        gender,
                                        lineGetStringWithLimitPtr(line.L, indexCustom1,
                                                phoneBookImport.getLimits().getOrDefault("custom_1", 0)),
                                        lineGetStringWithLimitPtr(line.L, indexCustom2,
                                                phoneBookImport.getLimits().getOrDefault("custom_2", 0)),
                                        lineGetStringWithLimitPtr(line.L, indexCustom3,
                                                phoneBookImport.getLimits().getOrDefault("custom_3", 0)),
                                        optInData,
                                        birthday,
                                });
                                // Counts rows that reached a buffer. After the join, a value of 0
                                // turns the whole import into an error.
                                prepared.incrementAndGet();

                                // This is not a forced flush; the helper decides from the buffer
                                // state whether to write now.
                                checkBatchForFlush(readyToInsert, false);
                            } catch (Exception e) {
                                if (line != null) {
                                    logger.error("Line (Number: {}) reading error: {}", line.N, line.L, e);
                                }

                                logger.error("Import (Import ID: {}, Phone Book ID: {}) reading error.",
                                        importId, phoneBookImport.getPhoneBookId(), e);
                                lineFailed(line, e);
                            }
                        }

                        // The forced flush writes the last partial batch, including after a cancel
                        // breaks the loop.
                        checkBatchForFlush(readyToInsert, true);
                    } catch (Exception ex) {
                        logger.error("Import (Import ID: {}, Phone Book ID: {}) processing error.",
                                importId, phoneBookImport.getPhoneBookId(), ex);
                        // The failure reaches the join below, so the import ends in error.
                        throw workerFailed(ex);
                    }
                }, executor);

                futureList.add(future);
            }
            // All workers must finish before the counters are final and the temp rows are moved. A
            // worker's failure is thrown only once every worker has finished.
            CompletableFuture.allOf(futureList.toArray(new CompletableFuture[0])).join();
            // The summary line is logged only for imports that ran to the end of their input.
            if (!cancelled) {
                logger.info("(Import ID: {}, Phone Book ID: {}): Phone book import complete, " +
                                "Status: total: {}, skipped: {}, prepared: {}, errors: {}, duplicated: {}",
                        importId, phoneBookImport.getPhoneBookId(), total, skipped, prepared, erroneous, duplicated);
            }

            errorWriter.close();
            // These counts are written before the move, so a cancelled or empty import still ends
            // with its final parse counters, and inserted is 0.
            dao.updateImportCounts(importId, total.get(), skipped.get(), 0, erroneous.get(), duplicated.get(), 0, 0.0);

            // A cancelled import never moves its rows; the finally block drops the temp table
            // together with them.
            if (cancelled) {
                dao.updateImportStatus(importId, ImportStatus.Cancelled, "cancelled", errorWriter.getLastErrors());
                logger.warn("cancelled");
                return;
            } else if (prepared.get() == 0) {
                dao.updateImportStatus(importId, ImportStatus.Error, "there are no valid rows in the import data", errorWriter.getLastErrors());
                logger.error("there are no valid rows in the import data");
                return;
            }

            // The move returns the number of contacts inserted and the range of new contact ids,
            // which the counts and the product call below use.
            ContactsMoveInfo contactMoveInfo = dao.tempContactMove(phoneBookImport.getPhoneBookId(), importId);
            dao.updateImportStatus(importId, ImportStatus.Complete, "", errorWriter.getLastErrors());
            // Duplicated is derived here, so it also covers rows the move did not insert. Example:
            // total 1000, skipped 10, inserted 900, erroneous 40 gives 50.
            dao.updateImportCounts(importId, total.intValue(), skipped.intValue(), contactMoveInfo.getInserted(),
                    erroneous.intValue(), total.intValue() - skipped.intValue() - contactMoveInfo.getInserted() - erroneous.intValue(), 0, 0.0);

            // This step runs only for a positive product id and after the status is already
            // Complete. If it throws, the outer catch changes the status to Error.
            if (phoneBookImport.getNlProductId() > 0) {
                NlApiClient client = new NlApiClient(this.config);
                client.createFromPhoneBook(
                        phoneBookImport.getUserId(),
                        phoneBookImport.getNlProductId(),
                        phoneBookImport.getPhoneBookId(),
                        contactMoveInfo.getMinContactId(),
                        contactMoveInfo.getMaxContactId()
                );
            }

            Instant finishTs = Instant.now();
            logger.info("Import (Import ID: {}, Phone Book ID: {}) finished in {}",
                    importId, phoneBookImport.getPhoneBookId(), Duration.between(startTs, finishTs).toString());
        } catch (Exception ex) {
            logger.error("Unhandled phone book import error.", ex);

            try {
                dao.updateImportStatus(importId, ImportStatus.Error, ex.getMessage(), null);
            } catch (SQLException | JsonProcessingException e) {
                logger.error("Set import (ID: {}) error status failure.", importId, e);
            }
        } finally {
            try {
                // The reader is closed and then cleaned up on every path, including the early
                // returns.
                if (reader != null) {
                    reader.close();
                    reader.cleanUp();
                }

                // The drop also runs on the early returns, where no temp table was created for
                // this import.
                dao.dropTempContact(importId);
            } catch (SQLException ex) {
                logger.error("Cannot drop temp table.", ex);
            }
            closeErrorWriter();

            // Only new tasks are refused; all workers have already finished, either through the
            // join or because none were started.
            executor.shutdown();
        }
    }
}
