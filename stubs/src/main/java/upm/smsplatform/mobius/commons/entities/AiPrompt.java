// Replacement of the maker's library, written from the project's calls.
package upm.smsplatform.mobius.commons.entities;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import upm.commons.jdbc.annotation.Column;
import upm.commons.jdbc.annotation.Id;
import upm.commons.jdbc.annotation.Table;

/**
 * Maps the ai_prompt table: an instruction for the AI service, found by its alias. The creativity
 * is used as the request temperature.
 */
@Getter
@Setter
@ToString
@Table(name = "ai_prompt")
public class AiPrompt {
    @Id
    @Column(name = "ai_prompt_id")
    private int id;

    @Column(name = "ai_prompt_alias")
    private String alias;

    @Column(name = "ai_prompt_text")
    private String text;

    @Column(name = "ai_prompt_creativity")
    private double creativity;
}
