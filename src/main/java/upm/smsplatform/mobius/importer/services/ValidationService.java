/*
 * Checks a campaign, held as a map of JSON-style values, and collects every problem it finds
 * instead of stopping at the first one. Each check is a Validator that names a field and returns
 * an optional ValidationError. Many checks wrap a plain field validator and run it only when a
 * boolean switch in the same map is on. validateCampaign runs a fixed list of campaign checks
 * first. When the customer, web user, country and connection ids are all present, it then runs a
 * parameter list built around one country capability lookup. Shortlinks, message templates, reply
 * actions and the conversation template follow, and template text goes through the static
 * checkTemplate.
 */
package upm.smsplatform.mobius.importer.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

import upm.commons.validation.BooleanFieldValidator;
import upm.commons.validation.DoubleFieldValidator;
import upm.commons.validation.EnumFieldValidator;
import upm.commons.validation.IntegerFieldValidator;
import upm.commons.validation.StringFieldLengthValidator;
import upm.commons.validation.StringFieldRegexValidator;
import upm.commons.validation.ValidationError;
import upm.commons.validation.Validator;
import upm.smsplatform.mobius.commons.entities.CountryCapability;
import upm.smsplatform.mobius.importer.config.Configuration;
import upm.smsplatform.mobius.importer.dao.MobiusImporterDao;
import upm.smsplatform.mobius.importer.dao.entities.Campaign;
import upm.smsplatform.mobius.importer.dao.entities.Hashtag;
import upm.smsplatform.mobius.importer.model.CheckTemplate;
import upm.smsplatform.mobius.importer.source.SourceType;
import upm.smsplatform.mobius.importer.utils.Constants;
import upm.smsplatform.mobius.importer.utils.SmsHeartbeatApiClient;

@Service
@DependsOn({"dao", "configuration"})
public class ValidationService {

    // Gets one info line per error from the campaign, params, shortlink and message template
    // checks. Reply-action and conversation-template errors are added to the result without a log
    // line.
    private final Logger logger = LogManager.getLogger(getClass().getName());

    // Backs every lookup against stored data: connections, attachments, hashtags, country
    // capabilities, source addresses, shortlink domains and hashtags, bot filter profiles,
    // heartbeat and GPT permissions, and API campaign names. Validators that call it are instance
    // fields or factory methods, not static fields.
    @Autowired
    @Getter
    @Setter
    private MobiusImporterDao dao;

    // Read only by the SMS Heartbeat checks. A blank heartbeat API URL makes an enabled heartbeat
    // switch fail, and the config is handed to each SmsHeartbeatApiClient built while checking
    // operators.
    @Autowired
    @Getter
    @Setter
    private Configuration config;

    // Used by validateCampaign(Campaign) to turn the entity into the map that every validator
    // reads.
    ObjectMapper mapper = new ObjectMapper();

    // Matches a brace token. It takes a letter and digits such as {a5}, {A5}, {d3}, {w2} or {W2},
    // or any run up to a closing brace such as {yes|no|maybe} or {hello}. A { with no } after it
    // matches nothing here, so checkBrackets later flags it. The inner groups only shape the
    // match; checkTemplate reads just the named group generator.
    static final String RegexpGeneratorStr = "(?<generator>\\{(?:a(\\d+)|A(\\d+)|d(\\d+)|w(\\d+)|W(\\d+)|((?:[^|}]*\\|)*(?:[^|}]*)))\\})";
    // Matches the literal token [link]. checkTemplate compiles it with the case-insensitive flag,
    // so [LINK] matches as well.
    static final String RegexpLinkStr = "(?<link>\\[link\\])";
    // Names of the groups checkTemplate reads after each match. The three sit in separate
    // alternatives, so at most one is non-null for a given match, and each match adds at most one
    // entry.
    private static final Set<String> RegTypes = Set.of("generator", "link", "field");
    // These characters become error entries in checkBrackets when they fall outside every token
    // span that checkTemplate matched.
    private static final Set<Character> BRACKETS = Set.of('[', '{', ']', '}');

