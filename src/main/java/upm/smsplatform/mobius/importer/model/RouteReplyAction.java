/*
 * Describes one reply action with its keywords, action type and message template, and can be
 * copied through clone.
 */
package upm.smsplatform.mobius.importer.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
public class RouteReplyAction implements Cloneable {

    @Getter
    @Setter
    private String keywords;

    @Getter
    @Setter
    @JsonProperty("action_type")
    private int actionType;

    @Getter
    @Setter
    @JsonProperty("message_template")
    private String messageTemplate;

    /**
     * Shallow copy through Object.clone. The fields are immutable Strings and an int, so the copy
     * can be changed independently.
     */
    @Override
    public RouteReplyAction clone() throws CloneNotSupportedException {
        return (RouteReplyAction) super.clone();
    }
}
