/*
 * Drives the SSH backend against the sshd on this machine and checks results in the remote folders
 * directly, since they are local paths. The tests run in a fixed order: the remote agent is
 * deployed and each of its commands checked, then interactive and tmux-backed terminals, then live
 * and cached resource listings, and last downloads, updates and their undo. Each test gets its
 * Rebase from ApiStub.freshRebase() in setUp and its instances from Ssh.instance.
 */
package beldavex.rebase.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletionException;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;

import beldavex.rebase.Rebase;
import beldavex.rebase.backend.feature.TerminalFeature;
import beldavex.rebase.backend.impl.SshBackend;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceFactory;
import beldavex.rebase.instance.loaders.ModLoader;
import beldavex.rebase.resource.InstanceResource;
import beldavex.rebase.resource.ResourceStateManager;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResourceVersion;
import beldavex.rebase.util.agent.RemoteAgentManager;
import beldavex.rebase.util.ssh.SSHManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.util.FileUtils;
import beldavex.rescreen.util.HttpUtils;
import beldavex.rescreen.util.Notification;
import stubs.ApiStubServer;
import testsupport.ApiStub;
import testsupport.Jars;
import testsupport.Ssh;

/** Against the sshd on this machine, so the remote folders can be checked directly. */
@ExtendWith(ApiStub.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SshTest {
    private static final String SODIUM = "https://cdn.modrinth.com/data/AANobbMI/versions/sod-050/sodium-0.5.0.jar";
    private static final String JEI = "https://edge.forgecdn.net/files/5101/366/jei-forge-15.2.0.27.jar";
    private Rebase rebase;

    @BeforeEach
    void setUp() throws Exception {
        rebase = ApiStub.freshRebase();
    }

    /**
     * Only for SSH instances, as the backend is cast to SshBackend; the connection is opened
     * before the manager is handed out.
     */
    private static SSHManager ssh(Instance instance) throws Exception {
        SshBackend backend = (SshBackend) instance.getBackend();
        backend.connect();
        return backend.getSshManager();
    }

    /**
     * Blocks until the file is downloaded to target and returns its path.
     */
    private static Path put(String url, Path target) {
        return HttpUtils.downloadToFile(url, target, null).join();
    }

    /** Reads the terminal in the background; what it reads reaches the consumer's buffer. */
    private static TtyConnector terminal(Instance instance, StringBuffer seen) throws Exception {
        TerminalFeature feature = instance.getBackend().getFeature(TerminalFeature.class).orElseThrow();
        TtyConnector tty = (TtyConnector) feature.createTtyConnector(80, 24, seen::append);
        // The read data is dropped here because seen::append already receives it; the loop only
        // has to keep reading until read returns a negative count or throws, and either ends the
        // thread. Daemon, so a terminal left open cannot keep the JVM running.
        Thread reader = new Thread(() -> {
            char[] buffer = new char[1024];
            try {
                while (tty.read(buffer, 0, buffer.length) >= 0) {
                    Thread.onSpinWait();
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        return tty;
    }

    @Test
    @Order(1)
    void theAgentIsDeployedCheckedAndRunsEachCommand() throws Exception {
        Instance instance = Ssh.instance("agent", false);
        SSHManager ssh = ssh(instance);
        Path agent = Path.of(ssh.getRemoteHost().getHomeDirectory(), ".remotely/bin/remotely-agent");
        Files.createDirectories(agent.getParent());
        // An old script at the agent path; ensureAgent is expected to replace it with the packaged
        // script, which is compared with its carriage returns removed.
        Files.writeString(agent, "echo 0.9\n");
        RemoteAgentManager agents = new RemoteAgentManager();

        assertTrue(agents.ensureAgent(ssh));
        try (InputStream packaged = RemoteAgentManager.class.getResourceAsStream("/agent/remotely-agent.sh")) {
            assertEquals(new String(packaged.readAllBytes(), StandardCharsets.UTF_8).replace("\r", ""), Files.readString(agent));
        }
        try (Stream<Path> old = Files.list(agent.getParent())) {
            assertTrue(old.anyMatch(p -> p.getFileName().toString().startsWith("remotely-agent.old-")), "the outdated agent is kept aside");
        }
        // Written again after the first check: the second ensureAgent must succeed without
        // touching the file, and the packaged agent is then copied back for the commands below.
        Files.writeString(agent, "echo 0.9\n");
        assertTrue(agents.ensureAgent(ssh), "the host is remembered");
        assertEquals("echo 0.9\n", Files.readString(agent));
        try (InputStream packaged = RemoteAgentManager.class.getResourceAsStream("/agent/remotely-agent.sh")) {
            Files.write(agent, packaged.readAllBytes());
        }

        Path dir = Path.of(instance.getPath());
        // The jar's bytes are kept for the expected murmur2 value.
        byte[] sodium = Files.readAllBytes(put(SODIUM, dir.resolve("mods/sodium-0.5.0.jar")));
        Jars.write(dir.resolve("world/datapacks/dp.zip"), Map.of("pack.mcmeta", "{\"pack\":{\"description\":\"Data\"}}", "data/x/a.json", "{}"));
        Path pack = Jars.write(dir.resolve("resourcepacks/pack.zip"), Map.of("pack.mcmeta", "{\"pack\":{\"description\":\"Pretty\"}}", "pack.png", Jars.png(0xFF00FF00)));
        Path out = dir.resolve("index.json");
        assertTrue(agents.runIndex(ssh, instance.getPath(), out.toString()));
        // Keyed by file name in a TreeMap, so the names compare in sorted order.
        Map<String, JsonObject> items = new TreeMap<>();
        JsonParser.parseString(Files.readString(out)).getAsJsonObject().getAsJsonArray("resources").forEach(e -> items.put(e.getAsJsonObject().get("fileName").getAsString(), e.getAsJsonObject()));
        assertEquals(List.of("dp.zip", "pack.zip", "sodium-0.5.0.jar"), List.copyOf(items.keySet()));
        JsonObject mod = items.get("sodium-0.5.0.jar");
        // Each mod entry carries its absolute path, type MOD, SHA-1, murmur2 hash, and the name
        // and version read from the jar.
        assertEquals(List.of(dir + "/mods/sodium-0.5.0.jar", "MOD", FileUtils.calculateSHA1(dir.resolve("mods/sodium-0.5.0.jar")), ApiStubServer.murmur2(sodium), "Sodium", "0.5.0"),
                List.of(mod.get("path").getAsString(), mod.get("type").getAsString(), mod.get("hash").getAsString(), mod.get("murmur2").getAsLong(),
                        mod.get("name").getAsString(), mod.get("version").getAsString()));
        assertFalse(mod.get("iconBase64").getAsString().isEmpty());
        assertEquals("DATA_PACK", items.get("dp.zip").get("type").getAsString());
        assertEquals("Pretty", items.get("pack.zip").get("description").getAsString());

        Path fetched = dir.resolve("fetched/pack.zip");
        // The fetch manifest names a file URL, a target path and the SHA-1 the download must have.
        Path manifest = Files.writeString(dir.resolve("fetch.json"), "{\"files\":[{\"url\":\"" + pack.toUri() + "\",\"path\":\"" + fetched + "\",\"sha1\":\"" + FileUtils.calculateSHA1(pack) + "\"}]}");
        assertTrue(agents.runFetch(ssh, manifest.toString()));
        assertEquals(FileUtils.calculateSHA1(pack), FileUtils.calculateSHA1(fetched));
        Files.writeString(manifest, "{\"files\":[{\"url\":\"" + pack.toUri() + "\",\"path\":\"" + dir.resolve("bad.zip") + "\",\"sha1\":\"00\"}]}");
        assertFalse(agents.runFetch(ssh, manifest.toString()), "a file of another SHA-1 is refused");

        // The index lists one file by its SHA-1 with a file URL as its download, and overrides/
        // holds a config file; installing must write the first to mods/sodium.jar and copy the
        // second to config/a.txt.
        Path mrpack = Jars.write(dir.resolve("pack.mrpack"), Map.of("modrinth.index.json", "{\"formatVersion\":1,\"files\":[{\"path\":\"mods/sodium.jar\",\"hashes\":{\"sha1\":\""
                + mod.get("hash").getAsString() + "\"},\"downloads\":[\"" + dir.resolve("mods/sodium-0.5.0.jar").toUri() + "\"]}]}", "overrides/config/a.txt", "config"));
        Path target = dir.resolve("installed");
        Path spec = Files.writeString(dir.resolve("spec.json"), "{\"zip\":\"" + mrpack + "\",\"dir\":\"" + target + "\"}");
        assertTrue(agents.runModpackInstall(ssh, spec.toString()));
        assertTrue(Files.exists(target.resolve("mods/sodium.jar")));
        assertEquals("config", Files.readString(target.resolve("config/a.txt")));

        Path curseForge = Jars.write(dir.resolve("cf.zip"), Map.of("manifest.json", "{\"minecraft\":{\"version\":\"1.20.1\"},\"overrides\":\"overrides\"}"));
        // The manifest.json text is expected back exactly as it is stored in the zip.
        assertEquals("{\"minecraft\":{\"version\":\"1.20.1\"},\"overrides\":\"overrides\"}", agents.runExtractManifest(ssh, curseForge.toString()));
        // Expected kinds by content; the index JSON written above is no zip and is expected as
        // unknown.
        Map<Path, String> kinds = Map.of(mrpack, "mrpack", curseForge, "curseforge", dir.resolve("mods/sodium-0.5.0.jar"), "mod", pack, "resourcepack",
                dir.resolve("world/datapacks/dp.zip"), "datapack", out, "unknown");
        kinds.forEach((zip, kind) -> assertEquals(kind, agents.runCheckZipType(ssh, zip.toString()), zip.toString()));
    }

    @Test
    @Order(2)
    void terminalsRunWhatIsTypedAndFollowResizes() throws Exception {
        StringBuffer seen = new StringBuffer();
        TtyConnector shell = terminal(Ssh.instance("client", false), seen);
        // $((6*7)) becomes 42 only when a shell runs the line, so the echo of the typed text alone
        // never matches remote-42.
        shell.write("echo remote-$((6*7))\n");
        ApiStub.waitFor(() -> seen.toString().contains("remote-42"));
        // stty size prints rows then columns, so a resize to 100 columns and 40 rows reads back as
        // 40 100.
        shell.resize(new TermSize(100, 40));
        shell.write("stty size\n");
        ApiStub.waitFor(() -> seen.toString().contains("40 100"));
        shell.close();

        Instance server = Ssh.instance("server", true);
        SSHManager ssh = ssh(server);
        // A server's terminal runs in a tmux session whose name SSHManager derives from the server
        // path; the finally block kills it however the test ends.
        String session = ssh.getSessionName(server.getPath());
        try {
            StringBuffer first = new StringBuffer();
            TtyConnector tmux = terminal(server, first);
            // MARK is set in the first attach and read in the second, after the first terminal is
            // closed, which holds only if the session outlives its terminal.
            tmux.write("export MARK=kept; pwd\n");
            ApiStub.waitFor(() -> first.toString().contains(server.getPath()));
            assertEquals("yes", ssh.runRemoteCommandWithOutput("tmux has-session -t " + ssh.shQuote(session) + " && echo yes"));
            tmux.close();

            StringBuffer second = new StringBuffer();
            TtyConnector again = terminal(server, second);
            again.write("echo mark-$MARK\n");
            ApiStub.waitFor(() -> second.toString().contains("mark-kept"));
            again.close();
        } finally {
            // 2>/dev/null || true keeps the cleanup from failing when the session is already gone.
            ssh.runRemoteCommandWithOutput("tmux kill-session -t " + ssh.shQuote(session) + " 2>/dev/null || true");
        }
    }

    @Test
    @Order(3)
    void remoteResourcesAreListedThroughTheAgentWithProviderMetadata() throws Exception {
        Instance client = Ssh.instance("listed", false);
        Path dir = Path.of(client.getPath());
        put(SODIUM, dir.resolve("mods/sodium-0.5.0.jar"));
        put(JEI, dir.resolve("mods/jei-forge-15.2.0.27.jar"));
        // own.jar has only a fabric.mod.json with a name and version, and no provider match is
        // checked for it.
        Jars.write(dir.resolve("mods/own.jar"), Map.of("fabric.mod.json", "{\"name\":\"Own Mod\",\"version\":\"3\"}"));

        Map<String, InstanceResource> listed = new TreeMap<>();
        rebase.getResourceManager().getResources(client).join().forEach(r -> listed.put(r.getFileName(), r));
        assertEquals(List.of("jei-forge-15.2.0.27.jar", "own.jar", "sodium-0.5.0.jar"), List.copyOf(listed.keySet()));
        assertEquals(List.of("Modrinth", "Sodium", "0.5.0"), List.of(listed.get("sodium-0.5.0.jar").getProviderName(), listed.get("sodium-0.5.0.jar").getName(), listed.get("sodium-0.5.0.jar").getVersion()));
        assertEquals(List.of("CurseForge", "238222", "Just Enough Items"), List.of(listed.get("jei-forge-15.2.0.27.jar").getProviderName(),
                listed.get("jei-forge-15.2.0.27.jar").getProjectId(), listed.get("jei-forge-15.2.0.27.jar").getName()));
        // The listing is cached per host and instance id as remote-index/<host>_<instanceId>.json.
        assertTrue(Files.exists(rebase.getCacheManager().getCacheDir().resolve("remote-index/" + client.getBackendConfig().credentials.get("host") + "_" + client.getInstanceId() + ".json")));

        Map<String, InstanceResource> cached = new TreeMap<>();
        // The synchronous cached listing must give the same file names as the live one.
        rebase.getResourceManager().getCachedResourcesSync(client).forEach(r -> cached.put(r.getFileName(), r));
        assertEquals(listed.keySet(), cached.keySet());
        assertEquals("Own Mod", cached.get("own.jar").getName(), "names from the agent's index");

        InstanceResource own = listed.get("own.jar");
        // Disabling renames the file with a .disabled suffix and marks the same InstanceResource
        // object disabled; delete then removes the renamed file.
        rebase.getResourceManager().setEnabled(client, own, false).join();
        assertTrue(Files.exists(dir.resolve("mods/own.jar.disabled")));
        assertFalse(own.isEnabled());
        rebase.getResourceManager().delete(client, own).join();
        assertFalse(Files.exists(dir.resolve("mods/own.jar.disabled")));

        Instance unreachable = Ssh.instance("unreachable", false);
        // Nothing is expected to listen on port 1, so the listing fails: join throws
        // CompletionException and the state manager records LOAD_FAILED.
        unreachable.getBackendConfig().credentials.put("port", "1");
        var failed = rebase.getResourceManager().getResources(unreachable);
        assertThrows(CompletionException.class, failed::join);
        assertEquals(ResourceStateManager.Event.LOAD_FAILED, rebase.getStateManager().getLoadState(unreachable));
    }

    @Test
    @Order(3)
    void theCachedListingHoldsTheFoldersOfTheLiveOne() throws Exception {
        Instance server = Ssh.instance("paper", true);
        server.applyServerSoftware("PAPER", List.of("plugins"), List.of("spigot"));
        Path dir = Path.of(server.getPath());
        // The world is myworld, so only plugins and myworld/datapacks count; mods/stray.jar and
        // world/datapacks/old.zip lie outside this server's folders and must be missing from both
        // listings.
        Files.writeString(dir.resolve("server.properties"), "level-name=myworld\n");
        for (String file : List.of("plugins/perm.jar", "myworld/datapacks/dp.zip", "mods/stray.jar", "world/datapacks/old.zip")) {
            Jars.write(dir.resolve(file), Map.of("pack.mcmeta", "{}"));
        }
        List<String> live = rebase.getResourceManager().getResources(server).join().stream().map(InstanceResource::getFileName).sorted().toList();
        assertEquals(List.of("dp.zip", "perm.jar"), live);
        assertEquals(live, rebase.getResourceManager().getCachedResourcesSync(server).stream().map(InstanceResource::getFileName).sorted().toList());
    }

    @Test
    @Order(4)
    void filesAreDownloadedOntoTheHost() throws Exception {
        Instance server = Ssh.instance("paper", true);
        server.setServerSoftwareType("PAPER");
        server.setVersionId("1.21.1");
        // Notifications added after this count are the ones this download makes.
        int known = ScreenManager.getInstance().getNotifications().size();
        Notification progress = new Notification("Repair", "", Notification.Type.INFO);
        new InstanceFactory().downloadMissingServerJar(server, progress).join();
        // The remote server.jar must have the size of the same jar fetched directly.
        assertEquals(HttpUtils.downloadToMemory("https://mcjars.app/files/2002/paper-1.21.1-119.jar").join().length, Files.size(Path.of(server.getPath(), "server.jar")));
        ApiStub.waitFor(() -> "100%".equals(progress.getDescription()));
        assertEquals("Downloading Server JAR...", ScreenManager.getInstance().getNotifications().get(known).getMessage());

        Instance client = Ssh.instance("mods", false);
        client.setVersionId("1.20.1");
        client.setModLoader(ModLoader.FABRIC);
        Path mods = Path.of(client.getPath(), "mods");
        put(SODIUM, mods.resolve("sodium-0.5.0.jar"));
        IResourceProvider modrinth = rebase.getResourceProvider("Modrinth");
        // quickDownload is not joined here, so the test polls until both the mod and fabric-api
        // are in mods.
        rebase.getUpdateManager().quickDownload(client, modrinth, modrinth.getResourceDetails("gvQqBUqZ").join(), null, ResourceType.MOD);
        ApiStub.waitFor(() -> Files.exists(mods.resolve("lithium-0.11.2.jar")) && Files.exists(mods.resolve("fabric-api-0.92.2+1.20.1.jar")));

        InstanceResource sodium = rebase.getResourceManager().getResources(client).join().stream().filter(r -> r.getFileName().startsWith("sodium")).findFirst().orElseThrow();
        OnlineResourceVersion newer = rebase.getUpdateManager().checkSingleResourceUpdate(client, sodium).join().orElseThrow();
        known = ScreenManager.getInstance().getNotifications().size();
        // Updating replaces sodium-0.5.0.jar with sodium-0.5.8.jar and leaves one .tar.gz backup
        // under .remotely/backups/<instanceId> in the remote home.
        rebase.getUpdateManager().performUpdate(client, sodium, newer, null, null, true, 7).join();
        assertTrue(Files.exists(mods.resolve("sodium-0.5.8.jar")));
        assertFalse(Files.exists(mods.resolve("sodium-0.5.0.jar")));
        try (Stream<Path> backups = Files.list(Path.of(ssh(client).getRemoteHost().getHomeDirectory(), ".remotely/backups", client.getInstanceId()))) {
            assertEquals(1, backups.filter(p -> p.toString().endsWith(".tar.gz")).count());
        }
        // A separate copy of known, since the lambdas cannot capture a variable that is assigned
        // again.
        int before = known;
        ApiStub.waitFor(() -> ScreenManager.getInstance().getNotifications().stream().skip(before).anyMatch(n -> n.getMessage().equals("Update Complete")));
        // The Update Complete notification's click action undoes the update, bringing back 0.5.0
        // and removing 0.5.8.
        ScreenManager.getInstance().getNotifications().stream().skip(before).filter(n -> n.getMessage().equals("Update Complete")).findFirst().orElseThrow().getAction().run();
        ApiStub.waitFor(() -> Files.exists(mods.resolve("sodium-0.5.0.jar")) && !Files.exists(mods.resolve("sodium-0.5.8.jar")));

        // The old jar is renamed to the new version's name with .disabled, and the cache is
        // invalidated so the next listing sees it; the update must then write the new content to
        // that same path.
        Path old = Files.move(mods.resolve("sodium-0.5.0.jar"), mods.resolve("sodium-0.5.8.jar.disabled"));
        rebase.getResourceManager().invalidateCache(client);
        sodium = rebase.getResourceManager().getResources(client).join().stream().filter(r -> r.getFileName().startsWith("sodium")).findFirst().orElseThrow();
        rebase.getUpdateManager().performUpdate(client, sodium, newer, null, null, false, 7).join();
        assertEquals(newer.files.getFirst().sha1, FileUtils.calculateSHA1(old), "the new version takes the old file's name, still disabled");

        SshBackend backend = (SshBackend) client.getBackend();
        // Temporary files in java.io.tmpdir starting with remotely-transfer- are counted before a
        // download of a URL that does not exist, which must fail and leave the count as it was.
        long parts = temporaryTransfers();
        assertThrows(CompletionException.class, () -> backend.downloadFile(SODIUM.replace("sod-050", "none"), mods.resolve("none.jar"), null).join());
        assertEquals(parts, temporaryTransfers(), "a failed download leaves no temporary file");
    }

    private static long temporaryTransfers() throws Exception {
        try (Stream<Path> files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            return files.filter(p -> p.getFileName().toString().startsWith("remotely-transfer-")).count();
        }
    }
}
