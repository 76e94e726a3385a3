/*
 * Holds the JSON-mapped parameters of a hashtag import source: a hashtag id, a contacts filter and
 * a customer id, plus the inherited random and limit. These are exposed through HashTagSource.
 */
package upm.smsplatform.mobius.importer.model.source;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import upm.smsplatform.mobius.importer.source.HashTagSource;
import upm.smsplatform.mobius.importer.source.SourceType;

@ToString
public class HashTagSourceImportParams extends DatabaseSourceImportParams implements HashTagSource {

    @Getter
    @Setter
    @JsonProperty("hashtag_id")
    private Integer hashtagId;

    @Getter
    @Setter
    @JsonProperty("contacts_filter")
    private String contactsFilter;

    @Getter
    @Setter
    @JsonProperty("customer_id")
    private Integer customerId;

    /**
     * Fixed tag marking this object as a hashtag source.
     */
    @Override
    public SourceType getSourceType() {
        return SourceType.SourceTypeHashtag;
    }
}
