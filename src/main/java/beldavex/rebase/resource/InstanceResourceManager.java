/*
 * Builds the list of add-on archives (mods, plugins, resource, shader and data packs) for a game
 * instance and keeps it in sync with later file changes. Local instances are scanned on disk, and
 * remote ones are indexed through the backend's ResourceIndexFeature. Both paths hash each archive
 * with SHA-1, reuse a persisted per-instance hash cache keyed by path, mtime and size, and ask the
 * online providers about hashes they have not resolved before. Each InstanceResource is then
 * filled from cached online project details, or else from the manifest inside the archive.
 * Enabling or disabling renames the file with a ".disabled" suffix and reports changes to
 * ResourceStateManager, while the nested VersionUtil turns version constraints into short display
 * text.
 */
package beldavex.rebase.resource;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import beldavex.rebase.Rebase;
import beldavex.rebase.backend.feature.ResourceIndexFeature;
import beldavex.rebase.cache.CacheManager;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rebase.resource.provider.OnlineResourceVersion;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.util.FileUtils;
import beldavex.rescreen.util.ImageUtils;

/**
 * One manager serves every instance, so all per-instance state lives in maps keyed by the instance
 * path. Most work runs in CompletableFuture tasks on the common pool, and several of those tasks
 * can touch the same maps and lists at the same time.
 */
public class InstanceResourceManager {
    /**
     * Instance path string to its resource list. getResources fills it, loadResource and
     * handleResourceRemoved patch it in place, and invalidateCache drops it so the next
     * getResources rescans.
     */
    private final Map<String, List<InstanceResource>> resourceCache = new ConcurrentHashMap<>();
    /**
     * A rename made by setEnabled stays recorded for this long. For example, a toggle at t=1000
     * suppresses a file event seen at t=2500 because 1000 is not below 2500-2000, but the entry is
     * pruned before an event at t=3500.
     */
    private static final long TOGGLE_IGNORE_DURATION_MS = 2000;
    /**
     * Absolute path string to the time setEnabled renamed from or to it. loadResource checks it to
     * drop the watcher event caused by that rename, and removes the entry the first time it
     * matches.
     */
    private final Map<String, Long> recentToggleOperations = new ConcurrentHashMap<>();

    /**
     * Instance directory to its hash cache. Local caches are keyed by instance-relative paths with
     * forward slashes, and remote caches by the full remote path. Each map is loaded once from
     * getCachePath and then kept in memory.
     */
    private final Map<Path, Map<String, HashCacheEntry>> hashCaches = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    /**
     * Loaded once and shared as the starting icon of every resource, until a provider icon or an
     * image inside the archive replaces it.
     */
    private final BufferedImage defaultIcon;

    private final ResourceMetadataManager metadataManager;
    private final ResourceStateManager stateManager;
    private final CacheManager cacheManager;
    private final List<IResourceProvider> resourceProviders;

    // Shell script that writes a JSON index of an instance's resource files (path, type, hash, size, mtime, enabled).
    private static final String INDEX_SCRIPT = "#!/usr/bin/env bash\nset -euo pipefail\nINSTANCE_DIR=\"${1:-}\"\nOUT_PATH=\"${2:-}\"\nif [[ -z \"$INSTANCE_DIR\" || -z \"$OUT_PATH\" ]]; then echo \"Usage: $0 <instance_dir> <out_path>\" >&2; exit 1; fi\nmkdir -p \"$(dirname \"$OUT_PATH\")\"\nTMP=\"${OUT_PATH}.tmp\"\njson_escape() { local s=\"$1\"; s=\"${s//\\\\/\\\\\\\\}\"; s=\"${s//\\\"/\\\\\\\"}\"; s=\"${s//$'\\n'/ }\"; printf '%s' \"$s\"; }\nif command -v sha1sum >/dev/null 2>&1; then HASHER=sha1sum; elif command -v shasum >/dev/null 2>&1; then HASHER=\"shasum -a 1\"; else HASHER=\"\"; fi\nprintf '{\"generatedAt\":%s,\"instancePath\":\"%s\",\"resources\":[' \"$(date +%s)\" \"$(json_escape \"$INSTANCE_DIR\")\" > \"$TMP\"\nFIRST=1\ndeclare -a ARR=(\"mods:MOD\" \"plugins:PLUGIN\" \"resourcepacks:RESOURCE_PACK\" \"shaderpacks:SHADER_PACK\" \"datapacks:DATA_PACK\")\nfor entry in \"${ARR[@]}\"; do IFS=':' read -r rel type <<< \"$entry\"; d=\"$INSTANCE_DIR/$rel\"; if [[ -d \"$d\" ]]; then while IFS= read -r -d '' f; do name=\"$(basename \"$f\")\"; enabled=1; [[ \"$name\" == *.disabled ]] && enabled=0; size=$(stat -c %s \"$f\" 2>/dev/null || stat -f %z \"$f\" 2>/dev/null || echo 0); mtime=$(stat -c %Y \"$f\" 2>/dev/null || stat -f %m \"$f\" 2>/dev/null || echo 0); h=\"\"; if [[ -n \"$HASHER\" ]]; then h=$($HASHER \"$f\" | awk '{print $1}'); fi; pf=\"$(json_escape \"$f\")\"; nm=\"$(json_escape \"$name\")\"; obj=\"{\\\"path\\\":\\\"$pf\\\",\\\"type\\\":\\\"$type\\\",\\\"fileName\\\":\\\"$nm\\\",\\\"hash\\\":\\\"$h\\\",\\\"size\\\":$size,\\\"mtime\\\":$mtime,\\\"enabled\\\":$enabled}\"; if [[ $FIRST -eq 1 ]]; then printf '%s' \"$obj\" >> \"$TMP\"; FIRST=0; else printf ',%s' \"$obj\" >> \"$TMP\"; fi; done < <(find \"$d\" -maxdepth 1 -type f \\( -name \"*.jar\" -o -name \"*.zip\" -o -name \"*.disabled\" \\) -print0 2>/dev/null); fi; done\nprintf ']}' >> \"$TMP\"\nsync\nmv \"$TMP\" \"$OUT_PATH\"\n";

    /**
     * Picks where an instance's hash cache is stored. A null backend config counts as local, and a
     * config whose type is null counts as remote and is named "remote".
     */
    private Path getCachePath(Instance instance) {
        boolean isRemote = instance.getBackendConfig() != null && !"LOCAL".equalsIgnoreCase(instance.getBackendConfig().type);
        if (isRemote) {
            String backendType = instance.getBackendConfig().type == null ? "remote" : instance.getBackendConfig().type.toLowerCase(Locale.ROOT);
            Map<String, String> credentials = instance.getBackendConfig().credentials != null
                    ? instance.getBackendConfig().credentials
                    : Collections.emptyMap();
            // The host falls back to the "identifier" credential and then to "unknown", so a
            // remote backend without credentials still gets a stable file name.
            String host = credentials.getOrDefault("host", credentials.getOrDefault("identifier", "unknown"));
            String safeHost = host.replaceAll("[^a-zA-Z0-9._-]", "_");
            String safeInstanceId = instance.getInstanceId().replaceAll("[^a-zA-Z0-9._-]", "_");
            // Characters outside [a-zA-Z0-9._-] become "_". For example, type "SFTP", host "my
            // host" and instance id "a/b" give resource-hashes/sftp_my_host_a_b.json.
            return cacheManager.getCacheDir().resolve("resource-hashes").resolve(backendType + "_" + safeHost + "_" + safeInstanceId + ".json");
        }
        // Local caches sit inside the instance folder, so they stay with the files they describe.
        return Path.of(instance.getPath()).resolve(".meta").resolve("hashes.json");
    }

    /**
     * One scanned file before it becomes an InstanceResource. The hash is null when reading the
     * file for hashing failed.
     */
    private record ResourceFile(Path path, ResourceType type, String fileName, boolean enabled, String hash) {}

    /**
     * One hash cache record. A stored hash is reused only while the file's mtime in milliseconds
     * and its size in bytes still match these values.
     */
    private static class HashCacheEntry {
        long lastModified;
        long size;
        String hash;

        /**
         * No-argument constructor, used when Gson builds entries from the JSON cache file.
         */
        private HashCacheEntry() {}

        private HashCacheEntry(long lastModified, long size, String hash) {
            this.lastModified = lastModified;
            this.size = size;
            this.hash = hash;
        }
    }

    public InstanceResourceManager(
            ResourceMetadataManager metadataManager,
            CacheManager cacheManager,
            List<IResourceProvider> resourceProviders,
            ResourceStateManager stateManager) {

        this.metadataManager = metadataManager;
        this.cacheManager = cacheManager;
        this.resourceProviders = resourceProviders;
        this.stateManager = stateManager;
        this.defaultIcon = ImageUtils.loadIcon("missing.png");
    }

    /**
     * Local scan: hashes every archive in the instance's resource directories, resolves unseen
     * hashes online, then builds the resources. It blocks until the provider lookups finish, so it
     * runs inside getResources' async task.
     */
    private List<InstanceResource> discoverResources(Instance instance) {
        Path instanceDir = Path.of(instance.getPath());
        // The cache file is read only the first time this directory is scanned. Later scans reuse
        // and update the same in-memory map.
        Map<String, HashCacheEntry> cache = hashCaches.computeIfAbsent(instanceDir, k -> loadHashCache(instance));
        // The scan lambdas cannot assign a local boolean, so a shared holder records that at least
        // one hash was recomputed.
        AtomicReference<Boolean> cacheDirtyRef = new AtomicReference<>(false);

        List<ResourceFile> resourceFiles = new ArrayList<>();
        for (String relativeDir : ResourceDirectoryResolver.getResourceDirectories(instance)) {
            ResourceType type = resolveResourceTypeFromDirectory(relativeDir);
            resourceFiles.addAll(scanDirectory(instanceDir.resolve(relativeDir), type, cache, instanceDir, cacheDirtyRef));
        }

        // The cache file is rewritten only when a scan added or changed an entry, so an unchanged
        // instance causes no disk write.
        if (cacheDirtyRef.get()) {
            saveHashCache(instance, cache);
        }

        // Skips files without a hash, duplicate copies of the same archive, and hashes that were
        // already resolved or that an earlier complete lookup marked unknown.
        List<String> hashesToLookup = resourceFiles.stream()
                .map(ResourceFile::hash)
                .filter(Objects::nonNull)
                .distinct()
                .filter(hash -> metadataManager.get(hash) == null && !metadataManager.isUnknown(hash))
                .collect(Collectors.toList());

        if (!hashesToLookup.isEmpty()) {
            // The join has to finish before building, because buildInstanceResource reads the
            // metadata that fetchMissingMetadata stores.
            fetchMissingMetadata(hashesToLookup).join();
        }

        // Building opens each archive, so it runs in parallel. The collected list keeps the scan
        // order.
        return resourceFiles.parallelStream()
                .map(this::buildInstanceResource)
                .collect(Collectors.toList());
    }

