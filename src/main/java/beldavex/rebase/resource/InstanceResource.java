/*
 * Describes one resource file found in an instance and gathers what is learned about it. It starts
 * with only its path, type, file name and enabled flag. Name, version, description, authors, icon,
 * hash and provider ids are filled in later through setters. availableUpdate is set directly when
 * a newer version is found.
 */
package beldavex.rebase.resource;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import beldavex.rebase.resource.provider.OnlineResourceVersion;

/** A mod, plugin or pack file of an instance, with what is known about it. */
public class InstanceResource {
    /**
     * Can change through setPath, while fileName keeps the name given at construction.
     */
    private Path path;
    private final ResourceType type;
    private final String fileName;
    private boolean enabled;
    private String name;
    private String version;
    private String description;
    /**
     * Empty rather than null until authors are known; List.of is unmodifiable, so new authors go
     * in through setAuthors, not by adding to this list.
     */
    private List<String> authors = List.of();
    private String minecraftVersions;
    private BufferedImage icon;
    private String fileHash;
    /**
     * Null until the resource is matched to a provider project, as are projectId and versionId.
     */
    private String providerName;
    private String projectId;
    private String versionId;
    /** A newer version found for this resource, or null. */
    public OnlineResourceVersion availableUpdate;

    public InstanceResource(Path path, ResourceType type, String fileName, boolean enabled) {
        this.path = path;
        this.type = type;
        this.fileName = fileName;
        this.enabled = enabled;
        // The file name serves as the display name until a real name is set.
        this.name = fileName;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public ResourceType getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public void setAuthors(List<String> authors) {
        this.authors = authors;
    }

    public String getMinecraftVersions() {
        return minecraftVersions;
    }

    public void setMinecraftVersions(String minecraftVersions) {
        this.minecraftVersions = minecraftVersions;
    }

    public BufferedImage getIcon() {
        return icon;
    }

    /** ImageIO gives null for a format it cannot decode; the icon the resource has then stays. */
    public void setIcon(BufferedImage icon) {
        if (icon != null) this.icon = icon;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }
}
