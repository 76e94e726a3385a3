/*
 * Runs each import endpoint end to end over REST. Every test uploads a CSV or XLS file and posts
 * an import request through start. It then polls the import row with finish until the import ends,
 * and checks the row counters and the rows written to the contact, stop list, number lookup and
 * one-on-one tables. Some outgoing calls are recorded in standInRequests only after an import
 * turns Complete, so assertStandInGot polls for them. Tests share the database and upload
 * directory, so they use file names prefixed importjobs- and distinct phone numbers.
 */
package upm.smsplatform.mobius.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;

import upm.smsplatform.mobius.importer.config.Configuration;
import upm.smsplatform.mobius.importer.dao.MobiusImporterDao;
import upm.smsplatform.mobius.importer.utils.GenderDetector;

class ImportJobsTest extends RestTestBase {
    /**
     * Read and changed by the thread-count test, which restores it, and handed to the hand-built
     * GenderDetector.
     */
    @Autowired
    Configuration config;

    /**
     * Given to a fresh GenderDetector so that its update loads first names from the database.
     */
    @Autowired
    MobiusImporterDao dao;

    /** Posts an import request and returns the new import id. */
    int start(String path, String body) throws Exception {
        // The reply is parsed JSON; if import_id is missing, the failure message carries the path
        // and the whole reply.
        var reply = post(path, body);
        assertTrue(reply.has("import_id"), path + " answered " + reply);
        return reply.get("import_id").asInt();
    }

    /** Waits for the import to end; a Complete one also for its final counts (written after the status). */
    static Map<String, Object> finish(int importId) throws Exception {
        // 50 tries at 100 ms give about five seconds. Any status other than 2 returns at once.
        // Status 2 returns only once rows_inserted is positive, so a Complete import must insert
        // at least one row or this loop fails.
        for (int i = 0; i < 50; i++) {
            var row = awaitImport(importId);
            if ((int) row.get("import_status") != 2 || (int) row.get("rows_inserted") > 0) {
                return row;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Import " + importId + " has no final counts");
    }

    /** The stand-in is called after the import turns Complete, so wait for the entry. */
    static void assertStandInGot(String prefix) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            // Scans a copy of the recorded requests and matches on the start of each entry, which
            // holds method, path and query.
            if (new ArrayList<>(standInRequests()).stream().anyMatch(r -> r.startsWith(prefix))) {
                return;
            }
            Thread.sleep(100);
        }
        fail("The stand-in got no " + prefix);
    }

    /**
     * The arguments follow the column order below, and both sides are lists, so one failure shows
     * every counter together with the whole row.
     */
    static void assertCounts(Map<String, Object> row, int status, int total, int skipped, int inserted, int error, int duplicated) {
        assertEquals(List.of(status, total, skipped, inserted, error, duplicated),
                List.of(row.get("import_status"), row.get("rows_total"), row.get("rows_skipped"),
                        row.get("rows_inserted"), row.get("rows_error"), row.get("rows_duplicated")), row.toString());
    }

