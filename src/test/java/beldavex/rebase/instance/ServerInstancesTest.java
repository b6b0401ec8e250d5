/*
 * Exercises server instances end to end against the stubbed API, with a fresh Rebase for each
 * test. InstanceFactory queries answer server types, versions, builds and download URLs. The
 * instance manager then creates a folder under instances/<name>, fetches the jar through the
 * shared servers cache, writes an executable start.sh and saves the instance so that a later
 * Rebase.init on the same root lists it again. Progress reaches either a Notification or the
 * instance's logger. UI-side effects are checked only after awaitUiThread has drained the
 * ScreenManager queue.
 */
package beldavex.rebase.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import beldavex.rebase.Rebase;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.util.Notification;
import stubs.ApiStubServer;
import testsupport.ApiStub;

/**
 * Several assertions compare ApiStubServer hit counters before and after a call, so they depend on
 * this extension's stub being the only endpoint answering.
 */
@ExtendWith(ApiStub.class)
class ServerInstancesTest {
    private Rebase rebase;
    /**
     * A standalone factory, separate from the one inside rebase, used for the read-only API
     * queries and for downloadMissingServerJar.
     */
    private final InstanceFactory factory = new InstanceFactory();

    @BeforeEach
    void setUp() throws Exception {
        // The exact-list assertions on getLocalInstances rely on each test starting from its own
        // Rebase, with no instances left over from other tests.
        rebase = ApiStub.freshRebase();
    }

    /**
     * Only the software type and version are set here; the path, build number, plugin support and
     * compatibility list are asserted after createInstance has filled them in.
     */
    private static Instance template(String name, String software, String version) {
        Instance template = new Instance(name, true);
        template.setServerSoftwareType(software);
        template.setVersionId(version);
        return template;
    }

    /**
     * Posts a countdown task to the ScreenManager executor and waits up to 5 seconds for it to
     * run, so that UI updates queued earlier are in place before the assertions read them.
     */
    private static void awaitUiThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ScreenManager.getInstance().execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    void softwareVersionsAndBuildsComeFromTheApi() {
        // The types map is keyed by the upper-case software name, and the stub answers five types.
        Map<String, InstanceFactory.ServerTypeDescriptor> types = factory.getServerTypes().join();
        assertEquals(new InstanceFactory.ServerTypeDescriptor("PAPER", List.of("plugins"), List.of("spigot", "bukkit")), types.get("PAPER"));
        assertEquals(List.of("proxy"), types.get("VELOCITY").categories());
        assertEquals(5, types.size());

        // The lower-case "paper" is accepted here while the later calls pass "PAPER", so the
        // software name is matched regardless of case.
        Map<String, InstanceFactory.ServerVersionDescriptor> versions = factory.getServerVersions("paper").join();
        assertEquals(new InstanceFactory.ServerVersionDescriptor("1.21.1", true, 2, "2002", "#119", "2024-09-01T10:00:00Z"), versions.get("1.21.1"));
        assertEquals(3, versions.size());

        List<InstanceFactory.ServerBuildDescriptor> builds = factory.getServerBuilds("PAPER", "1.21.1").join();
        // Builds come newest first: 2002 ahead of 2001, and getFirst() is the one used as the
        // latest.
        assertEquals(List.of("2002", "2001"), builds.stream().map(InstanceFactory.ServerBuildDescriptor::buildNumber).toList());
        assertEquals("https://mcjars.app/files/2002/paper-1.21.1-119.jar", builds.getFirst().downloadUrl());
        assertTrue(factory.getServerBuilds("PAPER", "1.20.1").join().getFirst().experimental());

        // Asking for a specific build returns that build's own download URL, not the latest one.
        assertEquals("https://mcjars.app/files/2001/paper-1.21.1-118.jar", factory.getBuildInfo("PAPER", "1.21.1", "2001").join().downloadUrl);
        assertEquals("2002", factory.getBuildInfo("PAPER", "1.21.1", "999999").join().buildNumber, "an unknown build falls back to the latest");
        // Without a build number, getDownloadURL picks the latest build, and for this software the
        // file is a zip rather than a jar.
        assertEquals("https://mcjars.app/files/4001/forge-1.20.1-47.3.0.zip", factory.getDownloadURL("forge", "1.20.1").join());
        // Failures surface only when the future is joined, as a CompletionException: here for an
        // unknown software and, on the next line, for a version with no builds.
        assertThrows(CompletionException.class, () -> factory.getServerVersions("NOPE").join());
        assertThrows(CompletionException.class, () -> factory.getBuildInfo("PAPER", "1.7.10").join());
    }

