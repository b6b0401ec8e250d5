/*
 * Opens the version settings of a client and of a server instance against the stubbed API and
 * works their dropdown rows as a user would, by clicking coordinates. open builds the controller,
 * binds it to a shared map of remote variables, takes the row widgets of the first settings group
 * and stacks them. Row 0 holds tabs, and rows 1 to 3 hold dropdowns for the game version, the
 * software or loader, and the loader version or build. Lists fill in asynchronously, so the tests
 * poll with ApiStub.waitFor before reading them. Each choice is then checked on both the instance
 * and the variables map.
 */
package beldavex.rebase.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.loaders.ModLoader;
import beldavex.rebase.instance.loaders.ModLoaderVersion;
import beldavex.rebase.minecraft.GameVersion;
import beldavex.rebase.settings.controllers.VersionSettingsController;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import testsupport.ApiStub;

@ExtendWith(ApiStub.class)
class VersionSettingsTest {
    /**
     * Plays the remote side's variables: it is seeded before open and written by the controller on
     * each pick; JUnit makes a new test instance per test, so each test starts with an empty map.
     */
    private final Map<String, String> variables = new HashMap<>();
    private List<MountableButtonWidget> rows;

    @BeforeEach
    void setUp() throws Exception {
        ApiStub.freshRebase();
    }

    private void open(Instance instance) {
        VersionSettingsController controller = new VersionSettingsController(instance);
        controller.bindToRemoteVariables(variables);
        List<Setting.Row> settingRows = controller.getSettings().getFirst().getRows();
        rows = settingRows.stream().map(Setting.Row::widget).toList();
        // Row i is placed at y = 40·i, for example row 3 at y 120, so a click at a row's
        // coordinates reaches that row.
        for (int i = 0; i < rows.size(); i++) rows.get(i).setPosition(0, i * 40);
    }

    /**
     * The cast is unchecked: the caller's T must match the row's item type, or a
     * ClassCastException surfaces later when the items are used.
     */
    @SuppressWarnings("unchecked")
    private <T> DropDownWidget<T> dropdown(int row) {
        return (DropDownWidget<T>) rows.get(row).getWidget();
    }

    private <T> List<String> items(int row, Function<T, String> name) {
        return this.<T>dropdown(row).getItems().stream().map(name).toList();
    }

    /** Opens the row's dropdown and clicks the item, as a user would. */
    private <T> void pick(int row, T item, int itemHeight) {
        DropDownWidget<T> dropdown = dropdown(row);
        // The first click, 2 pixels inside the dropdown's top-left corner, opens the list.
        rows.get(row).mouseClicked(dropdown.getX() + 2, dropdown.getY() + 2, 0);
        int index = dropdown.getItems().indexOf(item);
        // The list opens below the dropdown, so item i is clicked at y + height + i·itemHeight +
        // 2; for index 2 with 14-pixel items that is 30 pixels below the bottom edge. The caller
        // must pass the item height the dropdown uses, and the item must be in the list.
        rows.get(row).mouseClicked(dropdown.getX() + 2, dropdown.getY() + dropdown.getHeight() + index * itemHeight + 2, 0);
    }

    private void clickTab(int index) {
        var tabs = rows.getFirst().getWidget();
        // The tab widget is split into four equal columns and tab i is clicked 2 pixels into
        // column i; with a width of 200, tab 1 is clicked at x + 52.
        rows.getFirst().mouseClicked(tabs.getX() + index * tabs.getWidth() / 4 + 2, tabs.getY() + 2, 0);
    }

    /**
     * Finds the listed version object by id so pick can look up its index; it throws if the id is
     * not currently offered.
     */
    private GameVersion version(String id) {
        return this.<GameVersion>dropdown(1).getItems().stream().filter(v -> v.getId().equals(id)).findFirst().orElseThrow();
    }

