/*
 * Builds previews for the importer: a source preview that samples rows from a file, text, phone
 * book, lookup or campaign source and guesses which column holds which contact field; the rendered
 * message for each input row of one campaign; a per-row validation report for a batch of campaigns
 * cloned from a template campaign; and AI-generated or rephrased message templates. Spring injects
 * the DAO, source reader, detectors and the import, validation and LLM services, and init loads
 * country and region names once after injection so column guessing can match them. Column guessing
 * counts, per field type, how many cells of each column match, then gives each column the type
 * with the highest count. Both campaign paths turn a Campaign into a map through JSON before
 * handing it to ValidationService.
 */
package upm.smsplatform.mobius.importer.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

import upm.commons.collection.RoundRobin;
import upm.commons.collection.SAPArrayList;
import upm.commons.hash.FNV;
import upm.commons.validation.ValidationError;
import upm.smsplatform.mobius.commons.entities.CampaignShortLink;
import upm.smsplatform.mobius.commons.entities.MessageTemplate;
import upm.smsplatform.mobius.commons.services.ai.LLMMultiTemplateGeneratingTask;
import upm.smsplatform.mobius.commons.services.ai.LLMService;
import upm.smsplatform.mobius.commons.services.ai.LLMTemplateGeneratingTask;
import upm.smsplatform.mobius.commons.services.ai.LLMTemplateRephraseTask;
import upm.smsplatform.mobius.commons.template.Template;
import upm.smsplatform.mobius.importer.config.Configuration;
import upm.smsplatform.mobius.importer.dao.MobiusImporterDao;
import upm.smsplatform.mobius.importer.dao.entities.Campaign;
import upm.smsplatform.mobius.importer.model.CampaignPreview;
import upm.smsplatform.mobius.importer.model.CampaignsBatchImport;
import upm.smsplatform.mobius.importer.model.SourcePreview;
import upm.smsplatform.mobius.importer.operations.ImportOperation;
import upm.smsplatform.mobius.importer.source.Source;
import upm.smsplatform.mobius.importer.source.SourceReader;
import upm.smsplatform.mobius.importer.source.SourceType;
import upm.smsplatform.mobius.importer.source.readers.CsvFileSourceReader;
import upm.smsplatform.mobius.importer.source.readers.HashtagSourceReader;
import upm.smsplatform.mobius.importer.source.readers.LineReader;
import upm.smsplatform.mobius.importer.source.readers.XlsFileSourceReader;
import upm.smsplatform.mobius.importer.source.readers.XlsxFileSourceReader;
import upm.smsplatform.mobius.importer.utils.ColumnRecognition;
import upm.smsplatform.mobius.importer.utils.Constants;
import upm.smsplatform.mobius.importer.utils.GenderDetector;
import upm.smsplatform.mobius.importer.utils.LastNameDetector;

/**
 * Spring creates this bean only after the beans named dao and configuration exist, which init
 * needs because it queries the DAO as soon as injection finishes.
 */
@Service
@DependsOn({"dao", "configuration"})
public class PreviewService {
    final Logger logger = LogManager.getLogger(PreviewService.class);

    // Values for the file_type key of the source preview; excel is chosen only for the Xls and
    // Xlsx readers, and every other reader reports csv.
    static final String FileTypeCsv = "csv";
    static final String FileTypeExcel = "excel";
    // Number of X characters standing in for a short link code in campaign previews, so domain d
    // without subdomain use renders as d/XXXXXX.
    static final int ShortLinkLinkSize = 6;
    // Batch mapping keys look like message_template_1, message_template_2; the number after this
    // prefix is parsed in generateCampaignsBatchPreview and must form a run starting at 1 with no
    // gaps.
    static final String MESSAGE_TEMPLATE_FIELD_PREFIX = "message_template_";

    final Executor executor = Executors.newCachedThreadPool();

    // Sample cell values for the synthetic drip campaign row built when a source yields no data
    // rows; keys are target field names, and a name with no entry gets an empty cell.
    final Map<String, String> columnExamples = new HashMap<>() {{
        put("contact_id", "1");
        put("phone_number", "12345678900");
        put("state", "CA");
        put("tz", "PST");
        put("first_name", "Some name");
        put("last_name", "Some last name");
        put("gender", "M");
        put("custom_1", "example@example.com");
        put("custom_2", "123 Main St");
        put("custom_3", "Apt 101");
        put("custom_4", "");
        put("custom_5", "");
        put("custom_6", "");
        put("custom_7", "");
        put("custom_8", "");
        put("custom_9", "");
        put("custom_10", "");
        put("birthday", "Birthdate");
        put("address_id", "1");

    }};

    // Reads reference data (countries, regions, custom fields, domains, prompts) and loads
    // template campaigns and phone books by name for the previews.
    @Autowired
    @Getter
    @Setter
    MobiusImporterDao dao;

    // Chooses the LineReader for a Source; the concrete reader class later decides delimiter
    // detection and the file_type value.
    @Autowired
    @Getter
    @Setter
    SourceReader sourceReader;

    @Autowired
    @Getter
    @Setter
    Configuration config;
    
    // Refreshed by update() before each column guessing pass and passed to
    // ColumnRecognition.isFirstName.
    @Autowired
    @Getter
    @Setter
    GenderDetector genderDetector;
    
    // Scores the collected unrecognized values of one column; a positive count makes that column a
    // last_name candidate.
    @Autowired
    @Getter
    @Setter
    LastNameDetector lastNameDetector;

    // Supplies the per-row filling steps and the phone book filter checks used by the batch
    // preview.
    @Autowired
    @Getter
    @Setter
    ImportService importService;

    // Validates a campaign given as a map of fields; both campaign preview paths build that map
    // from JSON.
    @Autowired
    @Getter
    @Setter
    ValidationService validationService;

    @Autowired
    LLMService llmService;

    // Converts between campaign maps and Campaign objects by writing JSON and reading it back.
    final ObjectMapper mapper = new ObjectMapper();

    // Seeded from the clock and used only to pick which default template generateTemplate
    // rephrases; generateCampaignPreview declares its own fixed-seed Random instead.
    final Random rnd = new Random(System.currentTimeMillis());

    final Map<Integer, ImportOperation> operationsInProgress = new ConcurrentHashMap<>();

    // Lowercased country names and ISO2 codes, and lowercased region names and codes, filled by
    // init and read during column guessing; cell values are lowercased before lookup so the match
    // ignores case.
    final Set<String> countries = new HashSet<>(), states = new HashSet<>();

