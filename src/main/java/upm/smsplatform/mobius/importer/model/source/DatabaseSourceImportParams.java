/*
 * Abstract base for the database-backed source parameters, holding nullable random and limit
 * values that Jackson maps from the JSON keys of the same names.
 */
package upm.smsplatform.mobius.importer.model.source;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.ToString;

@ToString
public abstract class DatabaseSourceImportParams {

    @Getter
    @JsonProperty("random")
    Integer random;

    @Getter
    @JsonProperty("limit")
    Integer limit;

    public void setRandom(Integer random) {
        this.random = random;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }
}
