package beldavex.rebase.resource.provider;

import java.util.ArrayList;
import java.util.List;

/** One published version of a project, with its files and dependencies. */
public class OnlineResourceVersion {
    public String id;
    public String projectId;
    public String versionNumber;
    /** ISO-8601 instant. */
    public String datePublished;
    /**
     * The lists start empty and are never null here, so parsers can append to them directly.
     */
    public List<String> loaders = new ArrayList<>();
    public List<VersionFile> files = new ArrayList<>();
    public List<Dependency> dependencies = new ArrayList<>();

    public static class VersionFile {
        public String filename;
        /**
         * performUpdate takes the first primary file, else the first file.
         */
        public boolean primary;
        public String url;
        /**
         * Null when the provider listed no SHA-1.
         */
        public String sha1;
    }

    public static class Dependency {
        /**
         * May be null; resolveDependencies skips such entries.
         */
        public String projectId;
        public String versionId;
        /** required, optional, incompatible or embedded. */
        public String dependencyType;
    }
}
