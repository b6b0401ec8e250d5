/*
 * Drives an online-project card widget against the stubbed API that ApiStub provides, checking
 * what its render pass records and what its mouse clicks do. Each test builds a fresh Rebase,
 * fetches project details from the provider through a future and places the card. It then renders
 * the card into a RecordingContext to inspect the drawn texts and image widths. The second test
 * also sets a static shift flag on AnimatedWidget, which the after-each hook clears.
 */
package beldavex.rebase.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.loaders.ModLoader;
import beldavex.rebase.resource.InstanceResource;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rebase.resource.provider.OnlineResourceVersion;
import beldavex.rebase.ui.widgets.resources.OnlineResourceWidget;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.util.Notification;
import testsupport.ApiStub;
import testsupport.RecordingContext;

@ExtendWith(ApiStub.class)
class OnlineResourceCardTest {
    /**
     * Shift state lives on AnimatedWidget rather than on the card, so it is reset after every
     * test, including one that failed midway, to keep later renders and clicks out of shift mode.
     */
    @AfterEach
    void releaseShift() {
        AnimatedWidget.setShiftDown(false);
    }

    /**
     * Each call uses a new recording context, so the texts and image widths it returns belong to
     * that single frame only.
     */
    private static RecordingContext render(OnlineResourceWidget card, int mouseX, int mouseY) {
        RecordingContext ctx = new RecordingContext();
        card.render(ctx, mouseX, mouseY);
        return ctx;
    }

    @Test
    void theCardDrawsTheProjectAndLoadsItsImages() throws Exception {
        ApiStub.freshRebase();
        // join blocks until the stub answers, so the card is built from complete details.
        OnlineResource sodium = Rebase.get().getResourceProvider("Modrinth").getResourceDetails("AANobbMI").join();
        // Every argument after the open callback is null; this test only renders the card.
        OnlineResourceWidget card = new OnlineResourceWidget(sodium, r -> { }, null, null, null, null, null, null);
        card.setPosition(10, 10);

        RecordingContext idle = render(card, 0, 0);
        assertEquals("Sodium", idle.texts.getFirst());
        assertEquals("by jellysquid3, IMS", idle.texts.get(1));
        // The description is wrapped, so texts 2 and 3 are its first two lines, and joined by a
        // space they must form a prefix of the full description.
        assertTrue(sodium.description.startsWith(idle.texts.get(2) + " " + idle.texts.get(3)), "two wrapped description lines: " + idle.texts);
        // Texts 4 to 6 come after the description in draw order: two counts, then the call to
        // action.
        assertEquals(List.of("48.2M", "21.9k", "Click To View"), idle.texts.subList(4, 7));

        // Images arrive asynchronously, so the card is re-rendered until a 48-pixel-wide image
        // appears; the pointer at 0,0 lies outside the card placed at 10,10.
        ApiStub.waitFor(() -> render(card, 0, 0).imageWidths.contains(48));
        // With the pointer inside the card at 50,30, a wider image of at least 200 pixels must
        // eventually be drawn.
        ApiStub.waitFor(() -> render(card, 50, 30).imageWidths.stream().anyMatch(width -> width >= 200));
    }

    @Test
    void clicksOpenTheProjectAndShiftClicksInstallOrUpdate() throws Exception {
        Rebase rebase = ApiStub.freshRebase();
        IResourceProvider modrinth = rebase.getResourceProvider("Modrinth");
        OnlineResource lithium = modrinth.getResourceDetails("gvQqBUqZ").join();
        // The instance gets a temporary directory, a version and a loader, so the quick download
        // has a real mods folder to write into.
        Instance client = new Instance("client", false);
        client.setPath(Files.createTempDirectory("client").toString());
        client.setVersionId("1.20.1");
        client.setModLoader(ModLoader.FABRIC);
        List<String> calls = new CopyOnWriteArrayList<>();
        Runnable quickDownload = () -> rebase.getUpdateManager().quickDownload(client, modrinth, lithium, null, ResourceType.MOD);

        OnlineResourceWidget card = new OnlineResourceWidget(lithium, r -> calls.add("open " + r.title), client, modrinth, null, null, quickDownload, () -> calls.add("update"));
        card.setPosition(0, 0);
        // Button 0 opens the project and button 1 does nothing, so after both clicks only one open
        // call is recorded.
        card.mouseClicked(20, 20, 0);
        card.mouseClicked(20, 20, 1);
        assertEquals(List.of("open Lithium"), calls);

        AnimatedWidget.setShiftDown(true);
        // With shift held and nothing installed, the hover text offers a download; the shift-click
        // then runs quickDownload, and the test polls until its jar appears under mods.
        assertTrue(render(card, 20, 20).texts.contains("Shift+Click to Download"));
        card.mouseClicked(20, 20, 0);
        ApiStub.waitFor(() -> Files.exists(Path.of(client.getPath(), "mods/lithium-0.11.2.jar")));

        // An installed copy that has an available update switches the shift-click from downloading
        // to the update callback.
        InstanceResource installed = new InstanceResource(Path.of(client.getPath(), "mods/lithium-0.11.1.jar"), ResourceType.MOD, "lithium-0.11.1.jar", true);
        installed.availableUpdate = new OnlineResourceVersion();
        card.setInstalledResource(installed);
        assertTrue(render(card, 20, 20).texts.contains("Shift+Click to Update"));
        card.mouseClicked(20, 20, 0);
        assertEquals(List.of("open Lithium", "update"), calls);

        // With no update available, a shift-click only posts a notification, read at the index
        // just past those that existed before the click.
        installed.availableUpdate = null;
        int known = ScreenManager.getInstance().getNotifications().size();
        card.mouseClicked(20, 20, 0);
        Notification told = ScreenManager.getInstance().getNotifications().get(known);
        assertEquals(List.of("Already Installed", "Lithium is already up-to-date."), List.of(told.getMessage(), told.getDescription()));
    }
}