    @Test
    void aClientPicksItsVersionLoaderAndLoaderVersion() throws Exception {
        Instance client = new Instance("client", false);
        client.setVersionId("1.20.1");
        client.setModLoader(ModLoader.FABRIC);
        variables.put("SOFTWARE", "fabric");
        open(client);
        // The version list of the first tab, in the order the dropdown holds it.
        assertEquals(List.of("1.21.1", "1.21", "1.20.4", "1.20.2", "1.20.1", "1.20"), items(1, GameVersion::getId));
        // The loader-version dropdown becomes active only once its versions have loaded, and by
        // then the instance holds the first entry, 0.16.5.
        ApiStub.waitFor(() -> dropdown(3).active);
        assertEquals(List.of("0.16.5", "0.15.11", "0.14.21"), items(3, ModLoaderVersion::getDisplayName));
        assertEquals("0.16.5", client.getModLoaderVersion());

        // Switching tabs replaces the version list; on tab 1 the loader list falls back to a
        // single placeholder entry.
        clickTab(1);
        assertEquals(List.of("24w14a", "23w51b"), items(1, GameVersion::getId));
        ApiStub.waitFor(() -> items(3, ModLoaderVersion::getDisplayName).equals(List.of("No versions available")));
        clickTab(2);
        assertEquals(List.of("b1.7.3"), items(1, GameVersion::getId));
        clickTab(3);
        assertEquals(List.of("a1.2.6"), items(1, GameVersion::getId));
        // Switching to a tab with one version also stores that version on the instance.
        assertEquals("a1.2.6", client.getVersionId());

        clickTab(0);
        // Back on tab 0, picking a version updates both the instance and VERSION, and the loader
        // list reloads for it.
        pick(1, version("1.21.1"), 14);
        assertEquals("1.21.1", client.getVersionId());
        assertEquals("1.21.1", variables.get("VERSION"));
        ApiStub.waitFor(() -> items(3, ModLoaderVersion::getDisplayName).equals(List.of("0.16.5", "0.16.0")));

        // VANILLA is stored as its enum name, replacing the lowercase value seeded earlier, and
        // the loader-version row is hidden behind a not-applicable text.
        pick(2, ModLoader.VANILLA, 20);
        assertEquals(ModLoader.VANILLA, client.getModLoader());
        assertEquals("VANILLA", variables.get("SOFTWARE"));
        assertEquals("Not applicable", rows.get(3).getHiddenText());

        pick(2, ModLoader.FABRIC, 20);
        ApiStub.waitFor(() -> dropdown(3).active);
        // In the reloaded list index 1 is 0.16.0; the final map shows that the controller writes
        // BUILD as latest for a client.
        pick(3, this.<ModLoaderVersion>dropdown(3).getItems().get(1), 20);
        assertEquals("0.16.0", client.getModLoaderVersion());
        assertEquals(Map.of("VERSION", "1.21.1", "SOFTWARE", "FABRIC", "BUILD", "latest"), variables);
    }

    @Test
    void aServerPicksItsSoftwareVersionAndBuild() throws Exception {
        Instance server = new Instance("server", true);
        server.setServerSoftwareType("PAPER");
        // The map is seeded as the remote side would hold it; opening copies VERSION onto the
        // instance, while a BUILD of latest leaves the build number null.
        variables.putAll(Map.of("VERSION", "1.20.4", "SOFTWARE", "paper", "BUILD", "latest"));
        open(server);
        assertEquals("1.20.4", server.getVersionId());
        assertNull(server.getServerBuildNumber(), "latest is no build");

        // The three lists load independently, so the wait covers the software list, the version
        // list and the build dropdown together.
        ApiStub.waitFor(() -> items(2, Function.identity()).size() == 5 && items(1, GameVersion::getId).size() == 3 && dropdown(3).active);
        assertEquals(List.of("FABRIC", "FORGE", "PAPER", "VANILLA", "VELOCITY"), items(2, Function.identity()));
        assertEquals(List.of("1.21.1", "1.20.4", "1.20.1"), items(1, GameVersion::getId), "only versions Paper supports");
        // Once the builds load, the single build 2003 is offered and stored on the instance.
        assertEquals(List.of("2003"), items(3, Function.identity()));
        assertEquals("2003", server.getServerBuildNumber());
        assertTrue(server.supportsPlugins(), "Paper's categories reach the instance");

        pick(1, version("1.21.1"), 14);
        ApiStub.waitFor(() -> items(3, Function.identity()).equals(List.of("2002", "2001")));
        // After a version change the build list reloads and its first build is preselected.
        assertEquals("2002", dropdown(3).getSelectedItem(), "the latest build");
        pick(3, "2001", 14);
        assertEquals("2001", server.getServerBuildNumber());
        assertEquals(Map.of("VERSION", "1.21.1", "SOFTWARE", "PAPER", "BUILD", "2001"), variables);

        // Switching to VELOCITY reloads both versions and builds, stores the first version on the
        // instance and marks it as a proxy server.
        pick(2, "VELOCITY", 14);
        ApiStub.waitFor(() -> items(3, Function.identity()).equals(List.of("5002")));
        assertEquals(List.of("3.4.0-SNAPSHOT", "3.3.0-SNAPSHOT"), items(1, GameVersion::getId));
        assertEquals("3.4.0-SNAPSHOT", server.getVersionId());
        assertTrue(server.isProxyServer());
        assertEquals(Map.of("VERSION", "3.4.0-SNAPSHOT", "SOFTWARE", "VELOCITY", "BUILD", "5002"), variables);
    }
}
