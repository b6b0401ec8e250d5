/*
 * Tests how InstanceResourceManager reads the files in an instance folder into InstanceResource
 * objects. The descriptor in each file supplies the metadata: fabric.mod.json, quilt.mod.json,
 * mods.toml, neoforge.mods.toml, mcmod.info, plugin.yml or pack.mcmeta. The listing is cached per
 * instance until invalidateCache. File hashes persist in the instance's .meta/hashes.json. Every
 * load, add, change and removal is reported to the StateManager listeners that setUp records into
 * events. Further tests cover enabling by renaming, deleting to the trash and the formatting of
 * version constraints.
 */
package beldavex.rebase.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.Instance;
import beldavex.rescreen.util.ImageUtils;
import testsupport.ApiStub;
import testsupport.Jars;

@ExtendWith(ApiStub.class)
class LocalResourcesTest {
    private Rebase rebase;
    private Instance client;
    private Path dir;
    /**
     * A CopyOnWriteArrayList lets the listener append from whatever thread runs the load while the
     * test thread reads the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @BeforeEach
    void setUp() throws Exception {
        rebase = ApiStub.freshRebase();
        // Each event is recorded as its name and the number of resources it carries, e.g.
        // "LOAD_COMPLETED 8".
        rebase.getStateManager().addListener((instance, event, resources) -> events.add(event + " " + resources.size()));
        // The client folder is a temp directory outside the Rebase root; the hashes test later
        // finds .meta/hashes.json inside it.
        dir = Files.createTempDirectory("client");
        client = new Instance("client", false);
        client.setPath(dir.toString());
        // The PNG colour that the icon assertions compare pixel by pixel.
        byte[] red = Jars.png(0xFFFF0000);
        // The descriptor's icon path points at a missing entry, and the authors list mixes a plain
        // string with an object holding a name, so both forms must be read.
        Jars.write(dir.resolve("mods/fabric-mod.jar"), Map.of("fabric.mod.json",
                "{\"id\":\"fabmod\",\"name\":\"Fab Mod\",\"version\":\"1.2.3\",\"description\":\"Does fab things\","
                        + "\"authors\":[\"Ann\",{\"name\":\"Bob\"}],\"icon\":\"missing/icon.png\",\"depends\":{\"minecraft\":\">=1.20\"}}",
                "assets/fabmod/icon.png", red));
        // This descriptor has no name, so the id is expected as the name, and its list of allowed
        // versions is joined with ", ".
        Jars.write(dir.resolve("mods/quilt-mod.jar"), Map.of("quilt.mod.json",
                "{\"quilt_loader\":{\"id\":\"quiltmod\",\"version\":\"0.4\",\"depends\":[{\"id\":\"minecraft\",\"versions\":[\"1.20.1\",\"1.20.2\"]}]},"
                        + "\"description\":\"Quilted\",\"authors\":[\"Cy\"]}"));
        // The version is left as the ${file.jarVersion} placeholder, the authors are a single
        // comma string kept as one entry, the description is a triple-quoted block, and the
        // dependency range is in bracket notation.
        Jars.write(dir.resolve("mods/forge-mod.jar"), Map.of("META-INF/mods.toml",
                "modLoader=\"javafml\"\n[[mods]]\nmodId=\"forgemod\"\nversion=\"${file.jarVersion}\"\ndisplayName=\"Forge Mod\"\n"
                        + "authors=\"Dee, Eve\"\ndescription='''\nLine one\nLine two\n'''\n[[dependencies.forgemod]]\nmodId=\"minecraft\"\nversionRange=\"[1.20,1.21)\"\n"));
        // The exact range "[1.21.1]" is expected to read as just "1.21.1".
        Jars.write(dir.resolve("mods/neo-mod.jar"), Map.of("META-INF/neoforge.mods.toml",
                "[[mods]]\nmodId=\"neo\"\nversion=\"2.0\"\ndisplayName=\"Neo Mod\"\n[[dependencies.neo]]\nmodId=\"minecraft\"\nversionRange=\"[1.21.1]\"\n"));
        // A .disabled suffix still gets the file read, but marks it not enabled.
        Jars.write(dir.resolve("mods/legacy-mod.jar.disabled"), Map.of("mcmod.info",
                "{\"modList\":[{\"name\":\"Legacy\",\"version\":\"9\",\"mcversion\":\"1.7.10\",\"authorList\":[\"Fay\"]}]}"));
        Jars.write(dir.resolve("resourcepacks/pack.zip"), Map.of("pack.mcmeta", "{\"pack\":{\"pack_format\":15,\"description\":\"Nice pack\"}}", "pack.png", red));
        // A shader pack without any descriptor is still listed, with the shared missing icon.
        Jars.write(dir.resolve("shaderpacks/shader.zip"), Map.of("shaders/final.fsh", "void main() {}"));
        Jars.write(dir.resolve("datapacks/data.zip"), Map.of("pack.mcmeta", "{\"pack\":{\"description\":\"Data\"}}"));
        // A file with a non-resource extension in mods is skipped, which is why the count stays at
        // eight.
        Files.writeString(dir.resolve("mods/notes.txt"), "not a mod");
    }

    /**
     * Collectors.toMap throws on duplicate keys, so a resource listed twice would fail here.
     */
    private Map<String, InstanceResource> list(Instance instance) {
        return rebase.getResourceManager().getResources(instance).join().stream()
                .collect(Collectors.toMap(InstanceResource::getFileName, Function.identity()));
    }

