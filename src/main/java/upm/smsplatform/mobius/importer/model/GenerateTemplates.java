package upm.smsplatform.mobius.importer.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class GenerateTemplates {
    @JsonProperty("customer_id")
    int customerId;

    @JsonProperty("prompt")
    String prompt;

    /**
     * Null when the JSON omits it; the service then uses 1.0.
     */
    @JsonProperty("temperature")
    Double temperature;
}
