/*
 * Drives the importer end to end over HTTP and checks the resulting rows: each test builds a JSON
 * body, mostly from campaign(), posts it to campaign/import, campaign/import/batch,
 * campaign/preview, campaign/preview/batch or upload, then reads tables with query. Imports finish
 * in the background, so tests wait with awaitImport or poll for a campaign row by name before
 * asserting. The tests share one database, and those that import use campaign names no other test
 * uses, since messagesByNumber and templateCampaign look campaigns up by name. Only
 * batchCellsSetCampaignFields calls ImportService directly.
 */
package upm.smsplatform.mobius.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;

import upm.smsplatform.mobius.importer.dao.entities.Campaign;
import upm.smsplatform.mobius.importer.services.ImportService;

class CampaignJobsTest extends RestTestBase {
    @Autowired
    ImportService importService;

    /**
     * A campaign of customer 1 on connection 1 in the US, with what the validators require.
     */
    static ObjectNode campaign(String name) throws Exception {
        // formatted puts the name into the text block; conversation_template is itself a JSON
        // string, hence the doubled backslashes that leave \" in the JSON.
        return (ObjectNode) mapper.readTree("""
                {"customer_id":1,"web_user_id":1,"type":0,"campaign_name":"%s","country_id":1,"connection_id":1,
                 "src_address":"12125550000","boost_group_size":1,"campaign_source_type":"source-file",
                 "campaign_source_name":"file","mapping":{"phone_number":0,"first_name":1},
                 "message_templates":[{"id":1,"enabled":true,"text":"Hi [first_name], spring sale today!"}],
                 "conversation_template":"{\\"error_message\\":\\"Sorry\\",\\"final_message\\":\\"Thanks\\",\\"questions\\":[]}"}
                """.formatted(name));
    }

    /**
     * Keys each message by destination number with the value text|encoding|segments;
     * Collectors.toMap throws on a repeated number, so a second message to one number fails the
     * test here.
     */
    static Map<String, String> messagesByNumber(String campaignName) throws Exception {
        return query("select m.dst_address, m.message_text, m.encoding, m.total_segments from mobius.message m "
                + "join mobius.campaign c using (campaign_id) where c.campaign_name = ?", campaignName).stream()
                .collect(Collectors.toMap(r -> (String) r.get("dst_address"),
                        r -> r.get("message_text") + "|" + r.get("encoding") + "|" + r.get("total_segments")));
    }

    @Test
    void importFromFileRendersOneMessagePerValidRecipient() throws Exception {
        // A header plus five rows: the Cyrillic name forces UCS-2, xx is not a number, 12125550601
        // repeats, and the last name is 160 characters, so its message is 3 + 160 + 20 = 183 GSM
        // characters and needs 2 segments; 1 + 1 + 2 gives the expected total_segments of 4.
        upload("campaign.csv", "phone,name\n12125550601,Anna\n12125550602,Иван\nxx,Bad\n12125550601,Again\n"
                + "12125550603," + "Long".repeat(40) + "\n");
        ObjectNode body = campaign("File campaign");
        // Turns on the duplicate check that produces the line-5 error for the repeated number.
        body.put("remove_duplicated_numbers", true);
        // skip 1 drops the header row; file_id names the file just uploaded.
        body.set("import_params", mapper.readTree("""
                {"source_type":"source-file","user_id":1,"file":{"file_id":"campaign.csv","skip":1}}"""));

        JsonNode answer = post("campaign/import", body.toString());

        assertTrue(answer.get("errors").isNull());
        var row = awaitImport(answer.get("import_id").asInt());
        // 2 is ImportStatus.Complete.
        assertEquals(2, row.get("import_status"));
        // Three of the five data rows remain once the invalid and the repeated number are dropped.
        assertEquals(3, row.get("rows_inserted"));
        assertEquals(4, row.get("total_segments"));
        assertEquals(Map.of(
                "12125550601", "Hi Anna, spring sale today!|GSM|1",
                "12125550602", "Hi Иван, spring sale today!|UCS-2|1",
                "12125550603", "Hi " + "Long".repeat(40) + ", spring sale today!|GSM|2"), messagesByNumber("File campaign"));
        String errors = Files.readString(Path.of(ERRORS_DIR, "import_" + answer.get("import_id").asInt() + ".errors"));
        assertTrue(errors.contains("4,,phone number is required"), errors);
        assertTrue(errors.contains("5,12125550601,duplicated"), errors);
    }

