// Stand-in for the maker's schema registry client (org.talend.transform.confluent.schema.registry), which can't be had; written from this project's callers.
package org.talend.transform.confluent.schema.registry;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A schema registry server reached over its REST API (JSON over HTTP): the base address and the
 * headers (authentication) sent with each request. Made by {@link ConfluentServerFactory}.
 */
public class ConfluentServer {

    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private final String _baseUrl;

    private final Map<String, String> _headers;

    private final HttpClient _client = HttpClient.newBuilder().connectTimeout(TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    ConfluentServer(String baseUrl, Map<String, String> headers) {
        _baseUrl = baseUrl.replaceAll("/+$", "");
        _headers = headers;
    }

    public String getBaseUrl() {
        return _baseUrl;
    }

    /**
     * The body of the answer to a GET of the path (e.g. "/subjects").
     *
     * @throws IOException when the server can't be reached or answers with an error
     */
    public String get(String path) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(_baseUrl + path)).timeout(TIMEOUT)
                .header("Accept", "application/vnd.schemaregistry.v1+json, application/json");
        _headers.forEach(request::header);
        HttpResponse<String> response;
        try {
            response = _client.send(request.GET().build(), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted: GET " + _baseUrl + path, e);
        }
        if (response.statusCode() / 100 != 2) {
            String message = response.body();
            try {
                message = new JSONObject(message).optString("message", message);
            } catch (JSONException e) {
                // not a JSON error body: keep the text
            }
            throw new IOException("GET " + _baseUrl + path + " failed (HTTP " + response.statusCode() + "): " + message);
        }
        return response.body();
    }
}