    @Test
    void listingReadsEachDescriptorAndTellsTheListeners() throws Exception {
        Map<String, InstanceResource> resources = list(client);
        // Eight resources: five mod files plus one resource, one shader and one data pack.
        assertEquals(8, resources.size(), resources.keySet().toString());
        // A load reports LOAD_STARTED with no resources, then LOAD_COMPLETED with the whole list.
        assertEquals(List.of("LOAD_STARTED 0", "LOAD_COMPLETED 8"), events);

        InstanceResource fabric = resources.get("fabric-mod.jar");
        assertEquals(List.of("Fab Mod", "1.2.3", "Does fab things", List.of("Ann", "Bob"), ">=1.20"),
                List.of(fabric.getName(), fabric.getVersion(), fabric.getDescription(), fabric.getAuthors(), fabric.getMinecraftVersions()));
        assertEquals(0xFFFF0000, fabric.getIcon().getRGB(0, 0), "the icon falls back to assets/<id>/icon.png");
        assertEquals(ResourceType.MOD, fabric.getType());

        InstanceResource quilt = resources.get("quilt-mod.jar");
        assertEquals(List.of("quiltmod", "0.4", "Quilted", List.of("Cy"), "1.20.1, 1.20.2"),
                List.of(quilt.getName(), quilt.getVersion(), quilt.getDescription(), quilt.getAuthors(), quilt.getMinecraftVersions()));

        InstanceResource forge = resources.get("forge-mod.jar");
        assertEquals("Forge Mod", forge.getName());
        assertNull(forge.getVersion(), "the ${file.jarVersion} placeholder is skipped");
        assertEquals(List.of("Dee, Eve"), forge.getAuthors());
        // The lines of the triple-quoted block are joined with the platform line separator, and
        // the block's leading and trailing newlines are dropped.
        assertEquals("Line one" + System.lineSeparator() + "Line two", forge.getDescription());
        // "[1.20,1.21)" becomes ">=1.20 <1.21": the square bracket is inclusive and the
        // parenthesis exclusive.
        assertEquals(">=1.20 <1.21", forge.getMinecraftVersions());
        assertEquals("1.21.1", resources.get("neo-mod.jar").getMinecraftVersions());

        InstanceResource legacy = resources.get("legacy-mod.jar.disabled");
        assertFalse(legacy.isEnabled());
        assertEquals(List.of("Legacy", "9", "1.7.10", List.of("Fay")), List.of(legacy.getName(), legacy.getVersion(), legacy.getMinecraftVersions(), legacy.getAuthors()));

        InstanceResource pack = resources.get("pack.zip");
        assertEquals(ResourceType.RESOURCE_PACK, pack.getType());
        assertEquals("Nice pack", pack.getDescription());
        assertEquals(0xFFFF0000, pack.getIcon().getRGB(0, 0));
        assertEquals(ResourceType.SHADER_PACK, resources.get("shader.zip").getType());
        // assertSame shows that the missing icon is the one instance ImageUtils.loadIcon hands
        // out.
        assertSame(ImageUtils.loadIcon("missing.png"), resources.get("shader.zip").getIcon());
        assertEquals("Data", resources.get("data.zip").getDescription());

        // The descriptor's root is the array itself, with no modList wrapper.
        Path older = Jars.write(dir.resolve("mods/older-mod.jar"), Map.of("mcmod.info", "[{\"name\":\"Older\",\"version\":\"1.0\"}]"));
        // loadResource reads a single file without reloading the whole folder.
        InstanceResource olderMod = rebase.getResourceManager().loadResource(client, older).join();
        assertEquals("Older", olderMod.getName(), "an mcmod.info that is only the list");
    }

