/*
 * Exercises ApplicationUpdateManager against the stubbed release API: finding a newer release,
 * downloading and verifying it, and applying it according to how the program was installed. Each
 * test gets a fresh Rebase and writes a launcher jar that reports version 2.0.0. The manager
 * helper wraps a path in a JarManager so the running location can be faked, while a Remotely
 * instance stands for the mod's own build. Downloads report their outcome through a notification,
 * so the tests count notifications first and then wait for the next one. Applying is observed
 * through what the manager prints, captured by applyAfterDownload, or through a child JVM's
 * output.
 */
package beldavex.rebase.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.google.gson.Gson;

import beldavex.rebase.Rebase;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.util.Notification;
import milador.oxy.remotely.Remotely;
import stubs.ApiStubServer;
import testsupport.ApiStub;
import testsupport.JarManager;
import testsupport.ApplyUpdateMain;

@ExtendWith(ApiStub.class)
class ApplicationUpdateTest {
    private Rebase rebase;
    private Path launcher;

    @BeforeEach
    void setUp() throws Exception {
        rebase = ApiStub.freshRebase();
        // The jar sits in a launcher folder of its own temp directory, so files dropped beside it
        // can be checked with resolveSibling.
        launcher = JarManager.writeLauncher(Files.createTempDirectory("program").resolve("launcher/Remotely.jar"), "2.0.0");
    }

    /**
     * All managers share rebase's root directory, whose config.properties holds the update channel
     * and the ignored version.
     */
    private ApplicationUpdateManager manager(Path jar) {
        return new ApplicationUpdateManager(rebase.getRootDir(), new JarManager(jar));
    }

    @Test
    void aNewerReleaseOfTheChannelAndPlatformIsOffered() throws Exception {
        ApplicationUpdateManager updates = manager(launcher);
        assertEquals("2.0.0", updates.getCurrentVersion());
        ReleaseInfo found = updates.checkForUpdates().join().orElseThrow();
        assertEquals(List.of("rel-remotely-201x", "2.0.1", "Remotely-2.0.1.jar"), List.of(found.getId(), found.getVersion(), found.getFileName()));

        // A jar that is already at 2.0.1 is offered nothing, so only strictly newer versions
        // count.
        assertTrue(manager(JarManager.writeLauncher(launcher.resolveSibling("Same.jar"), "2.0.1")).checkForUpdates().join().isEmpty(), "not newer");

        ApplicationUpdateManager mod = new ApplicationUpdateManager(rebase.getRootDir(), new Remotely());
        assertEquals("2.0.1", mod.getCurrentVersion(), "the mod's own version");
        assertEquals("2.0.2", mod.checkForUpdates().join().orElseThrow().getVersion());
        // Changing update.channel in the shared config makes the next check offer the beta
        // release.
        rebase.getConfigManager().getProperties().setProperty("update.channel", "beta");
        assertEquals("2.1.0-beta.1", mod.checkForUpdates().join().orElseThrow().getVersion());

        // Ignoring a version hides it from later checks and persists it in config.properties.
        mod.ignoreVersion("2.1.0-beta.1");
        assertTrue(mod.checkForUpdates().join().isEmpty());
        assertTrue(Files.readString(rebase.getRootDir().resolve("config.properties")).contains("update.ignoredVersion=2.1.0-beta.1"));

        // With the stub server stopped, the check completes empty instead of failing; the finally
        // block restarts the server so later tests can still reach it.
        ApiStubServer.stop();
        try {
            assertTrue(updates.checkForUpdates().join().isEmpty(), "an unreachable API offers nothing");
        } finally {
            ApiStubServer.start();
        }
    }

