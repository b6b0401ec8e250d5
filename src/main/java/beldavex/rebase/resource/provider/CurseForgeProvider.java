/*
 * Talks to CurseForge's REST API for fingerprint matching, project details and file lists, each
 * returning a future that parses the JSON reply. Every request carries the headers from headers(),
 * which add the API key only when one is set. Both file lookups build their results through
 * toVersion, which turns one file object into a version with one primary file, its loaders, its
 * SHA-1 and its dependencies. Hash search sends no request and completes at once with an empty
 * map.
 */
package beldavex.rebase.resource.provider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import beldavex.rebase.ConfigManager;
import beldavex.rebase.resource.ResourceType;

import static beldavex.rebase.resource.provider.ProviderHttp.string;

/** CurseForge's API v1; the key is the setting curseforge.apiKey. */
public class CurseForgeProvider implements IResourceProvider {
    private static final String API = "https://api.curseforge.com/v1";
    /**
     * Lowercase loader names; CurseForge lists loaders among a file's gameVersions, and toVersion
     * uses this set to pick them out.
     */
    private static final Set<String> MOD_LOADERS = Set.of("fabric", "forge", "quilt", "neoforge");
    /**
     * relationType numbers mapped to dependency kinds; any number not here becomes "other" in
     * toVersion.
     */
    private static final Map<Integer, String> RELATION_TYPES = Map.of(1, "embedded", 2, "optional", 3, "required", 5, "incompatible");

    private final ConfigManager configManager;

    public CurseForgeProvider(ConfigManager configManager) {
        this.configManager = configManager;
    }

    @Override
    public String getName() {
        return "CurseForge";
    }

    /** CurseForge cannot be searched by SHA-1. */
    @Override
    public CompletableFuture<Map<String, OnlineResourceVersion>> searchByHashes(List<String> sha1s) {
        return CompletableFuture.completedFuture(Map.of());
    }

    @Override
    public CompletableFuture<Map<String, OnlineResourceVersion>> searchByFingerprints(List<Long> murmur2) {
        JsonObject body = new JsonObject();
        JsonArray fingerprints = new JsonArray();
        // The fingerprint values go into the body as a JSON array of numbers under "fingerprints".
        murmur2.forEach(fingerprints::add);
        body.add("fingerprints", fingerprints);
        return ProviderHttp.post(API + "/fingerprints", body, headers()).thenApply(json -> {
            Map<String, OnlineResourceVersion> found = new LinkedHashMap<>();
            // Only exact matches are taken, each keyed by its file name in lowercase, so a lookup
            // must use the lowercased name; no loaders are passed to toVersion, so a match naming
            // no loader gets none.
            for (JsonElement match : json.getAsJsonObject().getAsJsonObject("data").getAsJsonArray("exactMatches")) {
                JsonObject file = match.getAsJsonObject().getAsJsonObject("file");
                found.put(file.get("fileName").getAsString().toLowerCase(Locale.ROOT), toVersion(file, List.of()));
            }
            return found;
        });
    }

    @Override
    public CompletableFuture<OnlineResource> getResourceDetails(String projectId) {
        return ProviderHttp.get(API + "/mods/" + ProviderHttp.encode(projectId), headers()).thenApply(json -> {
            JsonObject mod = json.getAsJsonObject().getAsJsonObject("data");
            OnlineResource resource = new OnlineResource();
            resource.id = mod.get("id").getAsString();
            resource.title = string(mod, "name");
            resource.description = string(mod, "summary");
            // The icon comes from logo.url only when logo is an object; the banner is the first
            // screenshot's url, or null when there are none.
            resource.iconUrl = mod.has("logo") && mod.get("logo").isJsonObject() ? string(mod.getAsJsonObject("logo"), "url") : null;
            JsonArray screenshots = mod.has("screenshots") ? mod.getAsJsonArray("screenshots") : new JsonArray();
            resource.bannerUrl = screenshots.isEmpty() ? null : string(screenshots.get(0).getAsJsonObject(), "url");
            // A missing count becomes 0; thumbsUpCount is stored as followers.
            resource.downloads = mod.has("downloadCount") ? mod.get("downloadCount").getAsLong() : 0;
            resource.followers = mod.has("thumbsUpCount") ? mod.get("thumbsUpCount").getAsLong() : 0;
            resource.authors = new ArrayList<>();
            if (mod.has("authors")) mod.getAsJsonArray("authors").forEach(author -> resource.authors.add(author.getAsJsonObject().get("name").getAsString()));
            Set<String> gameVersions = new LinkedHashSet<>();
            // The LinkedHashSet drops game versions repeated across the latest file indexes and
            // keeps first-seen order for formatting.
            if (mod.has("latestFilesIndexes")) mod.getAsJsonArray("latestFilesIndexes").forEach(index -> gameVersions.add(index.getAsJsonObject().get("gameVersion").getAsString()));
            resource.displaySupportedMcVersions = IResourceProvider.formatSupportedVersions(gameVersions);
            return resource;
        });
    }