    @Test
    void pluginsOfAServerAreReadFromPluginYml() throws Exception {
        Instance server = new Instance("paper", true);
        server.setPath(Files.createTempDirectory("server").toString());
        // The plugin category is what makes the plugins folder be read as PLUGIN resources.
        server.applyServerSoftware("PAPER", List.of("plugins"), List.of("spigot"));
        // The YAML quotes the name, gives the version as a number (5.4) and lists the authors
        // inline; each must come back as a string or a list of strings.
        Jars.write(Path.of(server.getPath(), "plugins/perm.jar"), Map.of("plugin.yml",
                "name: 'Perms'\nversion: 5.4\ndescription: Permissions\nauthors: [Luck, Other]\nmain: a.b.C\n"));
        InstanceResource plugin = list(server).get("perm.jar");
        assertEquals(ResourceType.PLUGIN, plugin.getType());
        assertEquals(List.of("Perms", "5.4", "Permissions", List.of("Luck", "Other")),
                List.of(plugin.getName(), plugin.getVersion(), plugin.getDescription(), plugin.getAuthors()));

        Jars.write(Path.of(server.getPath(), "plugins/cmd.jar"), Map.of("plugin.yml",
                "name: Cmd\ndescription: Commands\ncommands:\n  home:\n    description: Go home\n    usage: /home\n"));
        // Without this, the cached listing from the line above would not contain cmd.jar.
        rebase.getResourceManager().invalidateCache(server);
        InstanceResource commands = list(server).get("cmd.jar");
        // Only top-level keys count, so the description nested under commands.home must not
        // replace the plugin's own.
        assertEquals(List.of("Cmd", "Commands"), List.of(commands.getName(), commands.getDescription()), "nested keys are not the plugin's");
    }

    @Test
    void hashesAreKeptInTheInstanceAndReusedWhileSizeAndTimeMatch() throws Exception {
        String realHash = list(client).get("pack.zip").getFileHash();
        // 40 hex characters, the length of a SHA-1 digest.
        assertEquals(40, realHash.length());
        Path hashes = dir.resolve(".meta/hashes.json");
        // The stored hash is swapped for a different value, so the test can tell whether the next
        // read recomputes it or reuses what was saved.
        Files.writeString(hashes, Files.readString(hashes).replace(realHash, "0".repeat(40)));

        // A new Rebase has no hashes in memory, so the value it returns comes from the saved file.
        Rebase restarted = Rebase.init(rebase.getRootDir());
        assertEquals("0".repeat(40), restarted.getResourceManager().getResources(client).join().stream()
                .filter(r -> r.getFileName().equals("pack.zip")).findFirst().orElseThrow().getFileHash());

        // Changing the modified time makes the saved entry stale, and the real hash is computed
        // again.
        Files.setLastModifiedTime(dir.resolve("resourcepacks/pack.zip"), FileTime.fromMillis(1_000_000));
        Rebase again = Rebase.init(rebase.getRootDir());
        assertEquals(realHash, again.getResourceManager().getResources(client).join().stream()
                .filter(r -> r.getFileName().equals("pack.zip")).findFirst().orElseThrow().getFileHash());
    }

