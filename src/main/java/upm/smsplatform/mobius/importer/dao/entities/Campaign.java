/*
 * Holds one campaign as a plain bean that serves three mappings at once: Jackson reads and writes
 * it under the @JsonProperty names, the commons JDBC annotations bind each @Column field to a
 * column of campaign, and CsvToCampaignMapper sets a single field by feeding {key: value} through
 * Jackson, so a batch CSV key that is a JSON name sets that field. Fields marked @Json are stored
 * as JSON text in their column. Primitive fields hold 0 or false when a key is absent, while boxed
 * fields stay null. clone gives each copy its own containers so that edits to one copy stay out of
 * the source.
 */
package upm.smsplatform.mobius.importer.dao.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import upm.commons.jdbc.annotation.Column;
import upm.commons.jdbc.annotation.Id;
import upm.commons.jdbc.annotation.Json;
import upm.commons.jdbc.annotation.Table;
import upm.commons.jdbc.annotation.Transient;
import upm.smsplatform.mobius.commons.entities.CampaignShortLink;
import upm.smsplatform.mobius.commons.entities.CampaignVertical;
import upm.smsplatform.mobius.commons.entities.MessageTemplate;
import upm.smsplatform.mobius.importer.model.CampaignImportParams;
import upm.smsplatform.mobius.importer.model.RouteReplyAction;

/**
 * A campaign: the body of POST campaign/import and the row of table campaign. The JSON names are
 * the keys that ValidationService's validators read. Reply actions live in table reply_action and
 * the import parameters only travel with the request, so neither is a column.
 */
@Table(name = "campaign")
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString
public class Campaign implements Cloneable {
    @Id
    @Column(name = "campaign_id")
    @JsonProperty("campaign_id")
    private int campaignId;

    /**
     * Jackson reads this from the standard textual UUID form, and a malformed string fails the
     * whole read.
     */
    @Column(name = "campaign_uuid")
    @JsonProperty("campaign_uuid")
    private UUID campaignUuid;

    @Column(name = "campaign_name")
    @JsonProperty("campaign_name")
    private String campaignName;

    @Column(name = "customer_id")
    @JsonProperty("customer_id")
    private Integer customerId;

    @Column(name = "web_user_id")
    @JsonProperty("web_user_id")
    private Integer webUserId;

    /**
     * An absent type leaves 0 here; CampaignJobsTest expects the preview to report a body carrying
     * {"type":null} under type.
     */
    @Column(name = "type")
    @JsonProperty("type")
    private int type;

    @Column(name = "country_id")
    @JsonProperty("country_id")
    private Integer countryId;

    @Column(name = "connection_id")
    @JsonProperty("connection_id")
    private Integer connectionId;

    /**
     * The batch test expects a blank reply connection cell to end with this equal to
     * connection_id, both 1.
     */
    @Column(name = "reply_connection_id")
    @JsonProperty("reply_connection_id")
    private Integer replyConnectionId;

    @Column(name = "attachment_id")
    @JsonProperty("attachment_id")
    private String attachmentId;

    @Column(name = "impression_url")
    @JsonProperty("impression_url")
    private String impressionUrl;

    /**
     * The tests' base campaign has no schedule_enabled key, and the preview reports that field
     * with a null value.
     */
    @Column(name = "schedule_enabled")
    @JsonProperty("schedule_enabled")
    private boolean scheduleEnabled;

    @Column(name = "schedule_tz")
    @JsonProperty("schedule_tz")
    private String scheduleTz;

    @Column(name = "schedule_times")
    @JsonProperty("schedule_times")
    private String scheduleTimes;

    /**
     * The field is named hashtagId, but its column and JSON key are address_book_id, so hand-built
     * bodies and batch CSV keys must use address_book_id.
     */
    @Column(name = "address_book_id")
    @JsonProperty("address_book_id")
    private Integer hashtagId;

    @Column(name = "src_address")
    @JsonProperty("src_address")
    private String srcAddress;

    /**
     * The field is sourceType while its keys are campaign_source_type; the tests send source-file
     * or source-hashtag here, matching import_params.source_type.
     */
    @Column(name = "campaign_source_type")
    @JsonProperty("campaign_source_type")
    private String sourceType;

    @Column(name = "campaign_source_name")
    @JsonProperty("campaign_source_name")
    private String campaignSourceName;

