// Replacement of the maker's library, written from the project's calls.
package upm.smsplatform.mobius.commons.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A campaign message template. DEFAULT templates are written by the user, GENERATED ones come
 * from the AI service. validation_error holds the validation messages joined by newlines, or null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString
public class MessageTemplate implements Cloneable {
    public enum Type {
        DEFAULT,
        GENERATED
    }

    private int id;
    private String text;
    private boolean enabled;
    private Type type = Type.DEFAULT;

    @JsonProperty("validation_error")
    private String validationError;

    @Override
    public MessageTemplate clone() {
        try {
            return (MessageTemplate) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError("Clone not supported", e);
        }
    }
}
