/*
 * Holds a request for previewing an import source as read from JSON. It carries a source_type
 * string, campaign and customer identifiers, a column mapping, and one nested parameter object per
 * kind of source, each bound to its own key. Lombok declares the accessors per field.
 */
package upm.smsplatform.mobius.importer.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.smsplatform.mobius.importer.model.source.CampaignSourceImportParams;
import upm.smsplatform.mobius.importer.model.source.FileSourceImportParams;
import upm.smsplatform.mobius.importer.model.source.HashTagSourceImportParams;
import upm.smsplatform.mobius.importer.model.source.NumberLookupSourceImportParams;

@ToString
public class SourcePreview {
    /**
     * Unlike the other fields, the logger gets only a getter, so callers can reach it through
     * getLogger.
     */
    @Getter
    final Logger logger = LogManager.getLogger(SourcePreview.class);

    @Getter
    @Setter
    @JsonProperty("source_type")
    String sourceType;
    @Getter
    @Setter
    @JsonProperty("campaign_type")
    private Integer campaignType;
    @Getter
    @Setter
    @JsonProperty("customer_id")
    private Integer customerId;
    @Getter
    @Setter
    @JsonProperty("mapping")
    Map<String, Integer> mapping;

    @Getter
    @Setter
    @JsonProperty("file")
    FileSourceImportParams fileSourceImportParams;
    @Getter
    @Setter
    @JsonProperty("phone_book")
    HashTagSourceImportParams phoneBookSourceImportParams;
    @Getter
    @Setter
    @JsonProperty("number_lookup")
    NumberLookupSourceImportParams numberLookupSourceImportParams;
    @Getter
    @Setter
    @JsonProperty("campaign")
    CampaignSourceImportParams campaignSourceImportParams;
}
