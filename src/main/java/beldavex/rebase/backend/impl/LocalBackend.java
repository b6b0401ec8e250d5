/*
 * Serves as the backend for an instance on this machine: it is its own file system, offers no
 * features, and connect does nothing. Each file operation runs on the common fork-join pool, and
 * an IOException fails the returned future wrapped in a CompletionException.
 */
package beldavex.rebase.backend.impl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import beldavex.rebase.backend.BackendFeature;
import beldavex.rebase.backend.BackendFileSystem;
import beldavex.rebase.backend.ServerBackend;

/** This machine: files are moved and deleted directly; no extra features. */
public class LocalBackend implements ServerBackend, BackendFileSystem {
    @Override
    public void connect() {
    }

    @Override
    public BackendFileSystem getFileSystem() {
        return this;
    }

    @Override
    public <T extends BackendFeature> Optional<T> getFeature(Class<T> type) {
        return Optional.empty();
    }

    @Override
    public CompletableFuture<Void> rename(Path from, Path to) {
        return CompletableFuture.runAsync(() -> {
            try {
                // REPLACE_EXISTING overwrites an existing target rather than failing.
                Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }

    @Override
    public CompletableFuture<Void> delete(List<Path> paths) {
        return CompletableFuture.runAsync(() -> {
            try {
                // Paths are deleted in order; missing ones are skipped, and the first failure,
                // such as a non-empty folder, stops the rest.
                for (Path path : paths) Files.deleteIfExists(path);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }
}
