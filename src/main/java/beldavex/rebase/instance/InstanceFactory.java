/*
 * Finds server builds through a remote JSON build API and puts the chosen build in an instance
 * directory as server.jar. Creating an instance makes its directory and resolves build info
 * through getBuildInfo, loadBuildInfo, requestBuildInfo and simpleHttpGet. The jar is then copied
 * from a shared jar cache, or downloaded (zip archives are unpacked) and copied into that cache.
 * After that a start script is written and a jar for the game version is copied from other local
 * instances. The list of server types is kept in a volatile map that is refreshed under a lock at
 * most every five minutes, and types found in per-version build listings are merged into it.
 * Progress goes either to a UI notification on the screen manager's thread or to "[Progress:N]"
 * lines in the instance logger.
 */
package beldavex.rebase.instance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import beldavex.rebase.Rebase;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.backend.feature.NetworkTransferFeature;
import beldavex.rebase.minecraft.GameVersion;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.util.Notification;

/**
 * Apart from the server-type cache this class holds no state; each public operation returns a
 * CompletableFuture whose blocking HTTP and file work runs on the default async executor of
 * CompletableFuture.
 */
public class InstanceFactory {

    /**
     * Keys are normalized type names from mapServerType. The map is replaced as a whole by an
     * immutable copy and is never changed in place. Empty means either nothing has loaded yet or
     * every load so far has failed, so the next snapshot call tries again.
     */
    private volatile Map<String, ServerTypeInfo> serverTypesCache = Collections.emptyMap();
    /**
     * currentTimeMillis value taken at the start of the last successful refresh; it is compared
     * against SERVER_TYPES_CACHE_TTL_MILLIS.
     */
    private volatile long serverTypesCacheLoadedAt;

    /**
     * Resolves build info first, and that call also writes the resolved software and build number
     * back onto the instance. For a non-LOCAL backend the backend's NetworkTransferFeature does
     * the transfer; for other backends the jar is fetched locally to resolveServerJarPath. Unlike
     * instance creation, neither path reads or fills the shared jar cache.
     */
    public CompletableFuture<Void> downloadMissingServerJar(Instance instance, Notification progressNotification) {
        return getBuildInfo(instance).thenComposeAsync(info -> {
            // apiType only feeds the error message, so it falls back to the instance's own type
            // when the lookup returned nothing.
            String apiType = info != null && info.serverType != null
                ? info.serverType
                : instance.getMcJarsServerType();

            // A missing or blank URL fails the future at once instead of starting a transfer.
            if (info == null || info.downloadUrl == null || info.downloadUrl.isBlank()) {
                return CompletableFuture.failedFuture(new IOException("Could not find a download URL for " + apiType + " " + instance.getVersionId()));
            }

            ServerBackend backend = instance.getBackend();

            // The comparison with LOCAL ignores case. A null backend or a null config takes the
            // local branch.
            if (backend != null && instance.getBackendConfig() != null && !"LOCAL".equalsIgnoreCase(instance.getBackendConfig().type)) {
                return backend.getFeature(NetworkTransferFeature.class)
                    .map(nt -> {
                        // The target is the instance path joined with its relative jar path, and
                        // the backend writes it on its own side.
                        Path remotePath = Path.of(instance.getPath(), instance.getServerJarPath());
                        return nt.downloadFile(info.downloadUrl, remotePath, (downloaded, total) -> {
                            // A total of zero or below means the length is unknown, so no
                            // percentage is shown.
                            if (progressNotification != null && total > 0) {
                                // Multiplying before dividing keeps integer precision, and using
                                // long keeps large files from overflowing: 25 MiB of 50 MiB gives
                                // 50.
                                int pct = (int) (downloaded * 100 / total);
                                // The notification is only touched on the screen manager's thread.
                                ScreenManager.getInstance().execute(() ->
                                    progressNotification.update().message("Downloading Server JAR...").description(pct + "%").commit()
                                );
                            }
                        });
                    }).orElse(CompletableFuture.failedFuture(new IOException("Network transfer not supported on backend")));
            } else {
                Path jarPath = instance.resolveServerJarPath();
                // thenApply(p -> null) drops the returned path so the result fits the Void
                // signature.
                return downloadServerBuild(info.downloadUrl, jarPath, progressNotification).thenApply(p -> null);
            }
        });
    }

