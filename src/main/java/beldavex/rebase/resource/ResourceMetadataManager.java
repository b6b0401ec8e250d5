/*
 * Loads the stored map once in the constructor and then serves every lookup from memory. Each
 * putAll merges the new entries, drops their hashes from the unknown set and rewrites the whole
 * file, so the file holds the full map rather than a log of changes.
 */
package beldavex.rebase.resource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;

import beldavex.rebase.util.RebaseLogger;

/**
 * Provider metadata by file SHA-1, kept in one JSON file, and the hashes no provider knew in this
 * run; those are not saved, so a later start looks them up again (a failed lookup marks them too).
 */
public class ResourceMetadataManager {
    private final Path file;
    private final Gson gson = new Gson();
    /**
     * Concurrent collections let lookups and puts run on different threads without outside
     * locking.
     */
    private final Map<String, ResourceMetadata> metadata = new ConcurrentHashMap<>();
    private final Set<String> unknownHashes = ConcurrentHashMap.newKeySet();

    private static class Stored {
        Map<String, ResourceMetadata> metadata = new HashMap<>();
    }

    public ResourceMetadataManager(Path file) {
        this.file = file;
        try {
            if (Files.exists(file)) {
                Stored stored = gson.fromJson(Files.readString(file), Stored.class);
                // A missing, empty or unparsable file leaves the map empty; read and parse errors
                // are logged.
                if (stored != null && stored.metadata != null) metadata.putAll(stored.metadata);
            }
        } catch (Exception e) {
            RebaseLogger.log("Could not read " + file + ": " + e.getMessage());
        }
    }

    public ResourceMetadata get(String sha1) {
        return metadata.get(sha1);
    }

    public boolean isUnknown(String sha1) {
        return unknownHashes.contains(sha1);
    }

    public void put(String sha1, ResourceMetadata resourceMetadata) {
        // Map.of rejects null keys and values, so neither argument may be null.
        putAll(Map.of(sha1, resourceMetadata));
    }

    public void putAll(Map<String, ResourceMetadata> entries) {
        metadata.putAll(entries);
        // A hash that gains metadata stops counting as unknown.
        unknownHashes.removeAll(entries.keySet());
        save();
    }

    public void addUnknownHashes(Set<String> hashes) {
        unknownHashes.addAll(hashes);
    }

    /**
     * synchronized keeps two saves from writing the file at once; each save first copies the whole
     * current map into Stored.
     */
    private synchronized void save() {
        Stored stored = new Stored();
        stored.metadata.putAll(metadata);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, gson.toJson(stored));
        } catch (IOException e) {
            RebaseLogger.log("Could not save " + file + ": " + e.getMessage());
        }
    }
}
