/*
 * Maps one reply_keyword row: a keyword tied to its reply action by reply_action_id. It has no
 * @Id, so a row is known only by its two columns.
 */
package upm.smsplatform.mobius.importer.dao.entities;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import upm.commons.jdbc.annotation.Column;
import upm.commons.jdbc.annotation.Table;

/**
 * One keyword that triggers a reply action.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
@Table(name = "reply_keyword")
public class ReplyKeyword {
    @Column(name = "keyword")
    private String keyword;

    @Column(name = "reply_action_id")
    private int replyActionId;
}