    /**
     * Package-private. progressNotification is dereferenced at once, so it must be non-null here.
     * The directory is created and the template path set before any async work, so the path stays
     * set even if the later download fails.
     */
    CompletableFuture<Instance> createInstance(Instance template, Path instancesDir, Notification progressNotification) {
        progressNotification
                .update().message("Preparing To Create...").description("Buckle Up!")
                .type(Notification.Type.INFO).commit();

        final Path serverDir;
        try {
            // The template name is used as the directory name. An existing directory is reused,
            // and its server.jar will be replaced.
            serverDir = instancesDir.resolve(template.getName());
            if (!Files.exists(serverDir)) {
                Files.createDirectories(serverDir);
            }
            template.setPath(serverDir.toString());
        } catch (IOException e) {
            // Directory failures fail the future before any network request is made.
            return CompletableFuture.failedFuture(new RuntimeException("Failed to create server directory", e));
        }

        // The rest runs off the caller's thread, because getBuildInfo and the cache copy block.
        return getBuildInfo(template).thenComposeAsync(info -> {
            String apiType = info != null && info.serverType != null
                ? info.serverType
                : template.getMcJarsServerType();

            if (info == null || info.downloadUrl == null || info.downloadUrl.isBlank()) {
                return CompletableFuture.failedFuture(new IOException("Could not find a download URL for " + apiType + " " + template.getVersionId()));
            }

            Path serversCacheDir = Rebase.get().getCacheManager().getServersCacheDir();
            // A failure here is ignored; the exists check below then misses, and the later copy
            // into the cache fails silently, so the cache only ever helps and never blocks
            // creation.
            try { Files.createDirectories(serversCacheDir); } catch (IOException ignored) {}
            // For example type "paper", version "1.20.4" and build id "123" give
            // "paper_1.20.4_123.jar", so different builds of one version use separate cache
            // entries.
            String cacheFileName = buildCacheFileName(apiType, template.getVersionId(), info.serverVersion);
            Path cachedJar = serversCacheDir.resolve(cacheFileName);
            // A cache hit skips the download entirely and overwrites any server.jar already in the
            // directory.
            if (Files.exists(cachedJar)) {
                Path serverJarPath = serverDir.resolve("server.jar");
                try {
                    Files.copy(cachedJar, serverJarPath, StandardCopyOption.REPLACE_EXISTING);
                    return CompletableFuture.completedFuture(serverJarPath);
                } catch (IOException e) {
                    return CompletableFuture.failedFuture(e);
                }
            }

            Path jarPath = serverDir.resolve("server.jar");
            return downloadServerBuild(info.downloadUrl, jarPath, progressNotification)
                    .thenApply(serverJarPath -> {
                        // Copying into the cache is best effort; a failure still returns the
                        // downloaded jar.
                        try { Files.copy(serverJarPath, cachedJar, StandardCopyOption.REPLACE_EXISTING); } catch (IOException ignored) {}
                        return serverJarPath;
                    });
        }).thenCompose(downloadedPath ->
                InstanceRepairer.createStartScript(template).thenApply(ignored -> {
                    // Runs after the script exists and never fails the chain, because it ignores
                    // copy errors.
                    ensureMojangJarFromExistingServers(template, serverDir);
                    RebaseLogger.log("Server '" + template.getName() + "' setup process initiated successfully in " + serverDir.toAbsolutePath());
                    return template;
                })
        );
    }

    /**
     * Same flow as createInstance, but progress goes to the instance logger as "[Progress:N] text"
     * lines: 0 at start, 80 on a cache hit, the download percentage while fetching, and 100 at the
     * end.
     */
    CompletableFuture<Instance> createInstanceWithLogger(Instance template, Path instancesDir) {
        final Path serverDir;
        try {
            serverDir = instancesDir.resolve(template.getName());
            if (!Files.exists(serverDir)) {
                Files.createDirectories(serverDir);
            }
            template.setPath(serverDir.toString());
        } catch (IOException e) {
            return CompletableFuture.failedFuture(new RuntimeException("Failed to create server directory", e));
        }

        // The first progress line is written only after the directory exists and the path is set.
        template.getLogger().addLog("[Progress:0] Preparing to create server...");

        return getBuildInfo(template).thenComposeAsync(info -> {
            String apiType = info != null && info.serverType != null
                ? info.serverType
                : template.getMcJarsServerType();

            if (info == null || info.downloadUrl == null || info.downloadUrl.isBlank()) {
                return CompletableFuture.failedFuture(new IOException("Could not find a download URL for " + apiType + " " + template.getVersionId()));
            }

            Path serversCacheDir = Rebase.get().getCacheManager().getServersCacheDir();
            try { Files.createDirectories(serversCacheDir); } catch (IOException ignored) {}
            String cacheFileName = buildCacheFileName(apiType, template.getVersionId(), info.serverVersion);
            Path cachedJar = serversCacheDir.resolve(cacheFileName);
            if (Files.exists(cachedJar)) {
                Path serverJarPath = serverDir.resolve("server.jar");
                try {
                    Files.copy(cachedJar, serverJarPath, StandardCopyOption.REPLACE_EXISTING);
                    // A cache hit jumps straight to 80 because no download takes place.
                    template.getLogger().addLog("[Progress:80] Using cached server build");
                    return CompletableFuture.completedFuture(serverJarPath);
                } catch (IOException e) {
                    return CompletableFuture.failedFuture(e);
                }
            }

            Path jarPath = serverDir.resolve("server.jar");
            // This variant always names the result server.jar beside the given destination.
            return downloadServerBuildWithLogger(info.downloadUrl, jarPath, template)
                    .thenApply(serverJarPath -> {
                        try { Files.copy(serverJarPath, cachedJar, StandardCopyOption.REPLACE_EXISTING); } catch (IOException ignored) {}
                        return serverJarPath;
                    });
        }).thenCompose(downloadedPath -> 
                InstanceRepairer.createStartScript(template).thenApply(ignored -> {
                    ensureMojangJarFromExistingServers(template, serverDir);
                    template.getLogger().addLog("[Progress:100] Server setup complete");
                    RebaseLogger.log("Server '" + template.getName() + "' setup process initiated successfully in " + serverDir.toAbsolutePath());
                    return template;
                })
        );
    }

