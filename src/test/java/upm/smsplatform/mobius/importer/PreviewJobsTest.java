/*
 * Exercises the upload preview for CSV, XLS, hand-built XLSX and hashtag sources, country
 * detection, template checking and AI template generation. preview posts a file id and the tests
 * check the echoed lines or sheets, the guessed delimiter, the birthday format and the column
 * mapping. ROWS and FIVE_COLUMNS are the shared fixture and its expected mapping. AI use is
 * measured by counting recorded requests with aiCalls before and after a call. Tests that change
 * database rows restore them in finally.
 */
package upm.smsplatform.mobius.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;

class PreviewJobsTest extends RestTestBase {
    /**
     * A header row, then three contacts whose phone values are digits only, so the spreadsheet
     * writers store them as numbers.
     */
    static final String[][] ROWS = {
            {"phone", "first_name", "last_name", "gender", "birthday"},
            {"12125550101", "John", "Smith", "M", "1985-04-12"},
            {"19175550102", "Mary", "Johnson", "F", "1990-09-30"},
            {"13105550103", "Alex", "Brown", "M", "1979-01-05"}};
    /**
     * Column indexes in the same order as the ROWS header.
     */
    static final String FIVE_COLUMNS =
            "{\"phone_number\":0,\"first_name\":1,\"last_name\":2,\"gender\":3,\"birthday\":4}";

    /**
     * The "my " prefix makes original_file_name differ from the file id, so the test can see it
     * echoed back.
     */
    JsonNode preview(String fileId) throws Exception {
        return post("upload", "{\"source_type\":\"source-file\",\"file\":{\"file_id\":\"" + fileId
                + "\",\"original_file_name\":\"my " + fileId + "\"}}");
    }

    static List<String> aiCalls() {
        // Copies the recorded requests and keeps only the POSTs to the chat completions path.
        return List.copyOf(standInRequests()).stream().filter(r -> r.startsWith("POST /ai/chat/completions")).toList();
    }

    @Test
    void csvPreviewShowsLinesAndRecognisesColumns() throws Exception {
        StringBuilder csv = new StringBuilder();
        for (String[] row : ROWS) {
            csv.append(String.join(",", row)).append('\n');
        }
        upload("pj_contacts.csv", csv.toString());
        JsonNode r = preview("pj_contacts.csv");
        // data_lines returns the file text unchanged, trailing newline included.
        assertEquals(csv.toString(), r.get("data_lines").asText());
        assertEquals("my pj_contacts.csv", r.get("original_file_name").asText());
        assertEquals(",", r.get("delimiter").asText());
        assertEquals(mapper.readTree(FIVE_COLUMNS), r.get("mapping"));
        // The birthday values such as 1985-04-12 imply year-month-day.
        assertEquals("yyyy-MM-dd", r.get("birthday_format").asText());
    }

    @Test
    void xlsPreviewShowsSheetsAndRecognisesColumns() throws Exception {
        try (HSSFWorkbook wb = new HSSFWorkbook(); OutputStream out = Files.newOutputStream(Path.of(UPLOAD_DIR, "pj_contacts.xls"))) {
            HSSFSheet sheet = wb.createSheet("Contacts");
            // A sheet with no rows, expected in sheets and as an empty entry "1" in data_sheets.
            wb.createSheet("Empty");
            for (int i = 0; i < ROWS.length; i++) {
                HSSFRow row = sheet.createRow(i);
                for (int c = 0; c < ROWS[i].length; c++) {
                    var cell = row.createCell(c);
                    // The phone cells are stored as doubles. The expected data_sheets are the
                    // original strings, so the preview must show 12125550101 rather than a decimal
                    // or exponent form.
                    if (i > 0 && c == 0) cell.setCellValue(Double.parseDouble(ROWS[i][c])); // numeric phone cell
                    else cell.setCellValue(ROWS[i][c]);
                }
            }
            wb.write(out);
        }
        JsonNode r = preview("pj_contacts.xls");
        assertEquals("excel", r.get("file_type").asText());
        assertEquals(mapper.readTree("[\"Contacts\",\"Empty\"]"), r.get("sheets"));
        // data_sheets is keyed by sheet index as a string.
        assertEquals(mapper.valueToTree(ROWS), r.get("data_sheets").get("0"));
        assertEquals(0, r.get("data_sheets").get("1").size());
        assertEquals(mapper.readTree(FIVE_COLUMNS), r.get("mapping"));
        assertEquals("yyyy-MM-dd", r.get("birthday_format").asText());
    }

