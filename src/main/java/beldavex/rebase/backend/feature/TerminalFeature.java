package beldavex.rebase.backend.feature;

import java.util.function.Consumer;

import beldavex.rebase.backend.BackendFeature;

/**
 * SshBackend builds a new one on every getFeature call. LocalBackend offers none.
 */
public interface TerminalFeature extends BackendFeature {
    /** Opens a terminal of the given size; the result is a jediterm TtyConnector. */
    Object createTtyConnector(int columns, int rows, Consumer<String> outputConsumer) throws Exception;
}
