/*
 * Holds the settings of a stop list import parsed from JSON: phone adjustments, a comment, the
 * file source and the column mapping, with Lombok supplying the accessors and toString.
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

@Getter
@Setter
@ToString
public class StopListImport {

    final Logger logger = LogManager.getLogger(StopListImport.class);
    @JsonProperty("phone_cut")
    Integer phoneCut;
    @JsonProperty("phone_add")
    String phoneAdd;
    /**
     * Both a single "country_id" and a "country_ids" array are accepted. Absent keys leave 0 and
     * null respectively.
     */
    @JsonProperty("country_id")
    int countryId;
    @JsonProperty("comment")
    String comment;
    @JsonProperty("source_type")
    String sourceType;
    @JsonProperty("file")
    FileSourceImportParams fileSourceImportParams;
    @JsonProperty("user_id")
    Integer userId;
    @JsonProperty("mapping")
    Map<String, Integer> mapping;
    @JsonProperty("country_ids")
    Integer[] countryIds;
}
