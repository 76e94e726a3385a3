/*
 * Fetches operator coverage from the SMS Heartbeat API over HTTP GET and maps the JSON reply onto
 * the nested records. getOperatorsCoverage builds the /coverage URL, sendRequest performs the call
 * and returns the raw body, and the shared ObjectMapper turns that body into OperatorsCoverage.
 * The user and password come from Configuration and are supplied through an Authenticator.
 * Network, interruption and JSON failures are all logged and returned as an empty Optional, so
 * callers cannot tell an error apart from missing data.
 */
package upm.smsplatform.mobius.importer.utils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.smsplatform.mobius.importer.config.Configuration;

public class SmsHeartbeatApiClient {
    final Logger logger = LogManager.getLogger(this.getClass());
    final Configuration configuration;

    public record OperatorCovereageInfo (
        @JsonProperty("operator_id") int operatorId,
        @JsonProperty("operator_name") String operatorName,
        @JsonProperty("country_id") int countryId,
        @JsonProperty("country_name") String countryName,
        @JsonProperty("country_iso2") String countryIso2,
        @JsonProperty("available")  boolean available
    ) { }

    /**
     * dataCount is read from the payload as sent; it is not computed from the size of data.
     */
    public record OperatorsCoverage(
        @JsonProperty("data_count") int dataCount,
        @JsonProperty("data") List<OperatorCovereageInfo> data
    ) { }

    /**
     * The mapper is shared by all calls; a Jackson ObjectMapper can be reused across threads once
     * it is configured.
     */
    final ObjectMapper objectMapper = new ObjectMapper();

    public SmsHeartbeatApiClient(final Configuration configuration) {
        this.configuration = configuration;
    }

    Optional<String> sendRequest(final String url) {
        try {
            final HttpRequest.Builder request = HttpRequest.newBuilder()
                    .GET()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofMinutes(2));
            // Only the connect timeout comes from configuration, in seconds; the whole request is
            // still capped at 2 minutes by the request timeout.
            final HttpClient client = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(configuration.getSmsHeartbeatApiTimeoutSec()))
                .authenticator(new Authenticator() {
                    // HttpClient calls this only when the server sends an authentication
                    // challenge; the password is turned into a new char array each time.
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(configuration.getSmsHeartbeatApiUser(), configuration.getSmsHeartbeatApiPassword().toCharArray());
                    }
                })
                .build();
            final HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
            final String data = response.body();
            if (logger.isDebugEnabled()) {
                logger.debug("SMS Heartbeat API response code: {}, data:\n{}", response.statusCode(), data);
            }
            // The body is returned whatever the status code, so an error page is also parsed as
            // coverage; if it is not JSON, this ends as a logged JsonProcessingException.
            return Optional.of(data);
        } catch (InterruptedException | IOException ex) {
            logger.error(ex);
            return Optional.empty();
        }
    }

    public Optional<OperatorsCoverage> getOperatorsCoverage() {
        try {
            final String url = String.format("%s/coverage", configuration.getSmsHeartbeatApiUrl());
            if (logger.isDebugEnabled()) {
                logger.debug("Get : {}", url);
            }
            final Optional<String> data = sendRequest(url);
            if (data.isPresent()) {
                // The default mapper fails on malformed JSON, on mismatched types and on unknown
                // properties, and each of these leads to the logged error and an empty result.
                return Optional.of(objectMapper.readValue(data.get(), OperatorsCoverage.class));
            }
        } catch (JsonProcessingException ex) {
            logger.error("Operators coverage JSON error.", ex);
        }
        return Optional.empty();
    }
}