    @Test
    void contactsImportGuessesFieldsJoinsHashtagAndAsksNumberLookup() throws Exception {
        // Two data lines and no header, so all rows count toward rows_total and none are skipped.
        upload("importjobs-contacts.csv", "12125550811,John\n13105550812,Linda\n");
        // The mapping gives column indexes. The guess flags make the importer derive state, time
        // zone and gender, which the query below checks per number.
        int id = start("contacts/import", """
                {"user_id":1,"source_type":"source-file","file":{"file_id":"importjobs-contacts.csv"},
                 "mapping":{"phone_number":0,"first_name":1},"limits":{},"country_id":1,"hashtags_ids":[1],
                 "guess_gender":true,"guess_state":true,"guess_timezone":true,"nl_product_id":1}""");

        // Status 2, 2 rows total, 0 skipped, 2 inserted, no errors or duplicates.
        assertCounts(finish(id), 2, 2, 0, 2, 0, 0);
        assertEquals(List.of(
                        Map.of("phone_number", "12125550811", "state", "NY", "tz", "America/New_York", "gender", "M"),
                        Map.of("phone_number", "13105550812", "state", "CA", "tz", "America/Los_Angeles", "gender", "F")),
                query("select phone_number, state, tz, gender from customer_1.contact_c1 where import_id = ? order by 1", id));
        // Joins each imported contact to its h1_1 and g1 rows and counts those whose hashtags
        // array holds 1. count(*) arrives as a Long, hence 2L.
        assertEquals(2L, query("select count(*) as n from customer_1.contact_c1 c join customer_1.contact_h1_1 h using (contact_id) "
                + "join customer_1.contact_g1 g using (contact_id) where c.import_id = ? and 1 = any(g.hashtags)", id).get(0).get("n"));
        // The trailing space ends the query at user_id=1, so a request for user 10 or 11 would not
        // match.
        assertStandInGot("POST /nl/task/create_from_phone_book?user_id=1 ");
    }

    @Test
    void numberLookupImportCreatesAndStartsTask() throws Exception {
        upload("importjobs-nl.csv", "12125550821,Ann\n13105550822,Bob\n");
        int id = start("number_lookup/import", """
                {"user_id":1,"product_id":1,"country_id":1,"start":true,
                 "file":{"file_id":"importjobs-nl.csv","original_file_name":"importjobs-nl.csv"},"mapping":{"phone_number":0}}""");

        assertCounts(finish(id), 2, 2, 0, 2, 0, 0);
        var task = query("select task_id, customer_id, country_id, num_rows, nl_product_id, task_status from nl.task "
                + "where task_name = 'importjobs-nl.csv'").get(0);
        // Expected customer 1, country 1, two rows, product 1 and task_status 2.
        assertEquals(List.of(1, 1, 2, 1, 2), List.of(task.get("customer_id"), task.get("country_id"),
                task.get("num_rows"), task.get("nl_product_id"), task.get("task_status")));
        int taskId = (int) task.get("task_id");
        // Only phone_number is mapped, yet the second file column is still stored, in c1.
        assertEquals(List.of(Map.of("phone_number", "12125550821", "c1", "Ann"), Map.of("phone_number", "13105550822", "c1", "Bob")),
                query("select phone_number, c1 from nl.task_data where task_id = ? order by 1", taskId));
        // start:true in the request is what leads to the start call for the new task id.
        assertStandInGot("POST /nl/task/" + taskId + "/start?user_id=1");
    }

    @Test
    void stopListImportAddsNumbersOfCustomer() throws Exception {
        upload("importjobs-stop.csv", "12125550831\n19175550832\n");
        // The request's comment field is expected in user_comments on every stored number.
        int id = start("stop_list/import", """
                {"user_id":1,"country_id":1,"comment":"importjobs","file":{"file_id":"importjobs-stop.csv"},"mapping":{"phone_number":0}}""");

        assertCounts(finish(id), 2, 2, 0, 2, 0, 0);
        assertEquals(List.of(Map.of("phone_number", "12125550831", "country_id", 1, "user_comments", "importjobs"),
                        Map.of("phone_number", "19175550832", "country_id", 1, "user_comments", "importjobs")),
                query("select phone_number, country_id, user_comments from mobius.stop_list "
                        + "where customer_id = 1 and phone_number in ('12125550831', '19175550832') order by 1"));
    }

