/*
 * Tests the online side of resources against the stubbed API. Metadata comes from provider lookups
 * by file hash, with known and unknown hashes remembered. Further tests cover installing from a
 * provider, update checks that respect the instance's loader and game version, ignored updates,
 * quick downloads with dependencies, and single and bulk updates with a backup that an action can
 * undo. Modpack update lists and CurseForge details, versions and fingerprint search are covered
 * last. Each test starts from a fresh Rebase and a client instance for 1.20.1 with the Fabric
 * loader, holding two stub-served Modrinth jars and one local jar that no provider knows.
 */
package beldavex.rebase.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.loaders.ModLoader;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rebase.resource.provider.OnlineResourceVersion;
import beldavex.rebase.service.ResourceInstallationService;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.util.HttpUtils;
import beldavex.rescreen.util.ImageUtils;
import beldavex.rescreen.util.Notification;
import stubs.ApiStubServer;
import testsupport.ApiStub;
import testsupport.Jars;

@ExtendWith(ApiStub.class)
class ProvidersAndUpdatesTest {
    /**
     * Prefix of the file URLs that the stub serves, joined with project and version ids below.
     */
    private static final String CDN = "https://cdn.modrinth.com/data/";
    private Rebase rebase;
    private Instance client;
    private Path mods;

    @BeforeEach
    void setUp() throws Exception {
        rebase = ApiStub.freshRebase();
        client = new Instance("client", false);
        client.setPath(Files.createTempDirectory("client").toString());
        client.setVersionId("1.20.1");
        client.setModLoader(ModLoader.FABRIC);
        mods = Path.of(client.getPath(), "mods");
        // Joined so that both jars are on disk before any test lists the folder; the null argument
        // means no progress callback.
        HttpUtils.downloadToFile(CDN + "AANobbMI/versions/sod-050/sodium-0.5.0.jar", mods.resolve("sodium-0.5.0.jar"), null).join();
        HttpUtils.downloadToFile(CDN + "gvQqBUqZ/versions/lit-051/lithium-0.11.1.jar", mods.resolve("lithium-0.11.1.jar"), null).join();
        // A jar whose hash is unknown to every provider.
        Jars.write(mods.resolve("own.jar"), Map.of("fabric.mod.json", "{\"name\":\"Own\"}"));
    }

    private Map<String, InstanceResource> list() {
        // A TreeMap keyed by file name gives a stable order.
        Map<String, InstanceResource> byFile = new TreeMap<>();
        rebase.getResourceManager().getResources(client).join().forEach(r -> byFile.put(r.getFileName(), r));
        return byFile;
    }

