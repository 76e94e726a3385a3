/*
 * Mutable batch import request bound by Jackson from snake_case keys: file source settings, web
 * user, customer and campaign ids, a header flag and a string-to-integer mapping.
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
public class CampaignsBatchImport {

    /**
     * Non-static and final, so Lombok gives it a getter but no setter, and toString includes it.
     */
    final Logger logger = LogManager.getLogger(CampaignsBatchImport.class);

    @JsonProperty("file")
    FileSourceImportParams fileSourceImportParams;

    @JsonProperty("web_user_id")
    private Integer webUserId;

    @JsonProperty("customer_id")
    private Integer customerId;

    @JsonProperty("campaign_id")
    private Integer campaignId;

    /**
     * Primitive boolean, so an absent has_header key reads as false.
     */
    @JsonProperty("has_header")
    private boolean hasHeader;

    @JsonProperty("mapping")
    private Map<String, Integer> mapping;

}
