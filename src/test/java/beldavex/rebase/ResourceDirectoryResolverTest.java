/*
 * Checks which resource folders ResourceDirectoryResolver reports: a fixed list of four for a
 * client, and for a server the folders chosen by its software plus the datapacks folder of the
 * world named in server.properties.
 */
package beldavex.rebase;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.ResourceDirectoryResolver;

class ResourceDirectoryResolverTest {
    @Test
    void clientsHaveFourFolders() {
        assertEquals(List.of("mods", "resourcepacks", "shaderpacks", "datapacks"), ResourceDirectoryResolver.getResourceDirectories(new Instance("client", false)));
    }

    @Test
    void serversUseTheirSoftwareAndTheWorldOfTheirServerProperties() throws Exception {
        Path dir = Files.createTempDirectory("server");
        // level-name is survival here, so the datapacks folder is expected under survival/.
        Files.writeString(dir.resolve("server.properties"), "motd=hi\nlevel-name=survival\n");
        Instance paper = new Instance("paper", true);
        paper.setPath(dir.toString());
        paper.applyServerSoftware("PAPER", List.of("plugins"), List.of("spigot"));
        assertEquals(List.of("plugins", "survival/datapacks"), ResourceDirectoryResolver.getResourceDirectories(paper));

        Instance mohist = new Instance("mohist", true);
        // A fresh folder with no server.properties, so the world folder is expected to be world.
        mohist.setPath(Files.createTempDirectory("server").toString());
        mohist.applyServerSoftware("MOHIST", List.of("modded", "plugins"), List.of());
        assertEquals(List.of("mods", "world/datapacks"), ResourceDirectoryResolver.getResourceDirectories(mohist));
    }
}