    @Test
    void hashtagPreviewShowsContactsAndCount() throws Exception {
        JsonNode r = post("upload", "{\"source_type\":\"source-hashtag\",\"customer_id\":1,"
                + "\"phone_book\":{\"hashtag_id\":1,\"customer_id\":1}}");
        // Counts the members of hashtag 1 directly, so the test does not depend on how many
        // contacts other tests added.
        long members = (long) query("select count(*) c from customer_1.contact_h1_1").get(0).get("c");
        assertEquals(members, r.get("data_count").asLong());
        assertEquals(Math.min(members, 30), r.get("data_rowset").size()); // display rows are capped at 30
        assertTrue(r.get("data_rowset").toString().contains("\"12125550101\""), r.toString());
    }

    @Test
    void hashtagPreviewWithFailingFilterReleasesItsConnection() throws Exception {
        // contacts_filter is itself a JSON string, hence the double escaping.
        String body = "{\"source_type\":\"source-hashtag\",\"customer_id\":1,\"phone_book\":{\"hashtag_id\":1,\"customer_id\":1,"
                + "\"contacts_filter\":\"{\\\"first_name\\\":{\\\"$gt\\\":5}}\"}}"; // text compared with a number
        // The replies are ignored; only the connections' state afterwards matters.
        for (int i = 0; i < 3; i++) {
            send("POST", "upload", body);
        }
        // A failed query that left its transaction open would show up here as an aborted idle
        // session on the test database.
        assertEquals(0L, query("select count(*) n from pg_stat_activity where datname = ? and state = 'idle in transaction (aborted)'",
                DATABASE).get(0).get("n"));
    }

    @Test
    void detectCountryFindsCountryAndRegion() throws Exception {
        JsonNode us = post("detect_country/12125550101", null);
        assertEquals("US", us.get("country").get("CountryIso2").asText());
        // regionCode is the leading digits 1212, country code 1 plus area code 212.
        assertEquals("New York", us.get("region").get("CountryRegionName").asText());
        assertEquals("1212", us.get("regionCode").get("code").asText());

        JsonNode gb = post("detect_country/447700900123", null);
        assertEquals("GB", gb.get("country").get("CountryIso2").asText());
        // The GB number resolves to a country but no region.
        assertTrue(gb.get("region").isNull());

        for (String unknown : new String[]{"99912345", "1212555010"}) { // no prefix; US prefix, wrong length
            JsonNode r = post("detect_country/" + unknown, null);
            assertTrue(r.get("country").isNull() && r.get("region").isNull() && r.get("regionCode").isNull(), r.toString());
        }
    }

    JsonNode checkTemplate(String text) throws Exception {
        // writeValueAsString quotes and escapes the text as a JSON string. Only first_name and
        // city are allowed as fields.
        return post("campaign/check_template", "{\"template_text\":" + mapper.writeValueAsString(text)
                + ",\"fields\":[\"first_name\",\"city\"]}").get("data");
    }

    /**
     * Renders each part as type@start_index joined by spaces, for example "field@3 generator@16".
     */
    static String types(JsonNode data) {
        List<String> types = new ArrayList<>();
        data.forEach(e -> types.add(e.get("type").asText() + "@" + e.get("start_index").asInt()));
        return String.join(" ", types);
    }

