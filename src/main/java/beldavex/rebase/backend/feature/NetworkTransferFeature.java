package beldavex.rebase.backend.feature;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import beldavex.rebase.backend.BackendFeature;

/**
 * Obtained through ServerBackend.getFeature. LocalBackend never offers it.
 */
public interface NetworkTransferFeature extends BackendFeature {
    /** Downloads url to remotePath on the backend's machine, reporting (downloaded, total) bytes. */
    CompletableFuture<Void> downloadFile(String url, Path remotePath, BiConsumer<Long, Long> progress);
}