    @Test
    void oneOnOneImportMatchesVideoProofRequests() throws Exception {
        // Three numbers. The first two are taken from shared seed data, so their per-number
        // statuses differ from the third's.
        upload("importjobs-1on1.csv", "12125550101\n13105550103\n12125550839\n");
        int id = start("oneonone/import", """
                {"user_id":1,"name":"importjobs-1on1","start_ts":"2024-01-01 00:00:00","end_ts":"2024-01-02 00:00:00",
                 "file":{"file_id":"importjobs-1on1.csv"},"mapping":{"phone_number":0}}""");

        // All three lines are inserted, although only two are reported found below.
        assertCounts(finish(id), 2, 3, 0, 3, 0, 0);
        var request = query("select search_request_id, requested, found, status from oneonone.search_request "
                + "where name = 'importjobs-1on1'").get(0);
        // requested counts every line (3) and found counts the matched ones (2).
        assertEquals(List.of(3, 2, 1), List.of(request.get("requested"), request.get("found"), request.get("status")));
        assertEquals(List.of(Map.of("phone_number", "12125550101", "status", 3), Map.of("phone_number", "12125550839", "status", 2),
                        Map.of("phone_number", "13105550103", "status", 1)),
                query("select phone_number, status from oneonone.phone_number where search_request_id = ? order by 1",
                        request.get("search_request_id")));
    }

    @Test
    void oneOnOneBatchImportCreatesAndStartsBatch() throws Exception {
        upload("importjobs-batch.csv", "12125550841\n12125550842\n");
        int id = start("oneonone/batch/import", """
                {"user_id":1,"name":"importjobs-batch","start":true,"file":{"file_id":"importjobs-batch.csv"},"mapping":{"phone_number":0}}""");

        assertCounts(finish(id), 2, 2, 0, 2, 0, 0);
        var batch = query("select batch_request_id, customer_id, num_rows from oneonone.batch_request where name = 'importjobs-batch'").get(0);
        // num_rows equals the number of file lines, 2.
        assertEquals(List.of(1, 2), List.of(batch.get("customer_id"), batch.get("num_rows")));
        int batchId = (int) batch.get("batch_request_id");
        assertEquals(List.of(Map.of("phone_number", "12125550841"), Map.of("phone_number", "12125550842")),
                query("select phone_number from oneonone.batch_data where batch_request_id = ? order by 1", batchId));
        // start:true makes the importer call the batch start endpoint with the new batch id.
        assertStandInGot("POST /oneonone/batch/" + batchId + "/start?user_id=1");
    }

    @Test
    void cancelStopsRunningImport() throws Exception {
        // 300,000 lines give the cancel request time to arrive mid-import.
        var lines = new StringBuilder();
        for (int i = 0; i < 300_000; i++) {
            // Prefix 13478 plus i zero-padded to six digits: i = 42 gives 13478000042.
            lines.append(String.format("13478%06d%n", i));
        }
        upload("importjobs-cancel.csv", lines.toString());
        int id = start("stop_list/import", """
                {"user_id":1,"country_id":1,"file":{"file_id":"importjobs-cancel.csv"},"mapping":{"phone_number":0}}""");

        // Cancelling straight after start, with no body.
        var reply = send("POST", "import/" + id + "/cancel", null);
        assertEquals(200, reply.statusCode(), reply.body());
        assertEquals("stopped", mapper.readTree(reply.body()).get("status").asText());
        var row = awaitImport(id);
        // Status 4 paired with the error text "cancelled".
        assertEquals(List.of(4, "cancelled"), List.of(row.get("import_status"), row.get("import_error")));
        // None of the file's numbers may remain, so rows already processed must not be kept.
        assertEquals(0L, query("select count(*) as n from mobius.stop_list where phone_number like '13478%'").get(0).get("n"));
        // An unknown import id gives 404.
        assertEquals(404, send("POST", "import/999999999/cancel", null).statusCode());
    }

