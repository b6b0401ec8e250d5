/*
 * Checks an update service for a newer release of the manager's project, then downloads it,
 * verifies its checksum and relaunches into it. checkForUpdates stores the release it finds in
 * currentUpdate, and downloadUpdate stores the verified file in downloadedUpdatePath. applyUpdate
 * acts only once both are set: it either starts the new jar or runs an installer, then exits this
 * JVM. The launcher jar path decides both the update mode and the current version, and the
 * manager's config properties supply the channel and the ignored version.
 */
package beldavex.rebase.update;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import beldavex.rebase.IRebaseManager;
import beldavex.rescreen.util.Notification;
import milador.oxy.remotely.Constants;

public class ApplicationUpdateManager {
    private final IRebaseManager manager;
    private final UpdateHttpClient httpClient;
    private final Path rootDir;
    // Release found by the last update check
    private ReleaseInfo currentUpdate;
    private Path downloadedUpdatePath; // Set once a verified download completes

    /**
     * rootDir is used only as the base of the temp directory that non-JAR downloads go into.
     */
    public ApplicationUpdateManager(Path rootDir, IRebaseManager manager) {
        this.rootDir = rootDir;
        this.manager = manager;
        this.httpClient = new UpdateHttpClient();
    }

    /**
     * Every outcome completes normally: no release, a release that is not newer, an ignored
     * version, or any failure from the HTTP call all yield an empty Optional, and failures are
     * only logged.
     */
    public CompletableFuture<Optional<ReleaseInfo>> checkForUpdates() {
        String projectId = manager.getName().toLowerCase();
        String channel = getUpdateChannel();
        String platform = getPlatform();
        String apiBaseUrl = getApiBaseUrl();

        manager.log("Checking for updates: " + projectId + " (" + channel + "/" + platform + ") at " + apiBaseUrl);

        return httpClient.fetchLatestRelease(apiBaseUrl, projectId, channel, platform)
                .<Optional<ReleaseInfo>>thenApply(release -> {
                    if (release != null) {
                        manager.log("Found remote version: " + release.getVersion() + " (Current: " + getCurrentVersion() + ")");

                        // getCurrentVersion reopens the launcher jar's manifest on each call, so
                        // the logged value and the compared value are read separately.
                        if (ReVersionUtils.isNewer(release.getVersion(), getCurrentVersion())) {
                            // Check if this version is ignored
                            if (isIgnored(release.getVersion())) {
                                manager.log("Update " + release.getVersion() + " is ignored.");
                                return Optional.empty();
                            }
                            // This is the only place currentUpdate is set, and it runs on the
                            // future's completion thread; applyUpdate stays inert until a check
                            // has got this far.
                            currentUpdate = release;
                            return Optional.of(release);
                        }
                    } else {
                        manager.log("No updates found for " + projectId + " on channel " + channel + " for platform " + platform);
                    }
                    return Optional.empty();
                })
                .exceptionally(ex -> {
                    manager.log("Update check failed: " + ex.getMessage());
                    return Optional.empty();
                });
    }

    /**
     * Returns at once and reports progress only through the notification, which stays on screen
     * (autoSlideOut false) until an error or the user's click. Any failure along the chain ends in
     * the exceptionally handler below.
     */
    public void downloadUpdate(ReleaseInfo release) {
        String apiBaseUrl = getApiBaseUrl();
        Notification notification = new Notification.Builder()
                .message("Updating " + manager.getName())
                .description("Getting download link...")
                .type(Notification.Type.INFO)
                .autoSlideOut(false)
                .build();

        httpClient.getDownloadUrl(apiBaseUrl, release.getId().toString())
                .thenCompose(url -> {
                    Path targetFile;
                    try {
                        // In JAR mode the file lands beside the running launcher jar; both
                        // JPACKAGE and UNKNOWN modes fall to the else branch and use rootDir/temp.
                        if (getUpdateMode() == UpdateMode.JAR) {
                            // Place in the same directory as the main JAR
                            targetFile = manager.getLauncherJarPath().resolveSibling(release.getFileName());
                        } else  {
                            // Place in temp dir for installer
                            Path tempDir = rootDir.resolve("temp");
                            Files.createDirectories(tempDir);
                            targetFile = tempDir.resolve(release.getFileName());
                        }
                    } catch (Exception e) {
                        // Returning a failed future sends path errors to the same error
                        // notification as download errors.
                        return CompletableFuture.failedFuture(e);
                    }

                    return httpClient.downloadFile(url, targetFile, (current, total) -> {
                        // Byte counts are shown in MiB with one decimal, e.g. current 5242880 and
                        // total 10485760 give "Downloading: 5.0/10.0 MB".
                        String msg = String.format("Downloading: %.1f/%.1f MB",
                                current / 1024.0 / 1024.0, total / 1024.0 / 1024.0);
                        notification.update().description(msg);
                    });
                })
                .thenAccept(path -> {
                    // On mismatch the file is deleted and the thrown exception makes the
                    // exceptionally handler run, which replaces this description with its
                    // "Download failed" text.
                    if (!httpClient.verifyChecksum(path, release.getChecksum())) {
                        notification.update()
                                .description("Checksum verification failed!")
                                .type(Notification.Type.ERROR)
                                .autoSlideOut(true);
                        try { Files.deleteIfExists(path); } catch (IOException ignored) {}
                        throw new RuntimeException("Checksum verification failed");
                    }

                    // The path is recorded before the click action is attached, so the action's
                    // applyUpdate call finds it set.
                    this.downloadedUpdatePath = path;
                    notification.update()
                            .description("Download complete. Click to install.")
                            .type(Notification.Type.SUCCESS)
                            .action(() -> applyUpdate());
                })
                .exceptionally(ex -> {
                    notification.update()
                            .description("Download failed: " + ex.getMessage())
                            .type(Notification.Type.ERROR)
                            .autoSlideOut(true);
                    return null;
                });
    }