    @Test
    void importFromHashtagAppliesRotationsShortLinksAndReplyActions() throws Exception {
        ObjectNode body = campaign("Hashtag campaign");
        body.put("campaign_source_type", "source-hashtag");
        body.put("shortlink_type", "create");
        body.put("shortlink_expire_in_hours", 24);
        // With shortlink_type create and one domain, the expected text puts that domain and the
        // generated link id where the template has [link].
        body.set("shortlink_domains", mapper.readTree("[\"lnk.example.com\"]"));
        body.set("shortlinks", mapper.readTree("""
                [{"placeholder":"link1","url_desktop":"https://shop.example.com","url_mobile":"https://m.shop.example.com"}]"""));
        // {Hello|Hey} is a rotation, so the pattern at the assertion accepts either word.
        body.set("message_templates", mapper.readTree("""
                [{"id":7,"enabled":true,"text":"{Hello|Hey} [first_name], see [link]"}]"""));
        // One action whose keywords string holds two comma-separated words; the last assertion
        // expects two keyword rows, with the space before end trimmed.
        body.set("reply_actions", mapper.readTree("[{\"keywords\":\"STOP, end\",\"action_type\":2,\"message_template\":\"Bye\"}]"));
        body.set("import_params", mapper.readTree("""
                {"source_type":"source-hashtag","user_id":1,"phone_book":{"hashtag_id":1,"customer_id":1}}"""));

        JsonNode answer = post("campaign/import", body.toString());

        assertEquals(2, awaitImport(answer.get("import_id").asInt()).get("import_status"));
        var campaignId = query("select campaign_id from mobius.campaign where campaign_name = 'Hashtag campaign'").get(0).get("campaign_id");
        // The link id is generated during the import, so it is read back and built into the
        // expected pattern.
        String linkId = (String) query("select link_id from mobius.shortlink where campaign_id = ?", campaignId).get(0).get("link_id");
        var johns = messagesByNumber("Hashtag campaign").get("12125550101");
        assertTrue(johns.matches("(Hello|Hey) John, see lnk\\.example\\.com/" + linkId + "\\|GSM\\|1"), johns);
        assertEquals(List.of("STOP", "end"), query("select k.keyword from mobius.reply_keyword k join mobius.reply_action a "
                + "using (reply_action_id) where a.campaign_id = ? order by 1", campaignId).stream().map(r -> r.get("keyword")).toList());
    }

    @Test
    void invalidCampaignAnswersItsErrorsAndStartsNoImport() throws Exception {
        // An empty name and a source address the validators reject give exactly two errors, in the
        // order campaign_name then src_address, and a null import_id.
        ObjectNode body = campaign("");
        body.put("src_address", "19999999999");

        JsonNode answer = post("campaign/import", body.toString());

        assertTrue(answer.get("import_id").isNull());
        var fields = new java.util.ArrayList<String>();
        answer.get("errors").forEach(e -> fields.add(e.get("field").asText()));
        assertEquals(List.of("campaign_name", "src_address"), fields);
    }