    @Test
    void errorsFileListsSkippedInvalidAndDuplicatedRows() throws Exception {
        // A header, a valid number, a foreign number and a repeat of the first number.
        upload("importjobs-errors.csv", "phone\n12125550851\n447700900555\n12125550851\n");
        // Here skip sits at the top level of the request, while the rules test puts it inside
        // file.
        int id = start("number_lookup/import", """
                {"user_id":1,"product_id":1,"country_id":1,"skip":1,
                 "file":{"file_id":"importjobs-errors.csv","original_file_name":"importjobs-errors.csv"},"mapping":{"phone_number":0}}""");

        var row = finish(id);
        // Status 2, 4 lines total with the header counted, and one each skipped, invalid and
        // duplicated.
        assertEquals(List.of(2, 4, 1, 1, 1), List.of(row.get("import_status"), row.get("rows_total"),
                row.get("rows_skipped"), row.get("rows_error"), row.get("rows_duplicated")), row.toString());
        var reply = send("GET", "import/" + id + "/errors", null);
        assertEquals(200, reply.statusCode());
        // The errors endpoint answers with CSV text whose first line is a header.
        var errorLines = reply.body().lines().toList();
        assertEquals("Line #,Phone number,Error", errorLines.get(0));
        assertTrue(errorLines.contains("3,447700900555,Invalid country"), reply.body());
        assertTrue(errorLines.stream().anyMatch(l -> l.matches("[24],12125550851,duplicated")), reply.body());
        assertEquals(404, send("GET", "import/999999999/errors", null).statusCode());
    }

    @Test
    void stopListCutsAndAddsDigitsSkipsHeaderAndCountsDuplicates() throws Exception {
        upload("importjobs-rules.csv", "Phone\n02125550861\n02125550861\n");
        // Cut then add: 02125550861 loses its first digit and gains a leading 1, giving
        // 12125550861. skip is given inside the file object here.
        int id = start("stop_list/import", """
                {"user_id":1,"country_id":1,"phone_cut":1,"phone_add":"1",
                 "file":{"file_id":"importjobs-rules.csv","skip":1},"mapping":{"phone_number":0}}""");

        // 3 lines total, the header skipped, 1 inserted, and the second identical number counted
        // as a duplicate.
        assertCounts(finish(id), 2, 3, 1, 1, 0, 1);
        assertEquals(1, query("select 1 from mobius.stop_list where customer_id = 1 and phone_number = '12125550861'").size());
    }

    @Test
    void numberLookupCutLongerThanFieldCountsLineErroneous() throws Exception {
        upload("importjobs-nlcut.csv", "0012125550881\n1\n");
        int id = start("number_lookup/import", """
                {"user_id":1,"product_id":1,"country_id":1,"phone_cut":2,
                 "file":{"file_id":"importjobs-nlcut.csv","original_file_name":"importjobs-nlcut.csv"},"mapping":{"phone_number":0}}""");

        assertCounts(finish(id), 2, 2, 0, 1, 1, 0);
        assertTrue(send("GET", "import/" + id + "/errors", null).body().contains("2,,phone number is required"));
    }

    @Test
    void unreadableCsvRecordFailsTheImport() throws Exception {
        // The quoted record runs past the reader's limit of 5 physical lines.
        upload("importjobs-multiline.csv", "12125550871\n\"12125550872\n\n\n\n\n\n\n12125550873\n");
        // The text block's \\" becomes \" in the JSON, so the enclosure is a double quote.
        int id = start("stop_list/import", """
                {"user_id":1,"country_id":1,"file":{"file_id":"importjobs-multiline.csv","enclosure":"\\""},"mapping":{"phone_number":0}}""");

        var row = finish(id);
        // Status 3 means the import failed as a whole.
        assertEquals(3, row.get("import_status"), row.toString());
        // Even the readable first line is not stored, so a failed import leaves no partial rows.
        assertTrue(query("select 1 from mobius.stop_list where phone_number like '1212555087%'").isEmpty());
    }

