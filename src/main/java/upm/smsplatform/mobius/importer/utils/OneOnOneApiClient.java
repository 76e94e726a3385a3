/*
 * Sends POST requests to the OneOnOne batch API, using a bearer token taken from Configuration.
 * Both public methods build a URL from the configured API base and the user id, then pass it to
 * sendRequest, which posts either a JSON body or an empty body. Failures from I/O, interruption
 * and JSON serialization are logged and swallowed, so callers get no signal of success or failure.
 * The response status is only logged, and only at debug level.
 */
package upm.smsplatform.mobius.importer.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.smsplatform.mobius.importer.config.Configuration;

public class OneOnOneApiClient {
    final Logger logger = LogManager.getLogger(this.getClass());
    private final Configuration configuration;

    public OneOnOneApiClient(final Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * A new HttpClient is built on each call (HTTP/1.1, redirects followed, 10-second connect
     * timeout), and the whole request is limited to 2 minutes. No response status is treated as an
     * error.
     */
    void sendRequest(final String url, final String data) {
        try {
            final HttpRequest.Builder request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .header("Authorization", String.format("Bearer %s", configuration.getOneOnOneAuthBearer()))
                    .timeout(Duration.ofMinutes(2));
            // A null body still produces a POST, with an empty body rather than a GET, which is
            // how startOneOnOneBatch calls it.
            if (data != null) {
                request.POST(HttpRequest.BodyPublishers.ofString(data));
            } else {
                request.POST(HttpRequest.BodyPublishers.noBody());
            }
            final HttpClient client = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(10))
                .build();
            final HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
            if (logger.isDebugEnabled()) {
                logger.debug("OneOnOne API response code: {}", response.statusCode());
            }
        } catch (InterruptedException | IOException ex) {
            logger.error(ex);
        }
    }

    public void createFromPhoneBook(final int userId, final int bookId, final long minContactId, final long maxContactId) {
        try {
            // With base "B" and userId 42 this gives "B/batch/create_from_phone_book?user_id=42";
            // the phone book and contact range go in the body instead.
            final String url = String.format("%s/batch/create_from_phone_book?user_id=%d", configuration.getOneOnOneApiUrl(), userId);
            if (logger.isDebugEnabled()) {
                logger.debug("Start OneOnOne scrubbing: {}", url);
            }
            final ObjectMapper mapper = new ObjectMapper();
            // Map.of fixes no key order, so the JSON has the four fields in any order, for example
            // {"phone_book_id":7,"min_contact_id":1,"max_contact_id":500,"start":true}.
            final String body = mapper.writeValueAsString(Map.of("phone_book_id", bookId, "min_contact_id", minContactId, "max_contact_id", maxContactId, "start", true));
            sendRequest(url, body);
        } catch (JsonProcessingException ex) {
            logger.error("Cannot send create from phonebook API request to OneOnOne.", ex);
        }
    }

    public void startOneOnOneBatch(final int userId, final int taskId) {
        // The task id goes in the path and the user id in the query, so taskId 5 and userId 42
        // give "B/batch/5/start?user_id=42".
        final String url = String.format("%s/batch/%d/start?user_id=%d", configuration.getOneOnOneApiUrl(), taskId, userId);
        if (logger.isDebugEnabled()) {
            logger.debug("Start OneOnOne batch: {}", url);
        }
        sendRequest(url, null);
    }
}
