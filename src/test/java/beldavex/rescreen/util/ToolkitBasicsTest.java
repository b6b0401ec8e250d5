/*
 * Checks icon loading through ImageUtils, with its fallback to the resource manager's missing
 * texture, and notifications that register with the screen manager when built and print a line on
 * each change.
 */
package beldavex.rescreen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import beldavex.rescreen.ui.core.ScreenManager;

class ToolkitBasicsTest {
    @Test
    void iconsLoadFromTheClasspathAt40PixelsAndMissingOnesGetTheShippedMissingIcon() {
        BufferedImage download = ImageUtils.loadIcon("download.png");
        assertEquals(40, download.getWidth());
        assertEquals(40, download.getHeight());
        // Alpha is the top byte of getRGB, so shifting by 24 gives 0 for a fully transparent
        // centre pixel.
        assertEquals(0, download.getRGB(20, 20) >>> 24, "the placeholder icon is blank");

        BufferedImage missing = ImageUtils.loadIcon("nothing-here.png");
        // Missing and undecodable icons both return the very same shared missing-texture object.
        assertSame(ResourceManager.getInstance().getMissingTexture(), missing);
        assertEquals(0, missing.getRGB(0, 0) >>> 24, "missing.png is shipped, so the generated checkerboard is not used");
        assertSame(missing, ImageUtils.loadIcon("broken.png"), "an icon no reader can decode gets the missing icon too");
    }

    @Test
    void notificationsShowWhenMadeAndLogEveryChange() {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard output is redirected so the log lines can be read; finally restores it even if
        // building throws.
        System.setOut(new PrintStream(log, true));
        Notification notification;
        try {
            notification = new Notification.Builder().message("Backup").description("Starting").type(Notification.Type.INFO).build();
            // The description and type change in a single commit, yet the log gains an INFO and
            // then a SUCCESS line for the new description.
            notification.update().description("Half way").type(Notification.Type.SUCCESS).commit();
        } finally {
            System.setOut(out);
        }
        assertTrue(ScreenManager.getInstance().getNotifications().contains(notification));
        assertEquals("Half way", notification.getDescription());
        assertEquals(Notification.Type.SUCCESS, notification.getType());
        String text = log.toString();
        assertTrue(text.contains("INFO Backup: Starting"), text);
        assertTrue(text.contains("INFO Backup: Half way"), text);
        assertTrue(text.contains("SUCCESS Backup: Half way"), text);
    }
}