    // Runs once after injection. On SQLException the error is logged and the sets keep only what
    // was added before the failure, so state and country columns may then go unrecognized.
    @PostConstruct
    public void init() {
        try {
            dao.getCountries().forEach((k, v) -> {
                countries.add(v.getCountryName().toLowerCase());
                countries.add(v.getCountryIso2().toLowerCase());
            });
            dao.getRegions().forEach((r) -> {
                states.add(r.getCountryRegionName().toLowerCase());
                states.add(r.getCountryRegionCode().toLowerCase());
            });
        } catch (SQLException ex) {
            logger.error("Cannot load countries info.", ex);
        }
    }

    // Adds one hit for field type column at cell index; putIfAbsent seeds 0 so the first hit
    // stores 1 and later hits increment.
    private void updateCount(HashMap<String, Map<Integer, Integer>> counter, String column, int index) {
        Map<Integer, Integer> columnMap = counter.computeIfAbsent(column, k -> new HashMap<>());
        columnMap.putIfAbsent(index, 0);
        columnMap.computeIfPresent(index, (k, v) -> v + 1);
    }

    // Same as the single-hit version with an arbitrary increment, used for last_name, whose hits
    // come from the detector as one total per column.
    private void updateCount(HashMap<String, Map<Integer, Integer>> counter, String column, int index, int count) {
        Map<Integer, Integer> columnMap = counter.computeIfAbsent(column, k -> new HashMap<>());
        columnMap.putIfAbsent(index, 0);
        columnMap.computeIfPresent(index, (k, v) -> v + count);
    }