    @Test
    void stopListFromXlsReadsRowsAfterMissingAndEmptyRows() throws Exception {
        // Writes a real XLS into the upload directory that the import reads from.
        try (HSSFWorkbook wb = new HSSFWorkbook(); OutputStream out = Files.newOutputStream(Path.of(UPLOAD_DIR, "importjobs-gaps.xls"))) {
            HSSFSheet sheet = wb.createSheet("Numbers");
            sheet.createRow(0).createCell(0).setCellValue("12125550941");
            sheet.createRow(2).createCell(0).setCellValue("12125550942"); // row 1 is missing
            sheet.createRow(3); // a row without cells
            sheet.createRow(4).createCell(0).setCellValue("12125550943");
            wb.write(out);
        }
        int id = start("stop_list/import", """
                {"user_id":1,"country_id":1,"file":{"file_id":"importjobs-gaps.xls"},"mapping":{"phone_number":0}}""");

        // Rows 0 to 4 give 5 total; the missing row and the cell-less row count as 2 skipped, and
        // 3 are inserted.
        assertCounts(finish(id), 2, 5, 2, 3, 0, 0);
        // The preview keeps row positions, showing missing and cell-less rows as empty arrays.
        var preview = post("upload", "{\"source_type\":\"source-file\",\"file\":{\"file_id\":\"importjobs-gaps.xls\"}}");
        assertEquals("[[\"12125550941\"],[],[\"12125550942\"],[],[\"12125550943\"]]",
                preview.path("data_sheets").path("0").toString(), preview.toString());
    }

    @Test
    void importRunsOneWorkerWhenNoThreadsAreConfigured() throws Exception {
        // The old value is saved and restored in finally, so later tests keep the configured
        // thread count.
        int threads = config.getImportThreadsNumber();
        config.setImportThreadsNumber(0);
        try {
            upload("importjobs-threads.csv", "12125550891\n");
            int id = start("oneonone/import", """
                    {"user_id":1,"name":"importjobs-threads","start_ts":"2024-01-01 00:00:00","end_ts":"2024-01-02 00:00:00",
                     "file":{"file_id":"importjobs-threads.csv"},"mapping":{"phone_number":0}}""");

            assertCounts(finish(id), 2, 1, 0, 1, 0, 0);
        } finally {
            config.setImportThreadsNumber(threads);
        }
    }

    @Test
    void genderNamesLoadDespiteStoredNameWithoutGender() throws Exception {
        // The query helper also runs the insert; the empty gender is the case under test.
        query("insert into mobius.first_names (first_name, gender) values ('Nogender', '')");
        try {
            // Built by hand rather than taken from the context, so update runs on this test's
            // data.
            var detector = new GenderDetector();
            detector.setConfiguration(config);
            detector.setDao(dao);

            // Loads the names, including the inserted one; detect relies on it having run.
            detector.update();

            // Lower-case names are looked up, and both must answer, showing that the empty-gender
            // row did not stop the load.
            assertEquals(List.of('M', 'F'), List.of(detector.detect("john"), detector.detect("nogender")));
        } finally {
            // Removes the inserted name even when the assertions fail.
            query("delete from mobius.first_names where first_name = 'Nogender'");
        }
    }

    /**
     * Each row gives an endpoint path and the extra JSON fields for its request. '|' is the
     * delimiter because the fields contain commas.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "contacts/import       | \"source_type\":\"source-file\",\"limits\":{},\"country_id\":1,\"hashtags_ids\":[1]",
            "number_lookup/import  | \"product_id\":1,\"country_id\":1",
            "stop_list/import      | \"country_id\":1",
            "oneonone/import       | \"name\":\"importjobs-novalid\",\"start_ts\":\"2024-01-01 00:00:00\",\"end_ts\":\"2024-01-02 00:00:00\"",
            "oneonone/batch/import | \"name\":\"importjobs-novalid\""})
    void importWithoutValidRowsEndsInError(String path, String fields) throws Exception {
        // Neither line holds a phone number, so every row is an error.
        upload("importjobs-novalid.csv", "no number\nn/a\n");
        int id = start(path, "{\"user_id\":1,\"file\":{\"file_id\":\"importjobs-novalid.csv\"},\"mapping\":{\"phone_number\":0},"
                + fields + "}");

        var row = finish(id);
        // Status 3 with the fixed "no valid rows" message, and both lines counted in rows_error.
        assertEquals(List.of(3, "there are no valid rows in the import data", 2),
                List.of(row.get("import_status"), row.get("import_error"), row.get("rows_error")), row.toString());
    }
}