    /**
     * Streams the URL into a ".tmp" sibling, then either unpacks it or renames it to server.jar in
     * the destination's parent. A log line is written for every buffer read, so a large file
     * produces many lines.
     */
    private CompletableFuture<Path> downloadServerBuildWithLogger(String fileURL, Path destination, Instance template) {
        return CompletableFuture.supplyAsync(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(fileURL);
                connection = (HttpURLConnection) url.openConnection();
                // Timeouts are 15 s to connect and 30 s per read; a stalled read fails the
                // download.
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(30_000);
                connection.setRequestProperty("User-Agent", "Rebase/1.0");
                connection.setInstanceFollowRedirects(true);

                int responseCode = connection.getResponseCode();

                // Only HTTP 200 counts as success; any other code, including other 2xx codes,
                // fails.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Server returned HTTP " + responseCode);
                }

                // Returns -1 when the server sends no length, which switches the loop to the
                // unknown-size log line.
                long totalBytes = connection.getContentLengthLong();
                // For example server.jar becomes server.jar.tmp, so an interrupted transfer never
                // leaves a partial server.jar behind.
                Path tempDestination = destination.resolveSibling(destination.getFileName() + ".tmp");

                try (InputStream inputStream = connection.getInputStream()) {
                    try (FileOutputStream outputStream = new FileOutputStream(tempDestination.toFile())) {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        long downloadedBytes = 0;

                        long lastBytes = 0;
                        long lastTime = System.nanoTime();

                        // read returns up to 8192 bytes at a time and -1 at end of stream.
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                            downloadedBytes += bytesRead;

                            long now = System.nanoTime();
                            long deltaBytes = downloadedBytes - lastBytes;
                            // Converts nanoseconds to seconds.
                            double deltaSec = (now - lastTime) / 1_000_000_000.0;
                            // Speed covers only the last chunk: 8192 bytes in 0.5 ms is 0.0078125
                            // MiB / 0.0005 s, about 15.6 MB/s. A zero interval gives 0.
                            double speedMBs = deltaSec > 0 ? (deltaBytes / (1024.0 * 1024.0)) / deltaSec : 0.0;

                            lastBytes = downloadedBytes;
                            lastTime = now;

                            // Unknown length logs progress 0 on every chunk.
                            if (totalBytes > 0) {
                                int percentage = (int) ((downloadedBytes * 100) / totalBytes);
                                template.getLogger().addLog("[Progress:" + percentage + "] Downloading server... " + percentage + "% @ " + String.format("%.1f", speedMBs) + " MB/s");
                            } else {
                                template.getLogger().addLog("[Progress:0] Downloading server...");
                            }
                        }
                    }
                }

