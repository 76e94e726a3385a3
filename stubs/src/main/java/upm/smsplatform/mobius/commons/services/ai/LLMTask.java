// Replacement of the maker's library, written from the project's calls.
package upm.smsplatform.mobius.commons.services.ai;

import java.util.regex.Pattern;

import lombok.Getter;

/**
 * One chat request: a system and a user message, and the parsing of the answer's content.
 */
public abstract class LLMTask<T> {
    private static final Pattern QUOTES = Pattern.compile("^[\"'\u201c\u201d]+|[\"'\u201c\u201d]+$");

    @Getter
    private final ChatGPTConfig config;
    private final String systemMessage;
    private final String userMessage;

    protected LLMTask(ChatGPTConfig config, String systemMessage, String userMessage) {
        this.config = config;
        this.systemMessage = systemMessage;
        this.userMessage = userMessage;
    }

    String systemMessage() {
        return systemMessage;
    }

    String userMessage() {
        return userMessage;
    }

    abstract T parse(String content);

    // Trims the text and removes the quotes around it.
    static String clean(String text) {
        return QUOTES.matcher(text.trim()).replaceAll("").trim();
    }
}