    @Test
    void checkTemplateSplitsPartsAndFlagsUnknownPlaceholder() throws Exception {
        // Indexes: "Hi " puts [First_Name] at 3, and its 12 chars plus a space put {hi|hello} at
        // 16. Its 10 chars plus a space put [link] at 27, and 6 more plus a space put {d4} at 34.
        JsonNode ok = checkTemplate("Hi [First_Name] {hi|hello} [link] {d4}");
        assertEquals("field@3 generator@16 link@27 generator@34", types(ok));
        // Field matches are reported in lower case.
        assertEquals("[first_name]", ok.get(0).get("match").asText());

        // nick is not an allowed field, so both its brackets, at 3 and 8, are flagged.
        assertEquals("error@3 error@8", types(checkTemplate("Hi [nick]")));
    }

    @Test
    void checkTemplateFlagsSyntaxErrors() throws Exception {
        // The unclosed { at 3 is an error, yet [city] at 10 is still read as a field.
        assertEquals("error@3 field@10", types(checkTemplate("Hi {hello [city]")));
        // [first_name] fills 0 to 11, so the stray ] sits at 13.
        assertEquals("field@0 error@13", types(checkTemplate("[first_name] ]")));
        // The lone } at 0 is an error and {a3} at 2 a generator.
        assertEquals("error@0 generator@2", types(checkTemplate("} {a3}")));
    }

    JsonNode generate(String prompt) throws Exception {
        return post("campaign/generate_templates", "{\"customer_id\":1,\"prompt\":" + mapper.writeValueAsString(prompt)
                + ",\"temperature\":0.5}");
    }

    /**
     * Every template must keep the whole prompt text, placeholder included, and carry no
     * validation error.
     */
    static void assertValidTemplates(JsonNode templates, int count, String prompt) {
        assertEquals(count, templates.size(), templates.toString());
        templates.forEach(t -> {
            assertTrue(t.get("text").asText().contains(prompt), t.toString());
            assertEquals("GENERATED", t.get("type").asText());
            assertTrue(t.get("validation_error").isNull(), t.toString());
        });
    }

    @Test
    void generateTemplatesWithMultiPromptAsksOnce() throws Exception {
        int before = aiCalls().size();
        String prompt = "Spring sale for [first_name] today";
        assertValidTemplates(generate(prompt), 5, prompt);
        // With the multiple_templates prompt present, five templates come from a single AI call.
        assertEquals(before + 1, aiCalls().size());
        // The request's temperature is passed through to the AI call.
        assertTrue(aiCalls().get(before).contains("\"temperature\":0.5"), aiCalls().get(before));
        // An empty prompt is rejected with 400.
        assertEquals(400, send("POST", "campaign/generate_templates", "{\"customer_id\":1,\"prompt\":\"\"}").statusCode());
    }

    @Test
    void generateTemplatesWithoutMultiPromptAsksTenTimes() throws Exception {
        // returning * yields the deleted row, which the finally block reinserts with the same id.
        var row = query("delete from mobius.ai_prompt where ai_prompt_alias = 'multiple_templates' returning *").get(0);
        try {
            int before = aiCalls().size();
            String prompt = "Winter offer for [first_name]";
            assertValidTemplates(generate(prompt), 10, prompt);
            // Without that prompt, each of the ten templates takes its own call.
            assertEquals(before + 10, aiCalls().size());
        } finally {
            query("insert into mobius.ai_prompt (ai_prompt_id, ai_prompt_alias, ai_prompt_text, ai_prompt_creativity) values (?, ?, ?, ?)",
                    row.get("ai_prompt_id"), row.get("ai_prompt_alias"), row.get("ai_prompt_text"), row.get("ai_prompt_creativity"));
        }
    }

    @Test
    void generateTemplateRephrasesWithStoredPrompt() throws Exception {
        // A list holding one template; the path ends in the stored prompt's alias.
        String body = "[{\"id\":1,\"text\":\"Hi [first_name], sale today\",\"enabled\":true,\"type\":\"DEFAULT\"}]";
        JsonNode t = post("campaign/generate_template/rephrase_friendly", body);
        assertEquals("GENERATED", t.get("type").asText());
        assertTrue(t.get("text").asText().contains("[first_name]"), t.toString());
        assertNotEquals("Hi [first_name], sale today", t.get("text").asText());
        assertTrue(aiCalls().get(aiCalls().size() - 1).contains("\"temperature\":0.7")); // the prompt's creativity

        var unknown = send("POST", "campaign/generate_template/no_such_prompt", body);
        // An unknown alias gives 500 with a "Prompt not found." error.
        assertEquals(500, unknown.statusCode());
        assertEquals("Prompt not found.", mapper.readTree(unknown.body()).get("error").asText());
    }

