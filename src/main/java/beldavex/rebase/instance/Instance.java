/*
 * Holds the settings of one game client or server folder, which Gson writes to and reads from
 * instance.json. The backend and logger are transient, so they are left out of that JSON and built
 * lazily on first use. getBackend picks a local or SSH backend from backendConfig, and
 * getServerProperties reads server.properties through that choice, either with cat over SSH or
 * from the local folder. Server traits such as proxy and plugin support come from the category
 * list set by applyServerSoftware.
 */
package beldavex.rebase.instance;

import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.backend.impl.LocalBackend;
import beldavex.rebase.backend.impl.SshBackend;
import beldavex.rebase.instance.loaders.ModLoader;
import beldavex.rebase.util.RebaseLogger;

/** A game client or server folder, on this machine or on an SSH host, with its settings. */
public class Instance {
    /**
     * A random UUID for a new instance; the copy constructor keeps the source's id, so a copy and
     * its source share it, and with it their load state in ResourceStateManager.
     */
    private String instanceId = UUID.randomUUID().toString();
    private String name;
    private String path;
    private boolean server;
    private String versionId;
    private ModLoader modLoader = ModLoader.VANILLA;
    private String modLoaderVersion;
    private String serverSoftwareType;
    /**
     * Category names "proxy", "plugins" and "modded" drive isProxyServer, supportsPlugins and
     * shouldInstallModsAsPlugins.
     */
    private List<String> serverCategories = new ArrayList<>();
    private List<String> serverCompatibility = new ArrayList<>();
    private String serverBuildNumber;
    /**
     * Relative to path; resolveServerJarPath joins the two.
     */
    private String serverJarPath = "server.jar";
    private String modpackProjectId;
    private String modpackProvider;
    private String modpackVersionId;
    private String modpackVersionNumber;
    private BackendConfig backendConfig = new BackendConfig();
    /**
     * Gson skips transient fields, so a loaded instance starts with backend and logger null and
     * builds them on first call.
     */
    private transient ServerBackend backend;
    private transient InstanceLogger logger;

    public Instance(String name, boolean server) {
        this.name = name;
        this.server = server;
    }

    /** A copy of every setting of source under another name. */
    public Instance(Instance source, String name) {
        this.instanceId = source.instanceId;
        this.name = name;
        this.path = source.path;
        this.server = source.server;
        this.versionId = source.versionId;
        this.modLoader = source.modLoader;
        this.modLoaderVersion = source.modLoaderVersion;
        this.serverSoftwareType = source.serverSoftwareType;
        // The lists are copied so changing one instance's lists leaves the other's alone;
        // backendConfig below is the same object for both.
        this.serverCategories = new ArrayList<>(source.serverCategories);
        this.serverCompatibility = new ArrayList<>(source.serverCompatibility);
        this.serverBuildNumber = source.serverBuildNumber;
        this.serverJarPath = source.serverJarPath;
        this.modpackProjectId = source.modpackProjectId;
        this.modpackProvider = source.modpackProvider;
        this.modpackVersionId = source.modpackVersionId;
        this.modpackVersionNumber = source.modpackVersionNumber;
        this.backendConfig = source.backendConfig;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isServer() {
        return server;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public ModLoader getModLoader() {
        return modLoader;
    }

    public void setModLoader(ModLoader modLoader) {
        this.modLoader = modLoader;
    }

    public String getModLoaderVersion() {
        return modLoaderVersion;
    }

    public void setModLoaderVersion(String modLoaderVersion) {
        this.modLoaderVersion = modLoaderVersion;
    }

    public String getServerSoftwareType() {
        return serverSoftwareType;
    }

    public void setServerSoftwareType(String serverSoftwareType) {
        this.serverSoftwareType = serverSoftwareType;
    }

    /** The mcjars.app type of this server's software. */
    public String getMcJarsServerType() {
        // Null or blank falls back to "VANILLA"; a type of "  " gives "VANILLA".
        return serverSoftwareType != null && !serverSoftwareType.isBlank() ? serverSoftwareType : "VANILLA";
    }

    public void applyServerSoftware(String type, List<String> categories, List<String> compatibility) {
        this.serverSoftwareType = type;
        // The given lists are copied, so later changes by the caller don't reach this instance; a
        // null list throws here.
        this.serverCategories = new ArrayList<>(categories);
        this.serverCompatibility = new ArrayList<>(compatibility);
    }

    /** The software whose plugins this server also runs, such as spigot for paper. */
    public List<String> getServerCompatibility() {
        return serverCompatibility;
    }

    public boolean isProxyServer() {
        return serverCategories.contains("proxy");
    }

    public boolean supportsPlugins() {
        return serverCategories.contains("plugins");
    }

    public boolean shouldInstallModsAsPlugins() {
        // True only when "plugins" is present and "modded" is not: ["plugins"] gives true,
        // ["plugins", "modded"] gives false.
        return supportsPlugins() && !serverCategories.contains("modded");
    }

    public String getServerBuildNumber() {
        return serverBuildNumber;
    }

    public void setServerBuildNumber(String serverBuildNumber) {
        this.serverBuildNumber = serverBuildNumber;
    }

    public String getServerJarPath() {
        return serverJarPath;
    }

    public Path resolveServerJarPath() {
        // For path "/srv/a" and the default jar path this gives /srv/a/server.jar; a null path
        // throws.
        return Path.of(path, serverJarPath);
    }

    public String getModpackProjectId() {
        return modpackProjectId;
    }

    public String getModpackProvider() {
        return modpackProvider;
    }

    public String getModpackVersionId() {
        return modpackVersionId;
    }

    public String getModpackVersionNumber() {
        return modpackVersionNumber;
    }

    public BackendConfig getBackendConfig() {
        return backendConfig;
    }

    public synchronized ServerBackend getBackend() {
        if (backend == null) {
            // Built once and kept; the type is matched ignoring case, and a null config or any
            // type but SSH gives a local backend. synchronized keeps two threads from each
            // building one.
            backend = backendConfig != null && "SSH".equalsIgnoreCase(backendConfig.type) ? new SshBackend(this) : new LocalBackend();
        }
        return backend;
    }

    public synchronized InstanceLogger getLogger() {
        // The logger is tagged with the name the instance has at first use.
        if (logger == null) logger = new InstanceLogger(name);
        return logger;
    }

    /** The server's server.properties, read where the server lives; empty when there is none. */
    public Properties getServerProperties() {
        Properties properties = new Properties();
        // Over SSH, "|| true" and the discarded error output turn a missing file into empty text,
        // so properties stay empty; locally a missing file throws NoSuchFileException instead.
        try (Reader reader = getBackend() instanceof SshBackend ssh
                ? new StringReader(ssh.getSshManager().runRemoteCommandWithOutput(
                        "cat " + ssh.getSshManager().shQuote(path + "/server.properties") + " 2>/dev/null || true"))
                : Files.newBufferedReader(Path.of(path, "server.properties"))) {
            properties.load(reader);
        } catch (Exception e) {
            // A missing local file is the expected empty case and is not logged; any other failure
            // is logged, and the method still returns the properties object.
            if (!(e instanceof java.nio.file.NoSuchFileException)) RebaseLogger.log("Could not read server.properties of " + name + ": " + e.getMessage());
        }
        return properties;
    }
}
