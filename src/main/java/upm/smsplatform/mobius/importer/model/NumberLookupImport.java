/*
 * Carries the options of a number lookup import parsed from JSON: Jackson binds each field to its
 * @JsonProperty key, and Lombok generates the accessors and toString.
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
public class NumberLookupImport {

    final Logger logger = LogManager.getLogger(NumberLookupImport.class);
    @JsonProperty("phone_cut")
    Integer phoneCut;
    @JsonProperty("phone_add")
    String phoneAdd;
    @JsonProperty("product_id")
    int productId;
    @JsonProperty("country_id")
    int countryId;
    @JsonProperty("start")
    boolean start;

    // Config options for File type source
    @JsonProperty("source_type")
    String sourceType;
    @JsonProperty("file")
    FileSourceImportParams fileSourceImportParams;
    @JsonProperty("user_id")
    Integer userId;
    @JsonProperty("mapping")
    Map<String, Integer> mapping;
    @JsonProperty("birthday_format")
    String birthdayFormat;
    /**
     * Stored directly as an int here, unlike ContactsImport, which reads skip from its file
     * parameters. A missing "skip" key leaves it at 0.
     */
    @JsonProperty("skip")
    int skip;
}
