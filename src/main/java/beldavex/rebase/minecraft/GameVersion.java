/*
 * Describes one listed game version; its download URL and SHA-1 are fixed at construction.
 */
package beldavex.rebase.minecraft;

import beldavex.rebase.instance.loaders.ModLoader;

/** A Minecraft version; type is release, snapshot, beta or alpha. */
public class GameVersion {
    private final String id;
    private final String type;
    private final String baseVersionId;
    private final ModLoader modLoader;
    private final String url;
    private final String sha1;
    /**
     * The only mutable field, so it can be filled in after the version is built; null until
     * setReleaseTime is called.
     */
    private String releaseTime;

    public GameVersion(String id, String type, String baseVersionId, ModLoader modLoader, String url, String sha1) {
        this.id = id;
        this.type = type;
        this.baseVersionId = baseVersionId;
        this.modLoader = modLoader;
        this.url = url;
        this.sha1 = sha1;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getReleaseTime() {
        return releaseTime;
    }

    public void setReleaseTime(String releaseTime) {
        this.releaseTime = releaseTime;
    }
}
