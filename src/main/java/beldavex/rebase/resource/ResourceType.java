package beldavex.rebase.resource;

public enum ResourceType {
    MOD("mods", "Mod"),
    PLUGIN("plugins", "Plugin"),
    RESOURCE_PACK("resourcepacks", "Resource Pack"),
    SHADER_PACK("shaderpacks", "Shader Pack"),
    DATA_PACK("datapacks", "Data Pack"),
    MODPACK("modpacks", "Modpack");

    private final String directoryName;
    private final String displayName;

    ResourceType(String directoryName, String displayName) {
        this.directoryName = directoryName;
        this.displayName = displayName;
    }

    /** The folder of this type inside an instance. */
    public String getDirectoryName() {
        return directoryName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The type of that name, or null for null or an unknown name. */
    public static ResourceType getTypeFromString(String name) {
        for (ResourceType type : values()) {
            // Matches the constant name, not the display name: "resource_pack" gives
            // RESOURCE_PACK, "Resource Pack" gives null.
            if (type.name().equalsIgnoreCase(name)) return type;
        }
        return null;
    }
}
