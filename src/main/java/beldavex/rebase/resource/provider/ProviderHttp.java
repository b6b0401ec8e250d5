/*
 * Shared HTTP layer for the providers. get and post build a request, send adds the JSON Accept and
 * User-Agent headers plus any caller headers, and a 2xx reply body is parsed as JSON. One client,
 * following normal redirects with a 15 second connect timeout, serves every call.
 */
package beldavex.rebase.resource.provider;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** JSON requests of the providers; any status but 2xx fails the future. */
final class ProviderHttp {
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    private ProviderHttp() {}

    static CompletableFuture<JsonElement> get(String url, Map<String, String> headers) {
        return send(HttpRequest.newBuilder(URI.create(url)).GET(), headers);
    }

    static CompletableFuture<JsonElement> post(String url, JsonElement body, Map<String, String> headers) {
        return send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())), headers);
    }

    /**
     * Encodes a value for a URL query or path segment, turning spaces into '+'.
     */
    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** The member as a string, or null when it is missing or null. */
    static String string(JsonObject json, String key) {
        // A JSON null and a missing key both give null, so callers need no separate checks.
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static CompletableFuture<JsonElement> send(HttpRequest.Builder builder, Map<String, String> headers) {
        builder.header("Accept", "application/json").header("User-Agent", "Rebase/1.0");
        // Caller headers are added after the defaults, and header() appends rather than replaces,
        // so a repeated name sends both values.
        headers.forEach(builder::header);
        HttpRequest request = builder.build();
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            // Integer division keeps only the status class: 204 / 100 is 2 and passes, while 301 /
            // 100 is 3 and fails with the URI and body in the message.
            if (response.statusCode() / 100 != 2) {
                throw new CompletionException(new IOException("HTTP " + response.statusCode() + " from " + request.uri() + ": " + response.body()));
            }
            return JsonParser.parseString(response.body());
        });
    }
}