    @Test
    void campaignWithoutRequiredSourceAddressIsRefused() throws Exception {
        // Connection 2 has no source addresses; this capability requires one.
        query("insert into mobius.country_capability (country_id, connection_id, require_src, boost_group_size) values (1, 2, true, 1)");
        // The finally block deletes the inserted capability even when an assertion fails, so later
        // tests see connection 2 without it.
        try {
            ObjectNode body = campaign("No source address");
            body.put("connection_id", 2);
            body.remove("src_address");

            JsonNode answer = post("campaign/import", body.toString());

            assertTrue(answer.get("import_id").isNull(), answer.toString());
            assertEquals("src_address", answer.get("errors").get(0).get("field").asText(), answer.toString());
        } finally {
            query("delete from mobius.country_capability where connection_id = 2");
        }
    }

    @Test
    void batchImportMakesOneCampaignPerValidRow() throws Exception {
        int templateId = templateCampaign("Batch template");
        // Columns per batchBody: 2 is the phone book tag and 4 the read limit, so Batch one reads
        // 2 numbers, Batch three 1, and Batch two, whose tag nosuchtag is unknown, makes no
        // campaign.
        upload("batch.csv", "name,template,tag,connection,limit\n"
                + "Batch one,Hi [first_name] from one,vip,Platform Standard,2\n"
                + "Batch two,Hi [first_name] from two,nosuchtag,Platform Standard,2\n"
                + "Batch three,Hi [first_name] from three,vip,Platform Standard,1\n");

        // Only the status is checked here; the campaigns appear later, hence the polling below.
        var answer = send("POST", "campaign/import/batch", batchBody(templateId));

        assertEquals(200, answer.statusCode());
        // Polls up to 300 times at 100 ms, about 30 seconds, for the last row's campaign; the
        // checks that follow take its existence as the end of the batch.
        for (int i = 0; i < 300 && query("select 1 from mobius.campaign where campaign_name = 'Batch three'").isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(2, messagesByNumber("Batch one").size());
        var batchThree = messagesByNumber("Batch three").values();
        assertEquals(1, batchThree.size());
        assertTrue(batchThree.iterator().next().matches("Hi \\w+ from three\\|GSM\\|1"), batchThree.toString());
        assertTrue(query("select 1 from mobius.campaign where campaign_name = 'Batch two'").isEmpty());
    }

    @Test
    void batchRowWithBlankReplyConnectionRepliesThroughItsConnection() throws Exception {
        int templateId = templateCampaign("Reply template");
        // No header: the columns are name, template, tag, connection, an empty reply connection
        // and the read limit 1.
        upload("batch-reply.csv", "Batch reply,Hi [first_name],vip,Platform Standard,,1\n");

        // Reworks batchBody by plain text replacement: the file name, has_header false, and
        // reply_connection at column 4 with the read limit moved to column 5.
        var answer = send("POST", "campaign/import/batch", batchBody(templateId).replace("batch.csv", "batch-reply.csv")
                .replace("\"has_header\":true", "\"has_header\":false")
                .replace("\"phone_book_read_limit\":4", "\"reply_connection\":4,\"phone_book_read_limit\":5"));

        assertEquals(200, answer.statusCode());
        // Polls up to 100 times at 100 ms, about 10 seconds.
        for (int i = 0; i < 100 && query("select 1 from mobius.campaign where campaign_name = 'Batch reply'").isEmpty(); i++) {
            Thread.sleep(100);
        }
        // A blank reply connection cell leaves reply_connection_id equal to the row's connection,
        // 1.
        assertEquals(List.of(Map.of("connection_id", 1, "reply_connection_id", 1)),
                query("select connection_id, reply_connection_id from mobius.campaign where campaign_name = 'Batch reply'"));
    }

    @Test
    void batchPreviewReportsEachRow() throws Exception {
        int templateId = templateCampaign("Preview template");
        // Two rows without a header; the second has [nick] in its template and a read limit of 0.
        upload("batch-preview.csv", "Preview one,Hi [first_name],vip,Platform Standard,5\n"
                + "Preview two,Hi [nick],vip,Platform Standard,0\n");

        JsonNode answer = post("campaign/preview/batch", batchBody(templateId).replace("batch.csv", "batch-preview.csv")
                .replace("\"has_header\":true", "\"has_header\":false"));

        // The preview returns every row, whether or not it has errors, and lists the errors
        // separately.
        assertEquals(2, answer.get("rows").size());
        Map<String, Integer> errorLines = new LinkedHashMap<>();
        answer.get("errors").forEach(e -> errorLines.put(e.get("mapping").asText(), e.get("line").asInt()));
        assertEquals(Map.of("phone_book_read_limit", 1, "message_template_1", 1), errorLines);
    }

    @Test
    void previewRendersRowsAndReportsValidation() throws Exception {
        ObjectNode campaign = campaign("Preview");
        // A third column so that [city] is filled with Boston.
        campaign.set("mapping", mapper.readTree("{\"phone_number\":0,\"first_name\":1,\"city\":2}"));
        // {d3} renders as three digits, which the pattern \d{3} below checks.
        campaign.set("message_templates", mapper.readTree("[{\"id\":1,\"enabled\":true,\"text\":\"Hi [first_name] from [city] {d3}\"}]"));
        campaign.set("import_params", mapper.readTree("{\"source_type\":\"source-file\"}"));
        campaign.put("sms_heartbeat_enabled", true);
        campaign.set("sms_heartbeat_operators", mapper.readTree("[101, 103]"));
        // The preview body pairs the campaign with literal rows instead of a file.
        var body = mapper.createObjectNode().set("campaign", campaign);
        ((ObjectNode) body).set("rows", mapper.readTree("[[\"12125550101\",\"John\",\"Boston\"]]"));

        JsonNode answer = post("campaign/preview", body.toString());

        assertTrue(answer.get("data").get(0).asText().matches("Hi John from Boston \\d{3}"), answer.toString());
        Map<String, String> errors = new LinkedHashMap<>();
        answer.get("validationResult").get("errors").forEach(e -> errors.put(e.get("fieldName").asText(), e.get("value").asText()));
        // The base campaign has no schedule_enabled, so that error carries a null value, read here
        // as the text null.
        assertEquals("null", errors.get("schedule_enabled"));
        // Web user 1 holds the sms_heartbeat permission.
        assertFalse(errors.containsKey("sms_heartbeat_enabled"), errors.toString());
        // 103 is listed unavailable by the SMS heartbeat stand-in's operators.
        assertEquals("[103]", errors.get("sms_heartbeat_operators"));
    }

    /**
     * '|' separates the two columns because the JSON holds commas; each row overrides keys of the
     * base campaign and names one field the errors must include.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "{\"boost_group_size\":null}                                          | boost_group_size",
            "{\"type\":null}                                                      | type",
            "{\"schedule_enabled\":null}                                          | schedule_enabled",
            "{\"reply_actions\":[{\"keywords\":\"STOP\",\"message_template\":\"Bye\"}]} | action_type",
            "{\"conversation_template\":\"{\\\"questions\\\":[{\\\"question\\\":\\\"Zip?\\\"}]}\"} | conversation_template.position",
            "{\"conversation_template\":\"{}\"}                                    | conversation_template.error_message",
            "{\"import_params\":{\"source_type\":\"source-file\",\"phone_cut\":20}} | schedule_enabled"})
    void previewReportsWhatAnIncompleteCampaignLacks(String fields, String errorField) throws Exception {
        ObjectNode campaign = campaign("Incomplete");
        campaign.set("import_params", mapper.readTree("{\"source_type\":\"source-file\"}"));
        // setAll replaces keys already present, so the last row's import_params overrides the one
        // set just above.
        campaign.setAll((ObjectNode) mapper.readTree(fields));
        var body = mapper.createObjectNode().set("campaign", campaign);
        ((ObjectNode) body).set("rows", mapper.readTree("[[\"12125550101\",\"John\"]]"));

        JsonNode answer = post("campaign/preview", body.toString());

        var errorFields = new java.util.ArrayList<String>();
        // path() rather than get() keeps a missing validationResult from throwing, so the
        // assertion fails instead and prints the whole answer.
        answer.path("validationResult").path("errors").forEach(e -> errorFields.add(e.get("fieldName").asText()));
        assertTrue(errorFields.contains(errorField), answer.toString());
    }

    @Test
    void campaignSourcePreviewReadsRowsWithoutPlaceholders() throws Exception {
        int campaignId = templateCampaign("Source campaign");
        // Two messages whose placeholders are SQL NULL and the JSON literal null; the
        // source-campaign preview must still list both numbers in data_rowset.
        query("insert into mobius.message (message_id, message_status, campaign_id, dst_address, placeholders) "
                + "values ('sql-null', 0, ?, '12125550691', NULL), ('json-null', 0, ?, '12125550692', 'null')", campaignId, campaignId);

        JsonNode answer = post("upload", "{\"source_type\":\"source-campaign\",\"campaign\":{\"campaign_id\":" + campaignId + "}}");

        String rows = answer.path("data_rowset").toString();
        assertTrue(rows.contains("\"12125550691\"") && rows.contains("\"12125550692\""), answer.toString());
    }

    @Test
    void batchCellsSetCampaignFields() throws Exception {
        var campaign = new Campaign();
        var mapping = Map.of("campaign_name", 0, "message_template_2", 1, "message_template_1", 2,
                "shortlink_1", 3, "shortlink_domains", 4, "remove_duplicated_numbers", 5);

        // Cells are matched to keys by the column index in mapping, so the templates come back
        // First then Second although _2 is read from an earlier column.
        importService.setCampaignFields(campaign, mapping,
                new String[] {"Name", "Second", "First", "https://a.example.com", "a.example.com, b.example.com", "true"});

        assertEquals("Name", campaign.getCampaignName());
        assertEquals(List.of("First", "Second"), campaign.getMessageTemplates().stream().map(t -> t.getText()).toList());
        assertEquals("link1", campaign.getShortLinks().get(0).getPlaceholder());
        // No cell sets shortlink_type, yet it is create after the call.
        assertEquals("create", campaign.getShortLinkType());
        // The domains cell was split at the comma and each part trimmed.
        assertEquals(List.of("a.example.com", "b.example.com"), List.of(campaign.getShortLinkDomains()));
        assertTrue(campaign.isRemoveDuplicatedNumbers());
        // A second call on the same campaign: "many" is not an integer, and the exception carries
        // both the key and the cell text.
        var error = assertThrows(ImportService.ImportServiceException.class,
                () -> importService.setCampaignFields(campaign, Map.of("boost_group_size", 0), new String[] {"many"}));
        assertEquals("boost_group_size", error.getFieldName());
        assertEquals("many", error.getFieldValue());
    }

    /**
     * Imports a hashtag-based campaign built by campaign() and waits for it, so it can serve as a
     * batch template or a message source; the name must be new, because only the first matching
     * row's id is returned.
     */
    int templateCampaign(String name) throws Exception {
        ObjectNode body = campaign(name);
        body.set("import_params", mapper.readTree("""
                {"source_type":"source-hashtag","user_id":1,"phone_book":{"hashtag_id":1,"customer_id":1}}"""));
        awaitImport(post("campaign/import", body.toString()).get("import_id").asInt());
        return (int) query("select campaign_id from mobius.campaign where campaign_name = ?", name).get(0).get("campaign_id");
    }

    /**
     * The batch tests edit this string with replace, so the fragments batch.csv, "has_header":true
     * and "phone_book_read_limit":4 must stay exactly as written for those edits to match.
     */
    static String batchBody(int templateId) {
        return """
                {"web_user_id":1,"customer_id":1,"campaign_id":%d,"has_header":true,
                 "file":{"file_id":"batch.csv"},
                 "mapping":{"campaign_name":0,"message_template_1":1,"phone_book":2,"connection":3,"phone_book_read_limit":4}}
                """.formatted(templateId);
    }
}
