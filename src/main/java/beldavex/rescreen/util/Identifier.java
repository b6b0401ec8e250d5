package beldavex.rescreen.util;

/** A namespaced resource, such as ("beldavex", "textures/icons/x.png", ICON). */
public record Identifier(String namespace, String path, Type type) {
    public enum Type { ICON }

    /** The absolute classpath location: /assets/namespace/path. */
    public String toResourcePath() {
        // Example: ("beldavex", "textures/icons/x.png", ICON) gives
        // /assets/beldavex/textures/icons/x.png; the type plays no part in the path.
        return "/assets/" + namespace + "/" + path;
    }
}
