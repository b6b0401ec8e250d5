package beldavex.rebase.backend;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** File operations where an instance lives. */
public interface BackendFileSystem {
    /**
     * Both LocalBackend and SshBackend replace an existing target.
     */
    CompletableFuture<Void> rename(Path from, Path to);

    CompletableFuture<Void> delete(List<Path> paths);
}
