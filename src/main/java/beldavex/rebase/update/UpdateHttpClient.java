/*
 * Client for the program's release API. It fetches the latest release, asks for a release's
 * download URL, downloads the file and checks its SHA-256. Each step needs the previous one's
 * result: the release id for the link, the link for the file, and the release's checksum for the
 * check. Lookups share one get that turns a 404 into null and any other non-2xx status into a
 * failed future, so "no release" can be told apart from an error.
 */
package beldavex.rebase.update;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import beldavex.rescreen.util.FileUtils;
import beldavex.rescreen.util.HttpUtils;

/** Talks to the release API: the latest release, its download link, the file, its checksum. */
public class UpdateHttpClient {
    private final HttpClient client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    private final Gson gson = new Gson();

    /** The latest release of the project on that channel and platform, or null when there is none. */
    public CompletableFuture<ReleaseInfo> fetchLatestRelease(String apiBaseUrl, String projectId, String channel, String platform) {
        // Each value is URL-encoded; for example, channel "beta 1" becomes beta+1.
        String url = apiBaseUrl + "/projects/" + encode(projectId) + "/releases/latest?channel=" + encode(channel) + "&platform=" + encode(platform);
        // A 404 yields a null body, which becomes a null release instead of a failure.
        return get(url).thenApply(body -> body == null ? null : gson.fromJson(body, ReleaseInfo.class));
    }

    public CompletableFuture<String> getDownloadUrl(String apiBaseUrl, String releaseId) {
        return get(apiBaseUrl + "/releases/" + encode(releaseId) + "/download").thenApply(body -> {
            // Here a null body from a 404 fails the future instead of passing through.
            if (body == null) throw new CompletionException(new IOException("No download for release " + releaseId));
            // The body must be a JSON object with a string url member.
            return JsonParser.parseString(body).getAsJsonObject().get("url").getAsString();
        });
    }

    public CompletableFuture<Path> downloadFile(String url, Path target, BiConsumer<Long, Long> progress) {
        return HttpUtils.downloadToFile(url, target, progress);
    }

    /** Whether the file's SHA-256 is the given hex checksum. */
    public boolean verifyChecksum(Path file, String checksum) {
        try {
            // A null checksum or an unreadable file counts as a mismatch. The expected value is
            // trimmed and compared ignoring case, so " AB12" matches ab12.
            return checksum != null && FileUtils.digestHex(file, "SHA-256").equalsIgnoreCase(checksum.trim());
        } catch (IOException e) {
            return false;
        }
    }

    /** The body of a 2xx answer; null for 404. */
    private CompletableFuture<String> get(String url) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Accept", "application/json").GET().build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            if (response.statusCode() == 404) return null;
            // Only the status and URL go into the error; the body is not included.
            if (response.statusCode() / 100 != 2) throw new CompletionException(new IOException("HTTP " + response.statusCode() + " from " + url));
            return response.body();
        });
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