                // Zip detection uses only the URL suffix, compared in lower case.
                if (fileURL.toLowerCase().endsWith(".zip")) {
                    unzip(tempDestination, destination.getParent());
                    Files.delete(tempDestination);
                    // The archive is unpacked next to the destination, and the returned path is
                    // server.jar in that folder whether or not the archive held one.
                    return destination.getParent().resolve("server.jar");
                } else {
                    Path serverJarPath = destination.getParent().resolve("server.jar");
                    // The destination's own file name is ignored; the result is always server.jar.
                    Files.move(tempDestination, serverJarPath, StandardCopyOption.REPLACE_EXISTING);
                    return serverJarPath;
                }

            } catch (IOException e) {
                // The failure is logged at progress 0 before being rethrown, so the future
                // completes exceptionally.
                template.getLogger().addLog("[Progress:0] Failed to download server: " + e.getMessage());
                throw new CompletionException("Failed to download or process server file", e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });

    }

    /**
     * Null or blank gives VANILLA. Otherwise the name is trimmed, hyphens and spaces become
     * underscores, and it is upper-cased in the root locale, so "folia-dev" becomes FOLIA_DEV. Two
     * aliases are folded: "bungee" becomes BUNGEECORD and "craftbukkit" becomes SPIGOT. The output
     * maps to itself, so normalizing twice is harmless.
     */
    private String mapServerType(String internalName) {
        if (internalName == null || internalName.isBlank()) {
            return "VANILLA";
        }

        String upper = internalName.trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
        return switch (upper) {
            case "BUKKIT", "CRAFTBUKKIT" -> "SPIGOT";
            case "BUNGEE" -> "BUNGEECORD";
            default -> upper;
        };
    }

    /**
     * Completes with null when no build info came back.
     */
    public CompletableFuture<String> getDownloadURL(String serverType, String serverVersion) {
        return getBuildInfo(serverType, serverVersion).thenApply(info -> info != null ? info.downloadUrl : null);
    }

    /**
     * A null instance falls back to VANILLA and "latest". When info is found, it is written back
     * onto the instance, so a "latest" request pins the instance to the build id that was actually
     * resolved.
     */
    public CompletableFuture<BuildInfo> getBuildInfo(Instance instance) {
        String serverType = instance != null ? instance.getMcJarsServerType() : "VANILLA";
        String mcVersion = instance != null ? instance.getVersionId() : "latest";
        String buildNumber = instance != null ? instance.getServerBuildNumber() : null;

        return getBuildInfo(serverType, mcVersion, buildNumber).thenApply(info -> {
            if (instance != null && info != null) {
                instance.applyServerSoftware(info.serverType, info.categories, info.compatibility);
                instance.setServerBuildNumber(info.buildNumber);
            }
            return info;
        });
    }

    public CompletableFuture<BuildInfo> getBuildInfo(String serverType, String mcVersion) {
        return getBuildInfo(serverType, mcVersion, null);
    }

    /**
     * IOExceptions are wrapped in CompletionException. Runtime errors such as malformed JSON also
     * fail the future.
     */
    public CompletableFuture<BuildInfo> getBuildInfo(String serverType, String mcVersion, String buildNumber) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return loadBuildInfo(serverType, mcVersion, buildNumber);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Each cached type info becomes a public descriptor. An empty snapshot, for example after a
     * failed load, gives an empty map instead of an error.
     */
    public CompletableFuture<Map<String, ServerTypeDescriptor>> getServerTypes() {
        return CompletableFuture.supplyAsync(() -> {
            Map<String, ServerTypeInfo> snapshot = getServerTypesSnapshot();
            if (snapshot.isEmpty()) {
                return Map.of();
            }

            Map<String, ServerTypeDescriptor> result = new LinkedHashMap<>();
            for (Map.Entry<String, ServerTypeInfo> entry : snapshot.entrySet()) {
                ServerTypeInfo info = entry.getValue();
                result.put(entry.getKey(), new ServerTypeDescriptor(info.type(), info.categories(), info.compatibility()));
            }

            return Map.copyOf(result);
        });
    }

    /**
     * One GET on builds/<TYPE>. A response with an "error" field becomes an IOException. Each
     * object under "versions" becomes a descriptor: missing "supported" counts as true and missing
     * "builds" as 0, and the latest build's id and display name come from its "latest" object, if
     * there is one. Entries that are not objects are skipped.
     */
    public CompletableFuture<Map<String, ServerVersionDescriptor>> getServerVersions(String serverType) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String resolvedType = mapServerType(serverType);
                String jsonResponse = simpleHttpGet("https://mcjars.app/api/v1/builds/" + resolvedType);

                JsonObject responseJson = JsonParser.parseString(jsonResponse).getAsJsonObject();
                if (responseJson.has("error")) {
                    String errorMsg = responseJson.get("error").getAsString();
                    throw new IOException("mcjars.app error: " + errorMsg);
                }

                // A missing or non-object "versions" gives an empty result instead of an error.
                JsonObject versionsObject = responseJson.has("versions") && responseJson.get("versions").isJsonObject()
                    ? responseJson.getAsJsonObject("versions")
                    : new JsonObject();

                Map<String, ServerVersionDescriptor> versions = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> entry : versionsObject.entrySet()) {
                    if (!entry.getValue().isJsonObject()) {
                        continue;
                    }

                    JsonObject versionObject = entry.getValue().getAsJsonObject();
                    JsonObject latestObject = versionObject.has("latest") && versionObject.get("latest").isJsonObject()
                        ? versionObject.getAsJsonObject("latest")
                        : null;

                    versions.put(entry.getKey(), new ServerVersionDescriptor(
                        entry.getKey(),
                        readBoolean(versionObject, "supported", true),
                        readInt(versionObject, "builds", 0),
                        latestObject != null ? readBuildSelector(latestObject) : null,
                        latestObject != null ? readBuildDisplayName(latestObject) : null,
                        readString(versionObject, "created")
                    ));
                }

                return Map.copyOf(versions);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }

    /**
     * One GET on builds/<TYPE>/<version>; builds without an id are skipped, because the id is what
     * later selects a build. A missing "experimental" counts as false.
     */
    public CompletableFuture<List<ServerBuildDescriptor>> getServerBuilds(String serverType, String mcVersion) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String resolvedType = mapServerType(serverType);
                String jsonResponse = simpleHttpGet("https://mcjars.app/api/v1/builds/" + resolvedType + "/" + mcVersion);

                JsonObject responseJson = JsonParser.parseString(jsonResponse).getAsJsonObject();
                if (responseJson.has("error")) {
                    String errorMsg = responseJson.get("error").getAsString();
                    throw new IOException("mcjars.app error: " + errorMsg);
                }

                List<ServerBuildDescriptor> builds = new ArrayList<>();
                if (responseJson.has("builds") && responseJson.get("builds").isJsonArray()) {
                    for (JsonElement element : responseJson.getAsJsonArray("builds")) {
                        if (!element.isJsonObject()) {
                            continue;
                        }

                        JsonObject buildObject = element.getAsJsonObject();
                        String resolvedBuildNumber = readBuildSelector(buildObject);
                        if (resolvedBuildNumber == null || resolvedBuildNumber.isBlank()) {
                            continue;
                        }

                        builds.add(new ServerBuildDescriptor(
                            resolvedBuildNumber,
                            readBuildDisplayName(buildObject),
                            readDownloadUrl(buildObject),
                            readBoolean(buildObject, "experimental", false),
                            readString(buildObject, "created")
                        ));
                    }
                }

                return List.copyOf(builds);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Normalizes the type and build, then asks for that build. If a specific build fails with an
     * IOException (HTTP failure or an "error" field), it retries with the latest build; for
     * example a failing build "999" falls back to builds/PAPER/1.20.4/latest. Failures on "latest"
     * itself are rethrown.
     */
    private BuildInfo loadBuildInfo(String serverType, String mcVersion, String buildNumber) throws IOException {
        String resolvedType = mapServerType(serverType);
        String normalizedBuild = normalizeBuildSelector(buildNumber);

        try {
            return requestBuildInfo(resolvedType, mcVersion, normalizedBuild);
        } catch (IOException exception) {
            if (normalizedBuild != null) {
                return requestBuildInfo(resolvedType, mcVersion, null);
            }
            throw exception;
        }
    }

    /**
     * With no build id it asks for the latest build of a type and version; with an id it asks for
     * that build directly, and type and version are not part of that URL. A response without a
     * "build" object leaves downloadUrl null, which the callers turn into a failed future.
     */
    private BuildInfo requestBuildInfo(String resolvedType, String mcVersion, String buildNumber) throws IOException {
        String endpoint = buildNumber == null
            ? "https://mcjars.app/api/v1/builds/" + resolvedType + "/" + mcVersion + "/latest"
            : "https://mcjars.app/api/v1/build/" + buildNumber;

        String jsonResponse = simpleHttpGet(endpoint);
        JsonObject responseJson = JsonParser.parseString(jsonResponse).getAsJsonObject();
        if (responseJson.has("error")) {
            String errorMsg = responseJson.get("error").getAsString();
            throw new IOException("mcjars.app error: " + errorMsg);
        }

        BuildInfo info = new BuildInfo();
        info.serverType = resolvedType;

        // This can trigger a refresh of the type cache and its network calls. An unknown type
        // keeps the empty category and compatibility lists.
        ServerTypeInfo typeInfo = getServerTypesSnapshot().get(resolvedType);
        if (typeInfo != null) {
            info.categories = typeInfo.categories();
            info.compatibility = typeInfo.compatibility();
        }

        JsonObject buildObject = responseJson.has("build") && responseJson.get("build").isJsonObject()
            ? responseJson.getAsJsonObject("build")
            : null;

        if (buildObject != null) {
            info.downloadUrl = readDownloadUrl(buildObject);
            info.buildNumber = readBuildSelector(buildObject);
            info.buildDisplayName = readBuildDisplayName(buildObject);
            // serverVersion prefers the build id and falls back to "versionId". It is used later
            // to tell cache files apart.
            info.serverVersion = info.buildNumber != null && !info.buildNumber.isBlank() ? info.buildNumber : readString(buildObject, "versionId");
        }

        // As a last resort the requested game version is used, so serverVersion is never null or
        // blank afterwards.
        if (info.serverVersion == null || info.serverVersion.isBlank()) {
            info.serverVersion = mcVersion;
        }

        return info;
    }

    /**
     * Null, blank or any casing of "latest" (after trimming) becomes null, meaning the latest
     * build; anything else is trimmed, so " 42 " becomes "42".
     */
    private String normalizeBuildSelector(String buildNumber) {
        if (buildNumber == null || buildNumber.isBlank() || "latest".equalsIgnoreCase(buildNumber.trim())) {
            return null;
        }

        return buildNumber.trim();
    }

    /**
     * A jar URL wins over a zip URL. Blank values count as absent, so the result is a non-blank
     * URL or null.
     */
    private String readDownloadUrl(JsonObject buildObject) {
        String jarUrl = readString(buildObject, "jarUrl");
        if (jarUrl != null && !jarUrl.isBlank()) {
            return jarUrl;
        }

        String zipUrl = readString(buildObject, "zipUrl");
        return zipUrl != null && !zipUrl.isBlank() ? zipUrl : null;
    }

    /**
     * Absent keys and JSON null both give null; numbers and booleans come back as their text.
     */
    private String readString(JsonObject object, String key) {
        return object != null && key != null && object.has(key) && !object.get(key).isJsonNull()
            ? object.get(key).getAsString()
            : null;
    }

    /**
     * Falls back only when the key is absent or JSON null.
     */
    private boolean readBoolean(JsonObject object, String key, boolean fallback) {
        return object != null && key != null && object.has(key) && !object.get(key).isJsonNull()
            ? object.get(key).getAsBoolean()
            : fallback;
    }

    /**
     * Any conversion error, such as "abc", also gives the fallback instead of an exception.
     */
    private int readInt(JsonObject object, String key, int fallback) {
        if (object == null || key == null || !object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }

        try {
            return object.get(key).getAsInt();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Double-checked cache: a non-empty map younger than the TTL is returned without locking;
     * otherwise the age is checked again under the lock, so only one thread refreshes. A failed
     * refresh logs the error and returns the previous map (stale or empty) and leaves the
     * timestamp alone, so the next call retries. An empty parse result also leaves the cache
     * empty, which makes every call fetch again.
     */
    private Map<String, ServerTypeInfo> getServerTypesSnapshot() {
        long now = System.currentTimeMillis();
        Map<String, ServerTypeInfo> cached = serverTypesCache;
        // With a TTL of 300000 ms, a load at time T serves every call until T + 300000.
        if (!cached.isEmpty() && now - serverTypesCacheLoadedAt < SERVER_TYPES_CACHE_TTL_MILLIS) {
            return cached;
        }

        // The lock is held for the whole network fetch, so concurrent callers wait for it instead
        // of fetching in parallel.
        synchronized (this) {
            cached = serverTypesCache;
            if (!cached.isEmpty() && now - serverTypesCacheLoadedAt < SERVER_TYPES_CACHE_TTL_MILLIS) {
                return cached;
            }

            try {
                String jsonResponse = simpleHttpGet("https://mcjars.app/api/v1/types");

                JsonObject responseJson = JsonParser.parseString(jsonResponse).getAsJsonObject();
                JsonObject typesObject = responseJson.has("types") && responseJson.get("types").isJsonObject()
                    ? responseJson.getAsJsonObject("types")
                    : new JsonObject();

                Map<String, ServerTypeInfo> parsed = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> entry : typesObject.entrySet()) {
                    if (!entry.getValue().isJsonObject()) {
                        continue;
                    }

                    JsonObject typeObject = entry.getValue().getAsJsonObject();
                    // Keys are normalized, so names that map to the same type collapse into one
                    // entry and the later one wins.
                    String type = mapServerType(entry.getKey());
                    parsed.put(type, new ServerTypeInfo(
                        type,
                        readStringArray(typeObject.getAsJsonArray("categories")),
                        readStringArray(typeObject.getAsJsonArray("compatibility"))
                    ));
                }

                // Added before publishing, so readers never see a half-merged map.
                mergeLiveVersionBuildTypes(parsed);

                // The immutable copy is published before the timestamp is written.
                serverTypesCache = Map.copyOf(parsed);
                serverTypesCacheLoadedAt = now;
            } catch (Exception e) {
                RebaseLogger.log("Failed to load MCJars types: " + e.getMessage());
            }

            return serverTypesCache;
        }
    }

    /**
     * Adds types that appear in per-version build listings but not in the type list, each with
     * empty categories and compatibility. It walks up to 12 recent releases and stops after three
     * versions in a row add nothing; a failed fetch counts as adding nothing. Example: the first
     * version adds two types and the next three add none, so the loop stops after the fourth.
     */
    private void mergeLiveVersionBuildTypes(Map<String, ServerTypeInfo> parsed) {
        List<String> discoveryVersions = getServerTypeDiscoveryVersions();
        if (discoveryVersions.isEmpty()) {
            return;
        }

        int unchangedPasses = 0;
        for (String version : discoveryVersions) {
            int before = parsed.size();
            try {
                String jsonResponse = simpleHttpGet("https://mcjars.app/api/v1/version/" + version + "/builds");
                JsonObject responseJson = JsonParser.parseString(jsonResponse).getAsJsonObject();
                JsonObject buildsObject = responseJson.has("builds") && responseJson.get("builds").isJsonObject()
                    ? responseJson.getAsJsonObject("builds")
                    : new JsonObject();

                for (Map.Entry<String, JsonElement> entry : buildsObject.entrySet()) {
                    String normalizedType = mapServerType(entry.getKey());
                    // putIfAbsent keeps the richer entry from the type list.
                    parsed.putIfAbsent(normalizedType, new ServerTypeInfo(normalizedType, List.of(), List.of()));
                }
            } catch (Exception e) {
                RebaseLogger.log("Failed to load MCJars version builds for " + version + ": " + e.getMessage());
            }

            if (parsed.size() != before) {
                unchangedPasses = 0;
            } else if (++unchangedPasses >= 3) {
                break;
            }
        }
    }

    /**
     * Takes local release versions, newest first by the text form of their release time, removes
     * duplicate ids and keeps at most 12. Any exception gives an empty list, and the merge is then
     * skipped.
     */
    private List<String> getServerTypeDiscoveryVersions() {
        try {
            return Rebase.get().getLocalBaseVersions().stream()
                .filter(version -> version != null && "RELEASE".equalsIgnoreCase(version.getType()))
                .sorted((left, right) -> String.valueOf(right.getReleaseTime()).compareTo(String.valueOf(left.getReleaseTime())))
                .map(GameVersion::getId)
                .distinct()
                .limit(12)
                .toList();
        } catch (Exception e) {
            RebaseLogger.log("Failed to determine MCJars discovery versions: " + e.getMessage());
            return List.of();
        }
    }

    /**
     * The build's "id" is the selector stored on instances and sent to build/<id>.
     */
    private String readBuildSelector(JsonObject buildObject) {
        return readString(buildObject, "id");
    }

    /**
     * The display name falls back in order through "name", "projectVersionId", "buildNumber" and
     * finally the id; blank values count as absent.
     */
    private String readBuildDisplayName(JsonObject buildObject) {
        String name = readString(buildObject, "name");
        if (name != null && !name.isBlank()) {
            return name;
        }

        String projectVersionId = readString(buildObject, "projectVersionId");
        if (projectVersionId != null && !projectVersionId.isBlank()) {
            return projectVersionId;
        }

        String buildNumber = readString(buildObject, "buildNumber");
        return buildNumber != null && !buildNumber.isBlank() ? buildNumber : readBuildSelector(buildObject);
    }

    /**
     * Skips JSON null and blank entries and trims the rest; a missing or non-array element gives
     * an empty list.
     */
    private List<String> readStringArray(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            return List.of();
        }

        List<String> values = new ArrayList<>();
        for (JsonElement child : element.getAsJsonArray()) {
            if (child == null || child.isJsonNull()) {
                continue;
            }

            String value = child.getAsString();
            if (value != null && !value.isBlank()) {
                values.add(value.trim());
            }
        }

        return List.copyOf(values);
    }

    /**
     * The type is normalized and lower-cased, and serverVersion falls back to the game version.
     * Any character other than a letter, digit, underscore, hyphen or dot becomes an underscore:
     * ("Paper", "1.20 pre1", null) gives "paper_1.20_pre1_1.20_pre1.jar".
     */
    private String buildCacheFileName(String serverType, String mcVersion, String serverVersion) {
        String type = mapServerType(serverType).toLowerCase(Locale.ROOT);
        String ver = serverVersion != null && !serverVersion.isBlank() ? serverVersion : mcVersion;
        String name = type + "_" + mcVersion + "_" + ver + ".jar";
        return name.replaceAll("[^a-zA-Z0-9_\\-.]","_");
    }

    /**
     * Skipped for a null template, for proxy servers and for templates without plugin support. It
     * looks in each local instance's cache, cache/versions and cache/jars folders for three
     * file-name patterns of the game version. The first file found is copied into the new
     * instance's cache folder under the same name, and the method stops after the first copy that
     * succeeds. A copy failure moves on to the next candidate; if nothing is found, nothing
     * changes.
     */
    private void ensureMojangJarFromExistingServers(Instance template, Path serverDir) {
        if (template == null || template.isProxyServer() || !template.supportsPlugins()) {
            return;
        }

        String mcVersion = template.getVersionId();
        Path targetCacheDir = serverDir.resolve("cache");
        // If this fails, every copy below fails too and is ignored.
        try { Files.createDirectories(targetCacheDir); } catch (IOException ignored) {}

        List<String> candidateNames = new ArrayList<>();
        candidateNames.add("mojang_" + mcVersion + ".jar");
        candidateNames.add("minecraft_server." + mcVersion + ".jar");
        candidateNames.add("server-" + mcVersion + ".jar");

        List<Path> candidateSubdirs = new ArrayList<>();
        candidateSubdirs.add(Path.of("cache"));
        candidateSubdirs.add(Path.of("cache", "versions"));
        candidateSubdirs.add(Path.of("cache", "jars"));

        for (Instance inst : InstanceManager.getInstance().getLocalInstances()) {
            Path base = Path.of(inst.getPath());
            for (Path sub : candidateSubdirs) {
                Path dir = base.resolve(sub);
                if (!Files.isDirectory(dir)) continue;
                for (String name : candidateNames) {
                    Path candidate = dir.resolve(name);
                    if (Files.exists(candidate)) {
                        Path dest = targetCacheDir.resolve(candidate.getFileName().toString());
                        try {
                            Files.copy(candidate, dest, StandardCopyOption.REPLACE_EXISTING);
                            return;
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Mutable holder filled field by field in requestBuildInfo; the fields are package-private.
     * categories and compatibility start as empty lists.
     */
    public static class BuildInfo {
        String downloadUrl;
        String serverVersion;
        String serverType;
        String buildNumber;
        String buildDisplayName;
        List<String> categories = List.of();
        List<String> compatibility = List.of();
    }

    public record ServerTypeDescriptor(String type, List<String> categories, List<String> compatibility) {
    }

    /**
     * latestBuild is a build id accepted by getBuildInfo; builds is the count reported by the API,
     * or 0.
     */
    public record ServerVersionDescriptor(String version, boolean supported, int builds, String latestBuild, String latestBuildDisplayName, String created) {
    }

    /**
     * buildNumber holds the build id, not the number shown to users; displayName carries that.
     */
    public record ServerBuildDescriptor(String buildNumber, String displayName, String downloadUrl, boolean experimental, String created) {
    }

    /**
     * Cache entry kept per normalized type name.
     */
    private record ServerTypeInfo(String type, List<String> categories, List<String> compatibility) {
    }

    /**
     * Blocking GET that accepts any 2xx status. The body is read as UTF-8 and joined with "\n", so
     * line endings are normalized and a final newline is lost. Any other status logs and throws an
     * IOException with the code and the error body.
     */
    String simpleHttpGet(String urlString) throws IOException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setRequestProperty("User-Agent", "Rebase/1.0");
            connection.setRequestProperty("Accept", "application/json");
            connection.setInstanceFollowRedirects(true);

            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                // Problems reading the error body are ignored, leaving it empty, so the status
                // code is still reported.
                String errorBody = "";
                try (InputStream errorStream = connection.getErrorStream()) {
                    if (errorStream != null) {
                        try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(errorStream))) {
                            errorBody = errorReader.lines().collect(Collectors.joining("\n"));
                        }
                    }
                } catch (Exception ignored) {}
                RebaseLogger.log("HTTP GET failed for " + urlString + " with code: " + responseCode + ". Body: " + errorBody);
                throw new IOException("API request failed: HTTP " + responseCode + " (" + errorBody + ")");
            }

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                return reader.lines().collect(Collectors.joining("\n"));
            }

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Same transfer as downloadServerBuildWithLogger, but progress goes to an optional
     * notification: null is allowed and simply shows nothing. A non-zip file is moved to the given
     * destination instead of a fixed server.jar.
     */
    private CompletableFuture<Path> downloadServerBuild(String fileURL, Path destination, Notification progressNotification) {
        return CompletableFuture.supplyAsync(() -> {
            // Posted to the UI thread asynchronously, so it can run after the download has already
            // started.
            ScreenManager.getInstance().execute(() -> {
                if (progressNotification != null) {
                    progressNotification
                        .update().message("Downloading Server...").description("This Might Take Some Time...")
                        .type(Notification.Type.INFO).loading(true).autoSlideOut(false).commit();
                }
            });

            HttpURLConnection connection = null;

            try {
                URL url = new URL(fileURL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(30_000);
                connection.setRequestProperty("User-Agent", "Rebase/1.0");
                connection.setInstanceFollowRedirects(true);

                int responseCode = connection.getResponseCode();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Server returned HTTP " + responseCode);
                }

                long totalBytes = connection.getContentLengthLong();
                Path tempDestination = destination.resolveSibling(destination.getFileName() + ".tmp");

                try (InputStream inputStream = connection.getInputStream()) {
                    try (FileOutputStream outputStream = new FileOutputStream(tempDestination.toFile())) {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        long downloadedBytes = 0;

                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                            downloadedBytes += bytesRead;

                            if (totalBytes > 0 && progressNotification != null) {
                                int percentage = (int) ((downloadedBytes * 100) / totalBytes);
                                // One UI task is posted per chunk read while the size is known.
                                ScreenManager.getInstance().execute(() ->
                                    progressNotification.update().message("Downloading...").description(String.format("%d%%", percentage)).commit()
                                );
                            }
                        }
                    }
                }

                // A zip is unpacked into the destination's folder and reported as server.jar
                // there.
                if (fileURL.toLowerCase().endsWith(".zip")) {
                    unzip(tempDestination, destination.getParent());
                    Files.delete(tempDestination);
                    return destination.getParent().resolve("server.jar");
                } else {
                    Files.move(tempDestination, destination, StandardCopyOption.REPLACE_EXISTING);
                    return destination;
                }

            } catch (IOException e) {
                throw new CompletionException("Failed to download or process server file", e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Unpacks every entry into destDir, creating parent folders and overwriting existing files.
     * Files.copy reads only the current entry, because the stream reports end of data at each
     * entry boundary.
     */
    private void unzip(Path zipFilePath, Path destDir) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFilePath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                Path newPath = destDir.resolve(entry.getName()).normalize();
                // An entry such as "../other.jar" normalizes to a path outside destDir and stops
                // extraction with an IOException; files already written stay in place.
                if (!newPath.startsWith(destDir)) {
                    throw new IOException("Bad zip entry: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    Files.createDirectories(newPath);
                } else {
                    if (newPath.getParent() != null && !Files.exists(newPath.getParent())) {
                        Files.createDirectories(newPath.getParent());
                    }
                    Files.copy(zis, newPath, StandardCopyOption.REPLACE_EXISTING);
                }
                zis.closeEntry();
            }
        }
    }

    /**
     * 5 × 60 × 1000 = 300000 ms; being static, it is set before any instance method reads it.
     */
    private static final long SERVER_TYPES_CACHE_TTL_MILLIS = 5 * 60 * 1000L;
}
