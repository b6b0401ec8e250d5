package beldavex.rebase.update;

/** A release of the program as the release API describes it. */
public class ReleaseInfo {
    /**
     * Gson fills these fields by name; members absent from the JSON stay null.
     */
    private String id;
    private String version;
    private String fileName;
    /** SHA-256 of the file, as hex. */
    private String checksum;

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getFileName() {
        return fileName;
    }

    public String getChecksum() {
        return checksum;
    }
}
