/*
 * Measures string widths in a 9-point plain sans-serif font through the single shared instance tr.
 * The metrics come from the graphics of a throwaway 1×1 image, so no window is needed.
 */
package beldavex.rescreen.render;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** Measures text in the toolkit's font, the one the draw context draws with. */
public class TextRenderer {
    public static final TextRenderer tr = new TextRenderer();

    private final Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
    private final FontMetrics metrics;

    private TextRenderer() {
        Graphics2D graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        metrics = graphics.getFontMetrics(font);
        graphics.dispose();
    }

    public Font getFont() {
        return font;
    }

    public int getWidth(String text) {
        return metrics.stringWidth(text);
    }
}
