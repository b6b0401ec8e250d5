/*
 * Asynchronous HTTP GET helpers on one shared client: one buffers the whole body in memory, and
 * the other streams it to disk. Both complete the returned future exceptionally on any status but
 * 200. The file download writes a sibling ".part" file and moves it over the target only once the
 * body has been read in full.
 */
package beldavex.rescreen.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;

public final class HttpUtils {
    /**
     * One client is shared by both methods; it follows redirects except from HTTPS to HTTP and
     * gives up connecting after 15 seconds.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    private HttpUtils() {}

    /** The body of a GET; any status but 200 fails the future. */
    public static CompletableFuture<byte[]> downloadToMemory(String url) {
        return CLIENT.sendAsync(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofByteArray())
                .thenApply(response -> {
                    // Wrapped in CompletionException so the future fails with this IOException as
                    // its cause.
                    if (response.statusCode() != 200) throw new CompletionException(new IOException("HTTP " + response.statusCode() + " for " + url));
                    return response.body();
                });
    }

    /**
     * Streams a GET into target (through a ".part" file), reporting (downloaded, total) bytes; total
     * is -1 when the server does not say.
     */
    public static CompletableFuture<Path> downloadToFile(String url, Path target, BiConsumer<Long, Long> progress) {
        return CLIENT.sendAsync(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofInputStream())
                .thenApplyAsync(response -> {
                    Path partial = target.resolveSibling(target.getFileName() + ".part");
                    try (InputStream in = response.body()) {
                        // Checked inside the try so the body stream is still closed on a bad
                        // status.
                        if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode() + " for " + url);
                        // Total is -1 when Content-Length is missing.
                        long total = response.headers().firstValueAsLong("Content-Length").orElse(-1);
                        // Made absolute first so a bare file name still has a parent directory to
                        // create.
                        Files.createDirectories(target.toAbsolutePath().getParent());
                        try (OutputStream out = Files.newOutputStream(partial)) {
                            byte[] buffer = new byte[8192];
                            long done = 0;
                            for (int n; (n = in.read(buffer)) != -1; ) {
                                out.write(buffer, 0, n);
                                done += n;
                                if (progress != null) progress.accept(done, total);
                            }
                        }
                        // The existing target is replaced only after the full body is written, so
                        // it never holds a partial download from this code; the moved target path
                        // is the result.
                        return Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        // A failure to delete the partial file is ignored, so the original error
                        // is the one reported.
                        try { Files.deleteIfExists(partial); } catch (IOException ignored) {}
                        throw new CompletionException(e);
                    }
                });
    }
}