    /**
     * Returns a mutable concurrent map even when the file is missing, empty or unreadable. Gson
     * yields null for an empty file, and parse errors are only logged, so a broken cache simply
     * causes rehashing.
     */
    private Map<String, HashCacheEntry> loadHashCache(Instance instance) {
        Path cacheFile = getCachePath(instance);

        if (Files.exists(cacheFile)) {
            try (FileReader reader = new FileReader(cacheFile.toFile())) {
                TypeToken<?> typeToken = TypeToken.getParameterized(Map.class, String.class, HashCacheEntry.class);
                Map<String, HashCacheEntry> loaded = gson.fromJson(reader, typeToken.getType());
                // Copied into a ConcurrentHashMap because scans, file events and remote indexing
                // share this map and may update it from different threads.
                return new ConcurrentHashMap<>(loaded != null ? loaded : Collections.emptyMap());
            } catch (Exception e) {
                RebaseLogger.log("Could not load hash cache for " + instance.getName() + ": " + e.getMessage());
            }
        }

        return new ConcurrentHashMap<>();
    }

    /**
     * Serialises the whole map for the instance and replaces the file. An I/O failure is only
     * logged, so callers carry on and the hashes are recomputed on a later run.
     */
    private void saveHashCache(Instance instance, Map<String, HashCacheEntry> cache) {
        Path cacheFile = getCachePath(instance);

        try {
            Files.createDirectories(cacheFile.getParent());
            try (FileWriter writer = new FileWriter(cacheFile.toFile())) {
                gson.toJson(cache, writer);
            }
        } catch (IOException e) {
            RebaseLogger.log("Could not save hash cache for " + instance.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Entry point for listing an instance's resources. notifyLoadStarted always fires first, and
     * exactly one of notifyLoadCompleted or notifyLoadFailed follows once the future settles.
     */
    public CompletableFuture<List<InstanceResource>> getResources(Instance instance) {
        stateManager.notifyLoadStarted(instance);

        boolean isRemote = instance.getBackendConfig() != null && !"LOCAL".equalsIgnoreCase(instance.getBackendConfig().type);
        if (isRemote) {
            // Remote instances are re-indexed on every call. The index task stores its result in
            // resourceCache but does not read it.
            return getResourcesRemote(instance).whenComplete((res, ex) -> {
                if (ex != null) stateManager.notifyLoadFailed(instance);
                else stateManager.notifyLoadCompleted(instance, res);
            });
        }

        // Local loading runs on the common pool. Its exception is rethrown after the failure
        // notice so that the returned future fails too.
        return CompletableFuture.supplyAsync(() -> {
            try {
                String instancePathStr = instance.getPath();
                // A cache hit returns the same live list without rescanning. Call invalidateCache
                // first to force a rescan.
                if (resourceCache.containsKey(instancePathStr)) {
                    var cached = resourceCache.get(instancePathStr);
                    stateManager.notifyLoadCompleted(instance, cached);
                    return cached;
                }
                // Copy-on-write, since file events add to and remove from the cached list from
                // parallel tasks while readers iterate it.
                var resources = new CopyOnWriteArrayList<>(discoverResources(instance));
                resourceCache.put(instancePathStr, resources);
                stateManager.notifyLoadCompleted(instance, resources);
                return resources;
            } catch (Exception e) {
                stateManager.notifyLoadFailed(instance);
                throw e;
            }
        });
    }

    /**
     * Never scans and never blocks on the network. It only returns what is already known, or an
     * empty immutable list.
     */
    public List<InstanceResource> getCachedResourcesSync(Instance instance) {
        if (instance == null) return List.of();

        boolean isRemote = instance.getBackendConfig() != null && !"LOCAL".equalsIgnoreCase(instance.getBackendConfig().type);
        if (!isRemote) {
            final String k = instance.getPath();
            if (resourceCache.containsKey(k)) {
                return resourceCache.get(k);
            }
            return List.of();
        }

        try {
            // Reads an index file named host_instanceId.json from the local cache, when one
            // exists. Any error on this path, including a missing host credential, is swallowed,
            // and the in-memory list is used instead.
            Path localCacheDir = cacheManager.getCacheDir().resolve("remote-index");
            Files.createDirectories(localCacheDir);
            String hostName = instance.getBackendConfig().credentials.get("host");
            Path localIndex = localCacheDir.resolve(hostName + "_" + instance.getInstanceId() + ".json");

            if (Files.exists(localIndex)) {
                RemoteIndex idx = readRemoteIndex(localIndex);
                return mapRemoteIndexToResources(idx);
            }
        } catch (Exception ignored) {}

        final String key = instance.getPath();
        if (resourceCache.containsKey(key)) return resourceCache.get(key);
        return List.of();
    }

    /**
     * The next getResources call rescans the instance. The hash cache is kept, so unchanged files
     * are not rehashed.
     */
    public void invalidateCache(Instance instance) {
        resourceCache.remove(instance.getPath());
    }

    /**
     * The match is case-sensitive, so "A.JAR" is ignored here. The remote indexer lower-cases
     * names before calling this.
     */
    private static boolean isResourceFileName(String fileName) {
        return fileName.endsWith(".jar") || fileName.endsWith(".zip") || fileName.endsWith(".disabled");
    }

    /**
     * Picks the type from the first directory segment that matches, in the order listed. A segment
     * needs a slash on both sides, so "/x/resourcepacks/a.zip" becomes RESOURCE_PACK, and a path
     * with no match defaults to MOD.
     */
    private ResourceType detectType(Path path, Instance instance) {
        String normalizedPath = path.toString().replace('\\', '/');

        if (normalizedPath.contains("/mods/")) return ResourceType.MOD;
        if (normalizedPath.contains("/plugins/")) return ResourceType.PLUGIN;
        if (normalizedPath.contains("/resourcepacks/")) return ResourceType.RESOURCE_PACK;
        if (normalizedPath.contains("/shaderpacks/")) return ResourceType.SHADER_PACK;
        if (normalizedPath.contains("/datapacks/")) return ResourceType.DATA_PACK;

        return ResourceType.MOD;
    }

    /**
     * Handles a file-created or file-changed event. It returns a null result for directories,
     * non-archive names, and renames that setEnabled just made.
     */
    public CompletableFuture<InstanceResource> loadResource(Instance instance, Path path) {
        if (Files.isDirectory(path)) return CompletableFuture.completedFuture(null);
        String fileName = path.getFileName().toString();
        if (!isResourceFileName(fileName)) return CompletableFuture.completedFuture(null);

        long now = System.currentTimeMillis();
        // Expired entries are dropped first, so a match below is always a rename from the last two
        // seconds.
        recentToggleOperations.entrySet().removeIf(e -> e.getValue() < now - TOGGLE_IGNORE_DURATION_MS);
        String pathKey = path.toAbsolutePath().toString();
        // An entry suppresses one event only. Removing it lets a real later change to the same
        // path through.
        if (recentToggleOperations.containsKey(pathKey)) {
            recentToggleOperations.remove(pathKey);
            return CompletableFuture.completedFuture(null);
        }

        return CompletableFuture.supplyAsync(() -> {
            ResourceType type = detectType(path, instance);
            boolean enabled = !fileName.endsWith(".disabled");
            String hash = null;
            // Hashing reads the whole file and bypasses the hash cache. On failure the hash stays
            // null and the resource is built from its archive manifest alone.
            try { hash = FileUtils.calculateSHA1(path); } catch (IOException ignored) {}
            ResourceFile rf = new ResourceFile(path, type, fileName, enabled, hash);
            InstanceResource resource = buildInstanceResource(rf);

            final String k = instance.getPath();
            // Only a loaded list is patched. Before the first getResources there is no list, and
            // the later full scan will pick the file up. Matching is by exact file name, so an
            // existing entry with that name is replaced instead of duplicated.
            var list = resourceCache.get(k);
            if (list != null) {
                list.removeIf(r -> r.getFileName().equals(fileName));
                list.add(resource);
            }

            stateManager.notifyAdded(instance, resource);
            return resource;
        });
    }

    /**
     * Toggles a local file by adding or removing the ".disabled" suffix. If the file is already in
     * the requested state, the future completes without renaming anything.
     */
    public CompletableFuture<Void> setEnabled(InstanceResource resource, boolean enabled) {
        return CompletableFuture.runAsync(() -> {
            Path path = resource.getPath();
            String fileName = path.getFileName().toString();
            String newFileName;

            if (enabled) {
                if (!fileName.endsWith(".disabled")) return;
                // For example, "foo.jar.disabled" becomes "foo.jar", and disabling "foo.jar" gives
                // "foo.jar.disabled".
                newFileName = fileName.substring(0, fileName.length() - ".disabled".length());
            } else {
                if (fileName.endsWith(".disabled")) return;
                newFileName = fileName + ".disabled";
            }

            try {
                Path newPath = path.resolveSibling(newFileName);
                long now = System.currentTimeMillis();
                // Both paths are recorded before the move, so the delete and create events the
                // rename triggers are ignored by loadResource instead of re-adding the resource.
                recentToggleOperations.put(path.toAbsolutePath().toString(), now);
                recentToggleOperations.put(newPath.toAbsolutePath().toString(), now);

                // REPLACE_EXISTING lets the rename overwrite a sibling file that already has the
                // target name.
                Files.move(path, newPath, StandardCopyOption.REPLACE_EXISTING);
                // The resource object is updated in place only after the move succeeds, so on
                // failure it still describes the file on disk.
                resource.setEnabled(enabled);
                resource.setPath(newPath);
            } catch (IOException e) {
                RebaseLogger.log("Failed to change resource state: " + path);
                // Wrapping the exception makes the returned future complete exceptionally with the
                // I/O error as its cause.
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Instance-aware toggle. Remote instances rename through the backend file system, local ones
     * delegate to setEnabled(resource, enabled), and a successful change ends with notifyModified.
     */
    public CompletableFuture<Void> setEnabled(Instance instance, InstanceResource resource, boolean enabled) {
        boolean isRemote = instance.getBackendConfig() != null && !"LOCAL".equalsIgnoreCase(instance.getBackendConfig().type);

        if (isRemote) {
            return CompletableFuture.runAsync(() -> {
                try {
                    // Backslashes are turned into slashes first, so the suffix check and the new
                    // name use the same separators that the remote index stores.
                    String src = resource.getPath().toString().replace('\\', '/');
                    String dest;

                    if (enabled) {
                        if (!src.endsWith(".disabled")) return;
                        dest = src.substring(0, src.length() - ".disabled".length());
                    } else {
                        if (src.endsWith(".disabled")) return;
                        dest = src + ".disabled";
                    }

                    Path pSrc = Path.of(src);
                    Path pDest = Path.of(dest);

                    long now = System.currentTimeMillis();
                    recentToggleOperations.put(pSrc.toAbsolutePath().toString(), now);
                    recentToggleOperations.put(pDest.toAbsolutePath().toString(), now);

                    // Blocks this worker until the remote rename finishes. A failure reaches the
                    // catch below and fails the returned future.
                    instance.getBackend().getFileSystem().rename(pSrc, pDest).join();

                    resource.setEnabled(enabled);
                    resource.setPath(pDest);
                    
                    stateManager.notifyModified(instance, resource);
                } catch (Exception e) {
                    RebaseLogger.log("Failed to change resource state: " + resource.getPath());
                    throw new CompletionException(e);
                }
            });
        }

        // thenRun is skipped when the rename future fails, so notifyModified fires only after a
        // successful or no-op toggle.
        return setEnabled(resource, enabled).thenRun(() -> stateManager.notifyModified(instance, resource));
    }

    /**
     * Forgets a resource after its file is gone. It removes the entry from the cached list by file
     * name and drops its hash cache entry, so a new file at that path is hashed fresh.
     */
    public void handleResourceRemoved(Instance instance, InstanceResource resource) {
        final String k = instance.getPath();
        var list = resourceCache.get(k);
        if (list != null) list.removeIf(r -> r.getFileName().equals(resource.getFileName()));

        var cache = hashCaches.get(Path.of(instance.getPath()));
        if (cache != null) {
            Path instanceRoot = Path.of(instance.getPath());
            Path resourcePath = resource.getPath();
            String normalizedResourcePath = resourcePath.toString().replace('\\', '/');
            String relativePath;
            try {
                // relativize throws when one path is absolute and the other is not. In that case
                // the full normalised path is used as the key.
                relativePath = instanceRoot.relativize(resourcePath).toString().replace('\\', '/');
            } catch (Exception ignored) {
                relativePath = normalizedResourcePath;
            }

            // Both key forms are tried, because local caches store relative paths and remote
            // caches store full remote paths. The file is rewritten only if one of them was
            // present.
            boolean removed = cache.remove(relativePath) != null;
            removed = cache.remove(normalizedResourcePath) != null || removed;
            if (removed) {
                saveHashCache(instance, cache);
            }
        }
    }

    /**
     * The cleanup and the removal notice run only after the deletion succeeds. A failed deletion
     * leaves the caches and listeners untouched.
     */
    public CompletableFuture<Void> delete(Instance instance, InstanceResource resource) {
        return deleteInternal(instance, resource)
                .thenRun(() -> {
                    handleResourceRemoved(instance, resource);
                    stateManager.notifyRemoved(instance, resource);
                });
    }

    /**
     * Passes the local path to FileUtils.trashFiles on the common pool, without touching any cache
     * or sending any notice.
     */
    public CompletableFuture<Void> delete(InstanceResource resource) {
        return CompletableFuture.runAsync(() -> {
            FileUtils.trashFiles(resource.getPath());
        });
    }

    /**
     * Chooses the local or the remote deletion. A remote failure is logged and rethrown, so
     * delete() skips its cleanup.
     */
    private CompletableFuture<Void> deleteInternal(Instance instance, InstanceResource resource) {
        boolean isRemote = instance.getBackendConfig() != null && !"LOCAL".equalsIgnoreCase(instance.getBackendConfig().type);
        if (!isRemote) {
            return delete(resource);
        }

        return CompletableFuture.runAsync(() -> {
            try {
                instance.getBackend().getFileSystem().delete(List.of(resource.getPath())).join();
            } catch (Exception e) {
                RebaseLogger.log("Failed to delete resource " + resource.getPath() + ": " + e.getMessage());
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Requires the backend to offer ResourceIndexFeature. Any failure here, including connect(),
     * is returned as a failed future, so the caller's load-failed notice runs.
     */
    private CompletableFuture<List<InstanceResource>> getResourcesRemote(Instance instance) {
        try {
            var backend = instance.getBackend();
            backend.connect();
            var indexFeature = backend.getFeature(ResourceIndexFeature.class);
            if (indexFeature.isEmpty()) {
                throw new IOException("Remote backend does not provide ResourceIndexFeature: " + backend.getClass().getName());
            }

            // The log prefix is the backend's simple class name in square brackets, which lets log
            // lines from different backends be told apart.
            return getResourcesViaIndexFeature(instance, indexFeature.get(), "[" + backend.getClass().getSimpleName() + "]");
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Asks every provider in parallel which hashes it knows. Known hashes leave the shared
     * remaining set, and details for their projects are fetched in sequential batches of 5. Hashes
     * no provider claimed are stored as unknown so they are not looked up again, unless a provider
     * failed, since it may have known them.
     */
    private CompletableFuture<Void> fetchMissingMetadata(List<String> hashesToLookup) {
        // Set when any provider's chain fails. The unknown-hash step at the end then stays off for
        // this round.
        AtomicReference<Boolean> lookupFailed = new AtomicReference<>(false);
        Set<String> remainingHashes = ConcurrentHashMap.newKeySet();
        remainingHashes.addAll(hashesToLookup);
        Map<String, ResourceMetadata> allMetadata = new ConcurrentHashMap<>();

        // Each provider receives a copy of the set as it stands when its search starts. If an
        // earlier provider's future has already completed, the hashes it claimed are no longer in
        // the copy given to later providers.
        var providerFutures = resourceProviders.stream()
                .map(provider -> provider.searchByHashes(new ArrayList<>(remainingHashes))
                        .thenCompose(versionsMap -> {
                            // Every hash the provider returned leaves the shared set, even if no
                            // project details can be stored for it below. Such a hash is then
                            // neither resolved nor marked unknown.
                            remainingHashes.removeAll(versionsMap.keySet());

                            List<Map.Entry<String, OnlineResourceVersion>> entries = new ArrayList<>(versionsMap.entrySet());
                            int batchSize = 5;

                            CompletableFuture<Void> sequence = CompletableFuture.completedFuture(null);

                            // Details are requested five at a time. For example, 12 entries give
                            // batches [0,5), [5,10) and [10,12), and each batch starts only after
                            // the one before it has finished.
                            for (int i = 0; i < entries.size(); i += batchSize) {
                                List<Map.Entry<String, OnlineResourceVersion>> batch = entries.subList(i, Math.min(i + batchSize, entries.size()));

                                sequence = sequence.thenCompose(v -> {
                                    var batchFutures = batch.stream()
                                            .map(entry -> {
                                                String hash = entry.getKey();
                                                OnlineResourceVersion version = entry.getValue();

                                                // A version without a project id has nothing to look
                                                // up, so no metadata is recorded for that hash.
                                                if (version.projectId == null) {
                                                    return CompletableFuture.<Void>completedFuture(null);
                                                }

                                                return provider.getResourceDetails(version.projectId)
                                                        .thenAccept(details -> {
                                                            if (details != null) {
                                                                // The project details are cached under the provider
                                                                // name and project id first, because
                                                                // buildInstanceResource reads them from cacheManager
                                                                // by that pair.
                                                                cacheManager.put(provider.getName(), version.projectId, details);
                                                                ResourceMetadata metadata = new ResourceMetadata(
                                                                        provider.getName(),
                                                                        version.projectId,
                                                                        version.id,
                                                                        version.versionNumber
                                                                );
                                                                allMetadata.put(hash, metadata);
                                                            }
                                                        });
                                            })
                                            .toArray(CompletableFuture[]::new);

                                    return CompletableFuture.allOf(batchFutures);
                                });
                            }

                            return sequence;
                        })
                        .exceptionally(ex -> {
                            RebaseLogger.log("Failed to fetch metadata from " + provider.getName() + ": " + ex.getMessage());
                            lookupFailed.set(true);
                            return null;
                        }))
                .toArray(CompletableFuture[]::new);

        // All gathered metadata is stored in one putAll after every provider has settled.
        return CompletableFuture.allOf(providerFutures).thenRun(() -> {
            if (!allMetadata.isEmpty()) {
                metadataManager.putAll(allMetadata);
            }
            if (!remainingHashes.isEmpty() && !lookupFailed.get()) {
                metadataManager.addUnknownHashes(remainingHashes);
            }
        });
    }

    /**
     * Lists the files directly inside one resource directory, without recursing, and hashes each
     * archive. It reuses and updates the shared hash cache, and a missing directory gives an empty
     * list.
     */
    private List<ResourceFile> scanDirectory(Path dir, ResourceType type,
                                            Map<String, HashCacheEntry> cache,
                                            Path instanceDir, AtomicReference<Boolean> cacheDirty) {
        if (!Files.isDirectory(dir)) return Collections.emptyList();

        try (Stream<Path> stream = Files.list(dir)) {
            return stream
                    .filter(path -> isResourceFileName(path.getFileName().toString()))
                    .map(path -> {
                        String fileName = path.getFileName().toString();
                        boolean enabled = !fileName.endsWith(".disabled");
                        String fileHash = null;

                        try {
                            // The cache key is relative to the instance directory with forward
                            // slashes, for example "mods/foo.jar", so the same file gets the same
                            // key on any platform.
                            String relativePath = instanceDir.relativize(path).toString().replace('\\', '/');
                            long lastModified = Files.getLastModifiedTime(path).toMillis();
                            long fileSize = Files.size(path);

                            HashCacheEntry entry = cache.get(relativePath);
                            // A stored hash is reused only when mtime and size both match and the
                            // hash is non-empty. Otherwise the file is read and hashed again, and
                            // its entry is replaced.
                            if (entry != null &&
                                    entry.lastModified == lastModified &&
                                    entry.size == fileSize &&
                                    entry.hash != null &&
                                    !entry.hash.isEmpty()) {
                                fileHash = entry.hash;
                            } else {
                                fileHash = FileUtils.calculateSHA1(path);
                                cache.put(relativePath, new HashCacheEntry(lastModified, fileSize, fileHash));
                                cacheDirty.set(true);
                            }
                        } catch (IOException e) {
                            RebaseLogger.log("Could not process resource " + fileName + ": " + e.getMessage());
                        }

                        return new ResourceFile(path, type, fileName, enabled, fileHash);
                    })
                    .collect(Collectors.toList());
        } catch (IOException e) {
            RebaseLogger.log("Failed to scan " + type.getDisplayName() + " directory: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Builds a display resource from one scanned file. Known online metadata with cached project
     * details takes priority, and without them the archive's own manifest is parsed by type.
     */
    private InstanceResource buildInstanceResource(ResourceFile resourceFile) {
        InstanceResource resource = new InstanceResource(resourceFile.path, resourceFile.type, resourceFile.fileName, resourceFile.enabled);
        // The default icon is set first, so a resource without any readable icon still has an
        // image.
        resource.setIcon(defaultIcon);
        resource.setFileHash(resourceFile.hash);

        // A metadata hit sets the provider and the ids even when no project details are cached.
        // The archive parsing below can then add the name and the other fields.
        if (resourceFile.hash != null && !resourceFile.hash.isEmpty()) {
            ResourceMetadata metadata = metadataManager.get(resourceFile.hash);
            if (metadata != null) {
                resource.setProviderName(metadata.providerName);
                resource.setProjectId(metadata.projectId);
                resource.setVersionId(metadata.versionId);

                OnlineResource cachedData = cacheManager.get(metadata.providerName, metadata.projectId);
                if (cachedData != null) {
                    // A null title keeps the name the resource already had.
                    resource.setName(cachedData.title != null ? cachedData.title : resource.getName());

                    if (cachedData.description != null && !cachedData.description.isEmpty()) {
                        resource.setDescription(cachedData.description);
                    }

                    if (cachedData.authors != null && !cachedData.authors.isEmpty()) {
                        resource.setAuthors(cachedData.authors);
                    } else if (cachedData.getAuthor() != null && !cachedData.getAuthor().isEmpty()) {
                        resource.setAuthors(Collections.singletonList(cachedData.getAuthor()));
                    }

                    if (cachedData.displaySupportedMcVersions != null) {
                        resource.setMinecraftVersions(cachedData.displaySupportedMcVersions);
                    }

                    // The provider's version number overrides any version read elsewhere, and it
                    // is applied only on this online-details path.
                    if (metadata.versionNumber != null && !metadata.versionNumber.isEmpty()) {
                        resource.setVersion(metadata.versionNumber);
                    }

                    Path iconPath = cacheManager.getIconPath(metadata.providerName, metadata.projectId);
                    if (Files.exists(iconPath)) {
                        try (InputStream is = Files.newInputStream(iconPath)) {
                            resource.setIcon(ImageIO.read(is));
                        } catch (IOException e) {
                            RebaseLogger.log("Could not load cached icon for " + resource.getName() + ": " + e.getMessage());
                        }
                    }

                    // Returning here skips opening the archive, because the online data is used
                    // instead of the embedded manifest.
                    return resource;
                }
            }
        }

        // A file that is not a valid zip archive is only logged, and the resource keeps its
        // file-based defaults and the default icon.
        try (ZipFile zipFile = new ZipFile(resourceFile.path.toFile())) {
            switch (resourceFile.type) {
                case MOD -> parseModMetadata(zipFile, resource);
                case PLUGIN -> parsePluginMetadata(zipFile, resource);
                case RESOURCE_PACK, SHADER_PACK, DATA_PACK -> parsePackMetadata(zipFile, resource);
            }
        } catch (IOException e) {
            RebaseLogger.log("Error reading zip file " + resourceFile.path + ": " + e.getMessage());
        }

        return resource;
    }

    /**
     * Reads plugin.yml, falling back to bungee.yml, as flat "key: value" lines. Indented (nested)
     * lines and multi-line values are ignored. Quotes are stripped, and author or authors in the
     * "[a, b]" form are split on commas.
     */
    private void parsePluginMetadata(ZipFile zipFile, InstanceResource resource) {
        ZipEntry pluginYml = zipFile.getEntry("plugin.yml");
        if (pluginYml == null) pluginYml = zipFile.getEntry("bungee.yml");

        if (pluginYml != null) {
            try (InputStream is = zipFile.getInputStream(pluginYml);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                Map<String, Object> yamlMap = new LinkedHashMap<>();
                reader.lines().forEach(line -> {
                    String[] parts = line.split(":", 2);
                    // The length check comes first, so a blank line, which splits into one part,
                    // never reaches charAt(0).
                    if (parts.length == 2 && !Character.isWhitespace(line.charAt(0))) {
                        String key = parts[0].trim();
                        String value = parts[1].trim().replace("'", "").replace("\"", "");
                        if (key.equals("author") || key.equals("authors")) {
                            List<String> authors = new ArrayList<>();
                            if (value.startsWith("[")) {
                                // The enclosing brackets are dropped before splitting. For
                                // example, "['x', 'y']" loses its quotes to "[x, y]" and then
                                // gives the authors x and y.
                                String[] authorArray = value.substring(1, value.length() - 1).split(",");
                                for (String author : authorArray) authors.add(author.trim());
                            } else {
                                authors.add(value);
                            }
                            // "author" and "authors" are both stored under "authors" as a list,
                            // and a later line with either key replaces an earlier one.
                            yamlMap.put("authors", authors);
                        } else {
                            yamlMap.put(key, value);
                        }
                    }
                });

                if (yamlMap.containsKey("name")) resource.setName((String) yamlMap.get("name"));
                if (yamlMap.containsKey("version")) resource.setVersion((String) yamlMap.get("version"));
                if (yamlMap.containsKey("description")) resource.setDescription((String) yamlMap.get("description"));
                if (yamlMap.containsKey("authors")) {
                    resource.setAuthors((List<String>) yamlMap.get("authors"));
                } else if (yamlMap.containsKey("author")) {
                    resource.setAuthors(Collections.singletonList((String) yamlMap.get("author")));
                }
            } catch (Exception e) {
                RebaseLogger.log("Failed to parse plugin.yml for " + resource.getFileName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Tries the manifests in a fixed order: fabric.mod.json, quilt.mod.json, META-INF/mods.toml or
     * META-INF/neoforge.mods.toml, and then mcmod.info. The first one that parses without throwing
     * wins. A manifest that fails is logged, and the next one is tried on the same resource.
     */
    private void parseModMetadata(ZipFile zipFile, InstanceResource resource) {
        ZipEntry fabricModJson = zipFile.getEntry("fabric.mod.json");
        if (fabricModJson != null) {
            try (InputStream is = zipFile.getInputStream(fabricModJson)) {
                JsonObject json = gson.fromJson(new InputStreamReader(is), JsonObject.class);
                parseFabricModJson(json, resource, zipFile);
                return;
            } catch (Exception e) {
                RebaseLogger.log("Failed to parse fabric.mod.json for " + resource.getFileName());
            }
        }

        ZipEntry quiltModJson = zipFile.getEntry("quilt.mod.json");
        if (quiltModJson != null) {
            try (InputStream is = zipFile.getInputStream(quiltModJson)) {
                JsonObject json = gson.fromJson(new InputStreamReader(is), JsonObject.class);
                parseQuiltModJson(json, resource, zipFile);
                return;
            } catch (Exception e) {
                RebaseLogger.log("Failed to parse quilt.mod.json for " + resource.getFileName());
            }
        }

        ZipEntry tomlEntry = zipFile.getEntry("META-INF/mods.toml");
        String tomlFileName = "mods.toml";
        // neoforge.mods.toml is read only when mods.toml is absent, and the variable holds
        // whichever name the error message should report.
        if (tomlEntry == null) {
            tomlEntry = zipFile.getEntry("META-INF/neoforge.mods.toml");
            tomlFileName = "neoforge.mods.toml";
        }

        if (tomlEntry != null) {
            try (InputStream is = zipFile.getInputStream(tomlEntry)) {
                parseModsToml(is, resource, zipFile);
                return;
            } catch (Exception e) {
                String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                RebaseLogger.log("Failed to parse " + tomlFileName + " for " + resource.getFileName() + ": " + message);
            }
        }

        ZipEntry mcmodEntry = zipFile.getEntry("mcmod.info");
        if (mcmodEntry != null) {
            try (InputStream is = zipFile.getInputStream(mcmodEntry)) {
                JsonElement info = gson.fromJson(new InputStreamReader(is), JsonElement.class);
                // Older mods write the mod list itself, without the modList object around it.
                JsonObject json = info.isJsonArray() ? new JsonObject() : info.getAsJsonObject();
                // An array at the top level is wrapped as {"modList": [...]}, so parseMcmodInfo
                // reads both layouts the same way.
                if (info.isJsonArray()) json.add("modList", info);
                parseMcmodInfo(json, resource, zipFile);
            } catch (Exception e) {
                RebaseLogger.log("Failed to parse mcmod.info for " + resource.getFileName());
            }
        }
    }

    /**
     * Reads name, version, description, authors, the "minecraft" dependency and the icon from a
     * fabric.mod.json object. Authors can be plain strings or objects with a "name".
     */
    private void parseFabricModJson(JsonObject json, InstanceResource resource, ZipFile zipFile) {
        if (json.has("name")) resource.setName(json.get("name").getAsString());
        if (json.has("version")) resource.setVersion(json.get("version").getAsString());
        if (json.has("description")) resource.setDescription(json.get("description").getAsString());

        if (json.has("authors")) {
            List<String> authors = new ArrayList<>();
            JsonElement authorsEl = json.get("authors");

            if (authorsEl.isJsonArray()) {
                authorsEl.getAsJsonArray().forEach(el -> {
                    if (el.isJsonObject()) {
                        JsonObject authorObj = el.getAsJsonObject();
                        if (authorObj.has("name")) {
                            authors.add(authorObj.get("name").getAsString());
                        }
                    } else {
                        authors.add(el.getAsString());
                    }
                });
            } else if (authorsEl.isJsonPrimitive()) {
                authors.add(authorsEl.getAsString());
            }

            resource.setAuthors(authors);
        }

        if (json.has("depends")) {
            JsonObject depends = json.getAsJsonObject("depends");
            if (depends.has("minecraft")) {
                JsonElement mcElement = depends.get("minecraft");
                // A plain string constraint is kept as-is. Any other form is stored as its JSON
                // text, so ["1.20","1.20.1"] shows up literally with its brackets.
                resource.setMinecraftVersions(mcElement.isJsonPrimitive() ? mcElement.getAsString() : mcElement.toString());
            } else {
                // A manifest without a "minecraft" dependency is shown as working with any game
                // version.
                resource.setMinecraftVersions("Any");
            }
        } else {
            resource.setMinecraftVersions("Any");
        }

        if (json.has("icon")) {
            String iconPath = json.get("icon").getAsString();
            ZipEntry iconEntry = zipFile.getEntry(iconPath);

            // If the declared icon path is missing from the archive, the conventional
            // assets/<id>/icon.png is tried instead.
            if (iconEntry == null && json.has("id")) {
                String modId = json.get("id").getAsString();
                iconEntry = zipFile.getEntry("assets/" + modId + "/icon.png");
            }

            if (iconEntry != null) {
                try (InputStream is = zipFile.getInputStream(iconEntry)) {
                    resource.setIcon(ImageIO.read(is));
                } catch (IOException e) {
                    RebaseLogger.log("Could not load icon " + iconPath + " for " + resource.getName());
                }
            }
        }
    }

    /**
     * Reads a quilt.mod.json object. The name comes from quilt_loader.id, and top-level "name" and
     * "version" are used only when those fields are still empty afterwards.
     */
    private void parseQuiltModJson(JsonObject json, InstanceResource resource, ZipFile zipFile) {
        if (json.has("quilt_loader")) {
            JsonObject loaderObj = json.getAsJsonObject("quilt_loader");
            if (loaderObj.has("id")) resource.setName(loaderObj.get("id").getAsString());
            if (loaderObj.has("version")) resource.setVersion(loaderObj.get("version").getAsString());
        }

        if (json.has("name") && (resource.getName() == null || resource.getName().isEmpty())) {
            resource.setName(json.get("name").getAsString());
        }

        if (json.has("version") && (resource.getVersion() == null || resource.getVersion().isEmpty())) {
            resource.setVersion(json.get("version").getAsString());
        }

        if (json.has("description")) resource.setDescription(json.get("description").getAsString());

        if (json.has("authors")) {
            List<String> authors = new ArrayList<>();
            JsonElement authorsEl = json.get("authors");

            if (authorsEl.isJsonArray()) {
                authorsEl.getAsJsonArray().forEach(el -> {
                    if (el.isJsonObject()) {
                        JsonObject authorObj = el.getAsJsonObject();
                        if (authorObj.has("name")) {
                            authors.add(authorObj.get("name").getAsString());
                        }
                    } else {
                        authors.add(el.getAsString());
                    }
                });
            } else if (authorsEl.isJsonPrimitive()) {
                authors.add(authorsEl.getAsString());
            }

            // Existing authors are replaced only when at least one name was found.
            if (!authors.isEmpty()) resource.setAuthors(authors);
        }

        if (json.has("quilt_loader")) {
            JsonObject loaderObj = json.getAsJsonObject("quilt_loader");
            if (loaderObj.has("depends")) {
                JsonArray depends = loaderObj.getAsJsonArray("depends");
                // The first dependency object whose id is "minecraft" decides the versions. An
                // array is joined with ", ", and a missing or empty array gives "Any". If no such
                // entry exists, the versions stay as they were.
                for (JsonElement depEl : depends) {
                    if (depEl.isJsonObject()) {
                        JsonObject depObj = depEl.getAsJsonObject();
                        if (depObj.has("id") && "minecraft".equals(depObj.get("id").getAsString())) {
                            String[] versions = null;
                            if (depObj.has("versions") && depObj.get("versions").isJsonArray()) {
                                JsonArray versionsArr = depObj.getAsJsonArray("versions");
                                versions = new String[versionsArr.size()];
                                for (int i = 0; i < versionsArr.size(); i++) {
                                    versions[i] = versionsArr.get(i).getAsString();
                                }
                            }
                            if (versions != null && versions.length > 0) {
                                resource.setMinecraftVersions(String.join(", ", versions));
                            } else {
                                resource.setMinecraftVersions("Any");
                            }
                            break;
                        }
                    }
                }
            } else {
                resource.setMinecraftVersions("Any");
            }
        } else {
            resource.setMinecraftVersions("Any");
        }

        if (json.has("icon")) {
            String iconPath = json.get("icon").getAsString();
            ZipEntry iconEntry = zipFile.getEntry(iconPath);

            String modId = null;
            if (json.has("quilt_loader")) {
                JsonObject loaderObj = json.getAsJsonObject("quilt_loader");
                if (loaderObj.has("id")) {
                    modId = loaderObj.get("id").getAsString();
                }
            }

            if (iconEntry == null && modId != null) {
                iconEntry = zipFile.getEntry("assets/" + modId + "/icon.png");
            }

            if (iconEntry != null) {
                try (InputStream is = zipFile.getInputStream(iconEntry)) {
                    resource.setIcon(ImageIO.read(is));
                } catch (IOException e) {
                    RebaseLogger.log("Could not load icon " + iconPath + " for " + resource.getName());
                }
            }
        }
    }

    /**
     * Only the first mod entry in modList is read, so an archive that describes several mods is
     * shown as its first one.
     */
    private void parseMcmodInfo(JsonObject json, InstanceResource resource, ZipFile zipFile) {
        if (json.has("modList")) {
            JsonArray modList = json.getAsJsonArray("modList");
            if (!modList.isEmpty()) {
                JsonObject modInfo = modList.get(0).getAsJsonObject();
                if (modInfo.has("name")) resource.setName(modInfo.get("name").getAsString());
                if (modInfo.has("description")) resource.setDescription(modInfo.get("description").getAsString());
                if (modInfo.has("version")) resource.setVersion(modInfo.get("version").getAsString());
                if (modInfo.has("mcversion")) resource.setMinecraftVersions(modInfo.get("mcversion").getAsString());

                if (modInfo.has("authorList")) {
                    JsonArray authorList = modInfo.getAsJsonArray("authorList");
                    List<String> authors = new ArrayList<>();
                    for (JsonElement authorEl : authorList) {
                        if (authorEl.isJsonObject()) {
                            JsonObject authorObj = authorEl.getAsJsonObject();
                            if (authorObj.has("name")) {
                                authors.add(authorObj.get("name").getAsString());
                            }
                        } else {
                            authors.add(authorEl.getAsString());
                        }
                    }
                    // authorList entries can be strings or objects with a "name". "author" is used
                    // only when authorList is absent.
                    if (!authors.isEmpty()) resource.setAuthors(authors);
                } else if (modInfo.has("author")) {
                    resource.setAuthors(Collections.singletonList(modInfo.get("author").getAsString()));
                }

                // logoFile is looked up verbatim as an entry name in the archive. A missing entry
                // or an unreadable image keeps the previous icon.
                if (modInfo.has("logoFile")) {
                    String logoFile = modInfo.get("logoFile").getAsString();
                    ZipEntry iconEntry = zipFile.getEntry(logoFile);
                    if (iconEntry != null) {
                        try (InputStream is = zipFile.getInputStream(iconEntry)) {
                            resource.setIcon(ImageIO.read(is));
                        } catch (IOException ignored) {}
                    }
                }
            }
        }
    }

    /**
     * Line-based reader for the subset of TOML these manifests need: comments, [[array]] table
     * headers, key = value pairs, and '''-delimited multi-line strings. Keys before the first
     * header go into globalProperties, and every [[name]] header starts a new map under that name.
     */
    private void parseModsToml(InputStream inputStream, InstanceResource resource, ZipFile zipFile) throws IOException {
        Map<String, String> globalProperties = new LinkedHashMap<>();
        Map<String, List<Map<String, String>>> sectionProperties = new LinkedHashMap<>();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            // currentObject always points at the table being filled, so keys go into the most
            // recent [[...]] block.
            Map<String, String> currentObject = globalProperties;

            boolean inMultiline = false;
            String multilineKey = null;
            StringBuilder multilineValue = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Lines are trimmed first, so indentation inside a multi-line string is lost and
                // only full-line comments are skipped.
                if (line.startsWith("#") || line.isEmpty()) continue;

                // Inside a multi-line string, every line up to the closing ''' is collected, and
                // the finished value is stored trimmed under the key that opened it.
                if (inMultiline) {
                    int endIdx = line.indexOf("'''");
                    if (endIdx >= 0) {
                        if (endIdx > 0) {
                            multilineValue.append(line.substring(0, endIdx));
                        }
                        currentObject.put(multilineKey, multilineValue.toString().trim());
                        inMultiline = false;
                        multilineKey = null;
                        multilineValue.setLength(0);
                    } else {
                        multilineValue.append(line).append(System.lineSeparator());
                    }
                    continue;
                }

                // A single-bracket [table] header does not match here and has no "=", so it is
                // skipped, and the keys after it stay in the current object.
                if (line.startsWith("[[") && line.endsWith("]]")) {
                    String sectionName = line.substring(2, line.length() - 2);
                    currentObject = new LinkedHashMap<>();
                    sectionProperties.computeIfAbsent(sectionName, k -> new ArrayList<>()).add(currentObject);
                    continue;
                }

                if (line.contains("=")) {
                    // Splitting on the first "=" only keeps any "=" inside the value.
                    String[] parts = line.split("=", 2);
                    String key = parts[0].trim();
                    String value = parts[1].trim();

                    if (value.startsWith("'''")) {
                        // A value needs at least 6 characters to open and close on the same line.
                        // For example, '''Hi''' becomes Hi, while a bare ''' of length 3 starts a
                        // multi-line string.
                        if (value.length() >= 6 && value.endsWith("'''")) {
                            value = value.substring(3, value.length() - 3);
                        } else {
                            inMultiline = true;
                            multilineKey = key;
                            multilineValue.setLength(0);
                            // Text after the opening ''' on the same line becomes the first line
                            // of the value.
                            String after = value.length() > 3 ? value.substring(3) : "";
                            if (!after.isEmpty()) multilineValue.append(after).append(System.lineSeparator());
                            continue;
                        }
                    }

                    // One pair of surrounding double or single quotes is stripped, so
                    // version="1.2" is stored as 1.2.
                    if ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'"))) {
                        value = value.substring(1, value.length() - 1);
                    }
                    currentObject.put(key, value);
                }
            }
        }

        // Only the first [[mods]] table describes the resource.
        List<Map<String, String>> mods = sectionProperties.get("mods");
        if (mods != null && !mods.isEmpty()) {
            Map<String, String> modInfo = mods.getFirst();

            if (modInfo.containsKey("displayName")) resource.setName(modInfo.get("displayName"));

            String version = modInfo.get("version");
            // The literal "${file.jarVersion}" placeholder is skipped, so the version read
            // elsewhere is not replaced by template text.
            if (version != null && !version.equals("${file.jarVersion}")) resource.setVersion(version);

            if (modInfo.containsKey("authors")) {
                String authorString = modInfo.get("authors");
                if (authorString != null) {
                    // authors is a single TOML string here, so it is kept whole as a one-element
                    // list.
                    resource.setAuthors(Collections.singletonList(authorString));
                }
            }

            if (modInfo.containsKey("description")) resource.setDescription(modInfo.get("description"));

            String logoFile = modInfo.get("logoFile");
            if (logoFile != null && !logoFile.isEmpty()) {
                ZipEntry iconEntry = zipFile.getEntry(logoFile);
                if (iconEntry != null) {
                    try (InputStream is = zipFile.getInputStream(iconEntry)) {
                        resource.setIcon(ImageIO.read(is));
                    } catch (IOException ignored) {}
                }
            }

            String modId = modInfo.get("modId");
            if (modId != null) {
                // The game version comes from the [[dependencies.<modId>]] tables. For example,
                // modId "examplemod" reads "dependencies.examplemod" and uses the first entry
                // whose modId is "minecraft" and that has a versionRange.
                List<Map<String, String>> dependencies = sectionProperties.get("dependencies." + modId);
                if (dependencies != null) {
                    for (Map<String, String> dep : dependencies) {
                        if ("minecraft".equals(dep.get("modId")) && dep.containsKey("versionRange")) {
                            String ivyRange = dep.get("versionRange");
                            resource.setMinecraftVersions(convertIvyRangeToSemverRange(ivyRange));
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns a bracketed range into comparator form. For example, "[1.20,1.21)" gives ">=1.20
     * <1.21", "(,1.19]" gives "<=1.19", "[1.20,)" gives ">=1.20", and blank input gives "*".
     */
    private String convertIvyRangeToSemverRange(String ivyRange) {
        if (ivyRange == null || ivyRange.isBlank()) return "*";
        ivyRange = ivyRange.trim();

        // A closed bracket without a comma pins one version, so "[1.20.1]" gives "1.20.1".
        if (ivyRange.startsWith("[") && ivyRange.endsWith("]") && !ivyRange.contains(",")) {
            return ivyRange.substring(1, ivyRange.length() - 1);
        }

        if ((ivyRange.startsWith("[") || ivyRange.startsWith("(")) && (ivyRange.endsWith("]") || ivyRange.endsWith(")"))) {
            int commaIndex = ivyRange.indexOf(',');
            // A bracketed form without a comma that is not [x], such as "(1.20)", is returned
            // unchanged.
            if (commaIndex == -1) return ivyRange;

            StringBuilder semverRange = new StringBuilder();
            String lower = ivyRange.substring(1, commaIndex).trim();
            String upper = ivyRange.substring(commaIndex + 1, ivyRange.length() - 1).trim();

            if (!lower.isEmpty()) {
                semverRange.append(ivyRange.startsWith("[") ? ">=" : ">").append(lower);
            }

            if (!upper.isEmpty()) {
                if (!semverRange.isEmpty()) semverRange.append(" ");
                semverRange.append(ivyRange.endsWith("]") ? "<=" : "<").append(upper);
            }

            return semverRange.toString();
        }

        // Plain version strings such as "1.20.1" pass through unchanged.
        return ivyRange;
    }

    /**
     * Reads the description under "pack" in pack.mcmeta and uses pack.png as the icon. The two are
     * independent, so a broken pack.mcmeta still lets the icon load.
     */
    private void parsePackMetadata(ZipFile zipFile, InstanceResource resource) {
        ZipEntry mcmeta = zipFile.getEntry("pack.mcmeta");
        if (mcmeta != null) {
            try (InputStream is = zipFile.getInputStream(mcmeta)) {
                JsonObject json = gson.fromJson(new InputStreamReader(is), JsonObject.class);
                if (json.has("pack") && json.getAsJsonObject("pack").has("description")) {
                    // A description that Gson cannot read as a string throws, and the empty catch
                    // below leaves the description unset.
                    resource.setDescription(json.getAsJsonObject("pack").get("description").getAsString());
                }
            } catch (Exception ignored) {}
        }

        ZipEntry packPng = zipFile.getEntry("pack.png");
        if (packPng != null) {
            try (InputStream is = zipFile.getInputStream(packPng)) {
                resource.setIcon(ImageIO.read(is));
            } catch (IOException ignored) {}
        }
    }

    /**
     * With an empty release list, nothing can match, so the result is "N/A", "Any", an "x"
     * wildcard form, or the trimmed constraint itself.
     */
    public static String formatMcVersion(String constraint) {
        return VersionUtil.formatMcVersion(constraint, List.of());
    }

    /**
     * Adapts ResourceIndexFeature to RemoteIndexCapability. Each call joins the feature's future,
     * so it blocks the worker of the indexing task that calls it.
     */
    private CompletableFuture<List<InstanceResource>> getResourcesViaIndexFeature(Instance instance,
                                                                                   ResourceIndexFeature feature,
                                                                                   String logPrefix) {
        String instancePath = instance.getPath();
        RemoteIndexCapability capability = new RemoteIndexCapability() {
            @Override
            public List<RemoteIndexedFile> list(String relativeDir) {
                // Lists one directory at a time. A null reply counts as an empty directory.
                List<ResourceIndexFeature.Entry> listed = feature.listResourceEntries(instancePath, List.of(relativeDir)).join();
                if (listed == null) {
                    return List.of();
                }

                return listed.stream()
                        .map(x -> new RemoteIndexedFile(
                                x.directoryPath(),
                                x.fileName(),
                                x.size(),
                                x.mtime(),
                                x.enabled(),
                                x.hash(),
                                x.murmur2()
                        ))
                        .toList();
            }

            @Override
            public String resolveHash(RemoteIndexedFile file) {
                return feature.resolveHash(joinRemotePath(file.directoryPath(), file.fileName())).join();
            }

            @Override
            public Map<String, String> resolveHashes(List<RemoteIndexedFile> files) {
                if (files == null || files.isEmpty()) {
                    return Map.of();
                }

                // Null files are dropped and duplicate paths are merged, so each remote path is
                // requested once.
                List<String> resourcePaths = files.stream()
                        .filter(Objects::nonNull)
                        .map(file -> joinRemotePath(file.directoryPath(), file.fileName()))
                        .distinct()
                        .toList();

                if (resourcePaths.isEmpty()) {
                    return Map.of();
                }

                Map<String, String> raw = feature.resolveHashes(resourcePaths).join();
                if (raw == null || raw.isEmpty()) {
                    return Map.of();
                }

                // Pairs with a blank path or hash are dropped, and keys get forward slashes so
                // they match the keys indexRemoteResourcesWithCapability looks up.
                Map<String, String> normalized = new HashMap<>();
                for (Map.Entry<String, String> entry : raw.entrySet()) {
                    String path = entry.getKey();
                    String hash = entry.getValue();
                    if (path == null || path.isBlank() || hash == null || hash.isBlank()) {
                        continue;
                    }
                    normalized.put(path.replace('\\', '/'), hash);
                }
                return normalized;
            }
        };

        return indexRemoteResourcesWithCapability(instance, logPrefix, instancePath, capability);
    }

    /**
     * Builds a RemoteIndex for a remote instance, one resource directory at a time, and fills in
     * SHA-1s from the listing, then the hash cache, and then a batched resolve. It then resolves
     * metadata, maps the entries to resources, tries fingerprint matching, and caches the list.
     * Any uncaught failure fails the future.
     */
    private CompletableFuture<List<InstanceResource>> indexRemoteResourcesWithCapability(Instance instance,
                                                                                          String logPrefix,
                                                                                          String instancePath,
                                                                                          RemoteIndexCapability capability) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                RebaseLogger.log(logPrefix + " Starting resource indexing for " + instance.getName());

                List<String> resourceDirs = ResourceDirectoryResolver.getResourceDirectories(instance);

                // Uses the same per-instance hash cache as local scans, keyed here by full remote
                // path. getCachePath stores it under the local cache directory.
                Map<String, HashCacheEntry> cache = hashCaches.computeIfAbsent(Path.of(instancePath), k -> loadHashCache(instance));
                AtomicReference<Boolean> cacheDirtyRef = new AtomicReference<>(false);

                RemoteIndex index = new RemoteIndex();
                // generatedAt is in seconds since the epoch, not milliseconds.
                index.generatedAt = System.currentTimeMillis() / 1000L;
                index.instancePath = instancePath;

                for (String dir : resourceDirs) {
                    try {
                        List<RemoteIndexedFile> files = capability.list(dir);
                        if (files == null) {
                            RebaseLogger.log(logPrefix + " Listing " + dir + " returned null");
                            continue;
                        }

                        // Null entries and null names are dropped, and names are matched
                        // case-insensitively, so "A.JAR" counts as an archive here.
                        List<RemoteIndexedFile> candidates = files.stream()
                                .filter(Objects::nonNull)
                                .filter(file -> file.fileName() != null)
                                .filter(file -> isResourceFileName(file.fileName().toLowerCase(Locale.ROOT)))
                                .toList();

                        if (candidates.isEmpty()) {
                            continue;
                        }

                        List<RemoteIndexedFile> filesNeedingResolvedHash = new ArrayList<>();
                        Map<String, HashCacheEntry> cacheByPath = new HashMap<>();
                        Map<String, String> initialHashByPath = new HashMap<>();

                        // First pass: decides which files still lack a hash, so that all of them
                        // can be resolved in one backend request per directory.
                        for (RemoteIndexedFile file : candidates) {
                            String resourcePath = joinRemotePath(file.directoryPath(), file.fileName()).replace('\\', '/');
                            HashCacheEntry cached = cache.get(resourcePath);
                            cacheByPath.put(resourcePath, cached);

                            // On a remote index, an entry counts as valid from mtime and size
                            // alone. A valid entry whose stored hash is null therefore keeps the
                            // file hashless and is not resolved again until its mtime or size
                            // changes.
                            boolean cacheValid = cached != null
                                    && cached.lastModified == file.mtime()
                                    && cached.size == file.size();

                            String sha1 = file.hash();
                            // A hash reported by the listing wins over the cached one. The cached
                            // hash fills in only when the listing gave none and the entry is still
                            // valid.
                            if (cacheValid && (sha1 == null || sha1.isBlank())) {
                                sha1 = cached.hash;
                            }
                            if (sha1 != null && sha1.isBlank()) {
                                sha1 = null;
                            }
                            initialHashByPath.put(resourcePath, sha1);

                            if (!cacheValid && (sha1 == null || sha1.isEmpty())) {
                                filesNeedingResolvedHash.add(file);
                            }
                        }

                        // Called only when needed, so a directory whose hashes are all known
                        // causes no extra backend call.
                        Map<String, String> resolvedHashesByPath = filesNeedingResolvedHash.isEmpty()
                                ? Map.of()
                                : capability.resolveHashes(filesNeedingResolvedHash);

                        for (RemoteIndexedFile file : candidates) {
                            String resourcePath = joinRemotePath(file.directoryPath(), file.fileName()).replace('\\', '/');
                            HashCacheEntry cached = cacheByPath.get(resourcePath);
                            boolean cacheValid = cached != null
                                    && cached.lastModified == file.mtime()
                                    && cached.size == file.size();

                            String sha1 = initialHashByPath.get(resourcePath);
                            // Second pass: a resolved hash is used only for files the first pass
                            // left without one, looked up by the same normalised path.
                            if (!cacheValid && (sha1 == null || sha1.isEmpty())) {
                                sha1 = resolvedHashesByPath.get(resourcePath);
                            }
                            if (sha1 != null && sha1.isBlank()) {
                                sha1 = null;
                            }

                            String cachedHash = cached != null ? cached.hash : null;
                            // The entry is rewritten when the file changed or when the hash
                            // differs. For example, a listing that reports a new hash for an
                            // unchanged mtime and size updates the stored hash.
                            if (!cacheValid || !Objects.equals(cachedHash, sha1)) {
                                cache.put(resourcePath, new HashCacheEntry(file.mtime(), file.size(), sha1));
                                cacheDirtyRef.set(true);
                            }

                            RemoteItem item = new RemoteItem();
                            item.path = resourcePath;
                            item.type = resolveResourceTypeFromDirectory(file.directoryPath()).name();
                            item.fileName = file.fileName();
                            item.hash = sha1;
                            item.murmur2 = file.murmur2();
                            item.size = file.size();
                            item.mtime = file.mtime();
                            // enabled is stored as 1 or 0, the form the persisted remote index
                            // uses.
                            item.enabled = file.enabled() ? 1 : 0;
                            index.resources.add(item);
                        }
                    } catch (Exception e) {
                        // Directories the remote side does not have are skipped quietly, since
                        // their error message contains "No such file". Other listing errors are
                        // logged and that directory is skipped.
                        if (e.getMessage() == null || !e.getMessage().contains("No such file")) {
                            RebaseLogger.log(logPrefix + " Error listing " + dir + ": " + e.getMessage());
                        }
                    }
                }

                if (cacheDirtyRef.get()) {
                    saveHashCache(instance, cache);
                    RebaseLogger.log(logPrefix + " Saved hash cache for " + instance.getName());
                }

                // Unlike the local scan, empty hashes are filtered out here as well as null ones.
                List<String> hashesToLookup = index.resources.stream()
                        .map(r -> r.hash)
                        .filter(Objects::nonNull)
                        .filter(h -> !h.isEmpty())
                        .distinct()
                        .filter(h -> metadataManager.get(h) == null && !metadataManager.isUnknown(h))
                        .collect(Collectors.toList());

                if (!hashesToLookup.isEmpty()) {
                    RebaseLogger.log(logPrefix + " Fetching metadata for " + hashesToLookup.size() + " hashes");
                    fetchMissingMetadata(hashesToLookup).join();
                }

                // The copy-on-write list lets later file events patch the cached list while other
                // tasks read it.
                List<InstanceResource> resources = new CopyOnWriteArrayList<>(mapRemoteIndexToResources(index));
                // Runs after metadata mapping, so only resources still without a project id are
                // tried by fingerprint.
                enrichWithCurseFingerprintIfPossible(resources, index);

                resourceCache.put(instancePath, resources);
                RebaseLogger.log(logPrefix + " Indexed " + resources.size() + " resources for " + instance.getName());
                return resources;
            } catch (Exception e) {
                RebaseLogger.log(logPrefix + " Failed to index resources: " + e.getMessage());
                throw new CompletionException(e);
            }
        });
    }

    /**
     * Matches a whole path segment, ignoring case. For example, "plugins", "srv/Plugins" and
     * "a/datapacks/x" match, "mods" and any unmatched path default to MOD, and the checks run in
     * the listed order.
     */
    private ResourceType resolveResourceTypeFromDirectory(String directoryPath) {
        String normalized = directoryPath == null ? "" : directoryPath.replace('\\', '/').toLowerCase(Locale.ROOT);
        if (normalized.equals("plugins") || normalized.endsWith("/plugins") || normalized.contains("/plugins/")) {
            return ResourceType.PLUGIN;
        }
        if (normalized.equals("resourcepacks") || normalized.endsWith("/resourcepacks") || normalized.contains("/resourcepacks/")) {
            return ResourceType.RESOURCE_PACK;
        }
        if (normalized.equals("shaderpacks") || normalized.endsWith("/shaderpacks") || normalized.contains("/shaderpacks/")) {
            return ResourceType.SHADER_PACK;
        }
        if (normalized.equals("datapacks") || normalized.endsWith("/datapacks") || normalized.contains("/datapacks/")) {
            return ResourceType.DATA_PACK;
        }
        return ResourceType.MOD;
    }

    /**
     * Turns index entries into resources. Fields stored in the index come first, and cached online
     * details override them. It may block while resolving hashes it has not looked up before.
     */
    private List<InstanceResource> mapRemoteIndexToResources(RemoteIndex index) {
        List<InstanceResource> list = new ArrayList<>();
        if (index.resources.isEmpty()) return list;

        // Hashes that are still unresolved are fetched here as well, so an index read from disk
        // gets the same metadata as a freshly built one.
        List<String> missing = index.resources.stream()
                .map(r -> r.hash)
                .filter(Objects::nonNull)
                .filter(h -> metadataManager.get(h) == null && !metadataManager.isUnknown(h))
                .distinct()
                .collect(Collectors.toList());

        if (!missing.isEmpty()) fetchMissingMetadata(missing).join();

        for (RemoteItem r : index.resources) {
            ResourceType type = ResourceType.getTypeFromString(r.type);

            // An unknown type string falls back to a path-segment check, and MOD is the last
            // resort.
            if (type == null) {
                if (r.path != null && r.path.contains("/mods/")) {
                    type = ResourceType.MOD;
                } else if (r.path != null && r.path.contains("/plugins/")) {
                    type = ResourceType.PLUGIN;
                } else if (r.path != null && r.path.contains("/resourcepacks/")) {
                    type = ResourceType.RESOURCE_PACK;
                } else if (r.path != null && r.path.contains("/shaderpacks/")) {
                    type = ResourceType.SHADER_PACK;
                } else if (r.path != null && r.path.contains("/datapacks/")) {
                    type = ResourceType.DATA_PACK;
                } else {
                    type = ResourceType.MOD;
                }
            }

            // The remote path is wrapped in a local Path only so the resource has a path to carry;
            // nothing on this side reads it.
            Path pseudoPath = Path.of(r.path);
            InstanceResource ir = new InstanceResource(pseudoPath, type, r.fileName, r.enabled != 0);
            ir.setIcon(defaultIcon);

            if (r.hash != null && !r.hash.isBlank()) {
                ir.setFileHash(r.hash);
            }

            if (r.name != null && !r.name.isBlank()) {
                ir.setName(r.name);
            }
            if (r.version != null && !r.version.isBlank()) {
                ir.setVersion(r.version);
            }
            if (r.description != null && !r.description.isBlank()) {
                ir.setDescription(r.description);
            }
            if (r.authors != null && !r.authors.isEmpty()) {
                ir.setAuthors(r.authors);
            }
            if (r.mcVersions != null && !r.mcVersions.isBlank()) {
                ir.setMinecraftVersions(r.mcVersions);
            }

            // An undecodable string, or an image format ImageIO cannot read (null), keeps the
            // default icon.
            if (r.iconBase64 != null && !r.iconBase64.isBlank()) {
                try {
                    byte[] b = Base64.getDecoder().decode(r.iconBase64);
                    var img = ImageIO.read(new ByteArrayInputStream(b));
                    if (img != null) ir.setIcon(img);
                } catch (Exception ignored) {}
            }

            // Metadata overrides the fields from the index. Without cached project details, only
            // the version number and any cached icon are applied.
            if (r.hash != null && !r.hash.isBlank()) {
                ResourceMetadata m = metadataManager.get(r.hash);
                if (m != null) {
                    ir.setProviderName(m.providerName);
                    ir.setProjectId(m.projectId);
                    ir.setVersionId(m.versionId);
                    var cached = cacheManager.get(m.providerName, m.projectId);
                    if (cached != null) {
                        if (cached.title != null && !cached.title.isEmpty()) ir.setName(cached.title);
                        if (cached.description != null && !cached.description.isEmpty()) ir.setDescription(cached.description);
                        if (cached.authors != null && !cached.authors.isEmpty()) {
                            ir.setAuthors(cached.authors);
                        } else if (cached.getAuthor() != null && !cached.getAuthor().isEmpty()) {
                            ir.setAuthors(Collections.singletonList(cached.getAuthor()));
                        }
                        if (cached.displaySupportedMcVersions != null) ir.setMinecraftVersions(cached.displaySupportedMcVersions);
                        if (m.versionNumber != null && !m.versionNumber.isEmpty()) ir.setVersion(m.versionNumber);
                        Path iconPath = cacheManager.getIconPath(m.providerName, m.projectId);
                        if (Files.exists(iconPath)) {
                            try (InputStream is = Files.newInputStream(iconPath)) { ir.setIcon(ImageIO.read(is)); }
                            catch (IOException e) { RebaseLogger.log("Could not load cached icon: " + e.getMessage()); }
                        }
                    } else {
                        if (m.versionNumber != null && !m.versionNumber.isEmpty()) { ir.setVersion(m.versionNumber); }
                        Path iconPath = cacheManager.getIconPath(m.providerName, m.projectId);
                        if (Files.exists(iconPath)) {
                            try (InputStream is = Files.newInputStream(iconPath)) { ir.setIcon(ImageIO.read(is)); }
                            catch (IOException ignored) {}
                        }
                    }
                }
            }

            list.add(ir);
        }

        return list;
    }

    /**
     * What indexRemoteResourcesWithCapability needs from a backend: listing files and looking up
     * hashes. The defaults fall back to the hash already in the listing.
     */
    private interface RemoteIndexCapability {
        List<RemoteIndexedFile> list(String relativeDir) throws Exception;

        default String resolveHash(RemoteIndexedFile file) {
            return file.hash();
        }

        /**
         * Keys are the directory and file name joined with "/", with "/" used when the directory
         * is null, so they line up with the paths the indexer builds. Files without a usable hash
         * are left out of the result.
         */
        default Map<String, String> resolveHashes(List<RemoteIndexedFile> files) {
            if (files == null || files.isEmpty()) {
                return Map.of();
            }

            Map<String, String> hashes = new HashMap<>();
            for (RemoteIndexedFile file : files) {
                if (file == null || file.fileName() == null) {
                    continue;
                }

                String dir = file.directoryPath() == null ? "/" : file.directoryPath().replace('\\', '/');
                String name = file.fileName().replace('\\', '/');
                String path = dir.endsWith("/") ? dir + name : dir + "/" + name;
                String hash = resolveHash(file);
                if (hash != null && !hash.isBlank()) {
                    hashes.put(path, hash);
                }
            }

            return hashes;
        }
    }

    /**
     * One remote listing entry. murmur2 is boxed, so a backend that provides no fingerprint leaves
     * it null.
     */
    private record RemoteIndexedFile(
            String directoryPath,
            String fileName,
            long size,
            long mtime,
            boolean enabled,
            String hash,
            Long murmur2
    ) {}

    /**
     * For example, ("/srv/mods", "a.jar") and ("/srv/mods/", "a.jar") both give "/srv/mods/a.jar".
     * A null or blank base becomes "/", giving "/a.jar", and a null or empty child returns the
     * base alone.
     */
    private String joinRemotePath(String base, String child) {
        String normalizedBase = base == null || base.isBlank() ? "/" : base.replace('\\', '/');
        String normalizedChild = child == null ? "" : child.replace('\\', '/');
        if (normalizedChild.isEmpty()) {
            return normalizedBase;
        }

        if (normalizedBase.endsWith("/")) {
            return normalizedBase + normalizedChild;
        }
        return normalizedBase + "/" + normalizedChild;
    }

    /**
     * Fallback for resources still without a project id. It sends their murmur2 fingerprints to
     * the provider looked up by name through Rebase.get(). It is best-effort: every exception is
     * swallowed, and resources that do not match stay unchanged.
     */
    private void enrichWithCurseFingerprintIfPossible(List<InstanceResource> resources, RemoteIndex index) {
        Map<String, InstanceResource> unknownByName = new HashMap<>();
        for (InstanceResource ir : resources) {
            boolean hasMeta = ir.getProjectId() != null && !ir.getProjectId().isEmpty();
            // Keys are lower-cased file names, so two unresolved files whose names differ only in
            // case share one slot.
            if (!hasMeta) unknownByName.put(ir.getFileName().toLowerCase(Locale.ROOT), ir);
        }

        if (unknownByName.isEmpty()) return;

        List<Long> fps = new ArrayList<>();
        if (index != null && index.resources != null) {
            for (RemoteItem r : index.resources) {
                // Only fingerprints that are present and positive are sent.
                if (r.fileName != null && unknownByName.containsKey(r.fileName.toLowerCase(Locale.ROOT)) && r.murmur2 != null && r.murmur2 > 0) {
                    fps.add(r.murmur2);
                }
            }
        }

        if (fps.isEmpty()) return;

        var cf = Rebase.get().getResourceProvider("CurseForge");
        if (cf == null) return;

        try {
            // The returned map's keys are looked up as-is in the lower-cased name map below, so a
            // key matches only if it equals a lower-cased file name.
            Map<String, OnlineResourceVersion> byName = cf.searchByFingerprints(fps).join();
            if (byName == null || byName.isEmpty()) return;
            Set<String> projectIdsToFetch = new HashSet<>();
            Map<String, OnlineResource> fetchedProjects = new HashMap<>();
            for (var e : byName.entrySet()) {
                var v = e.getValue();
                projectIdsToFetch.add(v.projectId);
            }
            // Details are loaded once per distinct project, from the cache when present and
            // otherwise fetched and then cached. A failure for one project skips only that
            // project.
            for (String pid : projectIdsToFetch) {
                try {
                    OnlineResource or = cacheManager.get("CurseForge", pid);
                    if (or == null) {
                        or = cf.getResourceDetails(pid).join();
                        if (or != null) cacheManager.put("CurseForge", pid, or);
                    }
                    if (or != null) fetchedProjects.put(pid, or);
                } catch (Exception ignored) {}
            }
            for (var e : byName.entrySet()) {
                String filename = e.getKey();
                var v = e.getValue();
                InstanceResource ir = unknownByName.get(filename);
                if (ir == null) continue;
                String sha1 = ir.getFileHash();
                // Metadata is stored by SHA-1, so a match without a file hash cannot be recorded
                // and is skipped.
                if (sha1 == null || sha1.isEmpty()) continue;
                ResourceMetadata meta = new ResourceMetadata(
                        "CurseForge",
                        v.projectId,
                        v.id,
                        v.versionNumber
                );
                // Recording the match under the SHA-1 means later loads resolve this file through
                // the normal metadata path, without fingerprinting.
                metadataManager.put(sha1, meta);
                ir.setProviderName("CurseForge");
                ir.setProjectId(v.projectId);
                ir.setVersionId(v.id);
                ir.setVersion(v.versionNumber);
                OnlineResource or = fetchedProjects.get(v.projectId);
                if (or != null) {
                    if (or.title != null) ir.setName(or.title);
                    if (or.description != null) ir.setDescription(or.description);
                    if (or.authors != null && !or.authors.isEmpty()) {
                        ir.setAuthors(or.authors);
                    } else if (or.getAuthor() != null) {
                        ir.setAuthors(Collections.singletonList(or.getAuthor()));
                    }
                    if (or.displaySupportedMcVersions != null) ir.setMinecraftVersions(or.displaySupportedMcVersions);
                    Path iconPath = cacheManager.getIconPath("CurseForge", v.projectId);
                    if (Files.exists(iconPath)) {
                        try (InputStream is = Files.newInputStream(iconPath)) { ir.setIcon(ImageIO.read(is)); } catch (IOException ignored) {}
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * The index document's shape as read and written with Gson. resources starts empty, so a
     * freshly built index can be appended to directly.
     */
    private static class RemoteIndex {
        long generatedAt;
        String instancePath;
        List<RemoteItem> resources = new ArrayList<>();
    }

    /**
     * One indexed file. The name, version, authors, description, game versions and icon fields are
     * only filled when an index is read from JSON. The indexer itself leaves them null.
     */
    private static class RemoteItem {
        String path;
        String type;
        String fileName;
        String hash;
        Long murmur2;
        long size;
        long mtime;
        int enabled;
        String name;
        String version;
        List<String> authors;
        String description;
        String mcVersions;
        String iconBase64;
    }

    /**
     * Reads an index written earlier. An empty file makes Gson return null, and an explicit null
     * "resources" is replaced with an empty list, so callers can always iterate.
     */
    private RemoteIndex readRemoteIndex(Path localIndex) throws IOException {
        String json = Files.readString(localIndex);
        RemoteIndex idx = gson.fromJson(json, RemoteIndex.class);
        if (idx == null) {
            idx = new RemoteIndex();
        }
        if (idx.resources == null) {
            idx.resources = new ArrayList<>();
        }
        return idx;
    }

    /**
     * Turns a version constraint into short display text, using a list of known release versions
     * to expand and group the versions that match.
     */
    public static class VersionUtil {
        /**
         * Shortcuts are handled first: blank gives "N/A", "*" gives "Any", and "1.20.*" gives
         * "1.20.x". Otherwise the matching releases are formatted, and any exception returns the
         * trimmed constraint unchanged.
         */
        public static String formatMcVersion(String constraint, List<String> allReleases) {
            if (constraint == null || constraint.isBlank()) return "N/A";

            String trimmed = constraint.trim();
            if (trimmed.equals("*")) return "Any";
            if (trimmed.endsWith(".*")) {
                return trimmed.substring(0, trimmed.length() - 1) + "x";
            }

            try {
                List<String> matchingVersions = getMatchingVersions(trimmed, allReleases);
                return formatVersionList(matchingVersions, trimmed, allReleases);
            } catch (Exception e) {
                return trimmed;
            }
        }

        /**
         * "||" separates alternatives and whitespace separates conditions that must all hold. For
         * example, ">=1.19 <1.20 || 1.20.4" matches every 1.19 release plus 1.20.4. The set
         * removes duplicates, and the result is sorted with the shared VersionComparator.
         */
        private static List<String> getMatchingVersions(String constraint, List<String> allReleases) {
            String[] orParts = constraint.split("\\|\\|");
            Set<String> totalMatches = new HashSet<>();

            for (String orPart : orParts) {
                totalMatches.addAll(allReleases.stream().filter(v -> matchesAndConditions(v, orPart.trim())).toList());
            }

            ArrayList<String> sortedList = new ArrayList<>(totalMatches);
            sortedList.sort(new beldavex.rebase.util.VersionUtil.VersionComparator());
            return sortedList;
        }

        private static boolean matchesAndConditions(String version, String constraint) {
            String[] andParts = constraint.trim().split("\\s+");

            for (String condition : andParts) {
                if (condition.isEmpty()) continue;
                if (!checkCondition(version, condition)) return false;
            }

            return true;
        }

        /**
         * Tests one condition against one version. The longer operators are checked first, so
         * ">=1.20" is not read as ">" followed by "=1.20".
         */
        private static boolean checkCondition(String version, String condition) {
            beldavex.rebase.util.VersionUtil.VersionComparator cmp = new beldavex.rebase.util.VersionUtil.VersionComparator();

            try {
                if (condition.startsWith(">=")) {
                    return cmp.compare(version, condition.substring(2)) >= 0;
                } else if (condition.startsWith(">")) {
                    return cmp.compare(version, condition.substring(1)) > 0;
                } else if (condition.startsWith("<=")) {
                    return cmp.compare(version, condition.substring(2)) <= 0;
                } else if (condition.startsWith("<")) {
                    return cmp.compare(version, condition.substring(1)) < 0;
                } else if (condition.startsWith("~")) {
                    String baseVersion = condition.substring(1);
                    String[] vParts = baseVersion.split("\\.");
                    if (vParts.length < 2) return cmp.compare(version, baseVersion) == 0;
                    int major = Integer.parseInt(vParts[0]);
                    int minor = Integer.parseInt(vParts[1]);
                    String upperBound = major + "." + (minor + 1) + ".0";
                    return cmp.compare(version, baseVersion) >= 0 && cmp.compare(version, upperBound) < 0;
                } else if (condition.startsWith("^")) {
                    String baseVersion = condition.substring(1);
                    String[] vParts = baseVersion.split("\\.");
                    if (vParts.length == 0 || "0".equals(vParts[0])) {
                        return cmp.compare(version, baseVersion) == 0;
                    }
                    int major = Integer.parseInt(vParts[0]);
                    String upperBound = (major + 1) + ".0.0";
                    return cmp.compare(version, baseVersion) >= 0 && cmp.compare(version, upperBound) < 0;
                } else if (condition.endsWith(".x") || condition.endsWith(".*")) {
                    // Only the final character is dropped, so "1.20.x" becomes the prefix "1.20.",
                    // which "1.20.4" matches and "1.21" does not.
                    String prefix = condition.substring(0, condition.length() - 1);
                    return version.startsWith(prefix);
                }

                return cmp.compare(version, condition) == 0;
            } catch (NumberFormatException e) {
                return version.equals(condition);
            }
        }

        /**
         * Shrinks a sorted list of matches. A major.minor family whose every known release matched
         * becomes "1.20.x", and other runs of more than two consecutive releases become "a - b".
         * For example, with releases 1.19.2, 1.19.3, 1.19.4, 1.20 and 1.20.1 and those from 1.19.3
         * on matching, the parts are 1.20.x, 1.19.3 and 1.19.4.
         */
        private static String formatVersionList(List<String> matchingVersions, String originalConstraint, List<String> allReleases) {
            if (matchingVersions.isEmpty()) return originalConstraint;

            Map<String, List<String>> groupedByMajorMinor = matchingVersions.stream()
                    .collect(Collectors.groupingBy(v -> {
                        // Any "-suffix" is ignored when grouping, so "1.20.1-pre1" falls under
                        // "1.20". A version with no dot forms its own group.
                        String[] parts = v.split("-")[0].split("\\.");
                        if (parts.length > 1) {
                            return parts[0] + "." + parts[1];
                        }
                        return v;
                    }, LinkedHashMap::new, Collectors.toList()));

            List<String> formattedParts = new ArrayList<>();
            Set<String> handledVersions = new HashSet<>();

            for (var entry : groupedByMajorMinor.entrySet()) {
                String prefix = entry.getKey();
                List<String> groupVersions = entry.getValue();

                List<String> allInMajorMinor = allReleases.stream()
                        .filter(v -> v.equals(prefix) || v.startsWith(prefix + "."))
                        .toList();

                // A family is collapsed only when its matches equal every known release with that
                // prefix, the bare prefix itself included.
                if (!allInMajorMinor.isEmpty() && new HashSet<>(allInMajorMinor).equals(new HashSet<>(groupVersions))) {
                    formattedParts.add(prefix + ".x");
                    handledVersions.addAll(groupVersions);
                }
            }

            List<String> remainingVersions = new ArrayList<>(matchingVersions);
            remainingVersions.removeAll(handledVersions);

            if (!remainingVersions.isEmpty()) {
                List<String> allMcVersionsSorted = new ArrayList<>(allReleases);
                allMcVersionsSorted.sort(new beldavex.rebase.util.VersionUtil.VersionComparator());

                List<List<String>> ranges = new ArrayList<>();
                List<String> currentRange = new ArrayList<>();
                currentRange.add(remainingVersions.getFirst());
                ranges.add(currentRange);

                // Two versions are consecutive when they sit next to each other in the sorted
                // release list. This relies on matchingVersions already being sorted by the same
                // comparator.
                for (int i = 1; i < remainingVersions.size(); i++) {
                    String prev = remainingVersions.get(i - 1);
                    String curr = remainingVersions.get(i);

                    int prevIndex = allMcVersionsSorted.indexOf(prev);
                    int currIndex = allMcVersionsSorted.indexOf(curr);

                    if (prevIndex != -1 && currIndex == prevIndex + 1) {
                        currentRange.add(curr);
                    } else {
                        currentRange = new ArrayList<>();
                        currentRange.add(curr);
                        ranges.add(currentRange);
                    }
                }

                for (List<String> range : ranges) {
                    // Runs of one or two versions are listed individually, and only longer runs
                    // become "first - last".
                    if (range.size() > 2) {
                        formattedParts.add(range.getFirst() + " - " + range.getLast());
                    } else {
                        formattedParts.addAll(range);
                    }
                }
            }

            // The parts were built out of order, wildcard families first, so they are sorted again
            // by the version each one starts with.
            formattedParts.sort(new VersionComparatorForFormattedStrings());

            return String.join(", ", formattedParts);
        }

        /**
         * Orders display parts by their starting version. "1.20.x" is compared as "1.20.0", and
         * "1.19.2 - 1.19.4" as "1.19.2".
         */
        private static class VersionComparatorForFormattedStrings implements Comparator<String> {
            private final beldavex.rebase.util.VersionUtil.VersionComparator baseComparator = new beldavex.rebase.util.VersionUtil.VersionComparator();

            @Override
            public int compare(String s1, String s2) {
                String v1 = s1.replace(".x", ".0").split(" - ")[0];
                String v2 = s2.replace(".x", ".0").split(" - ")[0];
                return baseComparator.compare(v1, v2);
            }
        }
    }
}
