/*
 * Adapts Modrinth's v2 API to the provider interface. Each lookup builds a URL or JSON body, sends
 * it through ProviderHttp, and maps the JSON answer into OnlineResource or OnlineResourceVersion
 * objects. Version JSON from a hash search and from a project's version list both go through
 * toVersion, so files, loaders and dependencies are filled the same way on both paths. Project
 * details need two requests, the project and its members, which run together and are joined.
 * Fingerprint search answers an empty map without sending anything.
 */
package beldavex.rebase.resource.provider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import beldavex.rebase.resource.ResourceType;

import static beldavex.rebase.resource.provider.ProviderHttp.string;

/** Modrinth's API v2. */
public class ModrinthProvider implements IResourceProvider {
    private static final String API = "https://api.modrinth.com/v2";

    @Override
    public String getName() {
        return "Modrinth";
    }

    @Override
    public CompletableFuture<Map<String, OnlineResourceVersion>> searchByHashes(List<String> sha1s) {
        // The body is {"hashes": [...], "algorithm": "sha1"}. The answer's keys become the map's
        // keys, in the answer's order because of the LinkedHashMap, so a hash the answer leaves
        // out has no entry.
        JsonObject body = new JsonObject();
        JsonArray hashes = new JsonArray();
        sha1s.forEach(hashes::add);
        body.add("hashes", hashes);
        body.addProperty("algorithm", "sha1");
        return ProviderHttp.post(API + "/version_files", body, Map.of()).thenApply(json -> {
            Map<String, OnlineResourceVersion> found = new LinkedHashMap<>();
            json.getAsJsonObject().entrySet().forEach(entry -> found.put(entry.getKey(), toVersion(entry.getValue().getAsJsonObject())));
            return found;
        });
    }

    /** Modrinth has no CurseForge fingerprints. */
    @Override
    public CompletableFuture<Map<String, OnlineResourceVersion>> searchByFingerprints(List<Long> murmur2) {
        return CompletableFuture.completedFuture(Map.of());
    }

    @Override
    public CompletableFuture<OnlineResource> getResourceDetails(String projectId) {
        String url = API + "/project/" + ProviderHttp.encode(projectId);
        // thenCombine runs the mapper only after both requests succeed, and a failure of either
        // one fails the result.
        return ProviderHttp.get(url, Map.of()).thenCombine(ProviderHttp.get(url + "/members", Map.of()), (projectJson, membersJson) -> {
            JsonObject project = projectJson.getAsJsonObject();
            OnlineResource resource = new OnlineResource();
            // Unlike the other fields, id is read directly rather than through string(), so the
            // project JSON must contain it.
            resource.id = project.get("id").getAsString();
            resource.title = string(project, "title");
            resource.description = string(project, "description");
            resource.iconUrl = string(project, "icon_url");
            resource.downloads = project.has("downloads") ? project.get("downloads").getAsLong() : 0;
            resource.followers = project.has("followers") ? project.get("followers").getAsLong() : 0;
            if (project.has("gallery")) {
                for (JsonElement image : project.getAsJsonArray("gallery")) {
                    // The first gallery image becomes the banner, and any later featured image
                    // replaces it. The last featured image therefore wins, or the first image if
                    // none is featured.
                    if (resource.bannerUrl == null || image.getAsJsonObject().get("featured").getAsBoolean()) resource.bannerUrl = string(image.getAsJsonObject(), "url");
                }
            }
            resource.authors = new ArrayList<>();
            // Authors are the members' usernames in the order the members endpoint lists them, so
            // getAuthor returns the first one listed.
            membersJson.getAsJsonArray().forEach(member -> resource.authors.add(member.getAsJsonObject().getAsJsonObject("user").get("username").getAsString()));
            List<String> gameVersions = new ArrayList<>();
            if (project.has("game_versions")) project.getAsJsonArray("game_versions").forEach(version -> gameVersions.add(version.getAsString()));
            // An absent or empty game_versions list still reaches the formatter, which then gets
            // an empty joined string.
            resource.displaySupportedMcVersions = IResourceProvider.formatSupportedVersions(gameVersions);
            return resource;
        });
    }

    @Override
    public CompletableFuture<List<OnlineResourceVersion>> getResourceVersions(String projectId, List<String> loaders, List<String> gameVersions, ResourceType type) {
        // Each filter is a URL-encoded JSON array. For example, loaders [fabric] gives
        // loaders=%5B%22fabric%22%5D. With both lists empty the URL ends at '?' and carries no
        // filter.
        StringBuilder url = new StringBuilder(API + "/project/" + ProviderHttp.encode(projectId) + "/version?");
        if (!loaders.isEmpty()) url.append("loaders=").append(ProviderHttp.encode(jsonArray(loaders))).append('&');
        if (!gameVersions.isEmpty()) url.append("game_versions=").append(ProviderHttp.encode(jsonArray(gameVersions)));
        return ProviderHttp.get(url.toString(), Map.of()).thenApply(json -> {
            List<OnlineResourceVersion> versions = new ArrayList<>();
            json.getAsJsonArray().forEach(version -> versions.add(toVersion(version.getAsJsonObject())));
            return versions;
        });
    }

    /**
     * Missing string members become null through string(), and missing arrays leave the lists
     * empty as initialised.
     */
    private static OnlineResourceVersion toVersion(JsonObject json) {
        OnlineResourceVersion version = new OnlineResourceVersion();
        version.id = string(json, "id");
        version.projectId = string(json, "project_id");
        version.versionNumber = string(json, "version_number");
        version.datePublished = string(json, "date_published");
        if (json.has("loaders")) json.getAsJsonArray("loaders").forEach(loader -> version.loaders.add(loader.getAsString()));
        if (json.has("files")) {
            for (JsonElement element : json.getAsJsonArray("files")) {
                JsonObject fileJson = element.getAsJsonObject();
                OnlineResourceVersion.VersionFile file = new OnlineResourceVersion.VersionFile();
                file.url = string(fileJson, "url");
                file.filename = string(fileJson, "filename");
                // A file with no primary member counts as not primary.
                file.primary = fileJson.has("primary") && fileJson.get("primary").getAsBoolean();
                // Only the SHA-1 from the hashes object is kept, and a file without hashes gets
                // null.
                file.sha1 = fileJson.has("hashes") ? string(fileJson.getAsJsonObject("hashes"), "sha1") : null;
                version.files.add(file);
            }
        }
        if (json.has("dependencies")) {
            for (JsonElement element : json.getAsJsonArray("dependencies")) {
                JsonObject dependencyJson = element.getAsJsonObject();
                OnlineResourceVersion.Dependency dependency = new OnlineResourceVersion.Dependency();
                dependency.projectId = string(dependencyJson, "project_id");
                dependency.versionId = string(dependencyJson, "version_id");
                dependency.dependencyType = string(dependencyJson, "dependency_type");
                version.dependencies.add(dependency);
            }
        }
        return version;
    }

    /**
     * Serialises the strings as a JSON array, so [a, b] becomes ["a","b"], which
     * getResourceVersions then URL-encodes.
     */
    private static String jsonArray(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array.toString();
    }
}
