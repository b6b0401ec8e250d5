/*
 * Builds and holds one set of managers under a root folder, reachable through the static get()
 * once init has run. The constructor wires them in dependency order: settings, then the cache
 * folder that the metadata and the version manifest live in, then the providers and the resource,
 * update, backup and instance managers. The Minecraft version list is read from the cached
 * manifest at construction and swapped for a fresh one when init's background download succeeds.
 * Mod loader versions are not cached: getModLoaderVersions fetches and parses them on every call,
 * blocking its caller.
 */
package beldavex.rebase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import beldavex.rebase.backup.BackupManager;
import beldavex.rebase.cache.CacheManager;
import beldavex.rebase.instance.InstanceManager;
import beldavex.rebase.instance.loaders.ModLoader;
import beldavex.rebase.instance.loaders.ModLoaderVersion;
import beldavex.rebase.minecraft.GameVersion;
import beldavex.rebase.resource.InstanceResourceManager;
import beldavex.rebase.resource.ResourceMetadataManager;
import beldavex.rebase.resource.ResourceStateManager;
import beldavex.rebase.resource.UpdateManager;
import beldavex.rebase.resource.provider.CurseForgeProvider;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.ModrinthProvider;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.util.HttpUtils;

/** The library's root: every manager, built once per root folder. */
public class Rebase {
    /**
     * The manifest that init downloads into the cache folder.
     */
    private static final String VERSION_MANIFEST_URL = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    /**
     * Set by the constructor; volatile so threads calling get() see the latest one built.
     */
    private static volatile Rebase instance;

    private final Path rootDir;
    private final ConfigManager configManager;
    private final CacheManager cacheManager;
    private final ResourceMetadataManager metadataManager;
    private final ResourceStateManager stateManager = new ResourceStateManager();
    private final List<IResourceProvider> resourceProviders;
    private final InstanceResourceManager resourceManager;
    private final UpdateManager updateManager;
    private final BackupManager backupManager;
    private final InstanceManager instanceManager;
    /**
     * Volatile because init's background download replaces it; each value readVersionManifest
     * builds is an immutable list, so readers never see it change while iterating.
     */
    private volatile List<GameVersion> localBaseVersions;

    private Rebase(Path rootDir) {
        // Published first, so the managers built below can log through get().
        instance = this;
        this.rootDir = rootDir;
        this.configManager = new ConfigManager(rootDir.resolve("config.properties"));
        // On a first run this writes an empty settings file.
        if (!Files.exists(rootDir.resolve("config.properties"))) configManager.save();
        // Built before the metadata manager because its folder holds the metadata file and the
        // version manifest.
        this.cacheManager = new CacheManager(rootDir.resolve("cache"));
        this.metadataManager = new ResourceMetadataManager(cacheManager.getCacheDir().resolve("metadata.json"));
        // List order decides which provider getResourceProvider finds first when names repeat.
        this.resourceProviders = List.of(new ModrinthProvider(), new CurseForgeProvider(configManager));
        this.resourceManager = new InstanceResourceManager(metadataManager, cacheManager, resourceProviders, stateManager);
        this.updateManager = new UpdateManager(rootDir);
        this.backupManager = new BackupManager(rootDir.resolve("backups"));
        this.instanceManager = new InstanceManager(rootDir.resolve("instances"));
        // Reads only the cached manifest, so on a first run the list is empty until init's
        // download finishes.
        this.localBaseVersions = readVersionManifest();
    }

    /** Builds the managers for rootDir, and refreshes the Minecraft version list in the background. */
    public static synchronized Rebase init(Path rootDir) {
        // Each call builds a fresh set and replaces the static instance; synchronized keeps two
        // calls from interleaving.
        Rebase rebase = new Rebase(rootDir);
        // On success the file is re-read and the whole list swapped; on failure the cached list
        // stays and only a message is logged.
        HttpUtils.downloadToFile(VERSION_MANIFEST_URL, rebase.getVersionManifestPath(), null)
                .thenRun(() -> {
                    rebase.localBaseVersions = rebase.readVersionManifest();
                    rebase.log("Version list refreshed: " + rebase.localBaseVersions.size() + " versions");
                })
                .exceptionally(e -> {
                    rebase.log("Could not refresh the version list, using the cached one: " + e.getMessage());
                    return null;
                });
        return rebase;
    }

    public static Rebase get() {
        // Null until init has run.
        return instance;
    }

    public void log(String message) {
        RebaseLogger.log(message);
    }