    public void applyUpdate() {
        // Both are needed: the path from a verified download and the release from a successful
        // check; if either is missing the call does nothing.
        if (downloadedUpdatePath == null || currentUpdate == null) return;

        UpdateMode mode = getUpdateMode();

        if (mode == UpdateMode.JAR) {
            applyJarUpdate();
        } else if (mode == UpdateMode.JPACKAGE) {
            applyJPackageUpdate();
        } else {
            manager.log("Cannot apply update: Unknown running mode");
        }
    }

    private void applyJarUpdate() {
        try {
            manager.log("Launching new version: " + downloadedUpdatePath + ". Closing current app...");

            restartApplication(downloadedUpdatePath.toString(), false);
        } catch (Exception e) {
            manager.log("Failed to launch new version: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void applyJPackageUpdate() {
        try {
            manager.log("Launching installer: " + downloadedUpdatePath);

            // Execute the installer and exit
            restartApplication(downloadedUpdatePath.toString(), true);
        } catch (Exception e) {
            manager.log("Failed to launch JPackage update: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The child process is started without waiting on it, and System.exit(0) follows immediately.
     * If start throws IOException, the exit is skipped and the caller only logs the failure. For a
     * jar, the java binary under java.home is used, with ".exe" appended on Windows.
     */
    private void restartApplication(String path, boolean isInstaller) throws IOException {
        List<String> cmd = new ArrayList<>();

        if (isInstaller) {
            cmd.add(path); // Run the installer directly
        } else {
            // Run new JAR
            String javaPath = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            if (System.getProperty("os.name").toLowerCase().contains("win")) {
                javaPath += ".exe";
            }
            cmd.add(javaPath);
            cmd.add("-jar");
            cmd.add(path);
        }

        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.start();

        // Terminate current process
        System.exit(0);
    }

    /**
     * Returns the manifest's Implementation-Version lowercased. It falls back to "0.0.0" when
     * there is no manifest or attribute, or when any other exception occurs.
     */
    public String getCurrentVersion() {
        // Read Implementation-Version from manifest
        try {
            Path jarPath = manager.getLauncherJarPath();

            try (JarFile jar = new JarFile(jarPath.toFile())) {
                Manifest manifest = jar.getManifest();
                if (manifest != null) {
                    String version = manifest.getMainAttributes().getValue("Implementation-Version");
                    if (version != null) return version.toLowerCase();
                }
            }
        } catch (UnsupportedOperationException ignored) {
            // UnsupportedOperationException from the launcher path gets the mod's own version for
            // one named manager; any other manager falls through to "0.0.0".
            if (manager.getName().equalsIgnoreCase(Constants.NAME)) return Constants.VERSION;
        } catch (Exception ignored) {}

        return "0.0.0";
    }

    /**
     * Order matters: a path ending in ".exe" or containing an "app" directory segment is JPACKAGE
     * before the ".jar" test runs, so "/opt/x/app/x.jar" counts as JPACKAGE. Any other path, or an
     * exception, gives UNKNOWN.
     */
    public UpdateMode getUpdateMode() {
        try {
            Path jarPath = manager.getLauncherJarPath();
            String path = jarPath.toString().toLowerCase();

            if (path.endsWith(".exe")) return UpdateMode.JPACKAGE;
            if (path.contains(File.separator + "app" + File.separator)) return UpdateMode.JPACKAGE;
            if (path.endsWith(".jar")) return UpdateMode.JAR;
        } catch (Exception ignored) {}
        return UpdateMode.UNKNOWN;
    }

    /**
     * JAR builds ask for "crossplatform" whatever the OS; other modes map os.name to windows,
     * macos or linux, with "universal" for anything unmatched.
     */
    private String getPlatform() {
        UpdateMode mode = getUpdateMode();
        if (mode == UpdateMode.JAR) return "crossplatform";

        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) return "windows";
        if (os.contains("mac")) return "macos";
        if (os.contains("nix") || os.contains("nux") || os.contains("aix")) return "linux";

        return "universal";
    }

    private String getApiBaseUrl() {
        return  "https://updates.example/api";
    }

    private String getUpdateChannel() {
        // The channel defaults to "stable" when the property is absent.
        return manager.getConfigManager().getProperties().getProperty("update.channel", "stable");
    }

    /**
     * Only one ignored version is kept, and it must match exactly; ignoreVersion overwrites it and
     * saves the config, so ignoring a newer release un-ignores the old one.
     */
    private boolean isIgnored(String version) {
        String ignored = manager.getConfigManager().getProperties().getProperty("update.ignoredVersion", "");
        return version.equals(ignored);
    }

    public void ignoreVersion(String version) {
        manager.getConfigManager().getProperties().setProperty("update.ignoredVersion", version);
        manager.getConfigManager().save();
    }
}
