// Replacement of the maker's library, written from the project's calls.
package upm.smsplatform.mobius.commons.services.ai;

import java.util.List;

/**
 * Asks for a rephrasing of a template: the system message is the stored instruction, the user
 * message the original template. The result is a one-element list.
 */
public class LLMTemplateRephraseTask extends LLMTask<List<String>> {
    public LLMTemplateRephraseTask(ChatGPTConfig config, String instructionPrompt, String originalTemplate) {
        super(config, instructionPrompt, originalTemplate);
    }

    @Override
    List<String> parse(String content) {
        return List.of(clean(content));
    }
}
