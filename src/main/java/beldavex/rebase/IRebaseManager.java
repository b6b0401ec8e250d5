package beldavex.rebase;

import java.nio.file.Path;

/** The program that hosts the rebase library: its name, log, launcher file and settings. */
public interface IRebaseManager {
    String getName();

    void log(String message);

    Path getLauncherJarPath();

    /**
     * The host's settings. Changes persist only after ConfigManager.save().
     */
    ConfigManager getConfigManager();
}
