/*
 * Answers each request from one catalog file, by Host and path alone. Unlike the real services, it
 * never looks at the HTTP method or at request headers other than Host. Any path that names a
 * built file returns that file, whatever the method.
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the web APIs the program calls and that cannot be reached here: Mojang's version
 * manifest, mcjars.app, the Fabric, Quilt, Forge and NeoForge version lists, Modrinth, CurseForge
 * with their file hosts, and the program's own release API (updates.example). One HTTPS server on
 * 127.0.0.1:443 routes on the Host header; the JVM reaches it through -Djdk.net.hosts.file=stubs/hosts
 * and trusts it through -Djavax.net.ssl.trustStore=stubs/tls/stub.p12. Every answer is computed
 * from stubs/data/catalog.json; the files it serves (mod, plugin, pack, server and release files)
 * are built from the catalog with real contents, so their hashes are computed, not stored.
 */
public final class ApiStubServer {
    private static final Path STUBS = Path.of(System.getProperty("stubs.dir", "stubs"));
    private static final Gson GSON = new Gson();
    private static final LocalDateTime ENTRY_TIME = LocalDateTime.of(2024, 1, 1, 0, 0);
    private static final Set<String> PLUGIN_LOADERS = Set.of("paper", "spigot", "bukkit", "purpur", "folia", "velocity", "bungeecord", "waterfall");
    private static ApiStubServer running;

    private final JsonObject catalog;
    private final HttpsServer server;
    /** Served files by host + path. */
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /** Modrinth versions (as served) by the SHA-1 of their file. */
    private final Map<String, Map<String, Object>> modrinthBySha1 = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> modrinthVersions = new LinkedHashMap<>();
    /** CurseForge files (as served) by their fingerprint, and by mod id. */
    private final Map<Long, Map<String, Object>> curseForgeByFingerprint = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> curseForgeFiles = new LinkedHashMap<>();

