/*
 * Sends task requests to an external NL service, with the base URL and bearer token taken from the
 * configuration. Both public methods build a URL carrying the user id and pass it to sendRequest,
 * which always issues a POST with a JSON content type. Failures are logged and never thrown, and
 * the response body is discarded, so callers get no signal of success.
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

public class NlApiClient {
    final Logger logger = LogManager.getLogger(this.getClass());
    private final Configuration configuration;

    public NlApiClient(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * A new HttpClient is built for each call, with a ten second connect timeout and a two minute
     * limit on the whole request. Only the status code is logged, and codes outside 2xx are not
     * treated as errors. A null body sends an empty POST.
     */
    void sendRequest(String url, String data) {
        try {
            var request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .header("Authorization", String.format("Bearer %s", configuration.getNlAuthBearer()))
                    .timeout(Duration.ofMinutes(2));
            if (data != null) {
                request.POST(HttpRequest.BodyPublishers.ofString(data));
            } else {
                request.POST(HttpRequest.BodyPublishers.noBody());
            }
            var client = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_1_1)
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .connectTimeout(Duration.ofSeconds(10))
                    .build();
            var response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
            if (logger.isDebugEnabled()) logger.debug("NL API response code: {}", response.statusCode());
        } catch (InterruptedException | IOException ex) {
            logger.error(ex);
        }
    }

    public void createFromPhoneBook(int userId, int nlProductId, int[] hashtagsIds, long minContactId, long maxContactId) {
        try {
            var url = String.format("%s/task/create_from_phone_book?user_id=%d", configuration.getNlApiUrl(), userId);
            if (logger.isDebugEnabled()) logger.debug("Start NL scrubbing: {}", url);
            var mapper = new ObjectMapper();
            // Map.of gives no fixed key order, so the order of JSON fields can vary. The int array
            // is written as a JSON array, and start is always true.
            var body = mapper.writeValueAsString(Map.of(
                "product_id", nlProductId,
                "hashtags_ids", hashtagsIds,
                "min_contact_id", minContactId,
                "max_contact_id", maxContactId,
                "start", true
            ));
            sendRequest(url, body);
        } catch (JsonProcessingException ex) {
            logger.error("Cannot send create from phonebook API request to NL.", ex);
        }
    }

   /**
    * POSTs with no body to the start endpoint of the given task.
    */
   public void startNlTask(int userId, int taskId) {
        var url = String.format("%s/task/%d/start?user_id=%d", configuration.getNlApiUrl(), taskId, userId);
        if (logger.isDebugEnabled()) logger.debug("Start NL task: {}", url);
        sendRequest(url, null);
    }
}
