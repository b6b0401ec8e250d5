/*
 * Supplies an IRebaseManager for a program named Remotely that runs from a given launcher jar, for
 * update tests. It logs through RebaseLogger and borrows the config manager of the initialised
 * Rebase. Its static helpers build such a launcher jar with a chosen version and wait for the
 * outcome of an update download.
 */
package testsupport;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import beldavex.rebase.ConfigManager;
import beldavex.rebase.IRebaseManager;
import beldavex.rebase.Rebase;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.util.Notification;

/** A program named Remotely that runs from a launcher jar the test builds. */
public class JarManager implements IRebaseManager {
    /**
     * This path is what the update code receives as the running jar; it is set once and never
     * changed.
     */
    private final Path launcherJar;

    public JarManager(Path launcherJar) {
        this.launcherJar = launcherJar;
    }

    /** Writes a jar whose manifest says Implementation-Version: version. */
    public static Path writeLauncher(Path jar, String version) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        Files.createDirectories(jar.getParent());
        // JarOutputStream writes the manifest as it is built, and closing both streams finishes a
        // jar holding only the manifest; the return runs after that close.
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream ignored = new JarOutputStream(out, manifest)) {
            return jar;
        }
    }

    /** Waits until a notification about updating offers the install or tells the download failed. */
    public static Notification awaitUpdateOutcome(int known) throws InterruptedException {
        // skip(known) leaves out notifications that existed before, so an earlier update's result
        // is not taken. The wait ends on an "Updating" notification that either carries an action
        // (the install offer) or says the download failed.
        ApiStub.waitFor(() -> ScreenManager.getInstance().getNotifications().stream().skip(known)
                .anyMatch(n -> n.getMessage().startsWith("Updating") && (n.getAction() != null || n.getDescription().startsWith("Download failed"))));
        return ScreenManager.getInstance().getNotifications().stream().skip(known).filter(n -> n.getMessage().startsWith("Updating")).findFirst().orElseThrow();
    }

    @Override
    public String getName() {
        return "Remotely";
    }

    @Override
    public void log(String message) {
        RebaseLogger.log(message);
    }

    @Override
    public Path getLauncherJarPath() {
        return launcherJar;
    }

    @Override
    public ConfigManager getConfigManager() {
        // This needs Rebase.init to have run first, as ApplyUpdateMain does before it builds this
        // manager.
        return Rebase.get().getConfigManager();
    }
}
