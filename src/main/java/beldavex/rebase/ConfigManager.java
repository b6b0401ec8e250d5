/*
 * Loads a properties file once when built and writes the whole set back on save; callers change
 * values through the live Properties object that getProperties returns, then call save.
 */
package beldavex.rebase;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import beldavex.rebase.util.RebaseLogger;

/** Settings kept as a properties file. */
public class ConfigManager {
    private final Path file;
    private final Properties properties = new Properties();

    public ConfigManager(Path file) {
        this.file = file;
        // A missing file leaves the properties empty, and a read error is only logged, not thrown.
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            } catch (IOException e) {
                RebaseLogger.log("Could not read " + file + ": " + e.getMessage());
            }
        }
    }

    public Properties getProperties() {
        return properties;
    }

    public synchronized void save() {
        try {
            // Parent folders are created first so a save works on a fresh root; store writes every
            // key plus a date line.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                properties.store(writer, null);
            }
        } catch (IOException e) {
            RebaseLogger.log("Could not save " + file + ": " + e.getMessage());
        }
    }
}
