package beldavex.rebase.backend;

/** An optional capability of a backend, asked for with ServerBackend.getFeature. */
public interface BackendFeature {
}