    @Test
    void theListIsCachedUntilInvalidated() throws Exception {
        assertEquals(8, list(client).size());
        // The extra jar is not seen until invalidateCache, because the second listing is served
        // from the cache.
        Jars.write(dir.resolve("mods/late.jar"), Map.of("fabric.mod.json", "{\"name\":\"Late\"}"));
        assertEquals(8, list(client).size());
        rebase.getResourceManager().invalidateCache(client);
        assertEquals("Late", list(client).get("late.jar").getName());
    }

    @Test
    void aFailedLoadFailsTheFutureAndTellsTheListeners() {
        // This instance has no path, so loading it fails.
        Instance broken = new Instance("broken", false);
        assertThrows(CompletionException.class, () -> rebase.getResourceManager().getResources(broken).join());
        // The failure is still reported, after LOAD_STARTED, as LOAD_FAILED with no resources, and
        // getLoadState keeps it.
        assertEquals(List.of("LOAD_STARTED 0", "LOAD_FAILED 0"), events);
        assertEquals(ResourceStateManager.Event.LOAD_FAILED, rebase.getStateManager().getLoadState(broken));
    }

    @Test
    void disablingRenamesTheFileAndItsEventIsSwallowed() {
        InstanceResourceManager manager = rebase.getResourceManager();
        InstanceResource fabric = list(client).get("fabric-mod.jar");
        events.clear();

        // The same InstanceResource object is updated in place: its path gains .disabled and
        // isEnabled turns false.
        manager.setEnabled(client, fabric, false).join();
        Path disabled = dir.resolve("mods/fabric-mod.jar.disabled");
        assertTrue(Files.exists(disabled));
        assertFalse(Files.exists(dir.resolve("mods/fabric-mod.jar")));
        assertFalse(fabric.isEnabled());
        assertEquals(disabled, fabric.getPath());
        assertEquals(List.of("MODIFIED 1"), events);
        // After its own rename, the manager expects the watcher to report the new path and returns
        // null for it instead of adding a duplicate.
        assertNull(manager.loadResource(client, disabled).join(), "the watcher event of the toggle is swallowed");

        manager.setEnabled(client, fabric, true).join();
        assertTrue(fabric.isEnabled());
        assertTrue(Files.exists(dir.resolve("mods/fabric-mod.jar")));
    }

    @Test
    void deletingMovesTheFileToTheTrashAndForgetsIt() throws Exception {
        InstanceResourceManager manager = rebase.getResourceManager();
        InstanceResource pack = list(client).get("pack.zip");
        byte[] content = Files.readAllBytes(pack.getPath());
        String home = System.getProperty("user.home");
        Path fakeHome = Files.createTempDirectory("home");
        // The trash location is derived from user.home unless XDG_DATA_HOME is set, so home points
        // at a temp folder during the delete and is restored in finally.
        System.setProperty("user.home", fakeHome.toString());
        try {
            manager.delete(client, pack).join();
            assertThrows(CompletionException.class, () -> manager.delete(client, pack).join(), "the file is gone already");
        } finally {
            System.setProperty("user.home", home);
        }
        String dataHome = System.getenv("XDG_DATA_HOME");
        // Following the freedesktop trash layout, the file goes to Trash/files and a .trashinfo
        // record with its original Path goes to Trash/info.
        Path trash = (dataHome != null && !dataHome.isBlank() ? Path.of(dataHome) : fakeHome.resolve(".local/share")).resolve("Trash");
        assertFalse(Files.exists(dir.resolve("resourcepacks/pack.zip")));
        assertTrue(java.util.Arrays.equals(content, Files.readAllBytes(trash.resolve("files/pack.zip"))));
        assertTrue(Files.readString(trash.resolve("info/pack.zip.trashinfo")).contains("Path=" + dir.resolve("resourcepacks/pack.zip")));
        assertFalse(Files.exists(trash.resolve("info/pack.zip.2.trashinfo")), "a failed move leaves no orphan");
        assertFalse(list(client).containsKey("pack.zip"));
        // Deleting also drops the file's entry from the saved hashes.
        assertFalse(Files.readString(dir.resolve(".meta/hashes.json")).contains("resourcepacks/pack.zip"));
        assertTrue(events.contains("REMOVED 1"));
    }

