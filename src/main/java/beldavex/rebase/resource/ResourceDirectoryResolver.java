/*
 * Lists the folder names, relative to an instance, where its installed resources live. A server
 * gets plugins or mods, plus the data pack folder inside its world. A client gets four fixed
 * folders. A null instance yields an empty list.
 */
package beldavex.rebase.resource;

import java.util.ArrayList;
import java.util.List;

import beldavex.rebase.instance.Instance;

public final class ResourceDirectoryResolver {
    private ResourceDirectoryResolver() {}

    public static List<String> getResourceDirectories(Instance instance) {
        List<String> dirs = new ArrayList<>();
        if (instance == null) return dirs;

        if (instance.isServer()) {
            if (instance.shouldInstallModsAsPlugins()) dirs.add("plugins");
            else dirs.add("mods");

            // The world folder comes from the level-name property and falls back to "world". For
            // example, level-name=survival gives survival/datapacks.
            String worldName = instance.getServerProperties() != null ? instance.getServerProperties().getProperty("level-name", "world") : "world";
            dirs.add(worldName + "/datapacks");
        } else {
            dirs.add("mods");
            dirs.add("resourcepacks");
            dirs.add("shaderpacks");
            dirs.add("datapacks");
        }
        return dirs;
    }
}
