/*
 * Starts Rebase in a temporary folder and waits until local base versions are listed, then fetches
 * one Modrinth resource. It builds a card for it plus the version settings rows of a client and a
 * server instance, stacked from y 100. It redraws all of them every 50 ms for two seconds, writes
 * the last frame as a PNG, and exits.
 */
package stubs;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.loaders.ModLoader;
import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rebase.settings.controllers.VersionSettingsController;
import beldavex.rebase.ui.widgets.resources.OnlineResourceWidget;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

/**
 * The README example, doing the host's part: draws an online resource card (hovered, so its banner
 * shows) and the version settings of a client and of a server instance for two seconds of frames,
 * as the game would, through Java2DDrawContext, then writes the last frame to a PNG.
 * Needs ApiStubServer running. Argument: the PNG to write (default ui-example.png).
 */
public final class UiExample {
    private UiExample() {}

    public static void main(String[] args) throws Exception {
        Path png = Path.of(args.length > 0 ? args[0] : "ui-example.png");
        Rebase rebase = Rebase.init(Files.createTempDirectory("remotely-example"));
        while (rebase.getLocalBaseVersions().isEmpty()) Thread.sleep(50);

        OnlineResource sodium = rebase.getResourceProvider("Modrinth").getResourceDetails("AANobbMI").join();
        OnlineResourceWidget card = new OnlineResourceWidget(sodium, resource -> { }, null, null, null, null, null, null);
        card.setPosition(20, 20);
        Instance client = new Instance("client", false);
        client.setVersionId("1.20.1");
        client.setModLoader(ModLoader.FABRIC);
        Instance server = new Instance("server", true);
        server.setServerSoftwareType("PAPER");
        server.setVersionId("1.21.1");
        List<AnimatedWidget> rows = new ArrayList<>();
        rows.addAll(layout(new VersionSettingsController(client).getSettings().getFirst(), 20));
        rows.addAll(layout(new VersionSettingsController(server).getSettings().getFirst(), 460));

        BufferedImage image = new BufferedImage(900, 260, BufferedImage.TYPE_INT_ARGB);
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Graphics2D graphics = image.createGraphics();
            IDrawContext ctx = new Java2DDrawContext(graphics);
            ctx.fill(0, 0, image.getWidth(), image.getHeight(), ThemeManager.getColor(ThemeColor.background));
            card.render(ctx, 60, 40);
            rows.forEach(row -> row.render(ctx, -1, -1));
            graphics.dispose();
        }
        ImageIO.write(image, "png", png.toFile());
        System.out.println("[UiExample] Wrote " + png.toAbsolutePath());
        System.exit(0);
    }

    private static List<AnimatedWidget> layout(Setting setting, int x) {
        List<AnimatedWidget> rows = new ArrayList<>();
        int y = 100;
        for (Setting.Row row : setting.getRows()) {
            row.widget().setPosition(x, y);
            rows.add(row.widget());
            y += row.height() + 5;
        }
        return rows;
    }
}