    // Reads up to 300 lines from the chosen source and returns a map for the client with the
    // sample rows, sheets, detected delimiter, birthday format and a guessed mapping from field
    // name to column index. Guessing happens only when the reader yields raw lines or sheets but
    // no parsed rowset. Errors are logged and rethrown, and the reader is closed in finally.
    public Map<String, Object> generateSourcePreview(SourcePreview sourcePreview) throws SQLException, IOException {
        LineReader reader = null;
        try {
            // Text and file sources share one parameter object; an unrecognized source type yields
            // null, which is passed to getReader as is.
            Source source = switch (sourcePreview.getSourceType()) {
                case "source-text" -> sourcePreview.getFileSourceImportParams();
                case "source-file" -> sourcePreview.getFileSourceImportParams();
                case "source-hashtag" -> sourcePreview.getPhoneBookSourceImportParams();
                case "source-number-lookup" -> sourcePreview.getNumberLookupSourceImportParams();
                case "source-campaign" -> sourcePreview.getCampaignSourceImportParams();
                default -> null;
            };
            
            reader = sourceReader.getReader(source);
            reader.mark();
            
            // At most 300 lines feed both the returned sample and column guessing.
            LineReader.Preview preview = reader.preview(300);
            reader.close();
            
            String delimiter = ",";
            String dateFormat = null;
            
            Map<String, Integer> mapping = new HashMap<>();
            
            // refresh gender detector data
            genderDetector.update(); 
            
            // Guessing runs only without a parsed rowset and with either sheets or raw data lines
            // present; otherwise mapping stays empty.
            if((preview.getDataRowset() == null || preview.getDataRowset().length == 0) && 
                    ((preview.getSheets() != null && preview.getSheets().length > 0) 
                        || (preview.getDataLines() != null && !preview.getDataLines().isEmpty() ))) {
                
                LinkedList<String[]> rowset = new LinkedList<>();
                
                // CSV text is split into lines, the delimiter is detected from those lines and
                // each line is split on it; the detected delimiter is also returned to the client.
                if(reader instanceof CsvFileSourceReader) {
                    String[] lines = preview.getDataLines().split("\n");
                    delimiter = ColumnRecognition.detectDelimiter(lines);
                    for(String rowStr: lines) {
                        String[] row = rowStr.split(delimiter);
                        rowset.add(row);
                    }
                } else {
                    // Rows of every sheet go into one rowset, so column index i of all sheets is
                    // counted together.
                    for(String[][] sheet: preview.getDataSheets().values()) {
                        for(String[] row: sheet) {
                            rowset.add(row);
                        }
                    }
                }
                // Birthday format is detected from the same sampled rows used for guessing.
                dateFormat = ColumnRecognition.detectDateFormat(rowset);
                                                
                // first phase: count columns matching some criteria
                HashMap<String, Map<Integer, Integer>> columnCounter = new HashMap<>();
                
                // Map<Column index, List<unrecognized values in this column>>
                HashMap<Integer, ArrayList<String>> unrecognizedColumns = new HashMap<>();
                
                // Each non-empty cell is tested against the checks in a fixed order and counts
                // only for the first one that matches, so a value accepted by both isPhoneNumber
                // and isState counts as phone_number alone. Empty cells are skipped but keep their
                // index.
                for(String[] row: rowset) {
                    for(int i =0; i < row.length; i++) {
                        // Strips carriage returns left over from splitting CRLF text on the
                        // newline alone.
                        String column = StringUtils.strip(row[i], "\r");
                        if(StringUtils.isEmpty(column)) {
                            continue;
                        }
                        if(ColumnRecognition.isBirthday(column)) {
                            updateCount(columnCounter, "birthday", i);
                        } else if(ColumnRecognition.isPhoneNumber(column)) {
                            updateCount(columnCounter, "phone_number", i);
                        } else if(ColumnRecognition.isState(states, column.toLowerCase())) {
                            updateCount(columnCounter, "state", i);
                        } else if(ColumnRecognition.isCountry(countries, column.toLowerCase())) {
                            updateCount(columnCounter, "country", i);
                        } else if(ColumnRecognition.isFirstName(genderDetector, column)) {
                            updateCount(columnCounter, "first_name", i);
                        } else if(ColumnRecognition.isGender(column)) {
                            updateCount(columnCounter, "gender", i);
                        } else if(ColumnRecognition.isTimeZone(column)) {
                            updateCount(columnCounter, "tz", i);
                        } else {
                            // Last name detection: accumulate all unrecognized fields in order
                            // to use them for LastNameDetector
                            ArrayList<String> columnData = unrecognizedColumns.get(i);
                            if(columnData == null) {
                            	columnData = new ArrayList<>();
                            	columnData.add(column);
                            	unrecognizedColumns.put(i, columnData);
                            } else {
                            	columnData.add(column);
                            }
                        }
                    }
                }
                
                // check unrecognized columns and update counter for proper column
                for(var entry : unrecognizedColumns.entrySet()) {
                	Integer columnIndex = entry.getKey();
                	ArrayList<String> columnData = entry.getValue();
                	if(columnData != null) {
                		// The detector sees all unrecognized values of a column at once and
                		// returns how many look like last names; zero leaves the column without a
                		// last_name candidate.
                		int count = lastNameDetector.calcLastNameCount(columnData);
                		if(count > 0) {
                			updateCount(columnCounter, "last_name", columnIndex, count);
                		}
                	}
                }
                
                // second phase: choose maximum count
                HashMap<Integer, Integer> columnCountMap = new HashMap<>();
                HashMap<Integer, String> columnIndexMap = new HashMap<>();
                
                // For each field type, picks the column index with the most hits; the comparison
                // is strict, so on a tie the index met first in HashMap order is kept.
                for(Map.Entry<String, Map<Integer, Integer>> entry: columnCounter.entrySet()) {
                    String column = entry.getKey();
                    Map<Integer, Integer> counter = entry.getValue();
                    
                    int maxCount = 0, curIndex = 0;
                    for(Map.Entry<Integer, Integer> counterEntry: counter.entrySet()) {
                        Integer index = counterEntry.getKey();
                        Integer count = counterEntry.getValue();
                    
                        if(count > maxCount) {
                            maxCount = count;
                            curIndex = index;
                        }
                    }
                    
                    // When two field types pick the same column, the higher count wins. Example:
                    // birthday picks index 2 with 5 hits and phone_number picks index 2 with 8;
                    // whichever is seen first, index 2 ends up as phone_number, and birthday gets
                    // no column since its other indices are not tried again.
                    Integer score = columnCountMap.get(curIndex);
                    if(score == null) {
                        columnCountMap.put(curIndex, maxCount);
                        columnIndexMap.put(curIndex, column);
                    } else {
                        if(maxCount > score) {
                            columnCountMap.put(curIndex, maxCount);
                            columnIndexMap.put(curIndex, column);
                        }
                    }
                }
                
                // Inverts index to field into the field to index form returned under the mapping
                // key.
                for(Map.Entry<Integer, String> entry: columnIndexMap.entrySet()) {
                    Integer index = entry.getKey();
                    String column = entry.getValue();
                                        
                    mapping.put(column, index);
                }
            }
            
            String fileType = FileTypeCsv;
            
            if(reader instanceof XlsFileSourceReader || reader instanceof XlsxFileSourceReader) {
                fileType = FileTypeExcel;
            }
            
            // Only text and file sources have a file id; every other source reports an empty
            // string.
            String fileId = switch (sourcePreview.getSourceType()) {
                case "source-text" -> sourcePreview.getFileSourceImportParams().getFileId();
                case "source-file" -> sourcePreview.getFileSourceImportParams().getFileId();
                default -> "";
            };
            
            String[][] dataRowset = preview.getDataRowset();
            
            // The returned sample is cut to the first 30 rows even though 300 were read.
            if(dataRowset != null && dataRowset.length > 30) {
                dataRowset = Arrays.copyOf(dataRowset, 30);
            }
            
            // Without a customer id no custom field translation is applied, and every key is
            // looked up in columnExamples under its own name.
            Map<String, String> customFieldsMapping  = (sourcePreview.getCustomerId() != null)
                    ? dao.getCustomFieldsMapping(sourcePreview.getCustomerId())
                    : Map.of();
            
            Map<String, Integer> defaultMapping = reader.getMapping();
            
            // A drip campaign whose source gives no rowset but a default mapping gets one
            // synthetic row so the client still has something to render. The row has one cell per
            // mapping entry, placed at the entry's index.
            if(sourcePreview.getCampaignType() != null && sourcePreview.getCampaignType().equals(Constants.CAMPAIGN_TYPE_DRIP) &&
                    dataRowset == null && defaultMapping != null) {
            
                dataRowset = new String[1][1];
                String[] row = new String[defaultMapping.size()];
                for(Map.Entry<String, Integer> entry: defaultMapping.entrySet()) {
                    // Keys starting with custom_ are used directly, so custom_3 gives Apt 101;
                    // other keys are translated through the customer's custom field mapping,
                    // falling back to the key itself, so first_name with no translation gives Some
                    // name.
                    String key = entry.getKey().startsWith("custom_") ? entry.getKey() : customFieldsMapping.getOrDefault(entry.getKey(), entry.getKey());
                    row[entry.getValue()] = columnExamples.getOrDefault(key, "");
                }
                dataRowset[0] = row;
            }
            
            // mapping is empty unless guessing ran, and birthday_format is null in that case;
            // delimiter defaults to a comma for non-CSV readers.
            var result = new HashMap<String, Object>();
            
            result.put("file_id", fileId);
            result.put("file_type", fileType);
            result.put("original_file_name", reader.getName());
            result.put("sheets", preview.getSheets());
            result.put("data_lines", preview.getDataLines());
            result.put("data_rowset", dataRowset);
            result.put("data_sheets", preview.getDataSheets());
            result.put("data_count", preview.getDataCount());
            result.put("mapping", mapping);
            result.put("delimiter", delimiter);
            result.put("birthday_format", dateFormat);
            
            return result;
        } catch(Exception ex) {
            logger.error("Source preview error.", ex);
            throw ex;
        } finally {
            if(reader != null) {
                reader.close();
            }
        }
    }

