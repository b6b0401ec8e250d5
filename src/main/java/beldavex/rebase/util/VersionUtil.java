package beldavex.rebase.util;

import beldavex.rebase.resource.UpdateManager;

/**
 * Not instantiable; it only holds the comparator alias.
 */
public final class VersionUtil {
    private VersionUtil() {}

    /** The dotted version comparison of UpdateManager, under the name the resource code uses. */
    public static class VersionComparator extends UpdateManager.VersionComparator {
    }
}
