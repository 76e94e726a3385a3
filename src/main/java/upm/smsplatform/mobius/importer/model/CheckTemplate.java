/*
 * Jackson-bound holder of a template text and an array of field strings, read from the
 * template_text and fields keys.
 */
package upm.smsplatform.mobius.importer.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class CheckTemplate {
    @JsonProperty("template_text")
    String templateText;

    @JsonProperty("fields")
    String[] fields;
}
