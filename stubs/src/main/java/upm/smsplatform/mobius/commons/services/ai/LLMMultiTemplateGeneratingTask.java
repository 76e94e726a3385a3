// Replacement of the maker's library, written from the project's calls.
package upm.smsplatform.mobius.commons.services.ai;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for several templates at once: the system message is the stored instruction, the user
 * message the customer's description. The answer is read as a JSON array of strings, or else as
 * one template per non-blank line, list markers and quotes removed.
 */
public class LLMMultiTemplateGeneratingTask extends LLMTask<List<String>> {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public LLMMultiTemplateGeneratingTask(ChatGPTConfig config, String instructionPrompt, String userPrompt) {
        super(config, instructionPrompt, userPrompt);
    }

    @Override
    List<String> parse(String content) {
        List<String> templates = new ArrayList<>();
        try {
            JsonNode node = MAPPER.readTree(content);
            if (node != null && node.isArray()) {
                node.forEach(n -> {
                    if (n.isTextual() && !n.asText().isBlank()) {
                        templates.add(n.asText().trim());
                    }
                });
                return templates;
            }
        } catch (JsonProcessingException ex) {
            // Not JSON: read it line by line.
        }
        for (String line : content.split("\\R")) {
            String template = clean(line.replaceFirst("^\\s*(?:\\d+[.)]|[-*\u2022])\\s+", ""));
            if (!template.isEmpty()) {
                templates.add(template);
            }
        }
        return templates;
    }
}