    @Test
    void aNewFileIsReadAndAddedButOtherNamesAndFoldersAreNot() throws Exception {
        InstanceResourceManager manager = rebase.getResourceManager();
        list(client);
        events.clear();
        // The folder has already been listed once, so this file arrives as a single new resource.
        Path added = Jars.write(dir.resolve("mods/added.jar"), Map.of("fabric.mod.json", "{\"name\":\"Added\",\"version\":\"1\"}"));

        InstanceResource resource = manager.loadResource(client, added).join();
        assertEquals("Added", resource.getName());
        // Its hash is computed on load.
        assertNotEquals(null, resource.getFileHash());
        assertEquals("Added", list(client).get("added.jar").getName());
        // The event order is fixed: ADDED for the one file, then a full load of nine.
        assertEquals(List.of("ADDED 1", "LOAD_STARTED 0", "LOAD_COMPLETED 9"), events);

        // A directory and a file with a non-resource extension both yield null rather than a
        // failed future.
        assertNull(manager.loadResource(client, dir.resolve("mods")).join());
        assertNull(manager.loadResource(client, dir.resolve("mods/notes.txt")).join());
    }

    @Test
    void versionConstraintsReadAsTheCommentsSay() {
        // The single-argument form handles only the trivial cases: blank gives "N/A", "*" gives
        // "Any", a trailing ".*" becomes ".x", and anything else is trimmed.
        assertEquals("N/A", InstanceResourceManager.formatMcVersion(" "));
        assertEquals("Any", InstanceResourceManager.formatMcVersion("*"));
        assertEquals("1.20.x", InstanceResourceManager.formatMcVersion("1.20.*"));
        assertEquals(">=1.20 <1.21", InstanceResourceManager.formatMcVersion(" >=1.20 <1.21 "));

        // The known releases, newest first; ranges are resolved against this list only.
        List<String> releases = List.of("1.21", "1.20.4", "1.20.2", "1.20.1", "1.20", "1.19.4", "1.19.3", "1.19.2", "1.19.1", "1.19");
        // A range that covers every listed 1.20 release collapses to "1.20.x".
        assertEquals("1.20.x", InstanceResourceManager.VersionUtil.formatMcVersion(">=1.20 <1.21", releases));
        // A run of consecutive releases that is not a whole minor line is shown as "low - high".
        assertEquals("1.19.1 - 1.19.3", InstanceResourceManager.VersionUtil.formatMcVersion(">=1.19.1 <=1.19.3", releases));
        // The alternatives come out ascending, and 1.21, the only listed 1.21 release, becomes
        // "1.21.x".
        assertEquals("1.19.2, 1.19.4, 1.21.x", InstanceResourceManager.VersionUtil.formatMcVersion("1.21 || 1.19.4 || 1.19.2", releases));
        // Only 1.20.1 and 1.20.2 lie between ~1.20.1 and <1.20.4 in the list, so they are listed
        // one by one.
        assertEquals("1.20.1, 1.20.2", InstanceResourceManager.VersionUtil.formatMcVersion("~1.20.1 <1.20.4", releases));
        // ^1.19 takes every listed release from 1.19 upward, grouped by minor line.
        assertEquals("1.19.x, 1.20.x, 1.21.x", InstanceResourceManager.VersionUtil.formatMcVersion("^1.19", releases));
    }
}