    // Asks the LLM for candidate templates from a free-text prompt and returns each as an enabled
    // GENERATED MessageTemplate with an id derived from its text. Candidates failing validation
    // are still returned, with their errors joined into validationError. A missing GPT
    // configuration returns an empty list.
    public List<MessageTemplate> generateAiBasedTemplatesPreview(int customerId, String prompt, double temperature) {
        var llmConfigOpt = llmService.getChatGPTConfig(config.getChatGptConfigFile());
        
        if (llmConfigOpt.isEmpty()) {
            logger.error("No valid GPT configuration.");
            return List.of();
        }
        
        var llmConfig = llmConfigOpt.get();
        
        // The caller's temperature is applied to the loaded config before any task runs.
        llmConfig.setTemperature(temperature);
        
        var multiPromptOpt = dao.getAiPrompt("multiple_templates");
        List<String> templates;
        
        // With a stored multiple_templates prompt, one call returns several templates; without it,
        // ten single-template tasks run asynchronously and join blocks until all ten finish.
        if (multiPromptOpt.isPresent()) {
            var multiPrompt = multiPromptOpt.get();
            var task = new LLMMultiTemplateGeneratingTask(llmConfig, multiPrompt.getText(), prompt);
            templates = llmService.execute(task);
        } else {
            var task = new LLMTemplateGeneratingTask(llmConfig, prompt);
            templates = llmService.executeSeveralAsync(task, 10).join();
        }
        
        var usedTemplateIds = new HashSet<Integer>();
        var messageTemplates = new ArrayList<MessageTemplate>();
        
        // usedTemplateIds is one set shared by every validateTemplate call in this loop, so the
        // check for each template sees the same set as the others.
        for (String template : templates) {
            var templateId = Template.generateTemplateId(template);
            var templateErrors = Template.validateTemplate(templateId, template, prompt, usedTemplateIds);
            
            if (logger.isDebugEnabled() && !templateErrors.isEmpty()) {
                logger.debug("(Customer ID: {}): GPT generated template errors: {}", customerId, templateErrors);
            }
            
            var messageTemplate = new MessageTemplate();
            messageTemplate.setEnabled(true);
            messageTemplate.setText(template);
            messageTemplate.setType(MessageTemplate.Type.GENERATED);
            messageTemplate.setId(templateId);
            
            if (!templateErrors.isEmpty()) {
                // Several errors become one string, one error per line.
                messageTemplate.setValidationError(templateErrors.stream().collect(Collectors.joining("\n")));
            }
            messageTemplates.add(messageTemplate);
        }
        
        return messageTemplates;
    }

    // Pairs the validation outcome with one rendered message per input row; data is empty when
    // rendering could not start.
    public record CampaignPreviewResult(ValidationService.CampaignValidationResult validationResult, List<String> data) {
    }