    @Test
    void theDownloadLandsBesideTheJarAndIsVerified() throws Exception {
        ApplicationUpdateManager updates = manager(launcher);
        // Existing notifications are counted so that awaitUpdateOutcome can wait for the first new
        // one.
        int known = ScreenManager.getInstance().getNotifications().size();
        updates.downloadUpdate(updates.checkForUpdates().join().orElseThrow());
        Notification done = JarManager.awaitUpdateOutcome(known);
        assertEquals(Notification.Type.SUCCESS, done.getType());
        assertEquals("Download complete. Click to install.", done.getDescription());
        assertTrue(Files.exists(launcher.resolveSibling("Remotely-2.0.1.jar")));

        // A hand-built release whose checksum the downloaded bytes do not match must fail
        // verification and leave no file of that name.
        ReleaseInfo tampered = new Gson().fromJson("{\"id\":\"rel-remotely-201\",\"version\":\"2.0.1\",\"fileName\":\"Bad.jar\",\"checksum\":\"00\"}", ReleaseInfo.class);
        known = ScreenManager.getInstance().getNotifications().size();
        updates.downloadUpdate(tampered);
        Notification failed = JarManager.awaitUpdateOutcome(known);
        assertEquals(Notification.Type.ERROR, failed.getType());
        assertTrue(failed.getDescription().contains("Checksum verification failed"), failed.getDescription());
        assertFalse(Files.exists(launcher.resolveSibling("Bad.jar")));
    }

    @Test
    void applyingFollowsTheWayTheProgramWasInstalled() throws Exception {
        // The mode follows the running path: a plain jar is JAR, a jar under an app folder or an
        // exe is JPACKAGE, and a bare binary or the mod is UNKNOWN.
        assertEquals(UpdateMode.JAR, manager(launcher).getUpdateMode());
        assertEquals(UpdateMode.JPACKAGE, manager(Path.of("/opt/remotely/app/remotely.jar")).getUpdateMode());
        assertEquals(UpdateMode.JPACKAGE, manager(Path.of("C:/Remotely/Remotely.exe")).getUpdateMode());
        assertEquals(UpdateMode.UNKNOWN, manager(Path.of("/opt/remotely/bin/remotely")).getUpdateMode());
        assertEquals(UpdateMode.UNKNOWN, new ApplicationUpdateManager(rebase.getRootDir(), new Remotely()).getUpdateMode());

        // In UNKNOWN mode the installer is still downloaded into temp under the root directory,
        // but applying only logs that it cannot proceed.
        String log = applyAfterDownload(new ApplicationUpdateManager(rebase.getRootDir(), new Remotely()));
        assertTrue(Files.exists(rebase.getRootDir().resolve("temp/Remotely-2.0.2-linux.jar")));
        assertTrue(log.contains("Cannot apply update: Unknown running mode"), log);

        Path installer = rebase.getRootDir().resolve("temp/Remotely-2.0.2-linux.jar");
        // In JPACKAGE mode the downloaded file itself is launched; the launch fails here, and the
        // message names the installer path.
        log = applyAfterDownload(manager(Path.of("/opt/remotely/app/remotely.jar")));
        assertTrue(log.contains("Launching installer: " + installer), log);
        assertTrue(log.contains("Failed to launch JPackage update: Cannot run program \"" + installer + "\""), "the downloaded installer itself is run: " + log);

        // Applying a JAR update ends by closing the program, so it runs in a child JVM with this
        // test's class path.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path")));
        // The host-file and trust-store properties are passed on so the child resolves and trusts
        // the stub server the same way this JVM does.
        for (String flag : List.of("jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword")) command.add("-D" + flag + "=" + System.getProperty(flag));
        command.addAll(List.of(ApplyUpdateMain.class.getName(), Files.createTempDirectory("child").toString(), launcher.toString()));
        Process child = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waiting so the child cannot block on a full pipe; the
        // 60-second wait then fails the test if the child hangs.
        String output = new String(child.getInputStream().readAllBytes());
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, child.exitValue(), "the program exits once the new jar is started: " + output);
        assertTrue(output.contains("Launching new version: " + launcher.resolveSibling("Remotely-2.0.1.jar") + ". Closing current app..."), output);
    }

    /**
     * Downloads the offered release and waits for its outcome, then runs applyUpdate with
     * System.out swapped for a buffer and returns what it printed. The finally block restores the
     * real stream even if applying throws.
     */
    private static String applyAfterDownload(ApplicationUpdateManager updates) throws Exception {
        int known = ScreenManager.getInstance().getNotifications().size();
        updates.downloadUpdate(updates.checkForUpdates().join().orElseThrow());
        JarManager.awaitUpdateOutcome(known);
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            updates.applyUpdate();
        } finally {
            System.setOut(out);
        }
        return log.toString();
    }
}
