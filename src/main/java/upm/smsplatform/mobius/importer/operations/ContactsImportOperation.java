/*
 * Imports a phone book file into a customer's contacts. Worker threads pull lines from the shared
 * reader, normalize and check each phone number, fill in state, time zone and gender when asked,
 * and buffer rows that are copied in batches into a temporary table for this import. Once every
 * worker has joined, counts and status are written. If at least one row was prepared, the
 * temporary rows are moved into the main contacts under the chosen hashtags, and an NL product may
 * then be created from the inserted id range. The counters, cancel flag, error writer and line
 * reading come from ImportOperation and are shared by all workers. The finally block of execute
 * shuts the executor down, so a later call on the same instance cannot start workers.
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
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;

import upm.smsplatform.mobius.importer.config.Configuration;
import upm.smsplatform.mobius.importer.dao.MobiusImporterDao;
import upm.smsplatform.mobius.importer.dao.entities.ContactsMoveInfo;
import upm.smsplatform.mobius.importer.dao.entities.Country;
import upm.smsplatform.mobius.importer.dao.entities.CountryRegionCode;
import upm.smsplatform.mobius.importer.dao.entities.ImportInfo;
import upm.smsplatform.mobius.importer.model.ContactsImport;
import upm.smsplatform.mobius.importer.services.ImportService;
import upm.smsplatform.mobius.importer.source.readers.LineReader;
import upm.smsplatform.mobius.importer.utils.CountryDetector;
import upm.smsplatform.mobius.importer.utils.ErrorWriter;
import upm.smsplatform.mobius.importer.utils.GenderDetector;
import upm.smsplatform.mobius.importer.utils.NlApiClient;

public class ContactsImportOperation extends ImportOperation {
    final Logger logger = LogManager.getLogger(ContactsImportOperation.class);
    /**
     * Rows a worker buffers before copying them to the temp table. It is also the step of
     * processed lines at which interim counts are written.
     */
    private static final int InsertBatchSize = 100000;
    private final ContactsImport contactsImport;
    /**
     * Column name to zero-based column index in each line. A name absent here gives an empty
     * string or null for that field, depending on which helper reads it.
     */
    private final Map<String, Integer> mapping;
    private final LineReader reader;
    private final MobiusImporterDao dao;
    private final Configuration config;
    /**
     * One thread per worker, at least one even when the configured thread count is zero or
     * negative. It is shut down when execute ends.
     */
    private final ExecutorService executor;
    private final GenderDetector genderDetector;

    public ContactsImportOperation(
            ImportInfo importInfo,
            ContactsImport contactsImport,
            LineReader reader,
            Map<String, Integer> mapping,
            ImportService importService
            ) {
        // The base class gets the same dao, reader and config, so its readLine and batch flush
        // work on the same reader and temp table as this class.
        super(importInfo.getImportId(), importInfo.getCustomerId(), importService, importService.getDao(), reader, importService.getConfig());
        this.contactsImport = contactsImport;
        this.mapping = mapping;
        this.reader = reader;
        this.dao = importService.getDao();
        this.config = importService.getConfig();
        this.genderDetector = importService.getGenderDetector();
        this.executor = Executors.newFixedThreadPool(Math.max(1, config.getImportThreadsNumber()));
    }

    @Override
    public String toString() {
        return "ContactsImportOperation [importId=" + importId + "]";
    }

    @Override
    int getSkip() {
        // readLine counts this many leading lines as skipped, before any empty-line check.
        return contactsImport.getSkip();
    }

    @Override
    void tmpDataCopy(int importId, ArrayList<Object[]> readyToInsert) throws IOException, SQLException {
        dao.tempContactsCopy(importId, readyToInsert);
    }

    public void execute() {
        try {
            Instant startTs = Instant.now();
            // This runs before any worker starts, so no detection overlaps the update.
            if (contactsImport.isGuessGender()) {
                // update the gender detector before use
                genderDetector.update();
            }
            // Status moves to Importing before the mapping check, so a missing phone mapping turns
            // it straight to Error.
            dao.updateImportStatus(importId, ImportStatus.Importing, null, null);
            CountryDetector countryDetector = new CountryDetector(dao);
            Integer indexPhoneNumber = mapping.get("phone_number");
            // Without a phone column no row could pass, so the import stops before the temp table
            // or error file exist. The finally block still closes the reader and calls
            // dropTempContact.
            if (indexPhoneNumber == null) {
                logger.error(ErrorPhoneNumberNotFound);
                dao.updateImportStatus(importId, ImportStatus.Error, ErrorPhoneNumberNotFound, null);
                return;
            }
            // Every worker copies its batches into this per-import table. The finally block drops
            // it whatever the outcome.
            dao.createTempContact(importId);
            // For import id 42 this is import_42.errors in the configured errors directory.
            Path errorFile = Path.of(importService.getConfig().getImportErrorsDir(), String.format("import_%d.errors", importId));
            if (logger.isDebugEnabled()) {
                logger.debug("Error file: {}", errorFile.toString());
            }
            errorWriter = new ErrorWriter(errorFile.toFile(), "Line #,Phone number,Error");
            // Set of normalized numbers already claimed by any worker. Only presence matters. It
            // lives in memory for the whole import.
            ConcurrentHashMap<String, String> phoneNumbers = new ConcurrentHashMap<>();

            // Maps slot names such as custom_1 to this customer's column names. If custom_1 maps
            // to "loyalty", the index comes from mapping.get("loyalty"), and the same name picks
            // the length limit when the row is built. A slot with no entry uses its own name.
            Map<String,String> customFieldMapping = dao.getCustomFieldsMapping(customerId);
            final Integer indexState = mapping.get("state");
            final Integer indexTz = mapping.get("tz");
            final Integer indexFirstName = mapping.get("first_name");
            final Integer indexLastName = mapping.get("last_name");
            final Integer indexGender = mapping.get("gender");
            final Integer indexCustom1 = mapping.get(customFieldMapping.getOrDefault("custom_1", "custom_1"));
            final Integer indexCustom2 = mapping.get(customFieldMapping.getOrDefault("custom_2", "custom_2"));
            final Integer indexCustom3 = mapping.get(customFieldMapping.getOrDefault("custom_3", "custom_3"));
            final Integer indexCustom4 = mapping.get(customFieldMapping.getOrDefault("custom_4", "custom_4"));
            final Integer indexCustom5 = mapping.get(customFieldMapping.getOrDefault("custom_5", "custom_5"));
            final Integer indexCustom6 = mapping.get(customFieldMapping.getOrDefault("custom_6", "custom_6"));
            final Integer indexCustom7 = mapping.get(customFieldMapping.getOrDefault("custom_7", "custom_7"));
            final Integer indexCustom8 = mapping.get(customFieldMapping.getOrDefault("custom_8", "custom_8"));
            final Integer indexCustom9 = mapping.get(customFieldMapping.getOrDefault("custom_9", "custom_9"));
            final Integer indexCustom10 = mapping.get(customFieldMapping.getOrDefault("custom_10", "custom_10"));

            final Integer indexTrackingId = mapping.get("tracking_id");

            final Integer indexBirthday = mapping.get("birthday");
            String birthdayFormat = contactsImport.getBirthdayFormat();
            // With no birthday format the formatter is null, and every row gets a null birthday.
            final DateTimeFormatter formatter = birthdayFormat == null ? null : DateTimeFormatter.ofPattern(birthdayFormat);

            ArrayList<CompletableFuture<Void>> futureList = new ArrayList<>(Math.max(1, config.getImportThreadsNumber()));
            // For example, 4 configured threads start 4 workers, and 0 starts 1.
            for (int i = 0; i < Math.max(1, config.getImportThreadsNumber()); i++) {
                final int workerIndex = i;
                // Each worker has its own buffer and loops until a cancel or the end of the file.
                // Lines go to whichever worker asks first, so rows are not in file order.
                CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug("(Import ID: {}, Hashtags IDs: {}): Start import worker {}.", importId, contactsImport.getHashtagsIds(), workerIndex);
                        }
                        ArrayList<Object[]> readyToInsert = new ArrayList<>(InsertBatchSize);
                        long currentProcessed = 0;

                        while (true) {
                            Line line = null;
                            try {
                                // Cancel is checked before each read. After the break, rows
                                // already buffered are still flushed by the final flush.
                                if (cancelled) {
                                    break;
                                }
                                // Returns only lines that are neither in the skip range nor empty,
                                // or null at end of file.
                                line = readLine();

                                if (line == null) {
                                    // end of file
                                    break;
                                }

                                // Counts lines handed to workers, so skipped lines are not
                                // included.
                                currentProcessed = processed.incrementAndGet();

                                if (logger.isTraceEnabled() && currentProcessed % 10000 == 0) {
                                    logger.trace("(Import ID: {}, Hashtags IDs: {}, Worker: {}): Processing: {}", importId, contactsImport.getHashtagsIds(), workerIndex, currentProcessed);
                                }

                                // The 100000th, 200000th and so on processed line, whichever
                                // worker gets it, writes interim counts. The inserted count is
                                // passed as 0 because nothing has been moved yet.
                                if (currentProcessed % InsertBatchSize == 0) {
                                    dao.updateImportCounts(importId, total.get(), skipped.get(), 0, erroneous.get(), duplicated.get(), 0, 0.0);
                                }

                                // The normalized number is the phoneAdd prefix as given, followed
                                // by only the digits left after phoneCut characters are removed
                                // from the field. With prefix "1", cut 2 and field "+4 (555) 123"
                                // this gives "1" + "555123" = "1555123". A cut longer than the
                                // field leaves it empty.
                                StringBuilder phoneNumberBuilder = new StringBuilder();
                                if (contactsImport.getPhoneAdd() != null) {
                                    phoneNumberBuilder.append(contactsImport.getPhoneAdd());
                                }
                                String phoneNumberFieldStr = ImportOperation.lineGetString(line.columns, indexPhoneNumber);
                                if (contactsImport.getPhoneCut() != null) {
                                    phoneNumberFieldStr = StringUtils.substring(phoneNumberFieldStr, contactsImport.getPhoneCut());
                                }
                                for (char c : phoneNumberFieldStr.toCharArray()) {
                                    if (Character.isDigit(c)) {
                                        phoneNumberBuilder.append(c);
                                    }
                                }
                                String phoneNumber = phoneNumberBuilder.toString();

                                // A non-empty phoneAdd prefix means this never happens, even when
                                // the field has no digits at all.
                                if (phoneNumber.isEmpty()) {
                                    erroneous.incrementAndGet();

                                    errorWriter.add(line.number, "", "phone number is required");
                                    continue;
                                }

                                // atomic check-and-insert, workers run concurrently
                                if (phoneNumbers.putIfAbsent(phoneNumber, phoneNumber) != null) {
                                    // The first worker to claim a number keeps it, and later
                                    // copies are reported as duplicated. The claim comes before
                                    // the country check, so a number that then fails that check
                                    // still makes its later copies count as duplicates.
                                    duplicated.incrementAndGet();
                                    errorWriter.add(line.number, phoneNumber, "duplicated");
                                    continue;
                                }

                                Optional<Country> country = countryDetector.detectCountry(phoneNumber);

                                // A number whose country cannot be detected is an error too, just
                                // like one from a different country than the phone book.
                                if (country.isEmpty() || country.get().getCountryId() != contactsImport.getCountryId()) {
                                    erroneous.incrementAndGet();
                                    errorWriter.add(line.number, phoneNumber, "Country doesn't match with phone book");
                                    continue;
                                }

                                // Detect timezone and state
                                String state = ImportOperation.lineGetString(line.columns, indexState);
                                String tz = ImportOperation.lineGetString(line.columns, indexTz);
                                // Detection runs only for a field that is empty and whose guess
                                // option is on. Values given in the file are never replaced.
                                if ((state.isEmpty() || tz.isEmpty()) && (contactsImport.isGuessState() && state.isEmpty() || contactsImport.isGuessTimeZone() && tz.isEmpty())) {
                                    // if the "guess" option set - we have to detect
                                    // and also when state or timezone are empty
                                    Optional<CountryRegionCode> regionCodeOpt = countryDetector.detectRegionCode(country.get(), phoneNumber);

                                    if (regionCodeOpt.isPresent()) {
                                        CountryRegionCode regionCode = regionCodeOpt.get();
                                        if (contactsImport.isGuessState() && state.isEmpty()) {
                                            // If no region code is found, state and tz stay empty.
                                            state = regionCode.getCountryRegion().getCountryRegionCode();
                                        }
                                        if (contactsImport.isGuessTimeZone() && tz.isEmpty()) {
                                            tz = regionCode.getTz();
                                            if (Strings.isEmpty(tz)) {
                                                // A region code with an empty tz falls back to the
                                                // time zone of its region.
                                                tz = regionCode.getCountryRegion().getCountryRegionTz();
                                            }
                                        }
                                    }
                                }

                                // Detect gender, if empty and the option is on
                                String firstName = ImportOperation.lineGetStringWithLimitPtr(line.columns, indexFirstName, contactsImport.getLimits().getOrDefault("first_name", 0));
                                String gender = ImportOperation.lineGetStringWithLimitPtr(line.columns, indexGender, contactsImport.getLimits().getOrDefault("gender", 0));
                                // Gender is null when the column is unmapped or empty. The first
                                // name is lowercased for lookup, and a null result from the
                                // detector leaves gender null.
                                if (contactsImport.isGuessGender() && StringUtils.isNotBlank(firstName) && (gender == null)) {
                                    Character detectedGender = genderDetector.detect(firstName.toLowerCase());
                                    if (detectedGender != null) {
                                        gender = detectedGender.toString();
                                    }
                                }

                                // Limits apply after guessing, so guessed values are truncated
                                // too. An absent limit, or one of 0 or less, keeps the full value.
                                Integer limit = contactsImport.getLimits().getOrDefault("state", 0);
                                if (limit > 0) {
                                    state = StringUtils.truncate(state, limit);
                                }

                                limit = contactsImport.getLimits().getOrDefault("tz", 0);
                                if (limit > 0) {
                                    tz = StringUtils.truncate(tz, limit);
                                }

                                // The default stays "{}" unless a tracking id is present. Then it
                                // becomes a pretty-printed JSON object with the single key
                                // tracking_id.
                                String optInData = "{}";
                                try {
                                    JsonNodeFactory factory = new JsonNodeFactory(false);
                                    ObjectMapper mapper = new ObjectMapper();
                                    ObjectNode rootNode = factory.objectNode();

                                    String trackingID = ImportOperation.lineGetStringWithLimitPtr(line.columns, indexTrackingId, contactsImport.getLimits().getOrDefault("tracking_id", 0));
                                    if (trackingID != null && !trackingID.isEmpty()) {
                                        rootNode.put("tracking_id", trackingID);
                                        optInData = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
                                    }
                                } catch (JsonProcessingException ex) {
                                    // This is rethrown unchecked, so the per-line catch below logs
                                    // it and counts the line erroneous.
                                    throw new RuntimeException(ex);
                                }

                                String birthdayStr = ImportOperation.lineGetString(line.columns, indexBirthday);
                                LocalDate birthday = null;
                                // A birthday that fails to parse is only logged. The row is still
                                // inserted with a null birthday and is not counted as erroneous.
                                if ((birthdayStr != null) && !birthdayStr.isEmpty() && (formatter != null)) {
                                    try {
                                        birthday = LocalDate.parse(birthdayStr, formatter);
                                    } catch (Exception ex) {
                                        logger.error("Cannot parse birthday: {}, {}", birthdayStr, birthdayFormat, ex);
                                    }
                                }


                                // The array is positional, 18 values, so this order is the order
                                // tempContactsCopy receives for each row.
                                readyToInsert.add(
                                        new Object[]{
                                                phoneNumber, // phone_number
                                                state, // state
                                                tz, // tz
                                                firstName, // first_name
                                                ImportOperation.lineGetStringWithLimitPtr(line.columns, indexLastName, contactsImport.getLimits().getOrDefault("last_name", 0)), // last_name
                                                gender, // gender
                                                ImportOperation.lineGetStringWithLimitPtr(line.columns, indexCustom1, contactsImport.getLimits().getOrDefault(customFieldMapping.getOrDefault("custom_1", "custom_1"), 0)), // custom_1
                                                ImportOperation.lineGetStringWithLimitPtr(line.columns, indexCustom2, contactsImport.getLimits().getOrDefault(customFieldMapping.getOrDefault("custom_2", "custom_2"), 0)), // custom_2
                                                ImportOperation.lineGetStringWithLimitPtr(line.columns, indexCustom3, contactsImport.getLimits().getOrDefault(customFieldMapping.getOrDefault("custom_3", "custom_3"), 0)), // custom_3
                                                ImportOperation.lineGetStringWithLimitPtr(line.columns, indexCustom4, contactsImport.getLimits().getOrDefault(customFieldMapping.getOrDefault("custom_4", "custom_4"), 0)), // custom_4
                                                ImportOperation.lineGetStringWithLimitPtr(line.columns, indexCustom5, contactsImport.getLimits().getOrDefault(customFieldMapping.getOrDefault("custom_5", "custom_5"), 0)), // custom_5
                                                ImportOperation.lineGetStringWithLimitPtr(line.columns, indexCustom6, contactsImport.getLimits().getOrDefault(customFieldMapping.getOrDefault("custom_6", "custom_6"), 0)), // custom_6
                                                ImportOperation.lineGetStringWithLimitPtr(line.columns, indexCustom7, contactsImport.getLimits().getOrDefault(customFieldMapping.getOrDefault("custom_7", "custom_7"), 0)), // custom_7
                                                ImportOperation.lineGetStringWithLimitPtr(line.columns, indexCustom8, contactsImport.getLimits().getOrDefault(customFieldMapping.getOrDefault("custom_8", "custom_8"), 0)), // custom_8
                                                ImportOperation.lineGetStringWithLimitPtr(line.columns, indexCustom9, contactsImport.getLimits().getOrDefault(customFieldMapping.getOrDefault("custom_9", "custom_9"), 0)), // custom_9
                                                ImportOperation.lineGetStringWithLimitPtr(line.columns, indexCustom10, contactsImport.getLimits().getOrDefault(customFieldMapping.getOrDefault("custom_10", "custom_10"), 0)), // custom_10
                                                optInData, // opt-in-data
                                                birthday // birthday
                                        }
                                );
                                // Counts rows buffered for copying, not rows that end up in the
                                // main table.
                                prepared.incrementAndGet();
                                // Copies and clears the buffer once it reaches 100000 rows.
                                checkBatchForFlush(readyToInsert, false);
                            } catch (Exception ex) {
                                // A failure on one line is logged, the line is counted erroneous
                                // and the worker moves to the next line. A failed read, database
                                // call or file write ends the worker and fails the import.
                                if (line != null) {
                                    logger.error("Line (Number: {}) reading error: {}", line.number, line.columns, ex);
                                }
                                logger.error("Import (Import ID: {}, Hashtags IDs: {}) reading error.", importId, contactsImport.getHashtagsIds(), ex);
                                // Throws for a failed read, database call or file write, which
                                // ends the worker. Any other failure only marks this line.
                                lineFailed(line, ex);
                            }
                        }
                        // Runs even when the buffer is empty, and also after a cancel.
                        checkBatchForFlush(readyToInsert, true);
                    } catch (Exception ex) {
                        // A failure in the final flush or outside the per-line loop ends this
                        // worker and is logged here. It reaches the join below, so the import
                        // ends in error.
                        logger.error("Import (Import ID: {}, Hashtags IDs: {}) processing error.", importId, contactsImport.getHashtagsIds(), ex);
                        // The exception is not double-wrapped, so join sees the first failure's
                        // cause.
                        throw workerFailed(ex);
                    }
                }, executor);
                futureList.add(future);
            }

            // This waits for every worker, so counts and status are written only after all reading
            // and flushing has stopped. A worker's failure is thrown only then.
            CompletableFuture.allOf(futureList.toArray(new CompletableFuture[0])).join();

            if (!cancelled) {
                logger.info("(Import ID: {}, Hashtags IDs: {}): Phone book import complete, Status: total: {}, skipped: {}, prepared: {}, errors: {}, duplicated: {}",
                        importId, contactsImport.getHashtagsIds(), total, skipped, prepared, erroneous, duplicated);
            }
            errorWriter.close();
            // Counts are written after every worker has finished. The inserted count is still 0
            // because nothing has been moved.
            dao.updateImportCounts(importId, total.get(), skipped.get(), 0, erroneous.get(), duplicated.get(), 0, 0.0);

            // On cancel nothing is moved to the main table, and the finally block drops the temp
            // table.
            if (cancelled) {
                dao.updateImportStatus(importId, ImportStatus.Cancelled, ErrorCancelled, errorWriter.getLastErrors());
                logger.warn(ErrorCancelled);
                return;
            }

            // For example, a file whose every line is a duplicate or from the wrong country ends
            // here in Error.
            if (prepared.get() == 0) {
                dao.updateImportStatus(importId, ImportStatus.Error, ErrorNoValidRows, errorWriter.getLastErrors());
                logger.error(ErrorNoValidRows);
                return;
            }

            // Move data from temp table to the main one
            ContactsMoveInfo contactMoveInfo = dao.tempContactsMove(customerId, Arrays.stream(contactsImport.getHashtagsIds()).boxed().collect(Collectors.toList()), contactsImport.getCountryId(), importId);

            // A Complete status carries an empty message and the last errors collected by the
            // writer.
            dao.updateImportStatus(importId, ImportStatus.Complete, "", errorWriter.getLastErrors());
            // Here the duplicated figure is derived rather than read from the counter: total minus
            // skipped minus inserted minus erroneous. With total 1000, skipped 10, inserted 900
            // and erroneous 40 it reports 50. That covers in-file duplicates and rows the move did
            // not insert.
            dao.updateImportCounts(importId, total.intValue(), skipped.intValue(), contactMoveInfo.getInserted(), erroneous.intValue(), total.intValue() - skipped.intValue() - contactMoveInfo.getInserted() - erroneous.intValue(), 0, 0.0);

            // Only a positive product id triggers createFromPhoneBook, which receives the id
            // range of the contacts just inserted.
            if (contactsImport.getNlProductId() > 0) {
                // Called only after the move succeeded, so the id range covers contacts that
                // exist.
                NlApiClient client = new NlApiClient(config);
                client.createFromPhoneBook(contactsImport.getUserId(), contactsImport.getNlProductId(), contactsImport.getHashtagsIds(), contactMoveInfo.getMinContactId(), contactMoveInfo.getMaxContactId());
            }

            Instant finishTs = Instant.now();
            logger.info("Import (Import ID: {}, Hashtags IDs: {}) finished in {}", importId, contactsImport.getHashtagsIds(), Duration.between(startTs, finishTs).toString());
        } catch (Exception ex) {
            logger.error("Unhandled phone book import error.", ex);
            try {
                dao.updateImportStatus(importId, ImportStatus.Error, ex.getMessage(), null);
            } catch (SQLException | JsonProcessingException exSql) {
                logger.error("Set import (ID: {}) error status failure.", importId, exSql);
            }
        } finally {
            // The reader is closed and cleaned up, and the temp table dropped, on every path,
            // including the early return for a missing phone mapping.
            try {
                if (reader != null) {
                    reader.close();
                    reader.cleanUp();
                }
                dao.dropTempContact(importId);
            } catch (SQLException ex) {
                logger.error("Cannot drop temp table.", ex);
            }
            closeErrorWriter();
            // Without this the pool threads would stay alive after the import.
            executor.shutdown();
        }
    }
}