    // Validates the campaign map first, then converts it to a Campaign and renders each preview
    // row: it builds the digit-only phone number, picks a template, substitutes mapped values and
    // defaults, resolves rotations with a seeded Random and replaces short link placeholders with
    // X-filled links. Rows with no phone digits or no template text yield an empty string, so the
    // output list stays aligned with the input rows.
    public CampaignPreviewResult generateCampaignPreview(CampaignPreview campaignPreview) throws SQLException, IOException {
        // Caches one compiled pattern per placeholder name for the whole call.
        Map<String, Pattern> regexpLinkMap = new ConcurrentHashMap<>();
        
        Map<String, Object> campaignData = campaignPreview.getCampaign();
        // Validation runs before anything else, so its errors are returned even when a later step
        // stops rendering.
        ValidationService.CampaignValidationResult validationResult = validationService.validateCampaign(campaignData);
    
        Campaign campaign;
        try {
            // The map is written to JSON and read back as a Campaign; a parse failure is added to
            // the validation errors and no messages are rendered.
            var campaignStr = mapper.writeValueAsString(campaignData);
            campaign = mapper.readValue(campaignStr, Campaign.class);
        } catch (JsonProcessingException ex) {
            logger.error("Cannot parse campaign data.", ex);
            validationResult.errors().add(new ValidationError(null, null, ex.getMessage()));
            return new CampaignPreviewResult(validationResult, List.of());
        }
        
        Map<String, Integer> mapping = campaign.getMapping();
        // Without a mapping, only the validation result is returned and no error is added.
        if(mapping == null) {
            return new CampaignPreviewResult(validationResult, List.of());
        }
        
        Integer indexPhoneNumber = mapping.get("phone_number");
        
        if(indexPhoneNumber == null) {
            validationResult.errors().add(new ValidationError("phone_number", null, "unknown mapping for phone_number"));
            logger.error("unknown mapping for phone_number");
            return new CampaignPreviewResult(validationResult, List.of());
        }
        
        // Per message hash, the number of identical messages seen so far; used only for boost
        // campaigns.
        ConcurrentHashMap<Long, AtomicLong> hashes = new ConcurrentHashMap<>();
        HashMap<String, String> replaceRow = new HashMap<>();
        
        // Holds one row's values keyed by mapping name; each row overwrites every key before the
        // template is filled.
        for(String key: mapping.keySet()) {
            replaceRow.put(key, "");
        }
        
        // Seed 0 on every call, so for the same input the Random gives the same sequence of draws
        // each time the preview runs, unless boost reseeds it.
        Random rnd = new Random(0);
        
        // Missing, zero or negative group sizes fall back to 1.
        int boostGroupSize = 1;
        if(campaign.getBoostGroupSize() != null && campaign.getBoostGroupSize() > 0) {
            boostGroupSize = campaign.getBoostGroupSize();
        }
        
        LinkedList<String> shortLinkDomains = new LinkedList<>();
        // Short link domains are gathered only for the create type: explicit domains first, then
        // domains found for the hashtags, skipping any already listed.
        if("create".equals(campaign.getShortLinkType())) {
            if(campaign.getShortLinkDomains() != null && campaign.getShortLinkDomains().length > 0) {
                shortLinkDomains.addAll(Arrays.asList(campaign.getShortLinkDomains()));
            }
            if(campaign.getShortLinkHashtags() != null && campaign.getShortLinkHashtags().length > 0) {
                List<String> hashtagDomains = dao.getDomains(campaign.getCustomerId(), 
                        campaign.getShortLinkHashtags());
                for(String hd: hashtagDomains) {
                    boolean contain = false;
                    for(String d: shortLinkDomains) {
                        if(hd.equals(d)) {
                            contain = true;
                            break;
                        }
                    }
                    if(!contain) {
                        shortLinkDomains.add(hd);
                    }
                }
            }
        }
        
        // Domains are taken with next() for each row that gets short links.
        RoundRobin<String> domains = new RoundRobin<>(shortLinkDomains);
        
        // Templates are taken with next() once per row that has a phone number, unless the
        // campaign is AI prompt based.
        RoundRobin<MessageTemplate> templates = new RoundRobin<>(campaign.getMessageTemplates());
         
        LinkedList<String> result = new LinkedList<>();
        for(String[] line: campaignPreview.getRows()) {
            StringBuilder phoneNumberBuilder = new StringBuilder();
    
            // Adding phone number prefix in the beginning
            if (campaign.getImportParams().getPhoneAdd() != null) {
                phoneNumberBuilder.append(campaign.getImportParams().getPhoneAdd());
            }

            // get phone number value, cropping if 'phoneCut' param is set
            String phoneNumberFieldStr = ImportOperation.lineGetString(line, indexPhoneNumber);
            if (campaign.getImportParams().getPhoneCut() != null) {
                // phoneCut removes leading characters before non-digits are stripped; a cut longer
                // than the field leaves it empty. For example, "001-555-0100" with phoneCut 2 and
                // phoneAdd "1" becomes "1" plus "15550100", giving "115550100".
                phoneNumberFieldStr = StringUtils.substring(phoneNumberFieldStr, campaign.getImportParams().getPhoneCut());
            }
        
            // Extracting only digits to build the final phone number
            for(char c: phoneNumberFieldStr.toCharArray()) {
                if(Character.isDigit(c)) {
                    phoneNumberBuilder.append(c);
                }
            }

            String phoneNumber = phoneNumberBuilder.toString();
        
            // A row with no digits adds an empty entry and skips the template step.
            if(phoneNumber.isEmpty()) {
                if(logger.isDebugEnabled()) {
                    logger.debug("{}: phone number is required", Arrays.toString(line));
                }
                result.add("");
                continue;
            }
            
            // AI prompt based campaigns have no template text to render, so each row gets a fixed
            // placeholder message built as an anonymous MessageTemplate.
            var template = campaign.isAiPromptBased()
                ? new MessageTemplate() {{
                        setText("No message preview available");
                    }
                }
                :  templates.next();
            
            if(StringUtils.isEmpty(template.getText())) {
                if(logger.isDebugEnabled()) {
                    logger.debug("{}: message text is required", Arrays.toString(line));
                }
                result.add("");
                continue;
            }
            
            // Missing cells are read through lineGetString for every mapped field of the row.
            for(var entry: mapping.entrySet()) { 
                String n = entry.getKey();
                Integer index = entry.getValue();
                          
                replaceRow.put(n, ImportOperation.lineGetString(line, index));
            }
            
            String message = Template.replaceTemplate(template.getText(), replaceRow, campaign.getDefaults());
            
            // Identical rendered messages share a seed within groups of boostGroupSize. With a
            // group size of 3, the first three copies use hash+0, the next three hash+1, so each
            // group of copies gets the same rotation choices.
            if(campaign.isBoost()) {
                long hashSum = FNV.hash64(message.getBytes());
                AtomicLong hashCount = hashes.computeIfAbsent(hashSum, k -> new AtomicLong(0));
                hashSum += hashCount.getAndIncrement() / boostGroupSize;
                rnd.setSeed(hashSum);
            }
            
            // Rotation choices come from rnd, which is either the shared seed-0 sequence or the
            // boost seed set just above.
            message = Template.replaceRotate(message, rnd);
            
            if("create".equals(campaign.getShortLinkType()) && !shortLinkDomains.isEmpty()) {
                String domain = domains.next();
                
                // Working on a copy keeps the added link entry out of the campaign's own short
                // link list.
                LinkedList<CampaignShortLink> shortLinks = new LinkedList<>(campaign.getShortLinks());
    
                Optional<CampaignShortLink> link1 = shortLinks.stream()
                    .filter(l -> "link1".equals(l.getPlaceholder()))
                    .findFirst();
                
                // A link1 placeholder is cloned under the name link, so a template using [link]
                // gets the same treatment as [link1].
                if(link1.isPresent()) {
                    try {
                        var shortLink = link1.get().clone();
                        shortLink.setPlaceholder("link");
                        shortLinks.add(shortLink);
                    } catch (CloneNotSupportedException e) {
                        // impossible
                        throw new AssertionError(e);
                    }
                }
                
                for(CampaignShortLink shortLink: shortLinks) {
                    // The pattern matches the placeholder name in square brackets, such as
                    // [link1], anywhere in the message.
                    Pattern regExp = regexpLinkMap.computeIfAbsent(shortLink.getPlaceholder(), k -> 
                            Pattern.compile(String.format("(?m)\\[%s\\]", shortLink.getPlaceholder())));
                
                    Matcher matcher = regExp.matcher(message);
                
                    // A heartbeat preview shows just XXXXXX; with subdomains the link reads
                    // XXXXXX.domain, otherwise domain/XXXXXX.
                    message = matcher.replaceAll(match -> {
                        StringBuilder link = new StringBuilder();
                    
                        if(campaignPreview.isSmsHeartbeatPreview()) {
                            link.append(StringUtils.repeat("X", ShortLinkLinkSize));
                        } else {
                            if(campaign.isShortLinkUseSubdomain()) {
                                link.append(StringUtils.repeat("X", ShortLinkLinkSize));
                                link.append(".");
                            }
                        
                            link.append(domain);
                            
                            if(!campaign.isShortLinkUseSubdomain()) {
                                link.append("/");
                                link.append(StringUtils.repeat("X", ShortLinkLinkSize));
                            }
                            
                        }
                    
                        // Quoting keeps a dollar sign or backslash in the domain from being read
                        // as a group reference by replaceAll.
                        return Matcher.quoteReplacement(link.toString());
                    });
                }
            }
            
            result.add(message);
        }
        return new CampaignPreviewResult(validationResult, result);
    }
    
    // One header cell of the batch file: its column position and, in mapping, the header text
    // itself.
    public static class CampaignsBatchPreviewHeaderField {
        Integer position;
        String mapping;

        public Integer getPosition() {
            return position;
        }

        public void setPosition(Integer position) {
            this.position = position;
        }

        public String getMapping() {
            return mapping;
        }

        public void setMapping(String mapping) {
            this.mapping = mapping;
        }

        @Override
        public String toString() {
            return "CampaignsBatchPreviewField{" +
                    "position=" + position +
                    ", mapping='" + mapping + '\'' +
                    '}';
        }
    }

    // One cell of a batch row: its column position, the mapping name assigned to that column (null
    // if none) and the raw cell value.
    public static class CampaignsBatchPreviewField {
        Integer position;
        String mapping;
        Object value;

        public Integer getPosition() {
            return position;
        }

        public void setPosition(Integer position) {
            this.position = position;
        }

        public String getMapping() {
            return mapping;
        }

        public void setMapping(String mapping) {
            this.mapping = mapping;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return "CampaignsBatchPreviewField{" +
                    "position=" + position +
                    ", mapping='" + mapping + '\'' +
                    ", value=" + value +
                    '}';
        }
    }

