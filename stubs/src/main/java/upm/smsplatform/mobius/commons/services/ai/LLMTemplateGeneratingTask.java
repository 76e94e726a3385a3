// Replacement of the maker's library, written from the project's calls.
package upm.smsplatform.mobius.commons.services.ai;

/**
 * Asks for one SMS template for the customer's description. The result is the answer trimmed,
 * without surrounding quotes.
 */
public class LLMTemplateGeneratingTask extends LLMTask<String> {
    private static final String INSTRUCTION = "You write SMS marketing message templates. Answer with exactly one"
            + " SMS text for the customer's description, without quotes or explanations. Keep every placeholder"
            + " in square brackets, such as [first_name] or [link1], exactly as written, and use no other square"
            + " brackets or curly braces.";

    public LLMTemplateGeneratingTask(ChatGPTConfig config, String userPrompt) {
        super(config, INSTRUCTION, userPrompt);
    }

    @Override
    String parse(String content) {
        return clean(content);
    }
}