    @Column(name = "campaign_status")
    @JsonProperty("campaign_status")
    private int campaignStatus;

    /**
     * Maps a field name to a zero-based column of each source row: with
     * {"phone_number":0,"first_name":1} the row 12125550601,Anna fills [first_name] with Anna. An
     * absent key leaves the empty map, while an explicit JSON null sets null, which clone keeps as
     * null.
     */
    @Json
    @Column(name = "mapping")
    @JsonProperty("mapping")
    private Map<String, Integer> mapping = new HashMap<>();

    /**
     * A batch cell keyed message_template_N adds a template with id N and keeps the list sorted by
     * id, so columns for _2 then _1 still give ids [1, 2]; a second cell with the same N replaces
     * the first.
     */
    @Json
    @Column(name = "message_templates")
    @JsonProperty("message_templates")
    private List<MessageTemplate> messageTemplates = new ArrayList<>();

    @Json
    @Column(name = "defaults")
    @JsonProperty("defaults")
    private Map<String, String> defaults = new HashMap<>();

    @Column(name = "ai_prompt_based")
    @JsonProperty("ai_prompt_based")
    private boolean aiPromptBased;

    /**
     * A batch cell keyed shortlink_N adds a link with placeholder linkN and the same URL for
     * desktop and mobile, inserted so the list stays ordered by N.
     */
    @Json
    @Column(name = "shortlinks")
    @JsonProperty("shortlinks")
    private List<CampaignShortLink> shortLinks = new ArrayList<>();

    @Column(name = "shortlink_type")
    @JsonProperty("shortlink_type")
    private String shortLinkType;

    /**
     * Starts as an empty array, not null. A batch cell is split on commas, each part trimmed and
     * empty parts dropped: "d1, d2," gives [d1, d2].
     */
    @Json
    @Column(name = "shortlink_domains")
    @JsonProperty("shortlink_domains")
    private String[] shortLinkDomains = new String[0];

    /**
     * A batch cell fills this the same way as shortLinkDomains, and replaces the whole array.
     */
    @Json
    @Column(name = "shortlink_hashtags")
    @JsonProperty("shortlink_hashtags")
    private String[] shortLinkHashtags = new String[0];

    @Column(name = "shortlink_protocol")
    @JsonProperty("shortlink_protocol")
    private boolean shortLinkProtocol;

    @Column(name = "shortlink_use_subdomain")
    @JsonProperty("shortlink_use_subdomain")
    private boolean shortLinkUseSubdomain;

    /**
     * The field name differs from its key shortlink_track, which is what JSON bodies and CSV keys
     * use.
     */
    @Column(name = "shortlink_track")
    @JsonProperty("shortlink_track")
    private boolean shortLinkTrackMessage;

    @Column(name = "shortlink_use_domains_sequentially")
    @JsonProperty("shortlink_use_domains_sequentially")
    private boolean shortLinkUseDomainsSequentially;

    @Column(name = "shortlink_url_preview_en")
    @JsonProperty("shortlink_url_preview_en")
    private boolean shortLinkUrlPreviewEn;

    @Column(name = "shortlink_url_redirect_en")
    @JsonProperty("shortlink_url_redirect_en")
    private boolean shortLinkUrlRedirectEn;

    @Column(name = "shortlink_redirect_limit")
    @JsonProperty("shortlink_redirect_limit")
    private Integer shortLinkRedirectLimit;

    @Column(name = "shortlink_expire_in_hours")
    @JsonProperty("shortlink_expire_in_hours")
    private Integer shortLinkExpireInHours;

    @Column(name = "shortlink_geo_clicker_detection")
    @JsonProperty("shortlink_geo_clicker_detection")
    private boolean shortLinkGeoClickerDetection;

    /**
     * The field name differs from its key geo_clicker_en.
     */
    @Column(name = "geo_clicker_en")
    @JsonProperty("geo_clicker_en")
    private boolean geoClickerEnabled;

    /**
     * Boxed, so a null is kept as null; the preview reports {"boost_group_size":null} under
     * boost_group_size, and a batch cell such as "many" fails Jackson's integer parse and surfaces
     * as an ImportServiceException for this key.
     */
    @Column(name = "boost_group_size")
    @JsonProperty("boost_group_size")
    private Integer boostGroupSize;