    // Builds the field for a named mapping entry. An unmapped name leaves position, mapping and
    // value all null; a mapped index beyond the row's end keeps position and mapping but leaves
    // value null.
    private static CampaignsBatchPreviewField createField(String fieldName, Map<String, Integer> mapping, String[] line) {
        CampaignsBatchPreviewField field = new CampaignsBatchPreviewField();
        Integer index = mapping.get(fieldName);
        if (index != null) {
            field.setPosition(index);
            field.setMapping(fieldName);

            if (index < line.length) {
                field.setValue(line[index]);
            }
        }

        return field;
    }

    // Returns one field per cell in column order, tagged with the mapping name for that index from
    // the reverse mapping.
    private static List<CampaignsBatchPreviewField> createLine(Map<Integer, String> mapping, String[] line) {
        ArrayList<CampaignsBatchPreviewField> result = new ArrayList<>();

        for (int i = 0; i < line.length; i++) {
            CampaignsBatchPreviewField field = new CampaignsBatchPreviewField();
            field.setPosition(i);
            field.setValue(line[i]);
            field.setMapping(mapping.get(i));
            result.add(field);
        }

        return result;
    }

    // Turns each header cell into a position plus its text.
    private static List<CampaignsBatchPreviewHeaderField> createHeader(String[] line) {
        ArrayList<CampaignsBatchPreviewHeaderField> result = new ArrayList<>();

        for (int i = 0; i < line.length; i++) {
            CampaignsBatchPreviewHeaderField field = new CampaignsBatchPreviewHeaderField();
            field.setPosition(i);
            field.setMapping(line[i]);
            result.add(field);
        }
        return result;
    }

    // Checks each filter_ mapping entry on its own by building a contact filter from it alone, so
    // every bad filter column adds its own error instead of the first failure hiding the rest.
    private List<CampaignsBatchPreviewValidationResult> validatePhonebookFilter(Map<String, Integer> mapping, String[] line, int lineNumber) {
        Map<String, Integer> filterMapping = mapping
                .entrySet()
                .stream()
                .filter(e -> e.getKey().startsWith("filter_"))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        var result = new ArrayList<CampaignsBatchPreviewValidationResult>();

        filterMapping.forEach((name, position) -> {
            try {
                ImportService.createContactFilter(Map.of(name, position), line);
            } catch (ImportService.ImportServiceException ex) {
                result.add(new CampaignsBatchPreviewValidationResult(
                        ex.getMessage(),
                        ex.getFieldName(),
                        lineNumber,
                        ex.getFieldValue()
                ));
            }
        });

        return result;
    }

    // Accumulated batch report: optional header, one field list per data row, and errors and
    // warnings; rows, errors and warnings are final lists that callers append to.
    @Getter
    public static class CampaignsBatchPreview {
        @Setter
        List<CampaignsBatchPreviewHeaderField> header = new ArrayList<>();
        final List<List<CampaignsBatchPreviewField>> rows = new ArrayList<>();
        final List<CampaignsBatchPreviewValidationResult> errors = new ArrayList<>();
        final List<CampaignsBatchPreviewValidationResult> warnings = new ArrayList<>();

        @Override
        public String toString() {
            return "CampaignsBatchPreview{" +
                    "header=" + header +
                    "rows=" + rows +
                    ", errors=" + errors +
                    ", warnings=" + warnings +
                    '}';
        }
    }

    // One batch error or warning. Each constructor sets the fields it takes and leaves the rest
    // null, so line is null for file-level problems.
    public static class CampaignsBatchPreviewValidationResult {
        @Getter
        final Integer line;

        @Getter
        final String mapping;

        @Getter
        final String message;

        @Getter
        final String value;

        public CampaignsBatchPreviewValidationResult(String message, String mapping, Integer line, String value) {
            this.message = message;
            this.mapping = mapping;
            this.line = line;
            this.value = value;
        }

        public CampaignsBatchPreviewValidationResult(String message, String mapping, String value) {
            this.message = message;
            this.mapping = mapping;
            this.line = null;
            this.value = value;
        }

        public CampaignsBatchPreviewValidationResult(String message, String mapping, Integer line) {
            this.message = message;
            this.mapping = mapping;
            this.line = line;
            this.value = null;
        }

        public CampaignsBatchPreviewValidationResult(String message, String mapping) {
            this.message = message;
            this.mapping = mapping;
            this.line = null;
            this.value = null;
        }

        public CampaignsBatchPreviewValidationResult(String message) {
            this.message = message;
            this.mapping = null;
            this.line = null;
            this.value = null;
        }

        @Override
        public String toString() {
            return "CampaignsBatchPreviewValidationResult{" +
                    "line=" + line +
                    ", mapping='" + mapping + '\'' +
                    ", message=" + message +
                    ", value=" + value +
                    '}';
        }
    }