    @Test
    void uploadDetectsDelimiterDateFormatAndColumnKinds() throws Exception {
        // 25/12 can only be day first, which gives dd/MM/yyyy. The first phone is formatted with
        // +, spaces, brackets and a dash.
        upload("pj_semicolon.csv", "+1 (212) 555-0101;Mary;NY;03/04/1980\n19175550102;John;CA;25/12/1981\n");
        JsonNode r = preview("pj_semicolon.csv");
        assertEquals(";", r.get("delimiter").asText());
        assertEquals("dd/MM/yyyy", r.get("birthday_format").asText());
        assertEquals(mapper.readTree("{\"phone_number\":0,\"first_name\":1,\"state\":2,\"birthday\":3}"), r.get("mapping"));

        // 12/25 can only be month first. The EST and PST values are recognised as a tz column.
        upload("pj_tab.csv", "12125550101\t12/25/1980\tEST\n19175550102\t03/04/1981\tPST\n");
        r = preview("pj_tab.csv");
        assertEquals("\t", r.get("delimiter").asText());
        assertEquals("MM/dd/yyyy", r.get("birthday_format").asText());
        assertEquals(mapper.readTree("{\"phone_number\":0,\"birthday\":1,\"tz\":2}"), r.get("mapping"));

        // A file id that climbs out of the upload directory is refused with 500.
        var escape = send("POST", "upload", "{\"source_type\":\"source-file\",\"file\":{\"file_id\":\"../errors/x.csv\"}}");
        assertEquals(500, escape.statusCode());
        assertTrue(escape.body().contains("Incorrect file id"), escape.body());
    }

    /** No XLSX writer is on the test classpath: a minimal package zipped by hand, digits as numbers. */
    static void writeXlsx(String fileId, String[][] rows) throws IOException {
        // Digit-only cells become numeric <v> values; any other text becomes an inline string.
        StringBuilder data = new StringBuilder();
        for (String[] row : rows) {
            data.append("<row>");
            for (String v : row) {
                data.append(v.matches("\\d+") ? "<c><v>" + v + "</v></c>" : "<c t=\"inlineStr\"><is><t>" + v + "</t></is></c>");
            }
            data.append("</row>");
        }
        // Four parts: content types, the workbook relationship to the sheet, the workbook naming
        // one sheet People, and the sheet data.
        String[][] parts = {
                {"[Content_Types].xml", "<Types><Override PartName=\"/xl/workbook.xml\" "
                        + "ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/></Types>"},
                {"xl/_rels/workbook.xml.rels", "<Relationships><Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\"/></Relationships>"},
                {"xl/workbook.xml", "<workbook xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">"
                        + "<sheets><sheet name=\"People\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>"},
                {"xl/worksheets/sheet1.xml", "<worksheet><sheetData>" + data + "</sheetData></worksheet>"}};
        // Closing the stream completes the zip, so the file is readable once this method returns.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(Path.of(UPLOAD_DIR, fileId)))) {
            for (String[] part : parts) {
                zip.putNextEntry(new ZipEntry(part[0]));
                zip.write(part[1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    void xlsxPreviewShowsSheetsAndRecognisesColumns() throws Exception {
        writeXlsx("pj_contacts.xlsx", ROWS);
        JsonNode r = preview("pj_contacts.xlsx");
        assertEquals("excel", r.get("file_type").asText());
        assertEquals(mapper.readTree("[\"People\"]"), r.get("sheets"));
        // The numeric phone cells must come back as the same digit strings as in ROWS.
        assertEquals(mapper.valueToTree(ROWS), r.get("data_sheets").get("0"));
        assertEquals(mapper.readTree(FIVE_COLUMNS), r.get("mapping"));
    }
}
