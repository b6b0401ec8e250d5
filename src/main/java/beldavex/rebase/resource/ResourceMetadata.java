package beldavex.rebase.resource;

/** Where a file (known by its SHA-1) comes from: provider, project and version. */
public class ResourceMetadata {
    /**
     * Gson writes these names into the stored JSON, so renaming them changes the file format. They
     * are readable only inside this package.
     */
    final String providerName;
    final String projectId;
    final String versionId;
    final String versionNumber;

    public ResourceMetadata(String providerName, String projectId, String versionId, String versionNumber) {
        this.providerName = providerName;
        this.projectId = projectId;
        this.versionId = versionId;
        this.versionNumber = versionNumber;
    }
}