    private ApiStubServer() throws Exception {
        catalog = JsonParser.parseString(Files.readString(STUBS.resolve("data/catalog.json"))).getAsJsonObject();
        buildFiles();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(STUBS.resolve("tls/stub.p12").toFile())) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "api-stub");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public static synchronized void start() throws Exception {
        if (running == null) running = new ApiStubServer();
    }

    public static synchronized void stop() {
        if (running != null) running.server.stop(0);
        running = null;
    }

    /** How many times host + path was asked for. */
    public static int hits(String hostAndPath) {
        return running.hits.getOrDefault(hostAndPath, 0);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("[ApiStubServer] Serving " + running.files.size() + " files and the APIs on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    // ---- answers ----

    private record Answer(int status, String type, byte[] body) {
        static Answer json(int status, Object value) {
            return new Answer(status, "application/json", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        hits.merge(host + path, 1, Integer::sum);
        Map<String, String> query = new LinkedHashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Answer answer;
        try {
            byte[] file = files.get(host + path);
            answer = file != null ? new Answer(200, "application/octet-stream", file) : route(host, path.split("/"), query, body);
        } catch (RuntimeException e) {
            answer = Answer.json(400, Map.of("error", String.valueOf(e.getMessage())));
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type());
        exchange.sendResponseHeaders(answer.status(), answer.body().length == 0 ? -1 : answer.body().length);
        exchange.getResponseBody().write(answer.body());
        exchange.close();
    }

    private Answer route(String host, String[] p, Map<String, String> query, String body) {
        String path = String.join("/", p);
        return switch (host) {
            case "piston-meta.mojang.com" -> path.equals("/mc/game/version_manifest_v2.json") ? versionManifest() : notFound(path);
            case "mcjars.app" -> mcjars(p);
            case "meta.fabricmc.net", "meta.quiltmc.org" -> {
                String loader = host.contains("fabric") ? "fabric" : "quilt";
                if (p.length != 5 || !p[3].equals("loader")) yield notFound(path);
                List<Object> versions = new ArrayList<>();
                JsonObject byMc = catalog.getAsJsonObject("loaders").getAsJsonObject(loader);
                // Each entry carries only a version, and stable is true for every build. The real
                // Fabric and Quilt lists carry more per entry, such as launcher metadata.
                if (byMc.has(p[4])) byMc.getAsJsonArray(p[4]).forEach(v -> versions.add(obj("loader", obj("version", v.getAsString(), "stable", true))));
                yield Answer.json(200, versions);
            }
            case "maven.minecraftforge.net", "maven.neoforged.net" -> {
                // Any path ending in maven-metadata.xml gets the same list, so group and artifact
                // are ignored. The XML has only versions, without the groupId, artifactId, latest
                // and release that real Maven metadata holds.
                if (!path.endsWith("/maven-metadata.xml")) yield notFound(path);
                StringBuilder xml = new StringBuilder("<metadata><versioning><versions>");
                catalog.getAsJsonObject("loaders").getAsJsonArray(host.contains("neoforged") ? "neoforge" : "forge")
                        .forEach(v -> xml.append("<version>").append(v.getAsString()).append("</version>"));
                yield new Answer(200, "application/xml", xml.append("</versions></versioning></metadata>").toString().getBytes(StandardCharsets.UTF_8));
            }
            case "api.modrinth.com" -> modrinth(p, query, body);
            // No API key is checked, while the real CurseForge API rejects requests that lack the
            // x-api-key header. Query parameters are never passed on here.
            case "api.curseforge.com" -> curseForge(p, body);
            case "updates.example" -> releases(p, query);
            default -> notFound(host + path);
        };
    }

    private static Answer notFound(String what) {
        return Answer.json(404, Map.of("error", "Not found: " + what));
    }

    private Answer versionManifest() {
        List<Object> versions = new ArrayList<>();
        String latestRelease = null;
        String latestSnapshot = null;
        for (JsonElement element : catalog.getAsJsonArray("minecraft")) {
            JsonObject v = element.getAsJsonObject();
            String id = v.get("id").getAsString();
            String type = v.get("type").getAsString();
            if (latestRelease == null && type.equals("release")) latestRelease = id;
            if (latestSnapshot == null && type.equals("snapshot")) latestSnapshot = id;
            // The sha1 is taken over the id text, and the url it names is not served, since other
            // paths on this host are 404. In the real manifest, sha1 is the hash of the version
            // JSON at that url, time is the last update rather than the release time, and older
            // versions have complianceLevel 0.
            versions.add(obj("id", id, "type", type, "url", "https://piston-meta.mojang.com/v1/packages/" + sha1(id.getBytes(StandardCharsets.UTF_8)) + "/" + id + ".json",
                    "time", v.get("releaseTime").getAsString(), "releaseTime", v.get("releaseTime").getAsString(),
                    "sha1", sha1(id.getBytes(StandardCharsets.UTF_8)), "complianceLevel", 1));
        }
        return Answer.json(200, obj("latest", obj("release", latestRelease, "snapshot", latestSnapshot), "versions", versions));
    }

    // ---- mcjars.app ----

    private Answer mcjars(String[] p) {
        JsonObject servers = catalog.getAsJsonObject("servers");
        if (p.length < 4 || !p[1].equals("api") || !p[2].equals("v1")) return notFound(String.join("/", p));
        String resource = p[3];
        if (resource.equals("types") && p.length == 4) {
            Map<String, Object> types = new LinkedHashMap<>();
            servers.entrySet().forEach(e -> types.put(e.getKey(), obj("categories", e.getValue().getAsJsonObject().get("categories"),
                    "compatibility", e.getValue().getAsJsonObject().get("compatibility"))));
            return Answer.json(200, obj("success", true, "types", types));
        }
        if (resource.equals("version") && p.length == 6 && p[5].equals("builds")) {
            Map<String, Object> byType = new LinkedHashMap<>();
            for (String type : servers.keySet()) {
                List<Map<String, Object>> builds = builds(type, b -> b.get("mc").getAsString().equals(p[4]));
                if (!builds.isEmpty()) byType.put(type, obj("latest", builds.getFirst(), "builds", builds.size()));
            }
            return Answer.json(200, obj("success", true, "builds", byType));
        }
        if (resource.equals("build") && p.length == 5) {
            for (String type : servers.keySet()) {
                List<Map<String, Object>> builds = builds(type, b -> b.get("id").getAsString().equals(p[4]));
                if (!builds.isEmpty()) return Answer.json(200, obj("success", true, "build", builds.getFirst()));
            }
            return notFound("build " + p[4]);
        }
        if (!resource.equals("builds") || p.length < 5) return notFound(String.join("/", p));
        String type = p[4];
        if (!servers.has(type)) return notFound("server type " + type);
        if (p.length == 5) {
            Map<String, Object> versions = new LinkedHashMap<>();
            for (Map<String, Object> build : builds(type, b -> true)) {
                String mc = (String) build.get("versionId");
                if (versions.containsKey(mc)) continue;
                List<Map<String, Object>> ofVersion = builds(type, b -> b.get("mc").getAsString().equals(mc));
                versions.put(mc, obj("type", "RELEASE", "supported", true, "java", 21, "builds", ofVersion.size(),
                        "created", ofVersion.getLast().get("created"), "latest", ofVersion.getFirst()));
            }
            return Answer.json(200, obj("success", true, "versions", versions));
        }
        List<Map<String, Object>> builds = builds(type, b -> b.get("mc").getAsString().equals(p[5]));
        if (p.length == 6) return Answer.json(200, obj("success", true, "builds", builds));
        if (p.length == 7 && p[6].equals("latest")) {
            return builds.isEmpty() ? notFound(type + " " + p[5]) : Answer.json(200, obj("success", true, "build", builds.getFirst()));
        }
        return notFound(String.join("/", p));
    }

    /** The type's builds that pass the filter, newest first, as mcjars.app shows them. */
    private List<Map<String, Object>> builds(String type, Predicate<JsonObject> filter) {
        List<Map<String, Object>> builds = new ArrayList<>();
        for (JsonElement element : catalog.getAsJsonObject("servers").getAsJsonObject(type).getAsJsonArray("builds")) {
            JsonObject b = element.getAsJsonObject();
            if (!filter.test(b)) continue;
            String url = serverFileUrl(type, b);
            boolean zip = b.has("zip") && b.get("zip").getAsBoolean();
            builds.add(obj("id", b.get("id").getAsInt(), "type", type, "versionId", b.get("mc").getAsString(),
                    "projectVersionId", b.get("number").getAsString(), "buildNumber", b.get("id").getAsInt(), "name", "#" + b.get("number").getAsString(),
                    "experimental", b.has("experimental") && b.get("experimental").getAsBoolean(), "created", b.get("created").getAsString(),
                    "jarUrl", zip ? null : url, "zipUrl", zip ? url : null, "jarSize", files.get(url.substring(8)).length));
        }
        builds.sort(Comparator.comparing((Map<String, Object> b) -> (String) b.get("created")).reversed());
        return builds;
    }

    private static String serverFileUrl(String type, JsonObject build) {
        boolean zip = build.has("zip") && build.get("zip").getAsBoolean();
        return "https://mcjars.app/files/" + build.get("id").getAsString() + "/" + type.toLowerCase() + "-" + build.get("mc").getAsString()
                + "-" + build.get("number").getAsString() + (zip ? ".zip" : ".jar");
    }

    // ---- Modrinth ----

    private Answer modrinth(String[] p, Map<String, String> query, String body) {
        // Only SHA-1 keys are looked up and the body's algorithm field is ignored; the real
        // endpoint also matches SHA-512 hashes when asked to.
        if (p.length == 3 && p[2].equals("version_files")) {
            Map<String, Object> found = new LinkedHashMap<>();
            JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("hashes").forEach(hash -> {
                Map<String, Object> version = modrinthBySha1.get(hash.getAsString());
                if (version != null) found.put(hash.getAsString(), version);
            });
            return Answer.json(200, found);
        }
        if (p.length < 4 || !p[2].equals("project")) return notFound(String.join("/", p));
        JsonObject project = modrinthProject(p[3]);
        if (project == null) return notFound("project " + p[3]);
        String id = project.get("id").getAsString();
        if (p.length == 5 && p[4].equals("members")) {
            List<Object> members = new ArrayList<>();
            project.getAsJsonArray("authors").forEach(a -> members.add(obj("team_id", "team-" + id, "user", obj("username", a.getAsString()),
                    "role", members.isEmpty() ? "Owner" : "Member")));
            return Answer.json(200, members);
        }
        if (p.length == 5 && p[4].equals("version")) {
            Set<String> loaders = jsonSet(query.get("loaders"));
            Set<String> gameVersions = jsonSet(query.get("game_versions"));
            List<Map<String, Object>> versions = new ArrayList<>();
            for (Map<String, Object> version : modrinthVersions.get(id)) {
                if (!loaders.isEmpty() && ((List<?>) version.get("loaders")).stream().noneMatch(loaders::contains)) continue;
                if (!gameVersions.isEmpty() && ((List<?>) version.get("game_versions")).stream().noneMatch(gameVersions::contains)) continue;
                versions.add(version);
            }
            return Answer.json(200, versions);
        }
        if (p.length != 4) return notFound(String.join("/", p));
        Set<String> gameVersions = new LinkedHashSet<>();
        project.getAsJsonArray("versions").forEach(v -> v.getAsJsonObject().getAsJsonArray("game_versions").forEach(g -> gameVersions.add(g.getAsString())));
        String cdn = "https://cdn.modrinth.com/data/" + id;
        return Answer.json(200, obj("id", id, "slug", project.get("slug").getAsString(), "title", project.get("title").getAsString(),
                "description", project.get("description").getAsString(), "icon_url", cdn + "/icon.png",
                "gallery", List.of(obj("url", cdn + "/images/banner.png", "featured", true, "title", "Banner")),
                "downloads", project.get("downloads").getAsLong(), "followers", project.get("followers").getAsLong(),
                "game_versions", gameVersions, "team", "team-" + id, "versions", modrinthVersions.get(id).stream().map(v -> v.get("id")).toList()));
    }

    private JsonObject modrinthProject(String idOrSlug) {
        for (JsonElement element : catalog.getAsJsonArray("modrinth")) {
            JsonObject project = element.getAsJsonObject();
            if (project.get("id").getAsString().equals(idOrSlug) || project.get("slug").getAsString().equals(idOrSlug)) return project;
        }
        return null;
    }

    private static Set<String> jsonSet(String json) {
        Set<String> values = new LinkedHashSet<>();
        if (json != null && !json.isBlank()) JsonParser.parseString(json).getAsJsonArray().forEach(v -> values.add(v.getAsString()));
        return values;
    }

    // ---- CurseForge ----

    private Answer curseForge(String[] p, String body) {
        if (p.length == 3 && p[2].equals("fingerprints")) {
            List<Object> matches = new ArrayList<>();
            List<Long> unmatched = new ArrayList<>();
            JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("fingerprints").forEach(f -> {
                Map<String, Object> file = curseForgeByFingerprint.get(f.getAsLong());
                // latestFiles holds just the matched file, where the real answer lists the mod's
                // latest files.
                if (file != null) matches.add(obj("id", file.get("modId"), "file", file, "latestFiles", List.of(file)));
                else unmatched.add(f.getAsLong());
            });
            return Answer.json(200, obj("data", obj("isCacheBuilt", true, "exactMatches", matches,
                    "exactFingerprints", matches.stream().map(m -> ((Map<?, ?>) ((Map<?, ?>) m).get("file")).get("fileFingerprint")).toList(),
                    "unmatchedFingerprints", unmatched)));
        }
        if (p.length < 4 || !p[2].equals("mods")) return notFound(String.join("/", p));
        JsonObject mod = null;
        for (JsonElement element : catalog.getAsJsonArray("curseforge")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(p[3])) mod = element.getAsJsonObject();
        }
        if (mod == null) return notFound("mod " + p[3]);
        List<Map<String, Object>> modFiles = curseForgeFiles.get(p[3]);
        // Every file comes back in one page, with only index and resultCount. The gameVersion and
        // modLoaderType filters that the real files endpoint applies are not applied, and its
        // pageSize and totalCount are missing.
        if (p.length == 5 && p[4].equals("files")) return Answer.json(200, obj("data", modFiles, "pagination", obj("index", 0, "resultCount", modFiles.size())));
        if (p.length != 4) return notFound(String.join("/", p));
        List<Object> indexes = new ArrayList<>();
        for (Map<String, Object> file : modFiles) {
            for (Object gameVersion : (List<?>) file.get("gameVersions")) {
                if (Character.isDigit(gameVersion.toString().charAt(0))) indexes.add(obj("gameVersion", gameVersion, "fileId", file.get("id"), "filename", file.get("fileName")));
            }
        }
        String cdn = "https://edge.forgecdn.net/avatars/" + p[3];
        List<Object> authors = new ArrayList<>();
        mod.getAsJsonArray("authors").forEach(a -> authors.add(obj("name", a.getAsString())));
        return Answer.json(200, obj("data", obj("id", mod.get("id").getAsInt(), "gameId", 432, "name", mod.get("name").getAsString(),
                "slug", mod.get("slug").getAsString(), "summary", mod.get("summary").getAsString(),
                "downloadCount", mod.get("downloadCount").getAsLong(), "thumbsUpCount", mod.get("thumbsUpCount").getAsLong(),
                "authors", authors, "logo", obj("url", cdn + "/logo.png"), "screenshots", List.of(obj("url", cdn + "/banner.png")),
                "latestFilesIndexes", indexes)));
    }

    // ---- updates.example ----

    private Answer releases(String[] p, Map<String, String> query) {
        if (p.length == 6 && p[1].equals("api") && p[2].equals("projects") && p[4].equals("releases") && p[5].equals("latest")) {
            Map<String, Object> latest = null;
            for (JsonElement element : catalog.getAsJsonArray("releases")) {
                JsonObject release = element.getAsJsonObject();
                if (!release.get("project").getAsString().equals(p[3])
                        || !release.get("channel").getAsString().equals(query.getOrDefault("channel", "stable"))
                        || !release.get("platform").getAsString().equals(query.get("platform"))) continue;
                latest = obj("id", release.get("id").getAsString(), "version", release.get("version").getAsString(),
                        "fileName", release.get("fileName").getAsString(), "channel", release.get("channel").getAsString(),
                        "platform", release.get("platform").getAsString(), "checksum", sha256(files.get(releaseFileKey(release))));
            }
            return latest == null ? notFound("release of " + p[3]) : Answer.json(200, latest);
        }
        if (p.length == 5 && p[1].equals("api") && p[2].equals("releases") && p[4].equals("download")) {
            for (JsonElement element : catalog.getAsJsonArray("releases")) {
                JsonObject release = element.getAsJsonObject();
                if (release.get("id").getAsString().equals(p[3])) return Answer.json(200, obj("url", "https://" + releaseFileKey(release)));
            }
            return notFound("release " + p[3]);
        }
        return notFound(String.join("/", p));
    }

    private static String releaseFileKey(JsonObject release) {
        return "updates.example/files/" + release.get("id").getAsString() + "/" + release.get("fileName").getAsString();
    }

    // ---- served files ----

    private void buildFiles() throws IOException {
        JsonObject servers = catalog.getAsJsonObject("servers");
        for (String type : servers.keySet()) {
            for (JsonElement element : servers.getAsJsonObject(type).getAsJsonArray("builds")) {
                JsonObject build = element.getAsJsonObject();
                String version = "{\"type\":\"" + type + "\",\"minecraft\":\"" + build.get("mc").getAsString() + "\",\"build\":\"" + build.get("number").getAsString() + "\"}";
                byte[] jar = zip(Map.of("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nMain-Class: net.minecraft.server.Main\n", "version.json", version));
                String url = serverFileUrl(type, build);
                files.put(url.substring(8), url.endsWith(".zip") ? zip(Map.of("server.jar", jar, "user_jvm_args.txt", "-Xmx2G\n")) : jar);
            }
        }

        for (JsonElement element : catalog.getAsJsonArray("modrinth")) {
            JsonObject project = element.getAsJsonObject();
            String id = project.get("id").getAsString();
            Color color = Color.decode(project.get("color").getAsString());
            String cdn = "cdn.modrinth.com/data/" + id;
            files.put(cdn + "/icon.png", png(color, 64, 64));
            files.put(cdn + "/images/banner.png", png(color.darker(), 640, 200));
            List<Map<String, Object>> versions = new ArrayList<>();
            for (JsonElement versionElement : project.getAsJsonArray("versions")) {
                JsonObject v = versionElement.getAsJsonObject();
                List<String> loaders = strings(v.getAsJsonArray("loaders"));
                List<String> gameVersions = strings(v.getAsJsonArray("game_versions"));
                boolean modpack = v.has("modpack") && v.get("modpack").getAsBoolean();
                String fileName = project.get("slug").getAsString() + "-" + v.get("number").getAsString()
                        + (modpack ? ".mrpack" : loaders.contains("minecraft") || loaders.contains("iris") || loaders.contains("datapack") ? ".zip" : ".jar");
                byte[] bytes = modpack ? mrpack(project, v, gameVersions, loaders)
                        : resourceFile(project.get("slug").getAsString(), project.get("title").getAsString(), project.get("description").getAsString(),
                        strings(project.getAsJsonArray("authors")), v.get("number").getAsString(), loaders, gameVersions, color);
                String url = "https://" + cdn + "/versions/" + v.get("id").getAsString() + "/" + fileName;
                files.put(url.substring(8), bytes);
                List<Object> dependencies = new ArrayList<>();
                if (v.has("dependencies")) {
                    v.getAsJsonArray("dependencies").forEach(d -> dependencies.add(obj("project_id", d.getAsJsonObject().get("project").getAsString(),
                            "version_id", null, "dependency_type", d.getAsJsonObject().get("type").getAsString())));
                }
                // version_type is always release here; real Modrinth versions can also be beta or
                // alpha.
                Map<String, Object> version = obj("id", v.get("id").getAsString(), "project_id", id, "name", project.get("title").getAsString() + " " + v.get("number").getAsString(),
                        "version_number", v.get("number").getAsString(), "version_type", "release", "date_published", v.get("date").getAsString(),
                        "loaders", loaders, "game_versions", gameVersions, "dependencies", dependencies,
                        "files", List.of(obj("url", url, "filename", fileName, "primary", true, "size", bytes.length,
                                "hashes", obj("sha1", sha1(bytes), "sha512", digest("SHA-512", bytes)))));
                versions.addFirst(version);
                modrinthBySha1.put(sha1(bytes), version);
            }
            versions.sort(Comparator.comparing((Map<String, Object> v) -> (String) v.get("date_published")).reversed());
            modrinthVersions.put(id, versions);
        }

        for (JsonElement element : catalog.getAsJsonArray("curseforge")) {
            JsonObject mod = element.getAsJsonObject();
            String modId = mod.get("id").getAsString();
            Color color = Color.decode(mod.get("color").getAsString());
            files.put("edge.forgecdn.net/avatars/" + modId + "/logo.png", png(color, 64, 64));
            files.put("edge.forgecdn.net/avatars/" + modId + "/banner.png", png(color.darker(), 640, 200));
            List<Map<String, Object>> modFiles = new ArrayList<>();
            for (JsonElement fileElement : mod.getAsJsonArray("files")) {
                JsonObject f = fileElement.getAsJsonObject();
                List<String> gameVersions = strings(f.getAsJsonArray("gameVersions"));
                List<String> loaders = gameVersions.stream().filter(g -> !Character.isDigit(g.charAt(0))).map(String::toLowerCase).toList();
                String fileName = mod.get("slug").getAsString() + "-" + String.join("-", loaders) + "-" + f.get("version").getAsString() + ".jar";
                byte[] bytes = resourceFile(mod.get("slug").getAsString(), mod.get("name").getAsString(), mod.get("summary").getAsString(),
                        strings(mod.getAsJsonArray("authors")), f.get("version").getAsString(), loaders,
                        gameVersions.stream().filter(g -> Character.isDigit(g.charAt(0))).toList(), color);
                long fileId = f.get("id").getAsLong();
                String url = "https://edge.forgecdn.net/files/" + fileId / 1000 + "/" + fileId % 1000 + "/" + fileName;
                files.put(url.substring(8), bytes);
                List<Object> dependencies = new ArrayList<>();
                if (f.has("dependencies")) f.getAsJsonArray("dependencies").forEach(dependencies::add);
                Map<String, Object> file = obj("id", fileId, "gameId", 432, "modId", mod.get("id").getAsInt(), "isAvailable", true,
                        "displayName", f.get("version").getAsString(), "fileName", fileName, "releaseType", 1, "fileStatus", 4,
                        "hashes", List.of(obj("value", sha1(bytes), "algo", 1)), "fileDate", f.get("date").getAsString(), "fileLength", bytes.length,
                        "downloadUrl", url, "gameVersions", gameVersions, "dependencies", dependencies, "fileFingerprint", murmur2(bytes));
                modFiles.addFirst(file);
                curseForgeByFingerprint.put(murmur2(bytes), file);
            }
            curseForgeFiles.put(modId, modFiles);
        }

        for (JsonElement element : catalog.getAsJsonArray("releases")) {
            JsonObject release = element.getAsJsonObject();
            String manifest = "Manifest-Version: 1.0\nImplementation-Title: " + release.get("project").getAsString()
                    + "\nImplementation-Version: " + release.get("version").getAsString() + "\n";
            files.put(releaseFileKey(release), zip(Map.of("META-INF/MANIFEST.MF", manifest, "release.txt", release.get("id").getAsString() + "\n")));
        }
    }

    /** A mod, plugin or pack file of the kind its loaders tell, with the descriptor that kind has. */
    private byte[] resourceFile(String slug, String title, String description, List<String> authors, String version,
                                List<String> loaders, List<String> gameVersions, Color color) throws IOException {
        Map<String, Object> entries = new LinkedHashMap<>();
        byte[] icon = png(color, 32, 32);
        if (loaders.contains("minecraft") || loaders.contains("datapack")) {
            entries.put("pack.mcmeta", GSON.toJson(obj("pack", obj("pack_format", 15, "description", description))));
            entries.put("pack.png", icon);
            entries.put(loaders.contains("datapack") ? "data/" + slug + "/tags/functions/load.json" : "assets/minecraft/lang/en_us.json", "{}");
        } else if (loaders.contains("iris")) {
            entries.put("shaders/composite.fsh", "#version 120\nvoid main() {}\n");
        } else if (loaders.stream().anyMatch(PLUGIN_LOADERS::contains)) {
            entries.put("plugin.yml", "name: " + title + "\nversion: " + version + "\nmain: " + slug.replace("-", "") + ".Main\ndescription: " + description
                    + "\nauthors: [" + String.join(", ", authors) + "]\n");
        } else if (loaders.contains("forge") || loaders.contains("neoforge")) {
            entries.put(loaders.contains("forge") ? "META-INF/mods.toml" : "META-INF/neoforge.mods.toml", "modLoader=\"javafml\"\nloaderVersion=\"[47,)\"\n\n[[mods]]\nmodId=\""
                    + slug + "\"\nversion=\"" + version + "\"\ndisplayName=\"" + title + "\"\nauthors=\"" + String.join(", ", authors) + "\"\nlogoFile=\"logo.png\"\ndescription='''\n"
                    + description + "\n'''\n\n[[dependencies." + slug + "]]\nmodId=\"minecraft\"\nmandatory=true\nversionRange=\"[" + gameVersions.getFirst() + "]\"\n");
            entries.put("logo.png", icon);
        } else {
            entries.put("fabric.mod.json", GSON.toJson(obj("schemaVersion", 1, "id", slug, "version", version, "name", title, "description", description,
                    "authors", authors, "icon", "assets/" + slug + "/icon.png", "depends", obj("minecraft", String.join(" || ", gameVersions)))));
            entries.put("assets/" + slug + "/icon.png", icon);
        }
        return zip(entries);
    }

    private byte[] mrpack(JsonObject project, JsonObject version, List<String> gameVersions, List<String> loaders) throws IOException {
        List<Object> packFiles = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : modrinthBySha1.entrySet()) {
            Map<?, ?> file = (Map<?, ?>) ((List<?>) entry.getValue().get("files")).getFirst();
            List<?> versionLoaders = (List<?>) entry.getValue().get("loaders");
            if (!((List<?>) entry.getValue().get("game_versions")).contains(gameVersions.getFirst()) || !versionLoaders.contains(loaders.getFirst())) continue;
            packFiles.add(obj("path", "mods/" + file.get("filename"), "hashes", file.get("hashes"), "downloads", List.of(file.get("url")),
                    "fileSize", file.get("size"), "env", obj("client", "required", "server", "required")));
        }
        String index = GSON.toJson(obj("formatVersion", 1, "game", "minecraft", "versionId", version.get("number").getAsString(),
                "name", project.get("title").getAsString(), "files", packFiles,
                "dependencies", obj("minecraft", gameVersions.getFirst(), loaders.getFirst() + "-loader", "0.16.5")));
        return zip(Map.of("modrinth.index.json", index, "overrides/config/" + project.get("slug").getAsString() + ".properties",
                "pack-version=" + version.get("number").getAsString() + "\n"));
    }

    // ---- helpers ----

    /** A map of the key/value pairs, in order; null values are left out of the JSON. */
    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static List<String> strings(JsonArray array) {
        List<String> values = new ArrayList<>();
        array.forEach(v -> values.add(v.getAsString()));
        return values;
    }

    /** A zip of the entries (String or byte[] contents), with fixed times so equal input gives equal bytes. */
    private static byte[] zip(Map<String, ?> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : entries.keySet().stream().sorted().toList()) {
                ZipEntry entry = new ZipEntry(name);
                entry.setTimeLocal(ENTRY_TIME);
                out.putNextEntry(entry);
                Object content = entries.get(name);
                out.write(content instanceof byte[] data ? data : content.toString().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] png(Color color, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(color.brighter());
        graphics.fillRect(width / 4, height / 4, width / 2, height / 2);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String sha1(byte[] bytes) {
        return digest("SHA-1", bytes);
    }

    private static String sha256(byte[] bytes) {
        return digest("SHA-256", bytes);
    }

    private static String digest(String algorithm, byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** CurseForge's file fingerprint: MurmurHash2 with seed 1 over the bytes that are not white space. */
    public static long murmur2(byte[] data) {
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        for (byte b : data) if (b != 9 && b != 10 && b != 13 && b != 32) kept.write(b);
        byte[] d = kept.toByteArray();
        int m = 0x5BD1E995;
        int h = 1 ^ d.length;
        int i = 0;
        for (; d.length - i >= 4; i += 4) {
            int k = (d[i] & 0xFF) | (d[i + 1] & 0xFF) << 8 | (d[i + 2] & 0xFF) << 16 | (d[i + 3] & 0xFF) << 24;
            k *= m;
            k ^= k >>> 24;
            k *= m;
            h = h * m ^ k;
        }
        switch (d.length - i) {
            case 3: h ^= (d[i + 2] & 0xFF) << 16;
            case 2: h ^= (d[i + 1] & 0xFF) << 8;
            case 1: h ^= d[i] & 0xFF; h *= m;
            default: break;
        }
        h ^= h >>> 13;
        h *= m;
        h ^= h >>> 15;
        return h & 0xFFFFFFFFL;
    }
}
