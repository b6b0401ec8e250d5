package beldavex.rebase.api.git.data;

/** A changed file: its index and work-tree states, and for a rename or copy the old path (else null). */
public record GitFileStatus(String path, Status index, Status workTree, String originalPath) {
    public enum Status {
        UNMODIFIED, MODIFIED, TYPE_CHANGED, ADDED, DELETED, RENAMED, COPIED, UNMERGED, UNTRACKED, IGNORED;

        /** The state a porcelain v1 status column shows. */
        public static Status fromChar(char code) {
            // Any other character, including the space porcelain prints for an unchanged column,
            // maps to UNMODIFIED.
            return switch (code) {
                case 'M' -> MODIFIED;
                case 'T' -> TYPE_CHANGED;
                case 'A' -> ADDED;
                case 'D' -> DELETED;
                case 'R' -> RENAMED;
                case 'C' -> COPIED;
                case 'U' -> UNMERGED;
                case '?' -> UNTRACKED;
                case '!' -> IGNORED;
                default -> UNMODIFIED;
            };
        }
    }
}
