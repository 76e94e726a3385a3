/*
 * Holds the JSON-mapped parameters of a number lookup import source: a task id and a filter
 * string, plus the inherited random and limit. These are exposed through NumberLookupSource.
 */
package upm.smsplatform.mobius.importer.model.source;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import upm.smsplatform.mobius.importer.source.NumberLookupSource;
import upm.smsplatform.mobius.importer.source.SourceType;

@ToString
public class NumberLookupSourceImportParams extends DatabaseSourceImportParams implements NumberLookupSource {

    @Getter
    @Setter
    @JsonProperty("number_lookup_task_id")
    private Integer numberLookupTaskId;

    @Getter
    @Setter
    @JsonProperty("number_lookup_filter")
    private String numberLookupFilter;

    /**
     * Fixed tag marking these parameters as a number lookup source.
     */
    @Override
    public SourceType getSourceType() {
        return SourceType.SourceTypeNumberLookup;
    }
}