    static final Validator CAMPAIGN_CUSTOMER_ID_VALIDATOR = new IntegerFieldValidator("customer_id", true);
    static final Validator CAMPAIGN_WEBUSER_ID_VALIDATOR = new IntegerFieldValidator("web_user_id", true);
    static final Validator CAMPAIGN_NAME_LENGTH_VALIDATOR = new StringFieldLengthValidator("campaign_name", true);
    static final Validator CAMPAIGN_COUNTRY_ID_VALIDATOR = new IntegerFieldValidator("country_id", true);
    static final Validator CAMPAIGN_CONNECTION_ID_VALIDATOR = new IntegerFieldValidator("connection_id", true);
    // Makes a DAO existence check on the customer, country and connection triple, but only when
    // all three are in the map. If any is absent, it returns no error and leaves that value to its
    // own validator. The error names all three fields and lists the values in customer,
    // connection, country order, for example "7, 12, 3".
    final Validator CAMPAIGN_CONNECTION_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "connection and country";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> dataMap) {
            // The ids are cast to Integer. A map built through Jackson in
            // validateCampaign(Campaign) holds Integer for whole numbers within int range.
            Integer connectionId = (Integer)dataMap.get(CAMPAIGN_CONNECTION_ID_VALIDATOR.getFieldName());
            Integer countryId = (Integer)dataMap.get(CAMPAIGN_COUNTRY_ID_VALIDATOR.getFieldName());
            Integer customerId = (Integer)dataMap.get(CAMPAIGN_CUSTOMER_ID_VALIDATOR.getFieldName());

            if (customerId != null && countryId != null && connectionId != null) {
                boolean exist = dao.checkConnectionAndCountry(customerId, countryId, connectionId);

                if (!exist) {
                    return Optional.of(new ValidationError("customer_id, connection_id, country_id",
                            String.format("%d, %d, %d", customerId, connectionId, countryId),
                            "Connection and country not found"));
                }
            }

            return Optional.empty();
        }
    };
    // Makes the same triple check as the connection validator, with reply_connection_id in place
    // of connection_id. A campaign without a reply connection passes.
    final Validator CAMPAIGN_REPLY_CONNECTION_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "reply connection and country";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> dataMap) {
            Integer replyConnectionId = (Integer)dataMap.get("reply_connection_id");
            Integer countryId = (Integer)dataMap.get(CAMPAIGN_COUNTRY_ID_VALIDATOR.getFieldName());
            Integer customerId = (Integer)dataMap.get(CAMPAIGN_CUSTOMER_ID_VALIDATOR.getFieldName());

            if (countryId != null && customerId != null && replyConnectionId != null) {
                boolean exist = dao.checkConnectionAndCountry(customerId, countryId, replyConnectionId);

                if (!exist) {
                    return Optional.of(new ValidationError("customer_id, reply_connection_id, country_id",
                            String.format("%d, %d, %d", customerId, replyConnectionId, countryId),
                            "Reply connection and country not found"));
                }
            }

            return Optional.empty();
        }
    };
    static final Validator CAMPAIGN_IMPRESSION_URL_VALIDATOR = new StringFieldLengthValidator("impression_url", false);
    // type must be one of the four campaign type constants. CAMPAIGN_NAME_VALIDATOR reads the same
    // field to decide whether the API-campaign hashtag rule applies.
    static final Validator CAMPAIGN_TYPE_VALIDATOR = new EnumFieldValidator(
            "type", true, new Integer[] {
            Constants.CAMPAIGN_TYPE_SIMPLE, Constants.CAMPAIGN_TYPE_API_TEMPLATE,
            Constants.CAMPAIGN_TYPE_OPTIN, Constants.CAMPAIGN_TYPE_DRIP});
    // A hashtag is # followed by one or more of these: Latin letters, digits, underscore, Cyrillic
    // letters including ё and Ё, or Latin-1 letters from À to ÿ. The ranges skip × and ÷, so
    // either one ends a tag. Example: "Promo #Sale_2 now" yields "#Sale_2".
    static final Pattern HASH_TAG_PATTERN = Pattern.compile(
            "#[_a-zA-Zа-яёА-ЯЁ0-9\\u00C0-\\u00D6\\u00D8-\\u00F6\\u00F8-\\u00FF]+");
    // Runs the length check first. Only a name that passes it, in an API template campaign that
    // has a customer_id, goes on to the hashtag rule in validateApiTemplateCampaignName.
    final Validator CAMPAIGN_NAME_VALIDATOR = new Validator() {

        final Validator lengthValidator = CAMPAIGN_NAME_LENGTH_VALIDATOR;

        @Override
        public String getFieldName() {
            return lengthValidator.getFieldName();
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> dataMap) {
            Optional<ValidationError> error = lengthValidator.validate(dataMap);
            if (error.isPresent()) {
                return error;
            }

            // A missing type is reported by the type validator.
            Object campaignType = dataMap.get(CAMPAIGN_TYPE_VALIDATOR.getFieldName());

            // Comparing through Integer.valueOf(...).equals means an absent or non-Integer type
            // does not throw. Such a value just skips the hashtag rule.
            if (Integer.valueOf(Constants.CAMPAIGN_TYPE_API_TEMPLATE).equals(campaignType)) {
                String campaignName = (String) dataMap.get(getFieldName());
                Integer customerId = (Integer) dataMap.get("customer_id");
                if (customerId != null) {
                    return validateApiTemplateCampaignName(customerId, campaignName);
                }
            }

            return Optional.empty();
        }
    };
    // An absent or blank attachment_id passes. A non-blank one must exist for the customer, and
    // without a customer_id the DAO is not asked.
    final Validator CAMPAIGN_ATTACHMENT_ID_VALIDATOR  = new Validator() {
        @Override
        public String getFieldName() {
            return "attachment_id";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> map) {
            Integer customerId = (Integer) map.get("customer_id");
            String attachmentId = (String) map.get("attachment_id");

            if (customerId != null && Strings.isNotBlank(attachmentId)) {
                boolean exist = dao.checkAttachment(customerId, attachmentId);
                if (!exist) {
                    return Optional.of(new ValidationError("attachment_id", attachmentId, "Attachment not found"));
                }
            }

            return Optional.empty();
        }
    };

    static final Validator CAMPAIGN_SCHEDULE_ENABLED_VALIDATOR = new BooleanFieldValidator(
            "schedule_enabled", true);

    // Needs schedule_tz only while schedule_enabled is true. The value must then be a non-empty
    // zone ID that ZoneId.of accepts, such as "UTC", "Europe/Berlin" or "+02:00". An unknown
    // region such as "Nowhere/City" makes ZoneId.of throw DateTimeException, which is reported as
    // not valid.
    static final Validator CAMPAIGN_SCHEDULE_TZ_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "schedule";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> map) {
            // getOrDefault returns the stored value whenever the key exists, even null. Unboxing
            // null throws NullPointerException, and a non-Boolean value such as the string "true"
            // throws ClassCastException. Both are caught, so the switch counts as off, and the
            // same idiom guards every switch read below.
            boolean scheduleEnabled = false;
            try {
                scheduleEnabled = (boolean) map.getOrDefault("schedule_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}

            if (scheduleEnabled) {
                String scheduleTz = (String) map.get("schedule_tz");
                // Null and empty are reported as not specified before ZoneId.of runs. A string of
                // spaces still reaches ZoneId.of and fails there as not valid.
                if (scheduleTz == null || scheduleTz.isEmpty()) {
                    return Optional.of(new ValidationError("schedule_tz", scheduleTz, "Schedule time zone not specified"));
                }
                try {
                    ZoneId.of(scheduleTz);
                } catch (DateTimeException ex) {
                    return Optional.of(new ValidationError("schedule_tz", scheduleTz, "Schedule time zone not valid"));
                }
            }
            return Optional.empty();
        }
    };

    static final Validator CAMPAIGN_SCHEDULE_TIMES_VAL_VALIDATOR = new StringFieldLengthValidator(
            "schedule_times", true);
    // Runs the schedule_times length check only while scheduling is on. With it off or unreadable,
    // any value or none passes.
    static final Validator CAMPAIGN_SCHEDULE_TIMES_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "schedule_times";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> map) {
            boolean scheduleEnabled = false;
            try {
                scheduleEnabled = (boolean) map.getOrDefault("schedule_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}

            if (scheduleEnabled) {
                return CAMPAIGN_SCHEDULE_TIMES_VAL_VALIDATOR.validate(map);
            }

            return Optional.empty();
        }
    };

    // An absent address_book_id passes. A present one must match a hashtag that the DAO finds for
    // this customer, and the error shows the id as text.
    final Validator CAMPAIGN_ADDRESS_BOOK_ID_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "address_book_id";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> map) {
            Integer customerId = (Integer) map.get("customer_id");
            Integer addressBookId = (Integer) map.get("address_book_id");

            if (addressBookId != null) {
                Optional<Hashtag> hashtagOptional = dao.getHashtagById(customerId, addressBookId);

                if (hashtagOptional.isEmpty()) {
                    return Optional.of(
                            new ValidationError("address_book_id",
                                    String.valueOf(addressBookId),
                                    "Address book (hashtag) not found"));
                }
            }

            return Optional.empty();
        }
    };


    // Applied only when the country capability requires a source address.
    static final Validator CAMPAIGN_SRC_ADDRESS_VAL_VALIDATOR = new StringFieldLengthValidator("src_address", true);
    // When country and connection are both known, a country capability must exist for them. A
    // capability that requires a source address rejects none. An empty list of possible source
    // addresses accepts any value, and none where the capability allows it. Otherwise
    // src_address must equal one listed entry exactly, and the error message lists all allowed
    // values.
    final Validator CAMPAIGN_SRC_ADDRESS_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "src_address";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> map) {
            // srcAddress may be null here. String.valueOf then shows it as "null" in each error.
            String srcAddress = (String)map.get(getFieldName());
            Integer countryId = (Integer) map.get("country_id");
            Integer connectionId = (Integer) map.get("connection_id");

            if (countryId != null && connectionId != null) {
                // Looked up here with this campaign's ids because this validator is a field, built
                // once per bean. The params list gets its own capability through
                // createParamsValidators.
                CountryCapability countryCapability = dao.getCountryCapability(countryId, connectionId).orElse(null);

                if (countryCapability == null) {
                    return Optional.of(
                            new ValidationError(this.getFieldName(),
                                    String.valueOf(srcAddress),
                                    "Country capability not found for country and connection"));
                }

                if (countryCapability.isRequireSrc()) {
                    Optional<ValidationError> error = CAMPAIGN_SRC_ADDRESS_VAL_VALIDATOR.validate(map);
                    if (error.isPresent()) {
                        return error;
                    }
                }

                List<String> numbersList = dao.getPossibleSrcAddresses(connectionId, countryId);

                // A null srcAddress matches no entry, so it fails whenever the list is non-empty.
                // Example: with possible addresses "100" and "200", a value of "300" fails and
                // "200" passes.
                if (!numbersList.isEmpty() && numbersList.stream().filter(n -> n.equals(srcAddress)).findAny().isEmpty()) {
                    return Optional.of(
                            new ValidationError(this.getFieldName(),
                                    String.valueOf(srcAddress),
                                    "Source address is not valid. Possible values: "
                                            + String.join(", ", numbersList)));
                }
            }

            return Optional.empty();
        }
    };

    // Zero is accepted. The wrapper built by paramsBoostGroupSizeValidator adds the capability
    // match on top of this range.
    static final Validator PARAMS_BOOST_GROUP_SIZE_VAL_VALIDATOR = new IntegerFieldValidator(
            "boost_group_size", true, 0, Integer.MAX_VALUE);

    // Built per request around the capability that createParamsValidators fetched. The range check
    // runs first. A missing capability is then an error even for a size in range. Otherwise the
    // size must equal the capability's boost group size: with a capability of 10, a value of 10
    // passes and 0 fails.
    Validator paramsBoostGroupSizeValidator(CountryCapability countryCapability) {
        return new Validator() {
            @Override
            public String getFieldName() {
                return "boost_group_size";
            }

            @Override
            public Optional<ValidationError> validate(Map<String, Object> dataMap) {
                Optional<ValidationError> error = PARAMS_BOOST_GROUP_SIZE_VAL_VALIDATOR.validate(dataMap);
                if (error.isPresent()) {
                    return error;
                }
                Integer boostGroupSize = (Integer) dataMap.get(getFieldName());
                if (countryCapability == null) {
                    return Optional.of(
                            new ValidationError(getFieldName(),
                                    boostGroupSize.toString(),
                                    "Country capability not found for country and connection"));
                }

                if (boostGroupSize != countryCapability.getBoostGroupSize()) {
                    return Optional.of(
                            new ValidationError(getFieldName(),
                                    boostGroupSize.toString(),
                                    "Boost group size does not match with country capability"));
                }

                return Optional.empty();
            }
        };
    }

    // Accepts the string forms of the five SourceType constants listed here.
    static final Validator PARAMS_CAMPAIGN_SOURCE_TYPE_VALIDATOR = new EnumFieldValidator(
            "campaign_source_type", true, new String[] {
            SourceType.SourceTypeText.toString(), SourceType.SourceTypeFile.toString(),
            SourceType.SourceTypeHashtag.toString(), SourceType.SourceTypeNumberLookup.toString(),
            SourceType.SourceTypeCampaign.toString()});

    // When checked, the value must be at least 1.
    static final Validator PARAMS_SECOND_STAGE_RESEND_QUESTION_IF_NO_ANSWER_MIN_VALIDATOR = new IntegerFieldValidator(
            "second_stage_resend_question_if_no_answer_min", false, 1, Integer.MAX_VALUE);

    static final Validator PARAMS_CAMPAIGN_SOURCE_NAME_VALIDATOR = new StringFieldLengthValidator(
            "campaign_source_name", true);

    static final Validator PARAMS_MESSAGE_PAYLOAD_ENABLED_VALIDATOR = new BooleanFieldValidator(
            "message_payload_enabled", true);

    static final Validator PARAMS_TIMEZONE_BASED_SCHEDULE_VALIDATOR = new BooleanFieldValidator(
            "timezone_based_schedule", true);

    static final Validator PARAMS_REMOVE_DUPLICATED_NUMBERS_VALIDATOR = new BooleanFieldValidator(
            "remove_duplicated_numbers", true);

    // shortlink_type takes "none" or "create". Only "create" turns on the domain, hashtag,
    // redirect-limit and expiry checks, and validateCampaign then requires a non-empty shortlinks
    // list.
    static final Validator PARAMS_SHORTLINK_TYPE_VALIDATOR = new EnumFieldValidator(
            "shortlink_type", false, new String[] {"none", "create"});

    static final Validator PARAMS_SHORTLINK_PROTOCOL_VALIDATOR = new BooleanFieldValidator(
            "shortlink_protocol", true);

    static final Validator PARAMS_SHORTLINK_USE_SUBDOMAIN_VALIDATOR = new BooleanFieldValidator(
            "shortlink_use_subdomain", true);

    static final Validator PARAMS_SHORTLINK_TRACK_VALIDATOR = new BooleanFieldValidator(
            "shortlink_track", true);

    static final Validator PARAMS_SHORTLINK_USE_DOMAINS_SEQUENTIALLY_VALIDATOR = new BooleanFieldValidator(
            "shortlink_use_domains_sequentially", true);

    static final Validator PARAMS_SHORTLINK_URL_PREVIEW_EN_VALIDATOR = new BooleanFieldValidator(
            "shortlink_url_preview_en", true);

    static final Validator PARAMS_SHORTLINK_URL_REDIRECT_EN_VALIDATOR = new BooleanFieldValidator(
            "shortlink_url_redirect_en", true);

    static final Validator PARAMS_GEO_CLICKER_EN_VAL_VALIDATOR = new BooleanFieldValidator(
            "geo_clicker_en", true);
    // Checks only a true geo_clicker_en. It then needs a capability for the country and
    // connection, and that capability must allow geo clicker. A false, absent or unreadable value
    // passes even with no capability.
    Validator paramsGeoClickerEnValidator(CountryCapability countryCapability) {
        return new Validator() {
            @Override
            public String getFieldName() {
                return "geo_clicker_en";
            }

            @Override
            public Optional<ValidationError> validate(Map<String, Object> dataMap) {
                boolean geoClickerEn = false;
                try {
                    geoClickerEn = (boolean)dataMap.getOrDefault("geo_clicker_en", false);
                } catch (ClassCastException | NullPointerException ignored) {}

                if (geoClickerEn) {
                    if (countryCapability == null) {
                        return Optional.of(
                                new ValidationError("geo_clicker_en", "true",
                                        "Country capability not found for country and connection"));
                    }

                    if (!countryCapability.isGeoClickerEn()) {
                        return Optional.of(new ValidationError("geo_clicker_en", "true",
                                "Geo clicker is not allowed"));
                    }
                }

                return Optional.empty();
            }
        };
    }

    static final Validator PARAMS_SHORTLINK_GEO_CLICKER_DETECTION_VAL_VALIDATOR = new BooleanFieldValidator(
            "shortlink_geo_clicker_detection", true);
    // Type check first. Detection may then be true only when geo_clicker_en is true. Detection
    // true with geo clicker false or absent fails, while both true, or detection false, passes.
    // The country capability is not consulted here; paramsGeoClickerEnValidator covers that.
    static final Validator PARAMS_SHORTLINK_GEO_CLICKER_DETECTION_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "shortlink_geo_clicker_detection";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> dataMap) {
            Optional<ValidationError> error = PARAMS_SHORTLINK_GEO_CLICKER_DETECTION_VAL_VALIDATOR.validate(dataMap);
            if (error.isPresent()) {
                return error;
            }
            boolean enabled = false;
            try {
                enabled = (boolean)dataMap.getOrDefault("geo_clicker_en", false);
            } catch (ClassCastException | NullPointerException ignored) {}

            boolean geoClicker = false;
            try {
                geoClicker = (boolean)dataMap.getOrDefault("shortlink_geo_clicker_detection", false);
            } catch (ClassCastException | NullPointerException ignored) {}

            if (!enabled && geoClicker) {
                return Optional.of(new ValidationError("shortlink_geo_clicker_detection", "true",
                        "Geo clicker is not enabled"));
            }

            return Optional.empty();
        }
    };

    // Active only when shortlink_type is "create". At least one of shortlink_domains and
    // shortlink_hashtags must be non-empty. The domain list then goes to the DAO check for the
    // customer, and it may be null or empty when hashtags carry the requirement. The lists are
    // cast without checking their element types.
    Validator paramsShortlinkDomainsValidator(int customerId) {
        return new Validator() {
            @Override
            public String getFieldName() {
                return "shortlink_domains";
            }

            @Override
            public Optional<ValidationError> validate(Map<String, Object> dataMap) {
                boolean shortLinksEnabled = "create".equals(dataMap.get("shortlink_type"));

                if (shortLinksEnabled) {
                    List<String> domains = (List<String>)dataMap.get("shortlink_domains");
                    List<String> hashtags = (List<String>)dataMap.get("shortlink_hashtags");

                    if ((domains == null || domains.isEmpty()) && (hashtags == null || hashtags.isEmpty())) {
                        return Optional.of(new ValidationError("shortlink_domains", "null",
                                "Shortlink domains is required"));
                    }

                    if (!dao.checkShortlinkDomains(customerId, domains)) {
                        return Optional.of(new ValidationError("shortlink_domains",
                                domains != null ? domains.toString() : "",
                                "Shortlink domains is invalid"));
                    }
                }

                return Optional.empty();
            }
        };
    }

    // Active only when shortlink_type is "create". A null shortlink_hashtags list fails even when
    // domains are given. An empty list passes the first check only alongside non-empty domains.
    // The list then goes to the DAO check for the customer.
    Validator paramsShortlinkHashTagsValidator(int customerId) {
        return new Validator() {
            @Override
            public String getFieldName() {
                return "shortlink_hashtags";
            }

            @Override
            public Optional<ValidationError> validate(Map<String, Object> dataMap) {
                boolean shortLinksEnabled = "create".equals(dataMap.get("shortlink_type"));

                if (shortLinksEnabled) {
                    List<String> hashtags = (List<String>)dataMap.get("shortlink_hashtags");
                    List<String> domains = (List<String>)dataMap.get("shortlink_domains");
                    if (hashtags == null || (hashtags.isEmpty() && (domains == null || domains.isEmpty()))) {
                        return Optional.of(new ValidationError("shortlink_hashtags", "null",
                                "Shortlink hashtags is required"));
                    }

                    if (!dao.checkShortlinkHashTags(customerId, hashtags)) {
                        return Optional.of(new ValidationError("shortlink_hashtags", "null",
                                "Shortlink hashtags is invalid"));
                    }
                }

                return Optional.empty();
            }
        };
    }

    static final Validator PARAMS_SHORTLINK_URL_DESKTOP_VALIDATOR = new StringFieldLengthValidator(
            "url_desktop", true);

    static final Validator PARAMS_SHORTLINK_URL_MOBILE_VALIDATOR = new StringFieldLengthValidator(
            "url_mobile", true);

    // The placeholder must be "link" followed by a number without a leading zero: "link1" and
    // "link12" pass, while "link0" and "link01" fail. validateCampaign adds each placeholder to
    // the field names allowed in templates.
    static final Validator PARAMS_SHORTLINK_PLACEHOLDER_VALIDATOR = new StringFieldRegexValidator(
            "placeholder", "^link[1-9][0-9]*$", true);

    static final Validator PARAMS_CLICK_RATE_MONITORING_ENABLED_VALIDATOR = new BooleanFieldValidator(
            "click_rate_monitoring_enabled", true);

    // The window must be one of the listed item counts. The wrapper below asks for it only while
    // click_rate_monitoring_enabled is true.
    static final Validator PARAMS_CLICK_RATE_MONITORING_CHECK_LAST_ITEMS_VAL_VALIDATOR = new EnumFieldValidator(
            "click_rate_monitoring_check_last_items", true, new Integer[] {
            200, 500, 1000, 2000, 3000, 5000, 10000});
    // This gate pattern is shared by the monitoring, transaction, heartbeat and GPT wrappers
    // below. Each reads its switch, then returns the inner validator's result, or no error when
    // the switch is off or unreadable. A disabled monitor may therefore carry any value, or none,
    // in its dependent fields.
    static final Validator PARAMS_CLICK_RATE_MONITORING_CHECK_LAST_ITEMS_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "click_rate_monitoring_check_last_items";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> map) {
            boolean clickRateMonitoringEnabled = false;
            try {
                clickRateMonitoringEnabled = (boolean) map.getOrDefault("click_rate_monitoring_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}

            if (clickRateMonitoringEnabled) {
                return PARAMS_CLICK_RATE_MONITORING_CHECK_LAST_ITEMS_VAL_VALIDATOR.validate(map);
            }

            return Optional.empty();
        }
    };

    // Limit between 0 and 100, with the two boolean flags passed to DoubleFieldValidator as they
    // stand. The wrapper below checks it only while click-rate monitoring is on.
    static final Validator PARAMS_CLICK_RATE_MONITORING_CLICK_RATE_LIMIT_VAL_VALIDATOR = new DoubleFieldValidator(
            "click_rate_monitoring_click_rate_limit", true, 0, 100, false, true);
    static final Validator PARAMS_CLICK_RATE_MONITORING_CLICK_RATE_LIMIT_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "click_rate_monitoring_click_rate_limit";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> map) {
            boolean clickRateMonitoringEnabled = false;
            try {
                clickRateMonitoringEnabled = (boolean) map.getOrDefault("click_rate_monitoring_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}

            if (clickRateMonitoringEnabled) {
                return PARAMS_CLICK_RATE_MONITORING_CLICK_RATE_LIMIT_VAL_VALIDATOR.validate(map);
            }

            return Optional.empty();
        }
    };

    static final Validator PARAMS_DOMAIN_CLICK_RATE_MONITORING_ENABLED_VALIDATOR = new BooleanFieldValidator(
            "domain_click_rate_monitoring_enabled", true);

    // Domain click-rate window. It uses the same allowed counts as the campaign monitor but is
    // gated on domain_click_rate_monitoring_enabled.
    static final Validator PARAMS_DOMAIN_CLICK_RATE_MONITORING_CHECK_LAST_ITEMS_VAL_VALIDATOR = new EnumFieldValidator(
            "domain_click_rate_monitoring_check_last_items", true, new Integer[] {
            200, 500, 1000, 2000, 3000, 5000, 10000});
    static final Validator PARAMS_DOMAIN_CLICK_RATE_MONITORING_CHECK_LAST_ITEMS_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "domain_click_rate_monitoring_check_last_items";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> map) {
            boolean clickRateMonitoringEnabled = false;
            try {
                clickRateMonitoringEnabled = (boolean) map.getOrDefault("domain_click_rate_monitoring_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}

            if (clickRateMonitoringEnabled) {
                return PARAMS_DOMAIN_CLICK_RATE_MONITORING_CHECK_LAST_ITEMS_VAL_VALIDATOR.validate(map);
            }

            return Optional.empty();
        }
    };

    // Domain click-rate limit, 0 to 100, checked only while domain_click_rate_monitoring_enabled
    // is true.
    static final Validator PARAMS_DOMAIN_CLICK_RATE_MONITORING_CLICK_RATE_LIMIT_VAL_VALIDATOR = new DoubleFieldValidator(
            "domain_click_rate_monitoring_click_rate_limit", true, 0, 100, false, true);
    static final Validator PARAMS_DOMAIN_CLICK_RATE_MONITORING_CLICK_RATE_LIMIT_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "domain_click_rate_monitoring_click_rate_limit";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> map) {
            boolean clickRateMonitoringEnabled = false;
            try {
                clickRateMonitoringEnabled = (boolean) map.getOrDefault("domain_click_rate_monitoring_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}

            if (clickRateMonitoringEnabled) {
                return PARAMS_DOMAIN_CLICK_RATE_MONITORING_CLICK_RATE_LIMIT_VAL_VALIDATOR.validate(map);
            }

            return Optional.empty();
        }
    };

    static final Validator PARAMS_FILTERING_RATE_MONITORING_ENABLED_VALIDATOR = new BooleanFieldValidator(
            "filtering_rate_monitoring_enabled", true);

    // Filtering-rate window with the same allowed counts, checked only while
    // filtering_rate_monitoring_enabled is true.
    static final Validator PARAMS_FILTERING_RATE_MONITORING_CHECK_LAST_ITEMS_VAL_VALIDATOR = new EnumFieldValidator(
            "filtering_rate_monitoring_check_last_items", true, new Integer[] {
            200, 500, 1000, 2000, 3000, 5000, 10000});
    static final Validator PARAMS_FILTERING_RATE_MONITORING_CHECK_LAST_ITEMS_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "filtering_rate_monitoring_check_last_items";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> map) {
            boolean filteringRateMonitoringEnabled = false;
            try {
                filteringRateMonitoringEnabled = (boolean) map.getOrDefault("filtering_rate_monitoring_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}

            if (filteringRateMonitoringEnabled) {
                return PARAMS_FILTERING_RATE_MONITORING_CHECK_LAST_ITEMS_VAL_VALIDATOR.validate(map);
            }

            return Optional.empty();
        }
    };

    // Filtering-rate limit, 0 to 100, checked only while filtering_rate_monitoring_enabled is
    // true.
    static final Validator PARAMS_FILTERING_RATE_MONITORING_FILTERING_RATE_LIMIT_VAL_VALIDATOR = new DoubleFieldValidator(
            "filtering_rate_monitoring_filtering_rate_limit", true, 0, 100, false, true);
    static final Validator PARAMS_FILTERING_RATE_MONITORING_FILTERING_RATE_LIMIT_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "filtering_rate_monitoring_filtering_rate_limit";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> map) {
            boolean filteringRateMonitoringEnabled = false;
            try {
                filteringRateMonitoringEnabled = (boolean) map.getOrDefault("filtering_rate_monitoring_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}

            if (filteringRateMonitoringEnabled) {
                return PARAMS_FILTERING_RATE_MONITORING_FILTERING_RATE_LIMIT_VAL_VALIDATOR.validate(map);
            }

            return Optional.empty();
        }
    };

    static final Validator PARAMS_TEMPLATE_FILTERING_RATE_MONITORING_ENABLED_VALIDATOR = new BooleanFieldValidator(
            "template_filtering_rate_monitoring_enabled", true);

    // Template filtering-rate window, gated on template_filtering_rate_monitoring_enabled rather
    // than on the campaign-wide filtering switch.
    static final Validator PARAMS_TEMPLATE_FILTERING_RATE_MONITORING_CHECK_LAST_ITEMS_VAL_VALIDATOR = new EnumFieldValidator(
            "template_filtering_rate_monitoring_check_last_items", true, new Integer[]{200, 500, 1000, 2000, 3000, 5000, 10000});
    static final Validator PARAMS_TEMPLATE_FILTERING_RATE_MONITORING_CHECK_LAST_ITEMS_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "template_filtering_rate_monitoring_check_last_items";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> map) {
            boolean filteringRateMonitoringEnabled = false;
            try {
                filteringRateMonitoringEnabled = (boolean)map.getOrDefault("template_filtering_rate_monitoring_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}

            if (filteringRateMonitoringEnabled) {
                return PARAMS_TEMPLATE_FILTERING_RATE_MONITORING_CHECK_LAST_ITEMS_VAL_VALIDATOR.validate(map);
            }

            return Optional.empty();
        }
    };

    static final Validator PARAMS_TEMPLATE_FILTERING_RATE_MONITORING_FILTERING_RATE_LIMIT_VAL_VALIDATOR = new DoubleFieldValidator(
            "template_filtering_rate_monitoring_filtering_rate_limit", true, 0, 100, false, true);
    static final Validator PARAMS_TEMPLATE_FILTERING_RATE_MONITORING_FILTERING_RATE_LIMIT_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "template_filtering_rate_monitoring_filtering_rate_limit";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> map) {
            boolean filteringRateMonitoringEnabled = false;
            try {
                filteringRateMonitoringEnabled = (boolean)map.getOrDefault("template_filtering_rate_monitoring_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}

            if (filteringRateMonitoringEnabled) {
                return PARAMS_TEMPLATE_FILTERING_RATE_MONITORING_FILTERING_RATE_LIMIT_VAL_VALIDATOR.validate(map);
            }

            return Optional.empty();
        }
    };

    static final Validator PARAMS_DOMAIN_FILTERING_RATE_MONITORING_ENABLED_VALIDATOR = new BooleanFieldValidator(
            "domain_filtering_rate_monitoring_enabled", true);

    // Domain filtering-rate window, gated on domain_filtering_rate_monitoring_enabled.
    static final Validator PARAMS_DOMAIN_FILTERING_RATE_MONITORING_CHECK_LAST_ITEMS_VAL_VALIDATOR = new EnumFieldValidator(
            "domain_filtering_rate_monitoring_check_last_items", true, new Integer[]{200, 500, 1000, 2000, 3000, 5000, 10000});
    static final Validator PARAMS_DOMAIN_FILTERING_RATE_MONITORING_CHECK_LAST_ITEMS_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "domain_filtering_rate_monitoring_check_last_items";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> map) {
            boolean filteringRateMonitoringEnabled = false;
            try {
                filteringRateMonitoringEnabled = (boolean) map.getOrDefault("domain_filtering_rate_monitoring_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}

            if (filteringRateMonitoringEnabled) {
                return PARAMS_DOMAIN_FILTERING_RATE_MONITORING_CHECK_LAST_ITEMS_VAL_VALIDATOR.validate(map);
            }

            return Optional.empty();
        }
    };

    static final Validator PARAMS_DOMAIN_FILTERING_RATE_MONITORING_FILTERING_RATE_LIMIT_VAL_VALIDATOR = new DoubleFieldValidator(
            "domain_filtering_rate_monitoring_filtering_rate_limit", true, 0, 100, false, true);
    static final Validator PARAMS_DOMAIN_FILTERING_RATE_MONITORING_FILTERING_RATE_LIMIT_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "domain_filtering_rate_monitoring_filtering_rate_limit";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> map) {
            boolean filteringRateMonitoringEnabled = false;
            try {
                filteringRateMonitoringEnabled = (boolean)map.getOrDefault("domain_filtering_rate_monitoring_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}

            if (filteringRateMonitoringEnabled) {
                return PARAMS_DOMAIN_FILTERING_RATE_MONITORING_FILTERING_RATE_LIMIT_VAL_VALIDATOR.validate(map);
            }

            return Optional.empty();
        }
    };

    static final Validator PARAMS_TEMPLATE_CLICK_RATE_MONITORING_ENABLED_VALIDATOR = new BooleanFieldValidator(
            "template_click_rate_monitoring_enabled", true);

    // Template click-rate window, gated on template_click_rate_monitoring_enabled.
    static final Validator PARAMS_TEMPLATE_CLICK_RATE_MONITORING_CHECK_LAST_ITEMS_VAL_VALIDATOR = new EnumFieldValidator(
            "template_click_rate_monitoring_check_last_items", true, new Integer[] {
            200, 500, 1000, 2000, 3000, 5000, 10000});
    static final Validator PARAMS_TEMPLATE_CLICK_RATE_MONITORING_CHECK_LAST_ITEMS_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "template_click_rate_monitoring_check_last_items";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> map) {
            boolean clickRateMonitoringEnabled = false;
            try {
                clickRateMonitoringEnabled = (boolean) map.getOrDefault("template_click_rate_monitoring_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}

            if (clickRateMonitoringEnabled) {
                return PARAMS_TEMPLATE_CLICK_RATE_MONITORING_CHECK_LAST_ITEMS_VAL_VALIDATOR.validate(map);
            }

            return Optional.empty();
        }
    };

    static final Validator PARAMS_TEMPLATE_CLICK_RATE_MONITORING_CLICK_RATE_LIMIT_VAL_VALIDATOR = new DoubleFieldValidator(
            "template_click_rate_monitoring_click_rate_limit", true, 0, 100, false, true);
    static final Validator PARAMS_TEMPLATE_CLICK_RATE_MONITORING_CLICK_RATE_LIMIT_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "template_click_rate_monitoring_click_rate_limit";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> map) {
            boolean clickRateMonitoringEnabled = false;
            try {
                clickRateMonitoringEnabled = (boolean)map.getOrDefault("template_click_rate_monitoring_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}

            if (clickRateMonitoringEnabled) {
                return PARAMS_TEMPLATE_CLICK_RATE_MONITORING_CLICK_RATE_LIMIT_VAL_VALIDATOR.validate(map);
            }

            return Optional.empty();
        }
    };


    static final Validator PARAMS_TRANSACTION_LIMIT_ENABLE_VALIDATOR = new BooleanFieldValidator(
            "transaction_limit_enabled", true);

    static final Validator PARAMS_TRANSACTION_LIMIT_VAL_VALIDATOR = new IntegerFieldValidator(
            "transaction_limit", true, 1, Integer.MAX_VALUE);
    // transaction_limit must be at least 1, but only while transaction_limit_enabled is true.
    static final Validator PARAMS_TRANSACTION_LIMIT_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "transaction_limit";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> map) {
            boolean transactionLimitEnabled = false;
            try {
                transactionLimitEnabled = (boolean)map.getOrDefault("transaction_limit_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}

            if (transactionLimitEnabled) {
                return PARAMS_TRANSACTION_LIMIT_VAL_VALIDATOR.validate(map);
            }

            return Optional.empty();
        }
    };

    // While the limit is on, the interval must be 0, 1 or 2, and any other code fails.
    static final Validator PARAMS_TRANSACTION_LIMIT_INTERVAL_VAL_VALIDATOR = new EnumFieldValidator(
            "transaction_limit_interval", true, new Integer[] {0, 1, 2});
    static final Validator PARAMS_TRANSACTION_LIMIT_INTERVAL_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "transaction_limit_interval";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> map) {
            boolean transactionLimitEnabled = false;
            try {
                transactionLimitEnabled = (boolean)map.getOrDefault("transaction_limit_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}

            if (transactionLimitEnabled) {
                return PARAMS_TRANSACTION_LIMIT_INTERVAL_VAL_VALIDATOR.validate(map);
            }

            return Optional.empty();
        }
    };

    static final Validator PARAMS_THIRD_PARTY_URL_SHORTENER_VALIDATOR = new BooleanFieldValidator("third_party_url_shortener", true);

    // Built per request with the shared capability. A true third_party_url_shortener needs a
    // capability, and that capability must allow the third-party shortener. False or absent
    // passes.
    Validator paramsThirdPartyUrlShortenerPermissionsValidator(CountryCapability countryCapability) {
        return new Validator() {
            @Override
            public String getFieldName() {
                return "third_party_url_shortener";
            }

            @Override
            public Optional<ValidationError> validate(Map<String, Object> dataMap) {
                boolean thirdPartyUrlShortener = false;
                try {
                    thirdPartyUrlShortener = (boolean) dataMap.getOrDefault("third_party_url_shortener", false);
                } catch (ClassCastException | NullPointerException ignored) {
                }

                if (thirdPartyUrlShortener) {
                    if (countryCapability == null) {
                        return Optional.of(
                                new ValidationError("third_party_url_shortener", "true",
                                        "Country capability not found for country and connection"));
                    }

                    if (!countryCapability.isThirdPartyUrlShortener()) {
                        return Optional.of(new ValidationError("third_party_url_shortener", "true",
                                "Third party url shortener is not allowed"));
                    }
                }

                return Optional.empty();
            }
        };
    }

    static final Validator PARAMS_THIRD_PARTY_URL_SHORTENER_ENABLED_VAL_VALIDATOR = new BooleanFieldValidator("third_party_url_shortener_enabled", true);
    // third_party_url_shortener_enabled may be true only when third_party_url_shortener is also
    // true. Enabled true with the shortener false or absent fails; both true, or enabled false,
    // passes.
    static final Validator PARAMS_THIRD_PARTY_URL_SHORTENER_ENABLED_VALIDATOR = new Validator() {

        @Override
        public String getFieldName() {
            return "third_party_url_shortener_enabled";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> map) {
            boolean thirdPartyUrlShortener = false;
            try {
                thirdPartyUrlShortener = (boolean)map.getOrDefault("third_party_url_shortener", false);
            } catch (ClassCastException | NullPointerException ignored) {}

            boolean thirdPartyUrlShortenerEnabled = false;
            try {
                thirdPartyUrlShortenerEnabled = (boolean)map.getOrDefault("third_party_url_shortener_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}

            if (!thirdPartyUrlShortener && thirdPartyUrlShortenerEnabled) {
                return Optional.of(
                        new ValidationError("third_party_url_shortener_enabled", "true",
                                "third_party_url_shortener must be true"));
            }

            return Optional.empty();
        }
    };

    static final Validator PARAMS_THIRD_PARTY_URL_SHORTENER_LINK_MAX_MESSAGES_VAL_VALIDATOR = new IntegerFieldValidator(
            "third_party_url_shortener_link_max_messages", true, 1, Integer.MAX_VALUE);
    // Gated on third_party_url_shortener_enabled, not on third_party_url_shortener, and requires
    // at least 1 while that switch is on.
    static final Validator PARAMS_THIRD_PARTY_URL_SHORTENER_LINK_MAX_MESSAGES_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "third_party_url_shortener_link_max_messages";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> map) {
            boolean thirdPartyUrlShortenerEnabled = false;
            try {
                thirdPartyUrlShortenerEnabled = (boolean)map.getOrDefault("third_party_url_shortener_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}

            if (thirdPartyUrlShortenerEnabled) {
                return PARAMS_THIRD_PARTY_URL_SHORTENER_LINK_MAX_MESSAGES_VAL_VALIDATOR.validate(map);
            }

            return Optional.empty();
        }
    };

    static final Validator PARAMS_BOT_FILTER_ENABLED_VALIDATOR = new BooleanFieldValidator("bot_filter_enabled", true);

    // While bot_filter_enabled is true, the DAO must confirm the profile for this customer and id.
    // The id is read as it stands, and a rejected absent id is shown as "null".
    Validator paramsBotFilterProfileIdValidator(int customerId) {
        return new Validator() {
            @Override
            public String getFieldName() {
                return "bot_filter_profile_id";
            }

            @Override
            public Optional<ValidationError> validate(Map<String, Object> dataMap) {
                boolean botFilterEnabled = false;
                try {
                    botFilterEnabled = (boolean)dataMap.getOrDefault("bot_filter_enabled", false);
                } catch (ClassCastException | NullPointerException ignored) {}
                if (botFilterEnabled) {
                    Integer botFilterProfileId = (Integer) dataMap.get("bot_filter_profile_id");
                    boolean botFilterProfile = dao.checkBotFilterProfile(customerId, botFilterProfileId);
                    if (!botFilterProfile) {
                        return Optional.of(new ValidationError("bot_filter_profile_id",
                                String.valueOf(botFilterProfileId), "Profile not found"));
                    }
                }

                return Optional.empty();
            }
        };
    }

    static final Validator PARAMS_SMS_HEARTBEAT_ENABLED_VAL_VALIDATOR = new BooleanFieldValidator("sms_heartbeat_enabled", true);
    // Allows sms_heartbeat_enabled true only when the config has a non-blank heartbeat API URL and
    // the DAO grants the web user heartbeat permission. With a blank URL the DAO is not asked.
    // False, absent or non-Boolean values pass.
    final Validator paramsHeartbeatEnabledValidator(int webUserId) {
        return new Validator() {
            @Override
            public String getFieldName() {
                return "sms_heartbeat_enabled";
            }

            @Override
            public Optional<ValidationError> validate(Map<String, Object> dataMap) {
                PARAMS_SMS_HEARTBEAT_ENABLED_VAL_VALIDATOR.validate(dataMap);
                boolean smsHeartbeatEnabled = false;
                try {
                    smsHeartbeatEnabled = (boolean)dataMap.getOrDefault("sms_heartbeat_enabled", false);
                } catch (ClassCastException | NullPointerException ignored) {}

                if (smsHeartbeatEnabled && (Strings.isBlank(config.getSmsHeartbeatApiUrl())
                        || !dao.checkWebUserSmsheartbeatPermissions(webUserId))) {
                    return Optional.of(new ValidationError("sms_heartbeat_enabled", "true",
                            "SMS Heartbeat is not allowed"));
                }

                return Optional.empty();
            }
        };
    }

    static final Validator PARAMS_SMS_HEARTBEAT_TEMPLATE_ENABLED_VAL_VALIDATOR = new BooleanFieldValidator("sms_heartbeat_template_enabled", true);
    // Applies the same URL and permission rule as the heartbeat switch to
    // sms_heartbeat_template_enabled, and reports the error under that field.
    final Validator paramsHeartbeatTemplateEnabledValidator(int webUserId) {
        return new Validator() {
            @Override
            public String getFieldName() {
                return "sms_heartbeat_template_enabled";
            }

            @Override
            public Optional<ValidationError> validate(Map<String, Object> dataMap) {
                PARAMS_SMS_HEARTBEAT_TEMPLATE_ENABLED_VAL_VALIDATOR.validate(dataMap);
                boolean enabled = false;
                try {
                    enabled = (boolean)dataMap.getOrDefault("sms_heartbeat_template_enabled", false);
                } catch (ClassCastException | NullPointerException ignored) {}

                if (enabled && (Strings.isBlank(config.getSmsHeartbeatApiUrl())
                        || !dao.checkWebUserSmsheartbeatPermissions(webUserId))) {
                    return Optional.of(new ValidationError("sms_heartbeat_template_enabled", "true",
                            "SMS Heartbeat is not allowed"));
                }

                return Optional.empty();
            }
        };
    }

    // Runs when either heartbeat switch is on. The operator list must be non-empty. Coverage is
    // then fetched through a new SmsHeartbeatApiClient on each validation, and an empty coverage
    // result is an error listing all requested operators.
    Validator paramsHeartbeatOperatorsValidator(int webUserId, int countryId) {
        return new Validator() {
            @Override
            public String getFieldName() {
                return "sms_heartbeat_operators";
            }

            @Override
            public Optional<ValidationError> validate(Map<String, Object> dataMap) {
                boolean smsHeartbeatEnabled = false;
                try {
                    smsHeartbeatEnabled = (boolean)dataMap.getOrDefault("sms_heartbeat_enabled", false);
                } catch (ClassCastException | NullPointerException ignored) {}
                boolean smsHeartbeatTemplateEnabled = false;
                try {
                    smsHeartbeatTemplateEnabled = (boolean)dataMap.getOrDefault("sms_heartbeat_template_enabled",
                            false);
                } catch (ClassCastException | NullPointerException ignored) {}
                if (smsHeartbeatEnabled || smsHeartbeatTemplateEnabled) {
                    List<Integer> smsHeartbeatOperators = (List<Integer>)dataMap.get("sms_heartbeat_operators");
                    if (smsHeartbeatOperators == null || smsHeartbeatOperators.isEmpty()) {
                        return Optional.of(new ValidationError("sms_heartbeat_operators", "[]",
                                "SMS Heartbeat operators are required"));
                    }

                    SmsHeartbeatApiClient client = new SmsHeartbeatApiClient(config);
                    Optional<SmsHeartbeatApiClient.OperatorsCoverage> operatorsCoverage = client.getOperatorsCoverage();

                    if (!operatorsCoverage.isPresent()) {
                        return Optional.of(new ValidationError("sms_heartbeat_operators",
                                String.valueOf(smsHeartbeatOperators),
                                "SMS Heartbeat operators are not available"));
                    }

                    // Keeps coverage rows whose operator was requested, whose country is this
                    // campaign's country, and that are marked available.
                    List<SmsHeartbeatApiClient.OperatorCovereageInfo> result =
                            operatorsCoverage.get()
                                    .data()
                                    .stream()
                                    .filter(oc -> smsHeartbeatOperators.contains(oc.operatorId())
                                            && oc.countryId() == countryId
                                            && oc.available())
                                    .collect(Collectors.toList());

                    // The operators to report are the requested ids with no kept row, and the set
                    // removes duplicates. Example: with [5, 7, 7] requested, 5 available in this
                    // country and 7 only elsewhere, the error value is [7].
                    HashSet<Integer> unavailableOperators = new HashSet<Integer>(smsHeartbeatOperators);

                    unavailableOperators.removeIf(oc -> result
                            .stream()
                            .anyMatch(r -> r.operatorId() == oc));

                    if (!unavailableOperators.isEmpty()) {
                        return Optional.of(new ValidationError("sms_heartbeat_operators",
                                String.valueOf(unavailableOperators),
                                "SMS Heartbeat operators are not available"));
                    }

                    boolean smsHeartbeatKeepTestingEnabled = false;
                    try {
                        smsHeartbeatKeepTestingEnabled = (boolean)dataMap.getOrDefault("sms_heartbeat_keep_testing_enabled",
                                false);
                    } catch (ClassCastException | NullPointerException ignored) {}

                    if (smsHeartbeatKeepTestingEnabled) {
                        PARAMS_SMS_HEARTBEAT_KEEP_TESTING_INTERVAL_MINUTES_VALIDATOR.validate(dataMap);
                    }
                }

                return Optional.empty();
            }
        };
    }

    static final Validator PARAMS_SMS_HEARTBEAT_KEEP_TESTING_ENABLED_VAL_VALIDATOR = new BooleanFieldValidator(
            "sms_heartbeat_keep_testing_enabled", true);
    // The keep-testing switch is type-checked only when at least one of the two heartbeat switches
    // is on.
    static final Validator PARAMS_SMS_HEARTBEAT_KEEP_TESTING_ENABLED_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "sms_heartbeat_keep_testing_enabled";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> dataMap) {
            boolean smsHeartbeatEnabled = false;
            try {
                smsHeartbeatEnabled = (boolean)dataMap.getOrDefault("sms_heartbeat_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}
            boolean smsHeartbeatTemplateEnabled = false;
            try {
                smsHeartbeatTemplateEnabled = (boolean)dataMap.getOrDefault("sms_heartbeat_template_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}
            if (smsHeartbeatEnabled || smsHeartbeatTemplateEnabled) {
                return PARAMS_SMS_HEARTBEAT_KEEP_TESTING_ENABLED_VAL_VALIDATOR.validate(dataMap);
            }

            return Optional.empty();
        }
    };

    static final Validator PARAMS_SMS_HEARTBEAT_KEEP_TESTING_INTERVAL_MINUTES_VAL_VALIDATOR = new EnumFieldValidator(
            "sms_heartbeat_keep_testing_interval_minutes", true,
            new Integer[]{1, 2, 3, 10, 30});
    // The interval must be 1, 2, 3, 10 or 30, but only while sms_heartbeat_keep_testing_enabled is
    // true.
    static final Validator PARAMS_SMS_HEARTBEAT_KEEP_TESTING_INTERVAL_MINUTES_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "sms_heartbeat_keep_testing_interval_minutes";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> dataMap) {
            boolean enabled = false;
            try {
                enabled = (boolean)dataMap.getOrDefault("sms_heartbeat_keep_testing_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}
            if (enabled) {
                return PARAMS_SMS_HEARTBEAT_KEEP_TESTING_INTERVAL_MINUTES_VAL_VALIDATOR.validate(dataMap);
            }

            return Optional.empty();
        }
    };

    static final Validator PARAMS_SMS_HEARTBEAT_TEMPLATE_PASS_RATE_LIMIT_VAL_VALIDATOR =
            new EnumFieldValidator("sms_heartbeat_template_pass_rate_limit", true,
                    new Integer[] {20, 25, 33, 50, 66, 75, 80, 100});
    // The template pass-rate limit is required from the listed values only while the template
    // heartbeat switch is on.
    static final Validator PARAMS_SMS_HEARTBEAT_TEMPLATE_PASS_RATE_LIMIT_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "sms_heartbeat_template_pass_rate_limit";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> dataMap) {
            boolean enabled = false;
            try {
                enabled = (boolean)dataMap.getOrDefault("sms_heartbeat_template_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}
            if (enabled) {
                return PARAMS_SMS_HEARTBEAT_TEMPLATE_PASS_RATE_LIMIT_VAL_VALIDATOR.validate(dataMap);
            }

            return Optional.empty();
        }
    };

    static final Validator PARAMS_SMS_HEARTBEAT_TEST_EVERY_ITEMS_VAL_VALIDATOR = new EnumFieldValidator("sms_heartbeat_test_every_items",
            true, new Integer[]{200, 500, 1000, 2000, 3000, 5000, 10000});
    // The test frequency is required from the listed counts when either heartbeat switch is on.
    static final Validator PARAMS_SMS_HEARTBEAT_TEST_EVERY_ITEMS_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "sms_heartbeat_test_every_items";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> dataMap) {
            boolean smsHeartbeatEnabled = false;
            try {
                smsHeartbeatEnabled = (boolean)dataMap.getOrDefault("sms_heartbeat_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}
            boolean smsHeartbeatTemplateEnabled = false;
            try {
                smsHeartbeatTemplateEnabled = (boolean)dataMap.getOrDefault("sms_heartbeat_template_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}
            if (smsHeartbeatEnabled || smsHeartbeatTemplateEnabled) {
                return PARAMS_SMS_HEARTBEAT_TEST_EVERY_ITEMS_VAL_VALIDATOR.validate(dataMap);
            }

            return Optional.empty();
        }
    };

    static final Validator PARAMS_SMS_HEARTBEAT_PASS_RATE_LIMIT_VAL_VALIDATOR =
            new EnumFieldValidator("sms_heartbeat_pass_rate_limit", true,
                    new Integer[] {20, 25, 33, 50, 66, 75, 80, 100});
    // The pass-rate limit is gated on sms_heartbeat_enabled alone; the template switch has its own
    // limit above.
    static final Validator PARAMS_SMS_HEARTBEAT_PASS_RATE_LIMIT_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "sms_heartbeat_pass_rate_limit";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> dataMap) {
            boolean enabled = false;
            try {
                enabled = (boolean)dataMap.getOrDefault("sms_heartbeat_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}
            if (enabled) {
                return PARAMS_SMS_HEARTBEAT_PASS_RATE_LIMIT_VAL_VALIDATOR.validate(dataMap);
            }

            return Optional.empty();
        }
    };

    static final Validator PARAMS_SMS_HEARTBEAT_TEST_PER_CREATIVE_OPERATOR_VAL_VALIDATOR =
            new IntegerFieldValidator("sms_heartbeat_test_per_creative_operator", true, 1, 5);
    // Between 1 and 5 tests per creative and operator, checked when either heartbeat switch is on.
    static final Validator PARAMS_SMS_HEARTBEAT_TEST_PER_CREATIVE_OPERATOR_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "sms_heartbeat_test_per_creative_operator";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> dataMap) {
            boolean smsHeartbeatEnabled = false;
            try {
                smsHeartbeatEnabled = (boolean)dataMap.getOrDefault("sms_heartbeat_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}
            boolean smsHeartbeatTemplateEnabled = false;
            try {
                smsHeartbeatTemplateEnabled = (boolean)dataMap.getOrDefault("sms_heartbeat_template_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}
            if (smsHeartbeatEnabled || smsHeartbeatTemplateEnabled) {
                return PARAMS_SMS_HEARTBEAT_TEST_PER_CREATIVE_OPERATOR_VAL_VALIDATOR.validate(dataMap);
            }

            return Optional.empty();
        }
    };

    static final Validator PARAMS_GPT_TEMPLATES_GENERATING_ENABLED_VAL_VALIDATOR =
            new BooleanFieldValidator("gpt_templates_generating_enabled", true);
    // Type check first. A true value then needs the DAO to confirm that GPT template generating is
    // enabled for the customer.
    final Validator paramsGptTemplatesGeneratingEnabledValidator(int customerId) {
        return new Validator() {
            @Override
            public String getFieldName() {
                return "gpt_templates_generating_enabled";
            }

            @Override
            public Optional<ValidationError> validate(Map<String, Object> dataMap) {
                Optional<ValidationError> error = PARAMS_GPT_TEMPLATES_GENERATING_ENABLED_VAL_VALIDATOR.validate(dataMap);
                if (error.isPresent()) {
                    return error;
                }
                boolean enabled = false;
                try {
                    enabled = (boolean)dataMap.getOrDefault("gpt_templates_generating_enabled", false);
                } catch (ClassCastException | NullPointerException ignored) {}

                if (enabled && !dao.checkIsGptTemplatesGeneratingEnabled(customerId)) {
                    return Optional.of(new ValidationError("gpt_templates_generating_enabled", "true",
                            "Templates generating is not allowed"));
                }

                return Optional.empty();
            }
        };
    }

    static final Validator PARAMS_GPT_CLICK_RATE_TEMPLATES_GENERATING_ENABLED_VAL_VALIDATOR =
            new BooleanFieldValidator("gpt_click_rate_templates_generating_enabled", true);
    // The click-rate generating switch uses the same DAO permission check as
    // gpt_templates_generating_enabled. One customer permission therefore covers both switches.
    final Validator paramsGptClickRateTemplatesGeneratingEnabledValidator(int customerId) {
        return new Validator() {
            @Override
            public String getFieldName() {
                return "gpt_click_rate_templates_generating_enabled";
            }

            @Override
            public Optional<ValidationError> validate(Map<String, Object> dataMap) {
                Optional<ValidationError> error = PARAMS_GPT_CLICK_RATE_TEMPLATES_GENERATING_ENABLED_VAL_VALIDATOR.validate(dataMap);
                if (error.isPresent()) {
                    return error;
                }
                boolean enabled = false;
                try {
                    enabled = (boolean)dataMap.getOrDefault("gpt_click_rate_templates_generating_enabled", false);
                } catch (ClassCastException | NullPointerException ignored) {}

                if (enabled && !dao.checkIsGptTemplatesGeneratingEnabled(customerId)) {
                    return Optional.of(new ValidationError("gpt_click_rate_templates_generating_enabled", "true",
                            "Templates generating is not allowed"));
                }

                return Optional.empty();
            }
        };
    }

    static final Validator PARAMS_GPT_WRONG_ANSWER_CHECK_ENABLED_VAL_VALIDATOR =
            new BooleanFieldValidator("gpt_wrong_answer_check_enabled", true);
    // The wrong-answer switch is type-checked only when either GPT generating switch is on.
    static final Validator PARAMS_GPT_WRONG_ANSWER_CHECK_ENABLED_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "gpt_wrong_answer_check_enabled";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> dataMap) {
            boolean gptTemplatesGeneratingEnabled = false;
            try {
                gptTemplatesGeneratingEnabled = (boolean)dataMap.getOrDefault("gpt_templates_generating_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}
            boolean gptClickRateTemplatesGeneratingEnabled = false;
            try {
                gptClickRateTemplatesGeneratingEnabled = (boolean)dataMap.getOrDefault("gpt_click_rate_templates_generating_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}
            if (gptTemplatesGeneratingEnabled || gptClickRateTemplatesGeneratingEnabled) {
                return PARAMS_GPT_WRONG_ANSWER_CHECK_ENABLED_VAL_VALIDATOR.validate(dataMap);
            }

            return Optional.empty();
        }
    };

    // Creativity ranges from 0 to 2 and uses the three-argument DoubleFieldValidator constructor.
    // The wrapper checks it only when either GPT generating switch is on.
    static final Validator PARAMS_GPT_TEMPLATES_GENERATING_CREATIVITY_VAL_VALIDATOR =
            new DoubleFieldValidator("gpt_templates_generating_creativity", 0, 2);
    static final Validator PARAMS_GPT_TEMPLATES_GENERATING_CREATIVITY_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return "gpt_templates_generating_creativity";
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> dataMap) {
            boolean gptTemplatesGeneratingEnabled = false;
            try {
                gptTemplatesGeneratingEnabled = (boolean)dataMap.getOrDefault("gpt_templates_generating_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}
            boolean gptClickRateTemplatesGeneratingEnabled = false;
            try {
                gptClickRateTemplatesGeneratingEnabled = (boolean)dataMap.getOrDefault("gpt_click_rate_templates_generating_enabled", false);
            } catch (ClassCastException | NullPointerException ignored) {}
            if (gptTemplatesGeneratingEnabled || gptClickRateTemplatesGeneratingEnabled) {
                return PARAMS_GPT_TEMPLATES_GENERATING_CREATIVITY_VAL_VALIDATOR.validate(dataMap);
            }

            return Optional.empty();
        }
    };

    static final Validator PARAMS_SHORTLINK_REDIRECT_LIMIT_VAL_VALIDATOR = new IntegerFieldValidator(
            "shortlink_redirect_limit", false, 1, Integer.MAX_VALUE);
    // Checked only when shortlink_type is "create". The field name comes from the inner validator,
    // so the two always report the same field.
    static final Validator PARAMS_SHORTLINK_REDIRECT_LIMIT_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return PARAMS_SHORTLINK_REDIRECT_LIMIT_VAL_VALIDATOR.getFieldName();
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> dataMap) {
            boolean shortLinksEnabled = "create".equals(dataMap.get("shortlink_type"));
            if (shortLinksEnabled) {
                return PARAMS_SHORTLINK_REDIRECT_LIMIT_VAL_VALIDATOR.validate(dataMap);
            }

            return Optional.empty();
        }
    };

    // Expiry must be 1 to 720 hours, checked only when shortlink_type is "create".
    static final Validator PARAMS_SHORTLINK_EXPIRE_IN_HOURS_VAL_VALIDATOR = new IntegerFieldValidator(
            "shortlink_expire_in_hours", true, 1, 720);
    static final Validator PARAMS_SHORTLINK_EXPIRE_IN_HOURS_VALIDATOR = new Validator() {
        @Override
        public String getFieldName() {
            return PARAMS_SHORTLINK_EXPIRE_IN_HOURS_VAL_VALIDATOR.getFieldName();
        }

        @Override
        public Optional<ValidationError> validate(Map<String, Object> dataMap) {
            boolean shortLinksEnabled = "create".equals(dataMap.get("shortlink_type"));
            if (shortLinksEnabled) {
                return PARAMS_SHORTLINK_EXPIRE_IN_HOURS_VAL_VALIDATOR.validate(dataMap);
            }

            return Optional.empty();
        }
    };

    // Field checks applied to each reply action map in validateReplyActions. Their errors carry
    // these plain field names, without a position.
    static final Validator PARAMS_REPLY_ACTION_KEYWORDS_VALIDATOR = new StringFieldLengthValidator(
            "keywords", true);
    static final Validator PARAMS_REPLY_ACTION_ACTION_TYPE_VALIDATOR = new IntegerFieldValidator(
            "action_type", true, 1, 6);
    static final Validator PARAMS_REPLY_ACTION_MESSAGE_TEMPLATE_VALIDATOR = new StringFieldLengthValidator(
            "message_template", true);

    // Field checks for the parsed conversation template and its questions in
    // validateConversationTemplate. validateCampaign later prefixes each field name with
    // "conversation_template.".
    static final Validator CAMPAIGN_CONVERSATION_TEMPLATE_ERROR_MESSAGE_VALIDATOR = new StringFieldLengthValidator(
            "error_message", true);
    static final Validator CAMPAIGN_CONVERSATION_TEMPLATE_FINAL_MESSAGE_VALIDATOR = new StringFieldLengthValidator(
            "final_message", true);
    static final Validator CAMPAIGN_CONVERSATION_TEMPLATE_QUESTIONS_POSITION_VALIDATOR = new IntegerFieldValidator(
            "position", true, 1, 100);
    static final Validator CAMPAIGN_CONVERSATION_TEMPLATE_QUESTIONS_QUESTION_VALIDATOR = new StringFieldLengthValidator(
            "question", true);
    static final Validator CAMPAIGN_CONVERSATION_TEMPLATE_QUESTIONS_FIELD_NAME_VALIDATOR = new StringFieldLengthValidator(
            "field_name", true);
    static final Validator CAMPAIGN_CONVERSATION_TEMPLATE_QUESTIONS_ANSWER_TYPE_VALIDATOR = new EnumFieldValidator(
            "answer_type", true, new String[] {
                    "text", "number", "zip_code", "single_choice", "opt_in", "poll"
    });
    static final Validator CAMPAIGN_CONVERSATION_TEMPLATE_QUESTION_VALIDATOR_VALIDATOR = new EnumFieldValidator(
            "validator", false, new String[] {
                    "Any text", "Phone number", "Email"
    });


    // Result of validateCampaign. Errors keep the order in which the checks ran.
    public record CampaignValidationResult(
            List<ValidationError> errors, List<ValidationError> warnings) {
    }


    // Adds an error entry for every bracket character not covered by a token already in result,
    // and mutates that list. Example: in "hi [name] {x" with field name, [name] covers 3 to 9, so
    // the { at 10 becomes an error entry from 10 to 11.
    private static void checkBrackets(List<Map<String, Object>> result, String templateText) {
        char[] chars = templateText.toCharArray();
        Set<Integer> skipCharIndexes =
                new HashSet<>();

        for (Map<String, Object> m : result) {
            // start_index is inclusive and end_index exclusive, as Matcher.start and end give
            // them, so the covered indexes are exactly the token's characters.
            IntStream.range((int)m.get("start_index"), (int)m.get("end_index"))
                    .forEach(skipCharIndexes::add);
        }

        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (!skipCharIndexes.contains(i) && BRACKETS.contains(c)) {
                result.add(Map.of(
                        "match", c,
                        "start_index", i,
                        "end_index", i + 1,
                        "type", "error"
                ));
            }
        }
    }

    // Returns a map with data, the sorted token and error entries, and template_text, the caller's
    // text. Empty or null text gives an empty data list and an empty template_text. Each entry
    // holds match, start_index, end_index and type, which is generator, field, link or error.
    public static Map<String, Object> checkTemplate(CheckTemplate checkTemplate) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        if (StringUtils.isEmpty(checkTemplate.getTemplateText())) {
            return Map.of("data", result, "template_text", "");
        }

        String[] fields = checkTemplate.getFields();

        // Matching runs on a lower-cased copy. Each entry's match text is therefore lower case,
        // while template_text keeps the caller's casing.
        String templateText = checkTemplate.getTemplateText().toLowerCase();

        String[] f = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            // Pattern.quote makes a field name match literally inside literal brackets. Field
            // first.name becomes \[\Qfirst.name\E\], so the dot matches only a dot.
            f[i] = String.format("\\[%s\\]", Pattern.quote(field));
        }
        // With fields name and zip this builds (?<field>\[\Qname\E\]|\[\Qzip\E\]).
        String fieldRegExpStr = String.format("(?<field>%s)", StringUtils.join(f, "|"));

        String[] regExps = { RegexpGeneratorStr, fieldRegExpStr, RegexpLinkStr };
        // The alternatives are tried in the order generator, field, link, and the earliest one
        // that matches at a position wins. [link] is therefore tagged as field when "link" is
        // among the fields, and as link otherwise.
        Pattern fullRegExp = Pattern.compile("(?i)" + StringUtils.join(regExps, "|"));

        Matcher matcher = fullRegExp.matcher(templateText);
        while (matcher.find())
        {
            for (String regType : RegTypes) {
                String match = matcher.group(regType);
                if (StringUtils.isNotEmpty(match)) {
                    int startIndex = matcher.start();
                    int endIndex = matcher.end();
                    result.add(Map.of("match", match, "start_index", startIndex, "end_index", endIndex, "type", regType));
                }
            }
        }

        // Runs after all tokens are collected, so the brackets inside a token are skipped rather
        // than reported.
        checkBrackets(result, templateText);

        // A sort of an ordered stream is stable, so entries with equal starts keep their insertion
        // order. Otherwise tokens and bracket errors end up interleaved by position.
        result = result
                .stream()
                .sorted((a, b) -> {
                    int s1 = (int)a.get("start_index");
                    int s2 = (int)b.get("start_index");

                    return Integer.compare(s1, s2);
                })
                .collect(Collectors.toList());

        return Map.of("data", result, "template_text", checkTemplate.getTemplateText());
    }

    // The name must hold exactly one hashtag. With none or more than one, the error gives an
    // example name. A single tag fails if any API campaign name of the customer already contains
    // it.
    private Optional<ValidationError> validateApiTemplateCampaignName(int customerId, String name) {
        Matcher matcher = HASH_TAG_PATTERN.matcher(name);
        List<String> hashtags = new ArrayList<>();


        while (matcher.find()) {
            hashtags.add(matcher.group());
        }


        if (hashtags.size() == 1) {
            String hashtag = hashtags.get(0);
            List<String> campaigns = dao.getApiCampaignNames(customerId);


            // Each existing name is searched for the quoted tag followed by a word boundary,
            // case-sensitively. "#Test" is found in "Promo #Test" and "#Test!" but not in
            // "#Testing".
            boolean isHashtagUsed = campaigns.stream()
                    .anyMatch(campaign -> Pattern.compile(Pattern.quote(hashtag) + "\\b").matcher(campaign).find());   // \b – word boundary


            if (isHashtagUsed) {
                return Optional.of(new ValidationError("campaign_name", name, "This hashtag is already used"));
            }
            return Optional.empty();
        }


        return Optional.of(new ValidationError("campaign_name", name,
                "Please, type the one hashtag in the name of API campaign e.g. \"Test #TestApi\""));
    }


    // Builds a new list on each call, and its order fixes the order of campaign-level errors.
    // Every validator runs, so one bad field does not hide the others.
    List<Validator> createCampaignValidators() {

        return List.of(
                CAMPAIGN_CUSTOMER_ID_VALIDATOR, CAMPAIGN_WEBUSER_ID_VALIDATOR, CAMPAIGN_TYPE_VALIDATOR,
                CAMPAIGN_NAME_VALIDATOR, CAMPAIGN_COUNTRY_ID_VALIDATOR, CAMPAIGN_CONNECTION_ID_VALIDATOR,
                CAMPAIGN_CONNECTION_VALIDATOR, CAMPAIGN_REPLY_CONNECTION_VALIDATOR, CAMPAIGN_ATTACHMENT_ID_VALIDATOR,
                CAMPAIGN_IMPRESSION_URL_VALIDATOR, CAMPAIGN_SCHEDULE_ENABLED_VALIDATOR, CAMPAIGN_SCHEDULE_TZ_VALIDATOR,
                CAMPAIGN_SCHEDULE_TIMES_VALIDATOR, CAMPAIGN_ADDRESS_BOOK_ID_VALIDATOR, CAMPAIGN_SRC_ADDRESS_VALIDATOR);
    }

    List<Validator> createShortLinksValidators() {
        return List.of(
                PARAMS_SHORTLINK_URL_DESKTOP_VALIDATOR,
                PARAMS_SHORTLINK_URL_MOBILE_VALIDATOR,
                PARAMS_SHORTLINK_PLACEHOLDER_VALIDATOR);
    }

    // Fetches the country capability once, as null when none exists, and shares it with three
    // validators. With null, the boost-size check fails, while the geo clicker and third-party
    // checks fail only when their switch is true.
    List<Validator> createParamsValidators(int customerId, int webUserId, int countryId, int connectionId) {
        CountryCapability countryCapability = dao.getCountryCapability(countryId, connectionId).orElse(null);
        return List.of(
                PARAMS_SHORTLINK_TYPE_VALIDATOR,
                paramsBoostGroupSizeValidator(countryCapability),
                PARAMS_CAMPAIGN_SOURCE_TYPE_VALIDATOR,
                PARAMS_SECOND_STAGE_RESEND_QUESTION_IF_NO_ANSWER_MIN_VALIDATOR,
                PARAMS_CAMPAIGN_SOURCE_NAME_VALIDATOR,
                PARAMS_MESSAGE_PAYLOAD_ENABLED_VALIDATOR,
                PARAMS_TIMEZONE_BASED_SCHEDULE_VALIDATOR,
                PARAMS_REMOVE_DUPLICATED_NUMBERS_VALIDATOR,
                PARAMS_SHORTLINK_PROTOCOL_VALIDATOR,
                PARAMS_SHORTLINK_USE_SUBDOMAIN_VALIDATOR,
                PARAMS_SHORTLINK_TRACK_VALIDATOR,
                PARAMS_SHORTLINK_URL_PREVIEW_EN_VALIDATOR,
                PARAMS_SHORTLINK_URL_REDIRECT_EN_VALIDATOR,
                PARAMS_SHORTLINK_USE_DOMAINS_SEQUENTIALLY_VALIDATOR,
                PARAMS_SHORTLINK_REDIRECT_LIMIT_VALIDATOR,
                PARAMS_SHORTLINK_EXPIRE_IN_HOURS_VALIDATOR,
                paramsGeoClickerEnValidator(countryCapability),
                PARAMS_SHORTLINK_GEO_CLICKER_DETECTION_VALIDATOR,
                paramsShortlinkDomainsValidator(customerId),
                paramsShortlinkHashTagsValidator(customerId),
                PARAMS_CLICK_RATE_MONITORING_ENABLED_VALIDATOR,
                PARAMS_CLICK_RATE_MONITORING_CHECK_LAST_ITEMS_VALIDATOR,
                PARAMS_CLICK_RATE_MONITORING_CLICK_RATE_LIMIT_VALIDATOR,
                PARAMS_DOMAIN_CLICK_RATE_MONITORING_ENABLED_VALIDATOR,
                PARAMS_DOMAIN_CLICK_RATE_MONITORING_CHECK_LAST_ITEMS_VALIDATOR,
                PARAMS_DOMAIN_CLICK_RATE_MONITORING_CLICK_RATE_LIMIT_VALIDATOR,
                PARAMS_FILTERING_RATE_MONITORING_ENABLED_VALIDATOR,
                PARAMS_FILTERING_RATE_MONITORING_CHECK_LAST_ITEMS_VALIDATOR,
                PARAMS_FILTERING_RATE_MONITORING_FILTERING_RATE_LIMIT_VALIDATOR,
                PARAMS_TEMPLATE_FILTERING_RATE_MONITORING_ENABLED_VALIDATOR,
                PARAMS_TEMPLATE_FILTERING_RATE_MONITORING_CHECK_LAST_ITEMS_VALIDATOR,
                PARAMS_TEMPLATE_FILTERING_RATE_MONITORING_FILTERING_RATE_LIMIT_VALIDATOR,
                PARAMS_DOMAIN_FILTERING_RATE_MONITORING_ENABLED_VALIDATOR,
                PARAMS_DOMAIN_FILTERING_RATE_MONITORING_CHECK_LAST_ITEMS_VALIDATOR,
                PARAMS_DOMAIN_FILTERING_RATE_MONITORING_FILTERING_RATE_LIMIT_VALIDATOR,
                PARAMS_TEMPLATE_CLICK_RATE_MONITORING_ENABLED_VALIDATOR,
                PARAMS_TEMPLATE_CLICK_RATE_MONITORING_CHECK_LAST_ITEMS_VALIDATOR,
                PARAMS_TEMPLATE_CLICK_RATE_MONITORING_CLICK_RATE_LIMIT_VALIDATOR,
                PARAMS_TRANSACTION_LIMIT_ENABLE_VALIDATOR,
                PARAMS_TRANSACTION_LIMIT_VALIDATOR,
                PARAMS_TRANSACTION_LIMIT_INTERVAL_VALIDATOR,
                PARAMS_THIRD_PARTY_URL_SHORTENER_VALIDATOR,
                paramsThirdPartyUrlShortenerPermissionsValidator(countryCapability),
                PARAMS_THIRD_PARTY_URL_SHORTENER_ENABLED_VALIDATOR,
                PARAMS_THIRD_PARTY_URL_SHORTENER_LINK_MAX_MESSAGES_VALIDATOR,
                PARAMS_BOT_FILTER_ENABLED_VALIDATOR,
                paramsBotFilterProfileIdValidator(customerId),
                PARAMS_SMS_HEARTBEAT_ENABLED_VAL_VALIDATOR,
                PARAMS_SMS_HEARTBEAT_TEMPLATE_ENABLED_VAL_VALIDATOR,
                paramsHeartbeatEnabledValidator(webUserId),
                paramsHeartbeatTemplateEnabledValidator(webUserId),
                paramsHeartbeatOperatorsValidator(webUserId, countryId),
                PARAMS_SMS_HEARTBEAT_KEEP_TESTING_ENABLED_VALIDATOR,
                PARAMS_SMS_HEARTBEAT_KEEP_TESTING_INTERVAL_MINUTES_VALIDATOR,
                PARAMS_SMS_HEARTBEAT_TEMPLATE_PASS_RATE_LIMIT_VALIDATOR,
                PARAMS_SMS_HEARTBEAT_TEST_EVERY_ITEMS_VALIDATOR,
                PARAMS_SMS_HEARTBEAT_PASS_RATE_LIMIT_VALIDATOR,
                PARAMS_SMS_HEARTBEAT_TEST_PER_CREATIVE_OPERATOR_VALIDATOR,
                paramsGptTemplatesGeneratingEnabledValidator(customerId),
                paramsGptClickRateTemplatesGeneratingEnabledValidator(customerId),
                PARAMS_GPT_WRONG_ANSWER_CHECK_ENABLED_VALIDATOR,
                PARAMS_GPT_TEMPLATES_GENERATING_CREATIVITY_VALIDATOR
        );
    }

    // Runs the three shortlink checks on each shortlink map in list order. Errors are renamed with
    // a 1-based position, and all errors from all shortlinks are returned.
    List<ValidationError> validateShortlinks(List<Map<String, Object>> shortlinks) {
        List<Validator> validators = createShortLinksValidators();
        LinkedList<ValidationError> validationErrors = new LinkedList<>();
        int pos = 1;
        for (Map<String, Object> shortlink : shortlinks) {
            for (Validator validator : validators) {
                Optional<ValidationError> error = validator.validate(shortlink);
                if (error.isPresent()) {
                    ValidationError e = error.get();
                    // The error is rebuilt to replace its field name. Example: a bad placeholder
                    // on the second shortlink is reported as shortlink_2_placeholder with the
                    // original value and message.
                    e = new ValidationError(String.format("shortlink_%d_%s", pos, e.getFieldName()),
                            e.getValue(), e.getValidationError());
                    logger.info("Campaign params shortlink validation error: {}", e.getMessage());
                    validationErrors.add(e);
                }
            }

            pos += 1;
        }

        return validationErrors;
    }

    // Wraps checkTemplate for the given allowed fields. Only entries of type error count, and one
    // is enough to return a single message_templates error. A null or empty template yields no
    // entries and so passes here.
    Optional<ValidationError> validateTemplate(Set<String> fields,
                                                String template) {
        CheckTemplate ct = new CheckTemplate();
        ct.setTemplateText(template);
        ct.setFields(fields.toArray(String[]::new));

        Map<String, Object> result = checkTemplate(ct);

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> data = (List<Map<String, Object>>)
                result.get("data");

        boolean hasError = data
                .stream()
                .filter(i -> i.get("type").equals("error"))
                .findFirst()
                .isPresent();
        if (hasError) {
            return Optional.of(new ValidationError("message_templates", template,
                    "Message template has errors"));
        }

        return Optional.empty();
    }

    // Checks each reply action in order and collects every error found. Keywords must pass the
    // length check and be unique across actions. action_type must be 1 to 6. The message template
    // is checked against the campaign's fields.
    List<ValidationError> validateReplyActions(
            List<Map<String, Object>> replyActions, Set<String> fields) {
        ArrayList<ValidationError> validatorsErrors = new ArrayList<>();
        HashSet<String> keywordsSet = new HashSet<>();

        for (Map<String, Object> replyAction : replyActions) {
            Optional<ValidationError> error = PARAMS_REPLY_ACTION_KEYWORDS_VALIDATOR.validate(replyAction);
            if (error.isPresent()) {
                validatorsErrors.add(error.get());
            } else {
                String keywords = (String) replyAction.get("keywords");
                // Keywords must match exactly to count as repeats, so "STOP" and "stop" are
                // different. The first occurrence is kept, and each later repeat adds its own
                // error.
                if (keywordsSet.contains(keywords)) {
                    ValidationError e = new ValidationError("keywords", keywords,
                            "Replies contain the same keywords");
                    validatorsErrors.add(e);
                } else {
                    keywordsSet.add(keywords);
                }
            }

            error = PARAMS_REPLY_ACTION_ACTION_TYPE_VALIDATOR.validate(replyAction);

            if (error.isPresent()) {
                validatorsErrors.add(error.get());
            }

            Integer actionType = (Integer) replyAction.get("action_type");

            // Action type 6 needs no reply message template; a missing type is reported above.
            if (!Integer.valueOf(6).equals(actionType)) {
                error = PARAMS_REPLY_ACTION_MESSAGE_TEMPLATE_VALIDATOR.validate(replyAction);
                if (error.isPresent()) {
                    validatorsErrors.add(error.get());
                } else {
                    /// validate reply message template
                    String messageTemplate = (String) replyAction.get("message_template");
                    // Uses the same field set as the campaign message templates, so shortlink
                    // placeholders are also allowed in replies.
                    error = validateTemplate(fields, messageTemplate);
                    if (error.isPresent()) {
                        validatorsErrors.add(error.get());
                    }
                }
            }
        }

        return validatorsErrors;
    }

    // Runs the message checks on the template and then every question check on each question,
    // keeping all errors. Positions must also run 1, 2, 3 in list order.
    List<ValidationError> validateConversationTemplate(Map<String, Object> conversationTemplate) {
        LinkedList<ValidationError> validationErrors = new LinkedList<>();
        Optional<ValidationError> error =  CAMPAIGN_CONVERSATION_TEMPLATE_ERROR_MESSAGE_VALIDATOR.validate(conversationTemplate);
        if (error.isPresent()){
            validationErrors.add(error.get());
        }
        error = CAMPAIGN_CONVERSATION_TEMPLATE_FINAL_MESSAGE_VALIDATOR.validate(conversationTemplate);
        if (error.isPresent()){
            validationErrors.add(error.get());
        }
        // A template without questions has none to check.
        List<Map<String, Object>> questions = Objects.requireNonNullElse(
                (List<Map<String, Object>>) conversationTemplate.get("questions"), List.of());

        int curPosition = 1;
        for (Map<String, Object> question : questions) {
            error = CAMPAIGN_CONVERSATION_TEMPLATE_QUESTIONS_POSITION_VALIDATOR.validate(question);
            if (error.isPresent()){
                validationErrors.add(error.get());
            }
            error = CAMPAIGN_CONVERSATION_TEMPLATE_QUESTIONS_QUESTION_VALIDATOR.validate(question);
            if (error.isPresent()){
                validationErrors.add(error.get());
            }
            error = CAMPAIGN_CONVERSATION_TEMPLATE_QUESTIONS_FIELD_NAME_VALIDATOR.validate(question);
            if (error.isPresent()){
                validationErrors.add(error.get());
            }
            error = CAMPAIGN_CONVERSATION_TEMPLATE_QUESTIONS_ANSWER_TYPE_VALIDATOR.validate(question);
            if (error.isPresent()){
                validationErrors.add(error.get());
            }
            error = CAMPAIGN_CONVERSATION_TEMPLATE_QUESTION_VALIDATOR_VALIDATOR.validate(question);
            if (error.isPresent()){
                validationErrors.add(error.get());
            }

            // Compared with the expected 1-based index. Example: positions [1, 3] make the second
            // question fail with value "3". An absent position shows as "null".
            Integer position = (Integer) question.get("position");
            if (!Integer.valueOf(curPosition).equals(position)) {
                validationErrors.add(new ValidationError("position",
                        String.valueOf(position), "Wrong position."));
            }

            curPosition += 1;
        }
        return validationErrors;
    }

    // Writes the entity to JSON and reads it back as a map. The validators then see the JSON
    // property names, with nested objects as maps and lists.
    public CampaignValidationResult validateCampaign(Campaign campaign) throws JsonProcessingException {
        String campaignJson = mapper.writeValueAsString(campaign);
        Map<String, Object> campaignMap = mapper.readValue(campaignJson, new TypeReference<Map<String, Object>>(){});

        return validateCampaign(campaignMap);
    }

    // Runs the campaign checks, then the params checks when the ids allow, then shortlinks,
    // message templates and reply actions when mapping exists, and finally the conversation
    // template. Every stage adds to one error list, and none stops the later stages.
    public CampaignValidationResult validateCampaign(Map<String, Object> campaign) {
        LinkedList<ValidationError> validationErrors = new LinkedList<>();
        LinkedList<ValidationError> validationWarnings = new LinkedList<>();

        List<Validator> campaignValidators = createCampaignValidators();

        for (Validator validator : campaignValidators) {
            Optional<ValidationError> error = validator.validate(campaign);
            if (error.isPresent()) {
                ValidationError e = error.get();
                logger.info("Campaign validation error: {}", e.getMessage());
                validationErrors.add(error.get());
            }
        }

        Integer customerId = (Integer) campaign.get("customer_id");
        Integer webUserId = (Integer) campaign.get("web_user_id");
        Integer countryId = (Integer) campaign.get("country_id");
        Integer connectionId = (Integer) campaign.get("connection_id");

        // The params list needs all four ids. If any is absent or null, the whole params stage is
        // skipped, and the campaign checks report the missing id.
        if (customerId != null && webUserId != null && countryId != null && connectionId != null) {

            List<Validator> campaignParamsValidators = createParamsValidators(customerId, webUserId, countryId, connectionId);

            for (Validator validator : campaignParamsValidators) {
                Optional<ValidationError> error = validator.validate(campaign);
                if (error.isPresent()) {
                    ValidationError e = error.get();
                    logger.info("Campaign params validation error: {}", e.getMessage());
                    validationErrors.add(e);
                }
            }
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> mapping = (Map<String, Object>) campaign.get("mapping");
        if (mapping == null) {
            validationErrors.add(new ValidationError("mapping",
                    "null", "Mapping cannot be null."));
        } else {
            // Template fields start as the mapping keys. Shortlink placeholders are added below
            // when shortlinks are present.
            HashSet<String> fields = new HashSet<>(mapping.keySet());

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> shortlinks = (List<Map<String, Object>>) campaign.get("shortlinks");

            // Shortlinks are validated whenever present, whatever the shortlink_type.
            if (shortlinks != null && !shortlinks.isEmpty()) {
                List<ValidationError> shortlinksErrors = validateShortlinks(shortlinks);
                validationErrors.addAll(shortlinksErrors);

                fields
                    .addAll(shortlinks
                    .stream()
                    .map(s -> (String) s.get("placeholder"))
                    .collect(Collectors.toSet()));
                // If a shortlink supplies link1, a bare [link] field is allowed as well.
                if (fields.contains("link1")) {
                    fields.add("link");
                }
            } else if ("create".equals(campaign.get(PARAMS_SHORTLINK_TYPE_VALIDATOR.getFieldName()))) {
                validationErrors.add(new ValidationError("shortlinks",
                        shortlinks == null ? "null" : "[]", "Cannot be null or empty."));
            }


            List<Map<String, Object>> messageTemplates = (List<Map<String, Object>>) campaign.get("message_templates");
            if (messageTemplates != null && !messageTemplates.isEmpty()) {
                int pos = 1;
                for (Map<String, Object> messageTemplate : messageTemplates) {
                    // Each template needs an id and an enabled flag, and its text is checked
                    // against the fields. All three errors may appear for one template under the
                    // same message_template_N name.
                    Integer id = (Integer)messageTemplate.get("id");
                    if (id == null) {
                        validationErrors.add(new ValidationError(
                                String.format("message_template_%d", pos),
                                null, "Message template has no id"));
                    }

                    Boolean enabled = (Boolean)messageTemplate.get("enabled");
                    if (enabled == null) {
                        validationErrors.add(new ValidationError(
                                String.format("message_template_%d", pos),
                                null, "Message template has no enabled field"));
                    }

                    Optional<ValidationError> error = validateTemplate(fields, (String)messageTemplate.get("text"));

                    if (error.isPresent()) {
                        ValidationError e = error.get();
                        e = new ValidationError(String.format("message_template_%d", pos),
                                e.getValue(), e.getValidationError());
                        logger.info("Campaign message template validation error: {}", e.getMessage());
                        validationErrors.add(e);
                    }
                    pos += 1;
                }
            } else {
                validationErrors.add(new ValidationError("message_templates",
                        messageTemplates == null ? "null" : "[]", "Cannot be null or empty."));
            }

            // Reply actions are optional, and an absent list adds no error.
            List<Map<String, Object>> replyActions = (List<Map<String, Object>>) campaign.get("reply_actions");

            if (replyActions != null) {
                List<ValidationError> repliesActionErrors = validateReplyActions(replyActions, fields);
                validationErrors.addAll(repliesActionErrors);
            }
        }

        Map<String, Object> conversationTemplate = null;
        // The conversation template arrives as a JSON string. Any exception while parsing becomes
        // an error that carries the parser's message, and the structure checks then run only on a
        // parsed map.
        String templateString = (String) campaign.get("conversation_template");

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            conversationTemplate = objectMapper.readValue(templateString, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            validationErrors.add(new ValidationError("conversation_template",
                    templateString, "Invalid JSON format: " + e.getMessage()));
        }
        if (conversationTemplate != null) {
            List<ValidationError> conversationTemplateErrors = validateConversationTemplate(conversationTemplate);
            // Each error's field name gains a prefix. Example: a wrong question position is
            // reported as conversation_template.position.
            validationErrors.addAll(conversationTemplateErrors.stream()
                    .map(e -> new ValidationError(
                            String.format("conversation_template.%s", e.getFieldName()),
                            e.getValue(), e.getValidationError())).toList());
        }

        return new CampaignValidationResult(validationErrors, validationWarnings);
    }
}
