package beldavex.rescreen.platform;

import java.awt.image.BufferedImage;

/** What the toolkit draws with; the host's renderer implements it. Colors are ARGB. */
public interface IDrawContext {
    /** Clips drawing to the rectangle until disableScissor. */
    void enableScissor(float x1, float y1, float x2, float y2);

    /**
     * Ends the clip started by enableScissor.
     */
    void disableScissor();

    /** Draws the image scaled smoothly into the rectangle. */
    void drawBufferedImage(BufferedImage image, float x, float y, float width, float height);

    /** Draws the image scaled without smoothing, for small pixel icons. */
    void drawPixelArt(BufferedImage image, float x, float y, float width, float height);

    /**
     * Fills from (x1, y1) to (x2, y2) with an ARGB color. Widgets pass the right and bottom edges
     * as x + width and y + height.
     */
    void fill(int x1, int y1, int x2, int y2, int color);

    /** Fills with a gradient from colorFrom to colorTo, left to right when horizontal, else top to bottom. */
    void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo, boolean horizontal);

    /** Draws text with its top-left corner at (x, y). */
    void drawText(String text, int x, int y, int color, boolean shadow);
}
