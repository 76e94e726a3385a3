package upm.smsplatform.mobius.importer.dao.entities;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import upm.commons.jdbc.annotation.Column;
import upm.commons.jdbc.annotation.Id;
import upm.commons.jdbc.annotation.Table;

/**
 * A reply action of a campaign. The id is generated on create and read back, so the keywords can
 * reference it.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@Table(name = "reply_action")
public class ReplyAction {
    @Id @Column(name = "reply_action_id")
    private int id;

    @Column(name = "action_type")
    private int actionType;

    @Column(name = "campaign_id")
    private int campaignId;

    @Column(name = "message_template")
    private String messageTemplate;

    public ReplyAction(int actionType, int campaignId, String messageTemplate) {
        this.actionType = actionType;
        this.campaignId = campaignId;
        this.messageTemplate = messageTemplate;
    }
}
