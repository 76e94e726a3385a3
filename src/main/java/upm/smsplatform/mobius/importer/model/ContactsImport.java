/*
 * Holds the settings of a contacts import as read from JSON. Jackson fills each field from the
 * snake_case key in its @JsonProperty, and Lombok adds the accessors and toString. Source details
 * sit in nested file or number lookup parameter objects. The skip count is not stored here; it is
 * read through the file parameters.
 */
package upm.smsplatform.mobius.importer.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.smsplatform.mobius.importer.model.source.FileSourceImportParams;
import upm.smsplatform.mobius.importer.model.source.NumberLookupSourceImportParams;

@Getter
@Setter
@ToString
public class ContactsImport {

    final Logger logger = LogManager.getLogger(ContactsImport.class);
    @JsonProperty("phone_cut")
    Integer phoneCut;
    @JsonProperty("phone_add")
    String phoneAdd;
    @JsonProperty("limits")
    Map<String, Integer> limits;
    @JsonProperty("guess_state")
    boolean guessState;
    @JsonProperty("guess_timezone")
    boolean guessTimeZone;
    @JsonProperty("guess_gender")
    boolean guessGender;
    @JsonProperty("nl_product_id")
    int nlProductId;

    // Config options for File type source
    @JsonProperty("source_type")
    String sourceType;
    @JsonProperty("file")
    FileSourceImportParams fileSourceImportParams;
    @JsonProperty("number_lookup")
    NumberLookupSourceImportParams numberLookupSourceImportParams;
    @JsonProperty("user_id")
    Integer userId;
    @JsonProperty("mapping")
    Map<String, Integer> mapping;
    @JsonProperty("birthday_format")
    private String birthdayFormat;
    @JsonProperty("country_id")
    private int countryId;
    @JsonProperty("hashtags_ids")
    private int[] hashtagsIds;

    // Method to get the skip value
    public int getSkip() {
        // Falls back to 0 when no "file" object was given, so callers need no null check on the
        // nested parameters. For example, a request carrying only "number_lookup" yields 0.
        return fileSourceImportParams != null ? fileSourceImportParams.getSkip() : 0;
    }
}