    @Column(name = "boost")
    @JsonProperty("boost")
    private boolean boost;

    @Column(name = "avr_boost_group_size")
    @JsonProperty("avr_boost_group_size")
    private double avrBoostGroupSize;

    @Column(name = "message_payload_enabled")
    @JsonProperty("message_payload_enabled")
    private boolean messagePayloadEnabled;

    @Column(name = "timezone_based_schedule")
    @JsonProperty("timezone_based_schedule")
    private boolean timezoneBasedSchedule;

    @Column(name = "remove_duplicated_numbers")
    @JsonProperty("remove_duplicated_numbers")
    private boolean removeDuplicatedNumbers;

    @Column(name = "second_stage_resend_question_if_no_answer_min")
    @JsonProperty("second_stage_resend_question_if_no_answer_min")
    private Integer secondStageResendQuestionIfNoAnswerMin;

    @Column(name = "click_rate_monitoring_enabled")
    @JsonProperty("click_rate_monitoring_enabled")
    private boolean clickRateMonitoringEnabled;

    @Column(name = "click_rate_monitoring_check_last_items")
    @JsonProperty("click_rate_monitoring_check_last_items")
    private Integer clickRateMonitoringCheckLastItems;

    @Column(name = "click_rate_monitoring_click_rate_limit")
    @JsonProperty("click_rate_monitoring_click_rate_limit")
    private Double clickRateMonitoringClickRateLimit;

    @Column(name = "domain_click_rate_monitoring_enabled")
    @JsonProperty("domain_click_rate_monitoring_enabled")
    private boolean domainClickRateMonitoringEnabled;

    @Column(name = "domain_click_rate_monitoring_check_last_items")
    @JsonProperty("domain_click_rate_monitoring_check_last_items")
    private Integer domainClickRateMonitoringCheckLastItems;

    @Column(name = "domain_click_rate_monitoring_click_rate_limit")
    @JsonProperty("domain_click_rate_monitoring_click_rate_limit")
    private Double domainClickRateMonitoringClickRateLimit;

    @Column(name = "filtering_rate_monitoring_enabled")
    @JsonProperty("filtering_rate_monitoring_enabled")
    private boolean filteringRateMonitoringEnabled;

    @Column(name = "filtering_rate_monitoring_check_last_items")
    @JsonProperty("filtering_rate_monitoring_check_last_items")
    private Integer filteringRateMonitoringCheckLastItems;

    @Column(name = "filtering_rate_monitoring_filtering_rate_limit")
    @JsonProperty("filtering_rate_monitoring_filtering_rate_limit")
    private Double filteringRateMonitoringFilteringRateLimit;

    @Column(name = "template_filtering_rate_monitoring_enabled")
    @JsonProperty("template_filtering_rate_monitoring_enabled")
    private boolean templateFilteringRateMonitoringEnabled;

    @Column(name = "template_filtering_rate_monitoring_check_last_items")
    @JsonProperty("template_filtering_rate_monitoring_check_last_items")
    private Integer templateFilteringRateMonitoringCheckLastItems;

    @Column(name = "template_filtering_rate_monitoring_filtering_rate_limit")
    @JsonProperty("template_filtering_rate_monitoring_filtering_rate_limit")
    private Double templateFilteringRateMonitoringFilteringRateLimit;

    @Column(name = "domain_filtering_rate_monitoring_enabled")
    @JsonProperty("domain_filtering_rate_monitoring_enabled")
    private boolean domainFilteringRateMonitoringEnabled;

    @Column(name = "domain_filtering_rate_monitoring_check_last_items")
    @JsonProperty("domain_filtering_rate_monitoring_check_last_items")
    private Integer domainFilteringRateMonitoringCheckLastItems;

    @Column(name = "domain_filtering_rate_monitoring_filtering_rate_limit")
    @JsonProperty("domain_filtering_rate_monitoring_filtering_rate_limit")
    private Double domainFilteringRateMonitoringFilteringRateLimit;

    @Column(name = "template_click_rate_monitoring_enabled")
    @JsonProperty("template_click_rate_monitoring_enabled")
    private boolean templateClickRateMonitoringEnabled;

    @Column(name = "template_click_rate_monitoring_check_last_items")
    @JsonProperty("template_click_rate_monitoring_check_last_items")
    private Integer templateClickRateMonitoringCheckLastItems;