    private static Map<String, String> snapshot(Path dir) throws Exception {
        Map<String, String> files = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(dir)) {
            // Paths containing ".meta" are skipped because the saved hashes there change with
            // every listing, and the undo tests compare only resource content.
            for (Path path : paths.filter(Files::isRegularFile).filter(p -> !p.toString().contains(".meta")).toList()) {
                files.put(dir.relativize(path).toString(), beldavex.rescreen.util.FileUtils.calculateSHA1(path));
            }
        }
        return files;
    }

    private static Notification awaitNotification(String message, int known) throws Exception {
        // Waits for a notification with this message, added after index known, whose type is no
        // longer INFO; the last such notification is returned, since the same message may appear
        // more than once.
        ApiStub.waitFor(() -> ScreenManager.getInstance().getNotifications().stream().skip(known)
                .anyMatch(n -> n.getMessage().equals(message) && n.getType() != Notification.Type.INFO));
        return ScreenManager.getInstance().getNotifications().stream().skip(known)
                .filter(n -> n.getMessage().equals(message)).reduce((a, b) -> b).orElseThrow();
    }

    @Test
    void listingFindsModrinthMetadataAndRemembersUnknownFiles() throws Exception {
        // The hit count taken first shows that one version_files request answers every hash in a
        // listing.
        int asked = ApiStubServer.hits("api.modrinth.com/v2/version_files");
        InstanceResource sodium = list().get("sodium-0.5.0.jar");
        // The project's supported versions are formatted the same way as in VersionUtil, e.g.
        // "1.20.1, 1.20.4, 1.21.x".
        assertEquals(List.of("Modrinth", "AANobbMI", "sod-050", "0.5.0", "Sodium", List.of("jellysquid3", "IMS"), "1.20.1, 1.20.4, 1.21.x"),
                List.of(sodium.getProviderName(), sodium.getProjectId(), sodium.getVersionId(), sodium.getVersion(), sodium.getName(),
                        sodium.getAuthors(), sodium.getMinecraftVersions()));
        assertEquals(asked + 1, ApiStubServer.hits("api.modrinth.com/v2/version_files"));

        // The project icon is cached in the background, so the test waits for the file and then
        // invalidates the listing so that the next one reads the icon.
        Path icon = rebase.getCacheManager().getIconPath("Modrinth", "AANobbMI");
        ApiStub.waitFor(() -> Files.exists(icon));
        rebase.getResourceManager().invalidateCache(client);
        Map<String, InstanceResource> again = list();
        assertEquals(0xFF4C8FE0, again.get("sodium-0.5.0.jar").getIcon().getRGB(0, 0), "the cached project icon");
        assertTrue(rebase.getMetadataManager().isUnknown(again.get("own.jar").getFileHash()));
        // The unknown hash of own.jar is remembered just as the matches are, so relisting makes no
        // further request.
        assertEquals(asked + 1, ApiStubServer.hits("api.modrinth.com/v2/version_files"), "known and unknown hashes are not asked again");
    }

    @Test
    void filesNotFoundWhileTheProvidersAreOfflineAreLookedUpAgainAtTheNextStart() throws Exception {
        // With the stub stopped, the lookup fails and the file is listed without a provider; the
        // finally block restarts the stub for the rest of the test.
        ApiStubServer.stop();
        try {
            assertNull(list().get("sodium-0.5.0.jar").getProviderName());
        } finally {
            ApiStubServer.start();
        }
        rebase.getResourceManager().invalidateCache(client);
        // A failed lookup is not recorded as unknown, so the next listing asks again and finds the
        // match, which the restarted Rebase on the next line keeps.
        assertEquals("Modrinth", list().get("sodium-0.5.0.jar").getProviderName(), "a failed lookup marks nothing unknown");
        rebase = Rebase.init(rebase.getRootDir());
        assertEquals("Modrinth", list().get("sodium-0.5.0.jar").getProviderName());
    }

    @Test
    void anInstalledResourceIsListedWithItsProject() throws Exception {
        IResourceProvider modrinth = rebase.getResourceProvider("Modrinth");
        // The first version offered for the client as a shader pack.
        OnlineResourceVersion shader = modrinth.getResourceVersions("iris1234", client, ResourceType.SHADER_PACK).join().getFirst();
        ResourceInstallationService.getInstance().installResource(client, modrinth, shader, null).join();
        ApiStub.waitFor(() -> Files.exists(rebase.getCacheManager().getIconPath("Modrinth", "iris1234")));
        // The installed file is found under the file name given in the version's file list.
        InstanceResource installed = list().get(shader.files.getFirst().filename);
        assertEquals(List.of("Complementary Shaders", "r5.2"), List.of(installed.getName(), installed.getVersion()));
        assertNotSame(ImageUtils.loadIcon("missing.png"), installed.getIcon(), "the project's icon");
    }

    @Test
    void updatesAreFoundForTheLoaderAndGameVersionAndCanBeIgnored() throws Exception {
        UpdateManager updates = rebase.getUpdateManager();
        List<String> progress = new CopyOnWriteArrayList<>();
        // The callback receives done and total once per resource; the values are sorted before
        // comparing because the checks may complete in any order.
        Map<String, OnlineResourceVersion> found = updates.checkForUpdates(client, (done, total) -> progress.add(done + "/" + total)).join();
        assertEquals(Map.of("AANobbMI", "0.5.8", "gvQqBUqZ", "0.11.2"), versionNumbers(found));
        assertEquals(List.of("1/2", "2/2"), progress.stream().sorted().toList());
        assertEquals("0.5.8", updates.checkSingleResourceUpdate(client, list().get("sodium-0.5.0.jar")).join().orElseThrow().versionNumber);

        // The ignore is keyed by project id and version id, and it is saved under the root, since
        // a new UpdateManager on the same root still skips it.
        updates.ignoreUpdate("AANobbMI", "sod-058");
        assertFalse(updates.checkForUpdates(client).join().containsKey("AANobbMI"));
        UpdateManager restarted = new UpdateManager(rebase.getRootDir());
        assertFalse(restarted.checkForUpdates(client).join().containsKey("AANobbMI"));

        // With the version set to "latest", a later version that is not the ignored one is
        // offered, and the check leaves the instance's version id unchanged.
        client.setVersionId("latest");
        assertEquals("0.6.0", restarted.checkForUpdates(client).join().get("AANobbMI").versionNumber, "a later version shows again");
        assertEquals("latest", client.getVersionId());
    }

    private static Map<String, String> versionNumbers(Map<String, OnlineResourceVersion> versions) {
        Map<String, String> numbers = new TreeMap<>();
        versions.forEach((project, version) -> numbers.put(project, version.versionNumber));
        return numbers;
    }

    @Test
    void quickDownloadInstallsTheLatestCompatibleVersionWithItsDependencies() throws Exception {
        IResourceProvider modrinth = rebase.getResourceProvider("Modrinth");
        OnlineResource lithium = modrinth.getResourceDetails("gvQqBUqZ").join();
        int known = ScreenManager.getInstance().getNotifications().size();
        CountDownLatch refreshed = new CountDownLatch(1);
        // Returns before finishing; the result arrives as a notification, and the callback runs
        // once the listing should be refreshed.
        rebase.getUpdateManager().quickDownload(client, modrinth, lithium, refreshed::countDown, ResourceType.MOD);
        Notification done = awaitNotification("Quick Download", known);
        assertEquals(Notification.Type.SUCCESS, done.getType(), done.getDescription());
        assertEquals("Lithium has been added to client", done.getDescription());
        assertTrue(refreshed.await(5, TimeUnit.SECONDS));
        assertTrue(Files.exists(mods.resolve("lithium-0.11.2.jar")));
        // The project's required dependency is installed alongside it.
        assertTrue(Files.exists(mods.resolve("fabric-api-0.92.2+1.20.1.jar")), "its required dependency");

        OnlineResource pack = modrinth.getResourceDetails("fresh456").join();
        // A null callback is accepted, and a resource pack lands in the resourcepacks folder.
        rebase.getUpdateManager().quickDownload(client, modrinth, pack, null, ResourceType.RESOURCE_PACK);
        ApiStub.waitFor(() -> Files.exists(Path.of(client.getPath(), "resourcepacks/fresh-animations-1.10.zip")));

        known = ScreenManager.getInstance().getNotifications().size();
        // When no version fits the instance's loader and game version, the failure is reported as
        // an ERROR notification instead of a failed future.
        rebase.getUpdateManager().quickDownload(client, modrinth, modrinth.getResourceDetails("nocompat").join(), null, ResourceType.MOD);
        Notification failed = awaitNotification("Quick Download", known);
        assertEquals(Notification.Type.ERROR, failed.getType());
        assertEquals("No compatible version found.", failed.getDescription());
    }

    @Test
    void anUpdateWithBackupReplacesTheFileAndCanBeUndone() throws Exception {
        // The installed file is renamed to disabled so the test can check that the update keeps
        // that state.
        Files.move(mods.resolve("sodium-0.5.0.jar"), mods.resolve("sodium-0.5.0.jar.disabled"));
        Map<String, String> before = snapshot(Path.of(client.getPath()));
        InstanceResource sodium = list().get("sodium-0.5.0.jar.disabled");
        OnlineResourceVersion newer = rebase.getUpdateManager().checkSingleResourceUpdate(client, sodium).join().orElseThrow();
        int known = ScreenManager.getInstance().getNotifications().size();

        // The true argument requests a backup, which leaves two entries under
        // backups/<instanceId>.
        rebase.getUpdateManager().performUpdate(client, sodium, newer, null, null, true, 7).join();
        assertTrue(Files.exists(mods.resolve("sodium-0.5.8.jar.disabled")), "the new file stays disabled like the old one");
        assertFalse(Files.exists(mods.resolve("sodium-0.5.8.jar")));
        assertFalse(Files.exists(mods.resolve("sodium-0.5.0.jar.disabled")));
        try (Stream<Path> backups = Files.list(rebase.getRootDir().resolve("backups").resolve(client.getInstanceId()))) {
            assertEquals(2, backups.count(), "one archive and the backup list");
        }

        Notification complete = awaitNotification("Update Complete", known);
        assertEquals("Sodium Updated To 0.5.8", complete.getDescription());
        // The completion notification's action restores the backup; the snapshot comparison shows
        // the folder is back to its content from before the update.
        complete.getAction().run();
        ApiStub.waitFor(() -> Files.exists(mods.resolve("sodium-0.5.0.jar.disabled")));
        assertEquals(before, snapshot(Path.of(client.getPath())));
    }

    @Test
    void anUpdateWhoseFileHasTheOldNameKeepsTheNewFile() throws Exception {
        // The old file already has the name the new version will get, so the update has to
        // overwrite it in place rather than delete it after the download.
        Path old = Files.move(mods.resolve("sodium-0.5.0.jar"), mods.resolve("sodium-0.5.8.jar.disabled"));
        InstanceResource sodium = list().get("sodium-0.5.8.jar.disabled");
        OnlineResourceVersion newer = rebase.getUpdateManager().checkSingleResourceUpdate(client, sodium).join().orElseThrow();
        rebase.getUpdateManager().performUpdate(client, sodium, newer, null, null, false, 7).join();
        assertEquals(newer.files.getFirst().sha1, beldavex.rescreen.util.FileUtils.calculateSHA1(old), "the new version, still disabled");
        assertFalse(Files.exists(mods.resolve("sodium-0.5.8.jar")));
    }

    @Test
    void aFailedUpdateRestoresItsBackupByItself() throws Exception {
        Map<String, String> before = snapshot(Path.of(client.getPath()));
        InstanceResource lithium = list().get("lithium-0.11.1.jar");
        OnlineResourceVersion broken = rebase.getUpdateManager().checkSingleResourceUpdate(client, lithium).join().orElseThrow();
        // The download URL is pointed at a file the stub does not serve, so the update fails after
        // the backup is made.
        broken.files.getFirst().url = CDN + "gvQqBUqZ/versions/none/missing.jar";
        CountDownLatch restored = new CountDownLatch(1);

        // The failure still fails the joined future, and the callback in the fifth position runs
        // once the backup has been put back.
        assertThrows(CompletionException.class, () -> rebase.getUpdateManager().performUpdate(client, lithium, broken, null, restored::countDown, true, 7).join());
        assertTrue(restored.await(10, TimeUnit.SECONDS));
        assertEquals(before, snapshot(Path.of(client.getPath())));
    }

    @Test
    void aBulkUpdateUpdatesEveryResourceUnderOneBackup() throws Exception {
        Map<String, String> before = snapshot(Path.of(client.getPath()));
        Map<String, InstanceResource> resources = list();
        Map<String, OnlineResourceVersion> found = rebase.getUpdateManager().checkForUpdates(client).join();
        // Each UpdateInfo pairs an installed resource with the version found for its project.
        List<UpdateInfo> updates = List.of(new UpdateInfo(resources.get("sodium-0.5.0.jar"), found.get("AANobbMI")),
                new UpdateInfo(resources.get("lithium-0.11.1.jar"), found.get("gvQqBUqZ")));
        List<Integer> progress = new CopyOnWriteArrayList<>();
        int known = ScreenManager.getInstance().getNotifications().size();

        // Progress is reported as text and percent; with two resources the reported values include
        // 0 and 50.
        rebase.getUpdateManager().performBulkUpdate(client, updates, (text, percent) -> progress.add(percent), null, true, 7).join();
        assertTrue(Files.exists(mods.resolve("sodium-0.5.8.jar")) && Files.exists(mods.resolve("lithium-0.11.2.jar")));
        assertFalse(Files.exists(mods.resolve("sodium-0.5.0.jar")) || Files.exists(mods.resolve("lithium-0.11.1.jar")));
        assertTrue(progress.containsAll(List.of(0, 50)), progress.toString());

        Notification complete = awaitNotification("Update Complete", known);
        // Both resources share one completion notification, whose action undoes the single backup.
        assertEquals("2 resources updated successfully.", complete.getDescription());
        complete.getAction().run();
        ApiStub.waitFor(() -> Files.exists(mods.resolve("lithium-0.11.1.jar")));
        assertEquals(before, snapshot(Path.of(client.getPath())));
    }

    @Test
    void newerModpackVersionsComeNewestFirst() throws Exception {
        Path folder = rebase.getRootDir().resolve("instances/pack");
        Files.createDirectories(folder);
        // A hand-written instance.json records the installed modpack's provider, project and
        // version, and Rebase.init loads it from there.
        Files.writeString(folder.resolve("instance.json"), "{\"instanceId\":\"pack-1\",\"name\":\"pack\",\"path\":\"" + folder + "\","
                + "\"modpackProjectId\":\"packABCD\",\"modpackProvider\":\"Modrinth\",\"modpackVersionId\":\"ap-100\",\"modpackVersionNumber\":\"1.0.0\"}");
        Rebase restarted = Rebase.init(rebase.getRootDir());
        Instance pack = restarted.getInstanceManager().getLocalInstances().getFirst();
        // Only versions newer than the recorded 1.0.0 are returned, newest first.
        assertEquals(List.of("1.2.0", "1.1.0"), restarted.getUpdateManager().getAvailableModpackUpdates(pack).join().stream().map(v -> v.versionNumber).toList());
    }

    @Test
    void curseForgeAnswersDetailsVersionsAndFingerprints() throws Exception {
        IResourceProvider curseForge = rebase.getResourceProvider("CurseForge");
        OnlineResource jei = curseForge.getResourceDetails("238222").join();
        assertEquals(List.of("Just Enough Items", "View items and recipes.", List.of("mezz"), 310000000L, 1200L, "1.20.1"),
                List.of(jei.title, jei.description, jei.authors, jei.downloads, jei.followers, jei.displaySupportedMcVersions));
        assertNotEquals(null, jei.iconUrl);

        // A copy of the client under a new name, switched to the Forge loader so that CurseForge
        // offers its files.
        Instance forge = new Instance(client, "forge");
        forge.setModLoader(ModLoader.FORGE);
        List<OnlineResourceVersion> versions = curseForge.getResourceVersions("238222", forge, ResourceType.MOD).join();
        assertEquals(List.of("15.2.0.27", "15.2.0.22"), versions.stream().map(v -> v.versionNumber).toList());
        assertEquals("306612", versions.getFirst().dependencies.getFirst().projectId);
        // The same project gives an empty list for the Fabric client, because versions are
        // filtered by the instance's loader.
        assertEquals(List.of(), curseForge.getResourceVersions("238222", client, ResourceType.MOD).join(), "no Fabric files");

        OnlineResourceVersion.VersionFile file = versions.getFirst().files.getFirst();
        byte[] bytes = HttpUtils.downloadToMemory(file.url).join();
        // The stub matches the murmur2 fingerprint of the downloaded bytes; 12345 matches nothing
        // and is left out, and the result is keyed by file name.
        Map<String, OnlineResourceVersion> byName = curseForge.searchByFingerprints(List.of(ApiStubServer.murmur2(bytes), 12345L)).join();
        assertEquals(List.of("jei-forge-15.2.0.27.jar"), List.copyOf(byName.keySet()));
        assertEquals("238222", byName.get("jei-forge-15.2.0.27.jar").projectId);
    }
}
