/*
 * Keeps provider project details as JSON files and their icons as PNG files under one cache
 * folder, in projects/<provider>/<id>.json and icons/<provider>/<id>.png. get reads a stored
 * details file back and turns a missing or unreadable file into null. put writes the details and
 * then starts a background icon download when the icon file is absent. The icon arrives after put
 * returns, so the PNG may not exist yet right after a put.
 */
package beldavex.rebase.cache;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import com.google.gson.Gson;

import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.util.HttpUtils;

/** Files kept between runs: project details and icons per provider, server jars, indexes. */
public class CacheManager {
    /**
     * Root of every cache path; the servers, icons and projects folders are resolved under it on
     * each call and are created only when a file is written into them.
     */
    private final Path cacheDir;
    private final Gson gson = new Gson();

    public CacheManager(Path cacheDir) {
        this.cacheDir = cacheDir;
    }

    public Path getCacheDir() {
        return cacheDir;
    }

    public Path getServersCacheDir() {
        return cacheDir.resolve("servers");
    }

    public Path getIconPath(String provider, String projectId) {
        return cacheDir.resolve("icons").resolve(provider).resolve(projectId + ".png");
    }

    private Path getProjectPath(String provider, String projectId) {
        return cacheDir.resolve("projects").resolve(provider).resolve(projectId + ".json");
    }

    /** The cached details, or null when none are cached. */
    public OnlineResource get(String provider, String projectId) {
        Path file = getProjectPath(provider, projectId);
        try {
            // A missing file gives null without logging; a file that cannot be read or parsed is
            // logged below and also gives null.
            return Files.exists(file) ? gson.fromJson(Files.readString(file), OnlineResource.class) : null;
        } catch (Exception e) {
            RebaseLogger.log("Could not read cached project " + file + ": " + e.getMessage());
            return null;
        }
    }

    /** Stores the details, and fetches the project's icon in the background when it is not cached yet. */
    public void put(String provider, String projectId, OnlineResource details) {
        Path file = getProjectPath(provider, projectId);
        try {
            Files.createDirectories(file.getParent());
            // Overwrites any earlier details for the same provider and id.
            Files.writeString(file, gson.toJson(details));
        } catch (IOException e) {
            RebaseLogger.log("Could not cache project " + file + ": " + e.getMessage());
        }

        Path icon = getIconPath(provider, projectId);
        // Skips the download when there is no icon URL or the icon is already on disk; this check
        // runs even when writing the details failed.
        if (details.iconUrl == null || details.iconUrl.isBlank() || Files.exists(icon)) return;
        HttpUtils.downloadToMemory(details.iconUrl).thenAccept(bytes -> {
            try {
                Files.createDirectories(icon.getParent());
                // Writing to a .part sibling and then moving it atomically means the icon path
                // shows either no file or a whole PNG, never a half-written one.
                Path partial = icon.resolveSibling(icon.getFileName() + ".part");
                Files.write(partial, bytes);
                Files.move(partial, icon, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                RebaseLogger.log("Could not cache icon " + icon + ": " + e.getMessage());
            }
        }).exceptionally(e -> {
            // A failed download is only logged; returning null completes the chain normally.
            RebaseLogger.log("Could not fetch icon " + details.iconUrl + ": " + e.getMessage());
            return null;
        });
    }
}