    @Test
    void creatingAServerDownloadsItsJarOnceAndRegistersIt() throws Exception {
        // The ScreenManager is a singleton shared across tests, so the count is taken first to
        // isolate the one notification this creation adds.
        int known = ScreenManager.getInstance().getNotifications().size();
        Notification progress = new Notification("Creating", "", Notification.Type.INFO);
        Instance first = rebase.getInstanceManager().createInstance(template("first", "PAPER", "1.21.1"), progress).join();

        Path folder = rebase.getRootDir().resolve("instances/first");
        assertEquals(folder.toString(), first.getPath());
        assertTrue(Files.exists(folder.resolve("server.jar")));
        assertTrue(Files.isExecutable(folder.resolve("start.sh")));
        // The start script runs the jar by its quoted file name with nogui; the proxy test below
        // shows that nogui is left out for proxy software.
        assertTrue(Files.readString(folder.resolve("start.sh")).contains("-jar 'server.jar' nogui"));
        assertEquals("2002", first.getServerBuildNumber());
        assertTrue(first.supportsPlugins());
        assertEquals(List.of("spigot", "bukkit"), first.getServerCompatibility());
        // The cache file name is software, version and build joined by underscores, e.g.
        // paper_1.21.1_2002.jar.
        assertTrue(Files.exists(rebase.getCacheManager().getServersCacheDir().resolve("paper_1.21.1_2002.jar")));
        awaitUiThread();
        assertEquals("100%", progress.getDescription());
        assertEquals(known + 1, ScreenManager.getInstance().getNotifications().size());

        // With the hit count taken now, a second server of the same software, version and latest
        // build must copy from the cache rather than download again.
        int downloads = ApiStubServer.hits("mcjars.app/files/2002/paper-1.21.1-119.jar");
        rebase.getInstanceManager().createInstance(template("second", "PAPER", "1.21.1"), progress).join();
        assertEquals(downloads, ApiStubServer.hits("mcjars.app/files/2002/paper-1.21.1-119.jar"), "the cached jar is used");
        assertTrue(Files.exists(rebase.getRootDir().resolve("instances/second/server.jar")));

        // Re-initialising on the same root reloads both instances from disk, in creation order.
        Rebase restarted = Rebase.init(rebase.getRootDir());
        assertEquals(List.of("first", "second"), restarted.getInstanceManager().getLocalInstances().stream().map(Instance::getName).toList());
        assertEquals("PAPER", restarted.getInstanceManager().getLocalInstances().getFirst().getServerSoftwareType());
    }

    @Test
    void creatingAServerWithItsLoggerUnpacksAZipBuild() throws Exception {
        // Without a Notification, progress goes to the instance's logger as "[Progress:N] message"
        // lines.
        Instance forge = rebase.getInstanceManager().createInstance(template("modded", "FORGE", "1.20.1")).join();
        Path folder = Path.of(forge.getPath());
        // The stub's build is a zip that is unpacked into the folder, and a server.jar still ends
        // up there holding version.json.
        assertTrue(Files.exists(folder.resolve("user_jvm_args.txt")), "the zip was unpacked");
        try (ZipFile jar = new ZipFile(folder.resolve("server.jar").toFile())) {
            assertTrue(jar.getEntry("version.json") != null);
        }
        List<String> lines = forge.getLogger().getLines();
        assertEquals("[Progress:0] Preparing to create server...", lines.getFirst());
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[Progress:100] Downloading server... 100%")), lines.toString());
        assertEquals("[Progress:100] Server setup complete", lines.getLast());
        assertEquals(List.of("modded"), rebase.getInstanceManager().getLocalInstances().stream().map(Instance::getName).toList());
    }

    @Test
    void aPluginServerGetsTheMojangJarOfAnotherServer() throws Exception {
        // The game jar is placed by hand in the vanilla instance's cache folder so that the next
        // server of the same version can pick it up.
        Instance vanilla = rebase.getInstanceManager().createInstance(template("vanilla", "VANILLA", "1.21.1")).join();
        Files.createDirectories(Path.of(vanilla.getPath(), "cache"));
        Files.writeString(Path.of(vanilla.getPath(), "cache/mojang_1.21.1.jar"), "mojang server");
        Instance paper = rebase.getInstanceManager().createInstance(template("paper", "PAPER", "1.21.1")).join();
        assertEquals("mojang server", Files.readString(Path.of(paper.getPath(), "cache/mojang_1.21.1.jar")));

        // Proxy software, whose category list is "proxy", gets no cache folder and a start line
        // without nogui.
        Instance velocity = rebase.getInstanceManager().createInstance(template("proxy", "VELOCITY", "3.4.0-SNAPSHOT")).join();
        assertFalse(Files.exists(Path.of(velocity.getPath(), "cache")), "proxies get no game jar");
        assertFalse(Files.readString(Path.of(velocity.getPath(), "start.sh")).contains("nogui"));
    }

    @Test
    void aMissingServerJarIsDownloadedAgain() throws Exception {
        // The jar is created, read into memory, deleted, and the saved jar name is changed, so the
        // re-download must follow the name in instance.json.
        Path folder = Path.of(rebase.getInstanceManager().createInstance(template("again", "FABRIC", "1.20.1")).join().getPath());
        byte[] jar = Files.readAllBytes(folder.resolve("server.jar"));
        Files.delete(folder.resolve("server.jar"));
        Path saved = folder.resolve("instance.json");
        Files.writeString(saved, Files.readString(saved).replace("\"server.jar\"", "\"fabric-server.jar\""));
        // A fresh Rebase is needed so that the instance is read back from the edited
        // instance.json.
        Instance server = Rebase.init(rebase.getRootDir()).getInstanceManager().getLocalInstances().getFirst();
        // A null notification is accepted, and the join waits until the file has been written
        // again.
        factory.downloadMissingServerJar(server, null).join();
        assertEquals(folder.resolve("fabric-server.jar"), server.resolveServerJarPath(), "the configured jar name");
        // Byte equality shows the jar was fetched again from the same build.
        assertTrue(java.util.Arrays.equals(jar, Files.readAllBytes(server.resolveServerJarPath())));
    }
}