    public Path getRootDir() {
        return rootDir;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public ResourceMetadataManager getMetadataManager() {
        return metadataManager;
    }

    public ResourceStateManager getStateManager() {
        return stateManager;
    }

    public InstanceResourceManager getResourceManager() {
        return resourceManager;
    }

    public UpdateManager getUpdateManager() {
        return updateManager;
    }

    public BackupManager getBackupManager() {
        return backupManager;
    }

    public InstanceManager getInstanceManager() {
        return instanceManager;
    }

    /** The provider whose getName() is providerName, or null. */
    public IResourceProvider getResourceProvider(String providerName) {
        // Names are compared exactly, case included.
        return resourceProviders.stream().filter(provider -> provider.getName().equals(providerName)).findFirst().orElse(null);
    }

    /** The Minecraft versions of the cached version manifest. */
    public Collection<GameVersion> getLocalBaseVersions() {
        return localBaseVersions;
    }

    private Path getVersionManifestPath() {
        return cacheManager.getCacheDir().resolve("version_manifest_v2.json");
    }

    private List<GameVersion> readVersionManifest() {
        List<GameVersion> versions = new ArrayList<>();
        try {
            if (!Files.exists(getVersionManifestPath())) return versions;
            // Expects a top-level object with a versions array; each element needs id, type, url
            // and releaseTime, while sha1 is optional.
            for (JsonElement element : JsonParser.parseString(Files.readString(getVersionManifestPath())).getAsJsonObject().getAsJsonArray("versions")) {
                JsonObject version = element.getAsJsonObject();
                String id = version.get("id").getAsString();
                // Drops the old_ prefix, so old_beta and old_alpha become beta and alpha.
                String type = version.get("type").getAsString().replace("old_", "");
                GameVersion gameVersion = new GameVersion(id, type, id, ModLoader.VANILLA, version.get("url").getAsString(),
                        version.has("sha1") ? version.get("sha1").getAsString() : null);
                gameVersion.setReleaseTime(version.get("releaseTime").getAsString());
                versions.add(gameVersion);
            }
        } catch (Exception e) {
            // A missing field or malformed JSON ends the loop; the versions read before the
            // failure are still returned.
            log("Could not read the version manifest: " + e.getMessage());
        }
        // An immutable copy, so callers of getLocalBaseVersions cannot change the published list.
        return List.copyOf(versions);
    }

    /** The loader's versions for a Minecraft version, newest first; empty for Vanilla or on failure. */
    public List<ModLoaderVersion> getModLoaderVersions(ModLoader loader, String mcVersion) {
        List<ModLoaderVersion> versions = new ArrayList<>();
        try {
            switch (loader) {
                case FABRIC, QUILT -> {
                    String url = loader == ModLoader.FABRIC
                            ? "https://meta.fabricmc.net/v2/versions/loader/" + mcVersion
                            : "https://meta.quiltmc.org/v3/versions/loader/" + mcVersion;
                    // join blocks the calling thread until the download ends, and a failed
                    // download throws and is caught below; the bytes are decoded with the platform
                    // charset.
                    for (JsonElement element : JsonParser.parseString(new String(HttpUtils.downloadToMemory(url).join())).getAsJsonArray()) {
                        // The loader.version string of each element is passed for both
                        // ModLoaderVersion arguments, in the order the service returns them.
                        String version = element.getAsJsonObject().getAsJsonObject("loader").get("version").getAsString();
                        versions.add(new ModLoaderVersion(loader, version, version));
                    }
                }
                case FORGE, NEOFORGE -> {
                    String url = loader == ModLoader.FORGE
                            ? "https://maven.minecraftforge.net/net/minecraftforge/forge/maven-metadata.xml"
                            : "https://maven.neoforged.net/releases/net/neoforged/neoforge/maven-metadata.xml";
                    // Forge versions read "1.20.1-47.2.0"; NeoForge's drop the leading "1.", so
                    // 1.20.4 has "20.4.x" and 1.21 has "21.0.x".
                    String[] mc = mcVersion.split("\\.");
                    // A version with no dot, such as '1', has no mc[1]; the exception is caught
                    // below and the list stays empty.
                    String prefix = loader == ModLoader.FORGE ? mcVersion + "-" : mc[1] + "." + (mc.length > 2 ? mc[2] : "0") + ".";
                    // A regular expression pulls every version tag out of the Maven metadata,
                    // without an XML parser.
                    Matcher matcher = Pattern.compile("<version>([^<]+)</version>").matcher(new String(HttpUtils.downloadToMemory(url).join()));
                    while (matcher.find()) {
                        // The dash or dot ending the prefix keeps, for example, 1.20 from matching
                        // versions made for 1.20.1.
                        if (!matcher.group(1).startsWith(prefix)) continue;
                        // Forge versions lose the prefix, so '1.20.1-47.2.0' is listed as
                        // '47.2.0'; NeoForge versions are kept whole.
                        String version = loader == ModLoader.FORGE ? matcher.group(1).substring(prefix.length()) : matcher.group(1);
                        // addFirst reverses the metadata's listing order.
                        versions.addFirst(new ModLoaderVersion(loader, version, version));
                    }
                }
                // VANILLA and any other loader leave the list empty.
                default -> { }
            }
        } catch (Exception e) {
            log("Could not load " + loader.name().toLowerCase(Locale.ROOT) + " versions for " + mcVersion + ": " + e.getMessage());
        }
        return versions;
    }
}