    // Reads the batch file and reports, per data row, how a campaign cloned from the template
    // campaign would look and what validation says about it. Mapping problems, a missing template
    // campaign and every failing row add entries instead of stopping the loop; only a reader that
    // cannot be opened ends the call early. Without a mapping, rows are collected and not
    // validated.
    public CampaignsBatchPreview generateCampaignsBatchPreview(CampaignsBatchImport campaignsBatchImport) {
        var result = new CampaignsBatchPreview();

        boolean noValidation = false;
        var reverseMapping = new HashMap<Integer, String>();
        Map<String, Integer> campaignBatchMapping = campaignsBatchImport.getMapping();
        // Missing phone_book or campaign_name mappings are errors; a missing phone_book_read_limit
        // is only a warning.
        if (campaignBatchMapping != null && !campaignBatchMapping.isEmpty()) {
            // Validation phase
            if (!campaignBatchMapping.containsKey("phone_book"))
                result.getErrors().add(new CampaignsBatchPreviewValidationResult("No phone book mapping", "phone_book"));
            if (!campaignBatchMapping.containsKey("campaign_name"))
                result.getErrors().add(new CampaignsBatchPreviewValidationResult("No campaign name mapping", "campaign_name"));
            if (!campaignBatchMapping.containsKey("phone_book_read_limit"))
                result.getWarnings().add(new CampaignsBatchPreviewValidationResult("No phone book read limit mapping", "phone_book_read_limit"));

            // Validation of numbering
            var messageTemplatesPositions = new SAPArrayList<Boolean>();

            // Each message_template_N key marks slot N-1; a suffix that is not an integer adds an
            // error for that key.
            for (String mapping : campaignBatchMapping.keySet()) {
                if (mapping.startsWith(MESSAGE_TEMPLATE_FIELD_PREFIX)) {
                    try {
                        int position = Integer.parseInt(mapping.substring(MESSAGE_TEMPLATE_FIELD_PREFIX.length()));

                        messageTemplatesPositions.set(position - 1, true);
                    } catch (NumberFormatException ex) {
                        result.errors.add(new CampaignsBatchPreviewValidationResult("Message template mapping numbering is invalid", mapping));
                    }
                }
            }

            // The list reaches the highest number set, and a slot left null means a gap:
            // message_template_1 and message_template_3 leave slot 1 empty and add one numbering
            // error.
            for (int i = 0; i < messageTemplatesPositions.size(); i++) {
                if (messageTemplatesPositions.get(i) == null) {
                    result.errors.add(new CampaignsBatchPreviewValidationResult("Message templates numbering is invalid"));
                    break;
                }
            }

            // Reverse mapping from column index to name; when two names share an index, the one
            // seen later in iteration replaces the other.
            campaignBatchMapping.entrySet().forEach((e) -> {
                reverseMapping.put(e.getValue(), e.getKey());
            });
        } else {
            result.getWarnings().add(new CampaignsBatchPreviewValidationResult("No mapping. Validation is disabled."));
            noValidation = true;
        }

        LineReader reader;
        Campaign templateCampaign = null;

        // Any failure to open the reader returns the report at once with that error.
        try {
            reader = sourceReader.getReader(campaignsBatchImport.getFileSourceImportParams());
        } catch (Throwable ex) {
            logger.error("Cannot open reader.", ex);
            result.getErrors().add(new CampaignsBatchPreviewValidationResult("Cannot get reader: " + ex.getMessage()));
            return result;
        }

        try {
            // A missing or unreadable template campaign adds an error; rows are still read, but
            // per-row checks are skipped because there is nothing to clone.
            templateCampaign = dao.getCampaign(campaignsBatchImport.getCampaignId());
            if (templateCampaign == null) {
                result.getErrors().add(
                        new CampaignsBatchPreviewValidationResult("Campaign not found template campaign", null,
                                String.valueOf(campaignsBatchImport.getCampaignId())));
            }
        } catch (Throwable ex) {
            result.getErrors().add(
                    new CampaignsBatchPreviewValidationResult("Cannot get campaign template campaign: " + ex.getMessage(),
                            null, String.valueOf(campaignsBatchImport.getCampaignId())));
        }

        // The reader is closed however the rows end.
        try {
            int lineNumber = 0;
            // With hasHeader, the first line becomes the header and is not counted, so lineNumber
            // is the zero-based index among data rows.
            boolean readHeader = campaignsBatchImport.isHasHeader();
            while (reader.next()) {
                String[] line = null;
                try {
                    line = reader.line();

                    if (readHeader) {
                        result.setHeader(createHeader(line));
                        readHeader = false;
                        continue;
                    }

                    List<CampaignsBatchPreviewField> rowFields = createLine(reverseMapping, line);
                    result.rows.add(rowFields);

                    if (noValidation) {
                        continue;
                    }

                    // Each row gets its own clone, so settings applied for one row do not reach
                    // the next.
                    Campaign campaign = templateCampaign != null ? templateCampaign.clone() : null;
                    if (campaign != null) {
                        campaign.setCampaignUuid(UUID.randomUUID());
                        campaign.setWebUserId(campaignsBatchImport.getWebUserId());
                        if (campaignsBatchImport.getCustomerId() != null) {
                            campaign.setCustomerId(campaignsBatchImport.getCustomerId());
                        }

                        // Phone book source
                        CampaignsBatchPreviewField phonebookNameField = createField("phone_book", campaignBatchMapping, line);
                        // A phone book mapped past the row's end or not mapped at all reads as
                        // null and is reported as not specified.
                        if (phonebookNameField.getValue() == null) {
                            result.getErrors().add(new CampaignsBatchPreviewValidationResult("Phone book not specified", phonebookNameField.getMapping(), lineNumber));
                        } else {
                            // The phone book is looked up by name for the campaign's customer and
                            // country; when found, the campaign is switched to the hashtag source
                            // with that phone book's mapping.
                            var hashtagOpt = dao.getHashtagByName(campaign.getCustomerId(), phonebookNameField.getValue().toString(), campaign.getCountryId());

                            if (hashtagOpt.isEmpty()) {
                                result.getErrors().add(
                                        new CampaignsBatchPreviewValidationResult("Phone book not found", phonebookNameField.getMapping(), lineNumber, phonebookNameField.getValue().toString()));
                            } else {
                                campaign.setHashtagId(hashtagOpt.get().getId());
                                campaign.setMapping(HashtagSourceReader.getMapping(dao, campaign.getCustomerId()));
                                campaign.setSourceType(SourceType.SourceTypeHashtag.toString());
                            }
                        }

                        List<CampaignsBatchPreviewValidationResult> phonebookFilterErrors = this.validatePhonebookFilter(campaignBatchMapping,
                                line,
                                lineNumber);

                        if (!phonebookFilterErrors.isEmpty()) {
                            result.getErrors().addAll(phonebookFilterErrors);
                        }

                        // Name
                        CampaignsBatchPreviewField campaignNameField = createField("campaign_name", campaignBatchMapping, line);
                        if (campaignNameField.getValue() == null || StringUtils.isEmpty(campaignNameField.getValue().toString())) {
                            result.getErrors().add(new CampaignsBatchPreviewValidationResult("Campaign name is empty or no mapping", campaignNameField.getMapping(), lineNumber, String.valueOf(campaignNameField.getValue())));
                        }

                        // Read limit
                        CampaignsBatchPreviewField phonebookReadLimitField = createField("phone_book_read_limit", campaignBatchMapping, line);
                        // String.valueOf turns a null value into the text null, so a read limit
                        // column mapped past the row's end fails parseInt and is reported as an
                        // incorrect value.
                        String phonebookReadLimitStr = String.valueOf(phonebookReadLimitField.getValue());
                    
                        try {
                            // The limit is parsed only when it is mapped and a phone book name is
                            // present; otherwise a warning is added, and a value of zero or less
                            // is an error.
                            if (phonebookReadLimitField.getPosition() != null && phonebookNameField.getValue() != null) {
                                int phonebookReadLimit = Integer.parseInt(phonebookReadLimitStr);
                        
                                if (phonebookReadLimit <= 0) {
                                    result.getErrors().add(new CampaignsBatchPreviewValidationResult("Incorrect phone book read limit value", phonebookReadLimitField.getMapping(), lineNumber, phonebookReadLimitStr));
                                }
                            } else {
                                result.getWarnings().add(new CampaignsBatchPreviewValidationResult("No phone book read limit specified", "phone_book_read_limit", lineNumber));
                            }
                        } catch (NumberFormatException ex) {
                            result.getErrors().add(new CampaignsBatchPreviewValidationResult("Incorrect phonebook read limit value: " + ex.getMessage(), "phone_book_read_limit", lineNumber, phonebookReadLimitStr));
                        }

                        // Fill connections info
                        try {
                            // Connection problems become row errors carrying the field name and
                            // value from the exception.
                            importService.fillConnectionsInfo(campaign, line, campaignBatchMapping);
                        } catch (ImportService.ImportServiceException ex) {
                            result.getErrors().add(new CampaignsBatchPreviewValidationResult(ex.getMessage(), ex.getFieldName(), lineNumber, ex.getFieldValue()));
                        }

                        // Set campaign fields
                        importService.setCampaignFields(campaign, campaignBatchMapping, line);

                        // Country capability warnings are tagged with this row's number.
                        var warnings = importService.checkAndUpdateCountryCapabilities(campaign);
                        // Copies lineNumber into a variable the lambda can capture, since
                        // lineNumber itself changes every iteration.
                        var _lineNumber = lineNumber;
                        warnings.forEach((w) -> result.getWarnings().add(new CampaignsBatchPreviewValidationResult(w.message(), w.fieldName(), _lineNumber)));

                        // Validation
                        String campaignJson = mapper.writeValueAsString(campaign);

                        if (logger.isTraceEnabled()) {
                            logger.trace("Campaign: {}", campaignJson);
                        }

                        // The campaign is turned back into a plain map because validateCampaign
                        // takes campaign fields in that form.
                        var campaignMap = mapper.readValue(campaignJson, new TypeReference<Map<String, Object>>() {
                        });
                        ValidationService.CampaignValidationResult validationResult = validationService.validateCampaign(campaignMap);

                        List<ValidationError> validationErrors = validationResult.errors();
                        List<ValidationError> validationWarnings = validationResult.warnings();

                        for (ValidationError error : validationErrors) {
                            result.getErrors().add(new CampaignsBatchPreviewValidationResult(error.getMessage(), error.getFieldName(), lineNumber, error.getValue()));
                        }
                        for (ValidationError warning : validationWarnings) {
                            result.getWarnings().add(new CampaignsBatchPreviewValidationResult(warning.getMessage(), warning.getFieldName(), lineNumber, warning.getValue()));
                        }
                    }
                } catch (Throwable e) {
                    // Any other failure in a row is logged and recorded against that row, and the
                    // loop moves on; import exceptions keep their field name and value.
                    logger.error("Batch campaign preview error.", e);

                    if (e instanceof ImportService.ImportServiceException importException) {
                        result.getErrors().add(new CampaignsBatchPreviewValidationResult(importException.getMessage(), importException.getFieldName(), lineNumber, importException.getFieldValue()));
                    } else {
                        result.getErrors().add(new CampaignsBatchPreviewValidationResult(e.getMessage(), null, lineNumber));
                    }
                }

                lineNumber += 1;
            }
        } finally {
            // Closes the reader however the loop ends, including on an unchecked exception.
            reader.close();
        }

        return result;
    }

