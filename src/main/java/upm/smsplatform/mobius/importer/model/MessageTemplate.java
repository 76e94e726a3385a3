/*
 * Holds a message template's id, text and enabled flag, read from JSON while ignoring unknown
 * fields, and gives field-by-field copies through clone.
 */
package upm.smsplatform.mobius.importer.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString
public class MessageTemplate implements Cloneable {
    private int id;
    private String text;
    private boolean enabled;

    @Override
    public MessageTemplate clone() {
        try {
            return (MessageTemplate) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable, because the class implements Cloneable.
            throw new AssertionError("Clone not supported", e);
        }
    }
}