    /**
     * The project's files for any of the game versions; mods must also name one of the loaders.
     * Files naming no mod loader take the asked loaders, so packs keep their kind.
     */
    @Override
    public CompletableFuture<List<OnlineResourceVersion>> getResourceVersions(String projectId, List<String> loaders, List<String> gameVersions, ResourceType type) {
        return ProviderHttp.get(API + "/mods/" + ProviderHttp.encode(projectId) + "/files", headers()).thenApply(json -> {
            List<OnlineResourceVersion> versions = new ArrayList<>();
            for (JsonElement element : json.getAsJsonObject().getAsJsonArray("data")) {
                JsonObject file = element.getAsJsonObject();
                List<String> fileGameVersions = new ArrayList<>();
                // The file's gameVersions are lowercased and hold loader names as well as game
                // versions, so both asked lists must be lowercase to match.
                file.getAsJsonArray("gameVersions").forEach(version -> fileGameVersions.add(version.getAsString().toLowerCase(Locale.ROOT)));
                // An empty asked list accepts every file; asking for ["1.20.1"] keeps a file
                // listing ["1.20.1", "Fabric"].
                if (!gameVersions.isEmpty() && gameVersions.stream().noneMatch(fileGameVersions::contains)) continue;
                // Loaders filter only mods: with loaders ["fabric"], a MOD file listing ["1.20.1",
                // "Forge"] is dropped, while a resource pack file is kept.
                if (type == ResourceType.MOD && !loaders.isEmpty() && loaders.stream().noneMatch(fileGameVersions::contains)) continue;
                versions.add(toVersion(file, loaders));
            }
            return versions;
        });
    }

    private static OnlineResourceVersion toVersion(JsonObject json, List<String> askedLoaders) {
        OnlineResourceVersion version = new OnlineResourceVersion();
        version.id = json.get("id").getAsString();
        version.projectId = json.get("modId").getAsString();
        version.versionNumber = string(json, "displayName");
        version.datePublished = string(json, "fileDate");
        json.getAsJsonArray("gameVersions").forEach(name -> {
            if (MOD_LOADERS.contains(name.getAsString().toLowerCase(Locale.ROOT))) version.loaders.add(name.getAsString().toLowerCase(Locale.ROOT));
        });
        // A file naming no loader, such as a resource pack, takes the asked loaders; from
        // searchByFingerprints that list is empty.
        if (version.loaders.isEmpty()) version.loaders.addAll(askedLoaders);
        OnlineResourceVersion.VersionFile file = new OnlineResourceVersion.VersionFile();
        file.filename = string(json, "fileName");
        file.url = string(json, "downloadUrl");
        // Each version holds exactly this one file, marked primary.
        file.primary = true;
        if (json.has("hashes")) {
            for (JsonElement hash : json.getAsJsonArray("hashes")) {
                // Only a hash entry whose algo is 1 is stored as sha1; with none, sha1 is left as
                // it was.
                if (hash.getAsJsonObject().get("algo").getAsInt() == 1) file.sha1 = hash.getAsJsonObject().get("value").getAsString();
            }
        }
        version.files.add(file);
        if (json.has("dependencies")) {
            for (JsonElement element : json.getAsJsonArray("dependencies")) {
                OnlineResourceVersion.Dependency dependency = new OnlineResourceVersion.Dependency();
                dependency.projectId = element.getAsJsonObject().get("modId").getAsString();
                // relationType 3 gives "required", while 4, absent from the map, gives "other".
                dependency.dependencyType = RELATION_TYPES.getOrDefault(element.getAsJsonObject().get("relationType").getAsInt(), "other");
                version.dependencies.add(dependency);
            }
        }
        return version;
    }

    private Map<String, String> headers() {
        String key = configManager.getProperties().getProperty("curseforge.apiKey", "");
        // A blank or absent key sends no x-api-key header at all rather than an empty one.
        return key.isBlank() ? Map.of() : Map.of("x-api-key", key);
    }
}