    // Rephrases one randomly chosen DEFAULT template with the stored prompt promptId, trying up to
    // five LLM calls and returning the first result that passes validation as an enabled GENERATED
    // template. Returns empty when all five fail; throws when the GPT config, a default template
    // or the prompt is missing.
    public Optional<MessageTemplate> generateTemplate(String promptId, List<MessageTemplate> templates) {
        var llmConfigOpt = llmService.getChatGPTConfig(config.getChatGptConfigFile());

        if (llmConfigOpt.isEmpty()) {
            logger.error("No valid GPT configuration.");
            throw new RuntimeException("No valid GPT configuration.");
        }

        // Ids are recomputed from text on the caller's own template objects, so the list is
        // modified before any other check.
        templates.forEach(t -> t.setId(Template.generateTemplateId(t.getText())));
        List<MessageTemplate> notGeneratedTemplates = templates.stream()
            .filter(t -> t.getType() == MessageTemplate.Type.DEFAULT)
            .collect(Collectors.toList());

        if (notGeneratedTemplates.isEmpty()) {
            logger.error("No default templates found.");
            throw new RuntimeException("No default templates found.");
        }

        // The source template is chosen uniformly among DEFAULT templates using the service-wide
        // clock-seeded Random.
        final String originalTemplate = notGeneratedTemplates.get(rnd.nextInt(notGeneratedTemplates.size())).getText();

        var promptOpt = dao.getAiPrompt(promptId);

        if (promptOpt.isEmpty()) {
            logger.error("Prompt not found. Prompt ID: {}", promptId);
            throw new RuntimeException("Prompt not found.");
        }

        final var llmConfig = llmConfigOpt.get();
        final var prompt = promptOpt.get();

        // The prompt's creativity value becomes the temperature for every attempt.
        llmConfig.setTemperature(prompt.getCreativity());

        final var task = new LLMTemplateRephraseTask(llmConfig, prompt.getText(), originalTemplate);

        // Each attempt sends the same task and uses only the first returned text; an invalid one
        // is logged at debug level and retried.
        for (int i = 0; i < 5; i++) {
            var result = llmService.execute(task);
            var template = result.get(0);
                
            // The used id set comes from the caller's templates, so a result whose id matches one
            // of them can be rejected by validateTemplate.
            Set<Integer> usedTemplateIds = templates.stream().map(MessageTemplate::getId).collect(Collectors.toSet());
            int templateId = Template.generateTemplateId(template);
            List<String> templateErrors = Template.validateTemplate(templateId, template, originalTemplate, usedTemplateIds);

            if (!templateErrors.isEmpty()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("(Prompt ID: {}): GPT genetated template errors: {}", promptId, templateErrors);
                }
                continue;
            }

            var messageTemplate = new MessageTemplate();
            messageTemplate.setEnabled(true);
            messageTemplate.setText(template);
            messageTemplate.setType(MessageTemplate.Type.GENERATED);
            messageTemplate.setId(templateId);

            return Optional.of(messageTemplate);
        }

        // Reached only after five attempts all produced templates with validation errors.
        return Optional.empty();
    }
}
