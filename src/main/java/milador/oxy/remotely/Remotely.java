package milador.oxy.remotely;

import java.nio.file.Path;

import beldavex.rebase.ConfigManager;
import beldavex.rebase.IRebaseManager;
import beldavex.rebase.Rebase;
import beldavex.rebase.update.ApplicationUpdateManager;
import beldavex.rebase.util.RebaseLogger;
import net.fabricmc.api.ClientModInitializer;

/** The mod's client entrypoint (fabric.mod.json), and the manager the rebase library reports to. */
public class Remotely implements ClientModInitializer, IRebaseManager {
    @Override
    public void onInitializeClient() {
        // The game runs in its game folder, so the working directory is that folder.
        Path rootDir = Path.of(System.getProperty("user.dir")).resolve(Constants.ID);
        // Must run before getConfigManager or any other use of Rebase.get().
        Rebase.init(rootDir);
        log(Constants.NAME + " " + Constants.VERSION + " ready in " + rootDir);

        ApplicationUpdateManager updates = new ApplicationUpdateManager(rootDir, this);
        // Does not block client start. A download starts only when the check yields a release; an
        // empty result does nothing.
        updates.checkForUpdates().thenAccept(release -> release.ifPresent(updates::downloadUpdate));
    }

    @Override
    public String getName() {
        return Constants.NAME;
    }

    @Override
    public void log(String message) {
        RebaseLogger.log(message);
    }

    /** A mod is loaded by the game, so it has no launcher jar of its own. */
    @Override
    public Path getLauncherJarPath() {
        // Callers must not ask this manager for a launcher jar, because this always throws.
        throw new UnsupportedOperationException(Constants.NAME + " runs inside the game and has no launcher jar");
    }

    @Override
    public ConfigManager getConfigManager() {
        return Rebase.get().getConfigManager();
    }
}
