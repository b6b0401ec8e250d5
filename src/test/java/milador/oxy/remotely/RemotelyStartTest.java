/*
 * Checks that the client entrypoint creates the program's root folder under the game folder and
 * writes its config there. It also checks that the start is logged and that a damaged
 * ignored-updates file is logged without stopping the start. Finally it checks that the version
 * list loads from the API stub server and is cached on disk. The second test stops that server and
 * expects a new Rebase over the same root to have the list at once, from the cache.
 */
package milador.oxy.remotely;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import beldavex.rebase.Rebase;
import beldavex.rebase.minecraft.GameVersion;
import stubs.ApiStubServer;
import testsupport.ApiStub;

/**
 * ApiStub starts the HTTPS stub server once before these tests, so the version manifest can be
 * fetched.
 */
@ExtendWith(ApiStub.class)
class RemotelyStartTest {
    @Test
    void startCreatesTheRootFolderWithItsManagersAndLoadsTheVersionList() throws Exception {
        Path gameDir = Files.createTempDirectory("game");
        Files.createDirectories(gameDir.resolve("remotely"));
        // The content is not JSON, so reading the ignored updates must fail; the log check below
        // expects that failure to be reported.
        Files.writeString(gameDir.resolve("remotely/ignored_updates.json"), "not json");
        String workingDir = System.getProperty("user.dir");
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The start message and the load failure are read back from this buffer, so System.out is
        // swapped before the entrypoint runs.
        System.setOut(new PrintStream(log, true));
        try {
            // The root is expected under this temporary folder (gameDir/remotely), so user.dir is
            // changed only for the start.
            System.setProperty("user.dir", gameDir.toString());
            new Remotely().onInitializeClient();
            // The list fills in the background; waitFor polls every 20 ms and fails after 20
            // seconds.
            ApiStub.waitFor(() -> !Rebase.get().getLocalBaseVersions().isEmpty());
        } finally {
            // Both are restored in finally, so a failed start cannot leak the temporary folder or
            // the buffer into later tests.
            System.setProperty("user.dir", workingDir);
            System.setOut(out);
        }

        Path root = gameDir.resolve("remotely");
        assertEquals(root, Rebase.get().getRootDir());
        assertTrue(Files.exists(root.resolve("config.properties")));
        assertTrue(log.toString().contains("Remotely 2.0.1 ready in " + root));
        assertTrue(log.toString().contains("Could not load ignored updates"), "a damaged list is logged and the start goes on");
        List<GameVersion> versions = List.copyOf(Rebase.get().getLocalBaseVersions());
        // distinct keeps the order of first appearance, so this checks the order of the types, not
        // only which types occur.
        assertEquals(List.of("release", "snapshot", "beta", "alpha"), versions.stream().map(GameVersion::getType).distinct().toList());
        assertEquals("2024-08-08T12:24:45+00:00", versions.getFirst().getReleaseTime());
        assertTrue(Files.exists(root.resolve("cache/version_manifest_v2.json")));
    }

    @Test
    void theVersionListComesFromTheCacheWhenTheApiCannotBeReached() throws Exception {
        // freshRebase returns only once its list has loaded, so the cache file exists before the
        // server goes down.
        Path root = ApiStub.freshRebase().getRootDir();
        ApiStubServer.stop();
        try {
            Rebase again = Rebase.init(root);
            // The size is read right after init with no wait, so the cached list must already be
            // in place when init returns.
            assertEquals(10, again.getLocalBaseVersions().size());
        } finally {
            // The server is restarted in finally so other tests in the JVM still reach it; start
            // does nothing if it is already running.
            ApiStubServer.start();
        }
    }
}
