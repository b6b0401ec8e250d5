package beldavex.rebase.backend;

import java.util.Optional;

/** The machine an instance lives on. */
public interface ServerBackend {
    /**
     * LocalBackend does nothing here. SshBackend opens SFTP only when it is not already connected.
     */
    void connect() throws Exception;

    /**
     * getFeature returns empty when the backend lacks the capability. LocalBackend always does.
     */
    BackendFileSystem getFileSystem();

    <T extends BackendFeature> Optional<T> getFeature(Class<T> type);
}