    @Column(name = "template_click_rate_monitoring_click_rate_limit")
    @JsonProperty("template_click_rate_monitoring_click_rate_limit")
    private Double templateClickRateMonitoringClickRateLimit;

    @Column(name = "transaction_limit_enabled")
    @JsonProperty("transaction_limit_enabled")
    private boolean transactionLimitEnabled;

    @Column(name = "transaction_limit")
    @JsonProperty("transaction_limit")
    private Integer transactionLimit;

    @Column(name = "transaction_limit_interval")
    @JsonProperty("transaction_limit_interval")
    private Integer transactionLimitInterval;

    @Column(name = "third_party_url_shortener")
    @JsonProperty("third_party_url_shortener")
    private boolean thirdPartyUrlShortener;

    @Column(name = "third_party_url_shortener_enabled")
    @JsonProperty("third_party_url_shortener_enabled")
    private boolean thirdPartyUrlShortenerEnabled;

    @Column(name = "third_party_url_shortener_link_max_messages")
    @JsonProperty("third_party_url_shortener_link_max_messages")
    private Integer thirdPartyUrlShortenerLinkMaxMessages;

    @Column(name = "bot_filter_enabled")
    @JsonProperty("bot_filter_enabled")
    private boolean botFilterEnabled;

    @Column(name = "bot_filter_profile_id")
    @JsonProperty("bot_filter_profile_id")
    private Integer botFilterProfileId;

    @Column(name = "sms_heartbeat_enabled")
    @JsonProperty("sms_heartbeat_enabled")
    private boolean smsHeartbeatEnabled;

    @Column(name = "sms_heartbeat_template_enabled")
    @JsonProperty("sms_heartbeat_template_enabled")
    private boolean smsHeartbeatTemplateEnabled;

    /**
     * No initializer, so this is null when the key is absent; clone copies the list only when one
     * is present.
     */
    @Json
    @Column(name = "sms_heartbeat_operators")
    @JsonProperty("sms_heartbeat_operators")
    private List<Integer> smsHeartbeatOperators;

    @Column(name = "sms_heartbeat_keep_testing_enabled")
    @JsonProperty("sms_heartbeat_keep_testing_enabled")
    private boolean smsHeartbeatKeepTestingEnabled;

    @Column(name = "sms_heartbeat_keep_testing_interval_minutes")
    @JsonProperty("sms_heartbeat_keep_testing_interval_minutes")
    private Integer smsHeartbeatKeepTestingIntervalMinutes;

    @Column(name = "sms_heartbeat_template_pass_rate_limit")
    @JsonProperty("sms_heartbeat_template_pass_rate_limit")
    private Integer smsHeartbeatTemplatePassRateLimit;

    @Column(name = "sms_heartbeat_test_every_items")
    @JsonProperty("sms_heartbeat_test_every_items")
    private Integer smsHeartbeatTestEveryItems;

    @Column(name = "sms_heartbeat_pass_rate_limit")
    @JsonProperty("sms_heartbeat_pass_rate_limit")
    private Integer smsHeartbeatPassRateLimit;

    @Column(name = "sms_heartbeat_test_per_creative_operator")
    @JsonProperty("sms_heartbeat_test_per_creative_operator")
    private Integer smsHeartbeatTestPerCreativeOperator;

    @Column(name = "gpt_templates_generating_enabled")
    @JsonProperty("gpt_templates_generating_enabled")
    private boolean gptTemplatesGeneratingEnabled;

    @Column(name = "gpt_click_rate_templates_generating_enabled")
    @JsonProperty("gpt_click_rate_templates_generating_enabled")
    private boolean gptClickRateTemplatesGeneratingEnabled;

    @Column(name = "gpt_wrong_answer_check_enabled")
    @JsonProperty("gpt_wrong_answer_check_enabled")
    private boolean gptWrongAnswerCheckEnabled;

    @Column(name = "gpt_templates_generating_creativity")
    @JsonProperty("gpt_templates_generating_creativity")
    private Double gptTemplatesGeneratingCreativity;

    @Column(name = "conversation_template")
    @JsonProperty("conversation_template")
    private String conversationTemplate;

