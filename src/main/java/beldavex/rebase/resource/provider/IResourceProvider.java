package beldavex.rebase.resource.provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.loaders.ModLoader;
import beldavex.rebase.minecraft.GameVersion;
import beldavex.rebase.resource.InstanceResourceManager;
import beldavex.rebase.resource.ResourceType;

/** A web catalog of mods, plugins and packs. */
public interface IResourceProvider {
    String getName();

    /** Versions for these loaders and game versions; an empty list leaves that filter out. */
    CompletableFuture<List<OnlineResourceVersion>> getResourceVersions(String projectId, List<String> loaders, List<String> gameVersions, ResourceType type);

    /** Found versions keyed by the SHA-1 they were found by. */
    CompletableFuture<Map<String, OnlineResourceVersion>> searchByHashes(List<String> sha1s);

    /** Found versions keyed by their lower-cased file name. */
    CompletableFuture<Map<String, OnlineResourceVersion>> searchByFingerprints(List<Long> murmur2);

    CompletableFuture<OnlineResource> getResourceDetails(String projectId);

    /** Versions that fit the instance's game version and its loader, software or pack kind. */
    default CompletableFuture<List<OnlineResourceVersion>> getResourceVersions(String projectId, Instance instance, ResourceType type) {
        List<String> loaders = new ArrayList<>();
        // Lowered before the switch for every type, so getMcJarsServerType must never be null,
        // even for packs.
        String software = instance.getMcJarsServerType().toLowerCase(Locale.ROOT);
        switch (type) {
            case MOD -> {
                // A server filters mods by its server software, not by a mod loader. A client
                // without a loader, or on VANILLA, gets no loader filter, so versions for any
                // loader come back.
                if (instance.isServer()) loaders.add(software);
                else if (instance.getModLoader() != null && instance.getModLoader() != ModLoader.VANILLA) loaders.add(instance.getModLoader().name().toLowerCase(Locale.ROOT));
            }
            case PLUGIN -> {
                loaders.add(software);
                // Plugins also match every platform the instance lists as compatible, lower-cased.
                instance.getServerCompatibility().forEach(compatible -> loaders.add(compatible.toLowerCase(Locale.ROOT)));
            }
            case RESOURCE_PACK -> loaders.add("minecraft");
            case SHADER_PACK -> loaders.addAll(List.of("iris", "optifine"));
            case DATA_PACK -> loaders.add("datapack");
            // Other types send an empty loader list, which drops that filter.
            default -> { }
        }
        String gameVersion = instance.getVersionId();
        // A missing, blank or "any" version id drops the game-version filter instead of sending
        // it.
        List<String> gameVersions = gameVersion == null || gameVersion.isBlank() || "any".equalsIgnoreCase(gameVersion) ? List.of() : List.of(gameVersion);
        return getResourceVersions(projectId, loaders, gameVersions, type);
    }

    /** The newest published version that fits the instance. */
    default CompletableFuture<Optional<OnlineResourceVersion>> getLatestCompatibleVersion(String projectId, Instance instance, ResourceType type) {
        // Undated versions are skipped. Dates compare as strings, which orders ISO-8601 instants
        // correctly only while they share one format. An empty list gives an empty Optional.
        return getResourceVersions(projectId, instance, type).thenApply(versions -> versions.stream()
                .filter(version -> version.datePublished != null)
                .max(Comparator.comparing(version -> version.datePublished)));
    }

    /** The game versions as display text, compacted against the known release ids. */
    static String formatSupportedVersions(Collection<String> gameVersions) {
        // Only ids of type "release" count, so snapshots play no part in the compaction.
        List<String> releases = Rebase.get().getLocalBaseVersions().stream()
                .filter(version -> "release".equalsIgnoreCase(version.getType()))
                .map(GameVersion::getId)
                .toList();
        // The ids are joined first, e.g. ["1.20", "1.20.1"] becomes "1.20 || 1.20.1". An empty
        // collection gives "".
        return InstanceResourceManager.VersionUtil.formatMcVersion(String.join(" || ", gameVersions), releases);
    }
}
