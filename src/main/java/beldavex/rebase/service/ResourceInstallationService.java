/*
 * Installs a provider version into an instance. The version's type comes from its loaders, one
 * file is chosen and its target path resolved, and the file is downloaded either by the local HTTP
 * helper or through the remote backend's network transfer feature. After the download, the project
 * details are cached and the file's SHA-1 is mapped to its provider, project and version in the
 * metadata store. Dependency resolution looks up the latest compatible version of each required
 * dependency, with all lookups running together.
 */
package beldavex.rebase.service;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import beldavex.rebase.Rebase;
import beldavex.rebase.backend.feature.NetworkTransferFeature;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.ResourceMetadata;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResourceVersion;
import beldavex.rescreen.util.FileUtils;
import beldavex.rescreen.util.HttpUtils;

/** Downloads provider files into the right folder of an instance, here or on its host. */
public class ResourceInstallationService {
    private static final ResourceInstallationService INSTANCE = new ResourceInstallationService();
    /**
     * typeOf treats a version as a plugin only when every one of its loaders is in this set.
     */
    private static final Set<String> PLUGIN_LOADERS = Set.of("bukkit", "spigot", "paper", "purpur", "folia", "sponge", "velocity", "bungeecord", "waterfall");

    public static ResourceInstallationService getInstance() {
        return INSTANCE;
    }

    /** Installs the version into the folder of the type its loaders tell. */
    public CompletableFuture<Void> installResource(Instance instance, IResourceProvider provider, OnlineResourceVersion version, BiConsumer<Long, Long> progress) {
        return performUpdate(instance, provider, version, typeOf(version), progress);
    }

    /**
     * Downloads the version's primary file (else its first) into the type's folder, and records
     * where it came from under its SHA-1.
     */
    public CompletableFuture<Void> performUpdate(Instance instance, IResourceProvider provider, OnlineResourceVersion version, ResourceType type, BiConsumer<Long, Long> progress) {
        if (version.files.isEmpty()) return CompletableFuture.failedFuture(new IOException("Version " + version.versionNumber + " has no files"));
        // A primary file wins, and with none marked the first file is used. For example, files
        // [a.jar, b.jar marked primary] picks b.jar.
        OnlineResourceVersion.VersionFile file = version.files.stream().filter(f -> f.primary).findFirst().orElse(version.files.getFirst());
        // On a server, data packs go inside the world folder named by level-name (world when
        // unset), giving instance/world/datapack-folder. Every other case uses the type's folder
        // under the instance.
        Path folder = type == ResourceType.DATA_PACK && instance.isServer()
                ? Path.of(instance.getPath(), instance.getServerProperties().getProperty("level-name", "world"), type.getDirectoryName())
                : Path.of(instance.getPath()).resolve(resolveDestinationPath(type));
        // normalize removes ".." steps, so a name like ../x.jar resolves outside the folder and is
        // rejected. A name that resolves to the folder itself is rejected as well.
        Path target = folder.resolve(file.filename).normalize();
        if (!target.startsWith(folder.normalize()) || target.equals(folder.normalize())) {
            return CompletableFuture.failedFuture(new IOException("Invalid file name: " + file.filename));
        }

        // An instance counts as remote only when it has a backend config whose type is not LOCAL;
        // with no config it is local.
        boolean remote = instance.getBackendConfig() != null && !"LOCAL".equalsIgnoreCase(instance.getBackendConfig().type);
        CompletableFuture<String> download;
        if (remote) {
            Optional<NetworkTransferFeature> transfer = instance.getBackend().getFeature(NetworkTransferFeature.class);
            if (transfer.isEmpty()) return CompletableFuture.failedFuture(new IOException("Network transfer not supported on backend"));
            // The file is not read back on the remote path, so the SHA-1 is the provider's
            // reported value and may be null.
            download = transfer.get().downloadFile(file.url, target, progress).thenApply(v -> file.sha1);
        } else {
            // On the local path the downloaded file is hashed, and a hashing IOException is
            // wrapped so it fails the returned future.
            download = HttpUtils.downloadToFile(file.url, target, progress).thenApply(path -> {
                try {
                    return FileUtils.calculateSHA1(path);
                } catch (IOException e) {
                    throw new java.util.concurrent.CompletionException(e);
                }
            });
        }
        // The project details are cached before the metadata that points to them, as the listing's
        // own lookup does, so the listing shows the project.
        return download.thenCompose(sha1 -> provider.getResourceDetails(version.projectId).exceptionally(e -> null).thenAccept(details -> {
            // A failed details lookup turns into null and does not fail the install; in that case
            // only the cache write is skipped.
            if (details != null) Rebase.get().getCacheManager().put(provider.getName(), version.projectId, details);
            // With no SHA-1 no metadata entry is written, and the file stays installed without a
            // record of where it came from.
            if (sha1 != null) Rebase.get().getMetadataManager().put(sha1, new ResourceMetadata(provider.getName(), version.projectId, version.id, version.versionNumber));
        }));
    }

    /** The folder of the type, relative to the instance. */
    public Path resolveDestinationPath(ResourceType type) {
        // Only the type decides this folder; the server data pack case is handled in
        // performUpdate.
        return Path.of(type.getDirectoryName());
    }

    /** The latest compatible version of each required dependency that has one. */
    public CompletableFuture<List<OnlineResourceVersion>> resolveDependencies(IResourceProvider provider, OnlineResourceVersion version, Instance instance) {
        // Dependencies are looked up under the dependent version's type, so a plugin's
        // dependencies are filtered by plugin loaders.
        ResourceType type = typeOf(version);
        // Optional, incompatible and embedded dependencies are skipped, as are those without a
        // project id. The remaining lookups all start at once.
        List<CompletableFuture<Optional<OnlineResourceVersion>>> lookups = version.dependencies.stream()
                .filter(dependency -> "required".equals(dependency.dependencyType) && dependency.projectId != null)
                .map(dependency -> provider.getLatestCompatibleVersion(dependency.projectId, instance, type))
                .toList();
        // allOf fails if any lookup fails. Once it completes, join does not block, empty answers
        // are dropped, and dependency order is kept.
        return CompletableFuture.allOf(lookups.toArray(new CompletableFuture[0])).thenApply(v -> {
            List<OnlineResourceVersion> found = new ArrayList<>();
            lookups.forEach(lookup -> lookup.join().ifPresent(found::add));
            return found;
        });
    }

    /**
     * The checks run in order and the first match wins. A version listing minecraft is a resource
     * pack whatever else it lists. [paper, purpur] is a plugin, while [paper, fabric] and an empty
     * list are mods.
     */
    private static ResourceType typeOf(OnlineResourceVersion version) {
        List<String> loaders = version.loaders;
        if (loaders.contains("minecraft")) return ResourceType.RESOURCE_PACK;
        if (loaders.contains("iris") || loaders.contains("optifine")) return ResourceType.SHADER_PACK;
        if (loaders.contains("datapack")) return ResourceType.DATA_PACK;
        if (!loaders.isEmpty() && loaders.stream().allMatch(PLUGIN_LOADERS::contains)) return ResourceType.PLUGIN;
        return ResourceType.MOD;
    }
}
