// Replacement of the maker's library, written from the project's calls.
package upm.smsplatform.mobius.commons.services.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Runs AI tasks against a chat-completions HTTP API: POST {CHATGPT_API_URL}/chat/completions
 * with a bearer key; only choices[0].message.content of the answer is read. Failures are thrown
 * as unchecked exceptions.
 */
@Service
public class LLMService {
    private final Logger logger = LogManager.getLogger(this.getClass());
    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpClient client = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @PreDestroy
    public void release() {
        executor.shutdownNow();
    }

    /**
     * Reads KEY=VALUE lines (CHATGPT_API_KEY, CHATGPT_API_URL, CHATGPT_MODEL, CHATGPT_TIMEOUT_SEC).
     * Empty when the file cannot be read or has no API key; a new object on every call.
     */
    public Optional<ChatGPTConfig> getChatGPTConfig(String configFile) {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(configFile))) {
            properties.load(reader);
        } catch (IOException | RuntimeException ex) {
            logger.error("Cannot read AI configuration file {}.", configFile, ex);
            return Optional.empty();
        }
        String apiKey = value(properties, "CHATGPT_API_KEY");
        if (apiKey == null) {
            return Optional.empty();
        }
        ChatGPTConfig config = new ChatGPTConfig();
        config.setApiKey(apiKey);
        Optional.ofNullable(value(properties, "CHATGPT_API_URL")).ifPresent(config::setApiUrl);
        Optional.ofNullable(value(properties, "CHATGPT_MODEL")).ifPresent(config::setModel);
        String timeout = value(properties, "CHATGPT_TIMEOUT_SEC");
        if (timeout != null) {
            try {
                config.setTimeoutSec(Integer.parseInt(timeout));
            } catch (NumberFormatException ex) {
                logger.error("Invalid CHATGPT_TIMEOUT_SEC: {}", timeout);
            }
        }
        return Optional.of(config);
    }

    // The trimmed value without surrounding quotes, or null when blank.
    private static String value(Properties properties, String key) {
        String value = properties.getProperty(key, "").trim().replaceAll("^([\"'])(.*)\\1$", "$2").trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Sends one request and returns the task's reading of the answer.
     */
    public <T> T execute(LLMTask<T> task) {
        ChatGPTConfig config = task.getConfig();
        ObjectNode body = mapper.createObjectNode();
        body.put("model", config.getModel());
        body.put("temperature", config.getTemperature());
        ArrayNode messages = body.putArray("messages");
        messages.addObject().put("role", "system").put("content", task.systemMessage());
        messages.addObject().put("role", "user").put("content", task.userMessage());
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(config.getApiUrl().replaceAll("/+$", "") + "/chat/completions"))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + config.getApiKey())
                    .timeout(Duration.ofSeconds(config.getTimeoutSec()))
                    .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)))
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new IllegalStateException(String.format("AI request failed with HTTP %d: %s",
                        response.statusCode(), response.body()));
            }
            JsonNode content = mapper.readTree(response.body()).path("choices").path(0).path("message").path("content");
            if (!content.isTextual()) {
                throw new IllegalStateException("AI response has no content: " + response.body());
            }
            return task.parse(content.asText());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("AI request interrupted.", ex);
        }
    }

    /**
     * Runs the task count times in parallel and completes with the results of the runs that
     * succeeded; it fails only when every run failed.
     */
    public <T> CompletableFuture<List<T>> executeSeveralAsync(LLMTask<T> task, int count) {
        List<CompletableFuture<T>> runs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            runs.add(CompletableFuture.supplyAsync(() -> execute(task), executor));
        }
        return CompletableFuture.allOf(runs.toArray(CompletableFuture[]::new)).handle((v, e) -> {
            List<T> results = new ArrayList<>();
            CompletionException failure = null;
            for (CompletableFuture<T> run : runs) {
                try {
                    results.add(run.join());
                } catch (CompletionException ex) {
                    logger.error("AI request failed.", ex.getCause());
                    failure = ex;
                }
            }
            if (results.isEmpty() && failure != null) {
                throw failure;
            }
            return results;
        });
    }
}