    /**
     * Boxed with a false default: an absent key gives false, but an explicit JSON null gives null,
     * so callers of getOneOnOneEnabled must handle null.
     */
    @Column(name = "one_on_one_enabled")
    @JsonProperty("one_on_one_enabled")
    private Boolean oneOnOneEnabled = false;

    @Column(name = "one_on_one_mode")
    @JsonProperty("one_on_one_mode")
    private Integer oneOnOneMode;

    /**
     * Null when the key is absent, unlike the initialized lists above.
     */
    @Json
    @Column(name = "verticals")
    @JsonProperty("verticals")
    private List<CampaignVertical> verticals;

    @Column(name = "batch_campaigns_template_id")
    @JsonProperty("batch_campaigns_template_id")
    private Integer batchCampaignsTemplateId;

    @Column(name = "batch_campaigns_phonebook_read_limit")
    @JsonProperty("batch_campaigns_phonebook_read_limit")
    private Integer batchCampaignsPhonebookReadLimit;

    /**
     * These counters are primitive, so a body that omits them leaves 0.
     */
    @Column(name = "sms_total")
    @JsonProperty("sms_total")
    private int smsTotal;

    @Column(name = "sms_new")
    @JsonProperty("sms_new")
    private int smsNew;

    @Column(name = "sms_failed")
    @JsonProperty("sms_failed")
    private int smsFailed;

    @Column(name = "messages_total")
    @JsonProperty("messages_total")
    private int messagesTotal;

    @Column(name = "messages_failed_total")
    @JsonProperty("messages_failed_total")
    private int messagesFailedTotal;

    /**
     * Filled only from import_params in the request body; clone leaves the copy holding this same
     * object.
     */
    @Transient
    @JsonProperty("import_params")
    private CampaignImportParams importParams;

    /**
     * Filled from reply_actions; in the import test one entry with keywords "STOP, end" ends as
     * two reply_keyword rows.
     */
    @Transient
    @JsonProperty("reply_actions")
    private List<RouteReplyAction> routeReplyActions = new ArrayList<>();

    /**
     * Copies the lists, maps and arrays too: a batch clears and rewrites them on each copy, and the
     * import writes link ids into the short links.
     */
    @Override
    public Campaign clone() throws CloneNotSupportedException {
        // Succeeds only because the class is Cloneable; this copies every field by reference, so
        // the steps below replace each mutable container, while strings, boxed numbers and the
        // UUID can stay shared because they are immutable.
        Campaign campaign = (Campaign) super.clone();
        // A null map stays null; otherwise the copy gets its own map with the same entries.
        campaign.mapping = mapping == null ? null : new HashMap<>(mapping);
        campaign.defaults = defaults == null ? null : new HashMap<>(defaults);
        // Unlike the maps, a null template list becomes an empty list in the copy.
        campaign.messageTemplates = new ArrayList<>();
        if (messageTemplates != null) {
            for (MessageTemplate template : messageTemplates) {
                // Each template is copied through its own clone, so text written into a copy's
                // template stays out of the source's list.
                campaign.messageTemplates.add(template.clone());
            }
        }
        campaign.shortLinks = new ArrayList<>();
        if (shortLinks != null) {
            for (CampaignShortLink shortLink : shortLinks) {
                campaign.shortLinks.add(shortLink.clone());
            }
        }
        // Reply actions are not a column, yet they are copied element by element too, so one
        // copy's actions can be changed alone.
        campaign.routeReplyActions = new ArrayList<>();
        if (routeReplyActions != null) {
            for (RouteReplyAction action : routeReplyActions) {
                campaign.routeReplyActions.add(action.clone());
            }
        }
        // Copying the array is enough: its String elements are immutable, and the CSV mapper
        // replaces the whole array through the setter.
        campaign.shortLinkDomains = shortLinkDomains == null ? null : shortLinkDomains.clone();
        campaign.shortLinkHashtags = shortLinkHashtags == null ? null : shortLinkHashtags.clone();
        // Integer elements are immutable, so a new list isolates the operators completely.
        campaign.smsHeartbeatOperators = smsHeartbeatOperators == null ? null : new ArrayList<>(smsHeartbeatOperators);
        // The list is new, but its CampaignVertical elements are the same objects as in the
        // original.
        campaign.verticals = verticals == null ? null : new ArrayList<>(verticals);
        return campaign;
    }
}
