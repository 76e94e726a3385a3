/*
 * Describes a batch of one-on-one imports read from JSON: its name, owner, phone number
 * adjustments, column mapping and file source, with Lombok supplying the accessors and toString.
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
public class OneOnOneBatchImport {

    final Logger logger = LogManager.getLogger(OneOnOneBatchImport.class);
    /**
     * Primitive, so an absent "start" key reads as false.
     */
    @JsonProperty("start")
    boolean start;
    @JsonProperty("name")
    String name;
    @JsonProperty("user_id")
    Integer userId;
    @JsonProperty("phone_add")
    String phoneAdd;
    @JsonProperty("phone_cut")
    Integer phoneCut;
    @JsonProperty("mapping")
    Map<String, Integer> mapping;
    @JsonProperty("file")
    FileSourceImportParams fileSourceImportParams;

}
