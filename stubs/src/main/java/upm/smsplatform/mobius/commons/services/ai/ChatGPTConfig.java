// Replacement of the maker's library, written from the project's calls.
package upm.smsplatform.mobius.commons.services.ai;

import lombok.Getter;
import lombok.Setter;

/**
 * Settings of one chat-completions request. LLMService.getChatGPTConfig returns a new instance
 * on every call, so setting the temperature affects only the caller's tasks.
 */
@Getter
@Setter
public class ChatGPTConfig {
    private String apiKey;
    private String apiUrl = "https://api.openai.com/v1";
    private String model = "gpt-4o-mini";
    private int timeoutSec = 60;
    private double temperature = 1.0;
}
