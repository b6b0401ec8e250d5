/*
 * One available version of a mod loader, pairing the version string with the name shown for it.
 */
package beldavex.rebase.instance.loaders;

public class ModLoaderVersion {
    private final ModLoader loader;
    private final String displayName;
    private final String version;

    public ModLoaderVersion(ModLoader loader, String displayName, String version) {
        this.loader = loader;
        this.displayName = displayName;
        this.version = version;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getVersion() {
        return version;
    }
}
