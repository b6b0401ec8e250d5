package beldavex.rebase.update;

import beldavex.rebase.resource.UpdateManager;

public final class ReVersionUtils {
    private ReVersionUtils() {}

    /** Whether remote is a later dotted version than current. */
    public static boolean isNewer(String remote, String current) {
        // Equal versions are not newer; only a positive comparison counts.
        return new UpdateManager.VersionComparator().compare(remote, current) > 0;
    }
}
