// Stand-in for the maker's schema registry client (org.talend.transform.confluent.schema.registry), which can't be had; written from this project's callers.
package org.talend.transform.confluent.schema.registry;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/** Makes the {@link ConfluentServer} of a registry address and its credentials. */
public final class ConfluentServerFactory {

    private ConfluentServerFactory() {
    }

    /**
     * The server at host (a URL; "http://" is put first when it has no scheme). With an API key
     * the requests use basic authentication with key and secret; else, with an OAuth token, a
     * bearer token naming the identity pool and the registry's logical cluster when given.
     */
    public static ConfluentServer get(String host, String key, String secret, String oauthPoolId,
            String oauthClusterId, String oauthToken) {
        Map<String, String> headers = new LinkedHashMap<>();
        if (!isBlank(key)) {
            String credentials = key + ":" + (secret == null ? "" : secret);
            headers.put("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        } else if (!isBlank(oauthToken)) {
            headers.put("Authorization", "Bearer " + oauthToken);
            if (!isBlank(oauthClusterId)) {
                headers.put("target-sr-cluster", oauthClusterId);
            }
            if (!isBlank(oauthPoolId)) {
                headers.put("Confluent-Identity-Pool-Id", oauthPoolId);
            }
        }
        String url = host.trim();
        return new ConfluentServer(url.contains("://") ? url : "http://" + url, headers);
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
