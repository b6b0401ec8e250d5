/*
 * Draws the toolkit's drawing calls onto one Graphics2D. Scissor calls become a clip rectangle.
 * Images are scaled with bilinear interpolation, or with nearest-neighbour interpolation for pixel
 * art. Fills and gradients take ARGB colours. Text uses the shared renderer's font, with y as the
 * top of the line and not its baseline.
 */
package stubs;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;

/** Stand-in for the game's renderer: draws the toolkit's calls onto a Java2D Graphics2D. */
public class Java2DDrawContext implements IDrawContext {
    private final Graphics2D graphics;

    public Java2DDrawContext(Graphics2D graphics) {
        this.graphics = graphics;
        graphics.setFont(TextRenderer.tr.getFont());
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setComposite(AlphaComposite.SrcOver);
    }

    @Override
    public void enableScissor(float x1, float y1, float x2, float y2) {
        graphics.setClip(new Rectangle2D.Float(x1, y1, x2 - x1, y2 - y1));
    }

    @Override
    public void disableScissor() {
        graphics.setClip(null);
    }

    @Override
    public void drawBufferedImage(BufferedImage image, float x, float y, float width, float height) {
        draw(image, x, y, width, height, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    @Override
    public void drawPixelArt(BufferedImage image, float x, float y, float width, float height) {
        draw(image, x, y, width, height, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }

    private void draw(BufferedImage image, float x, float y, float width, float height, Object interpolation) {
        if (image == null) return;
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
        graphics.drawImage(image, Math.round(x), Math.round(y), Math.round(width), Math.round(height), null);
    }

    @Override
    public void fill(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    @Override
    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo, boolean horizontal) {
        graphics.setPaint(new GradientPaint(x1, y1, new Color(colorFrom, true), horizontal ? x2 : x1, horizontal ? y1 : y2, new Color(colorTo, true)));
        graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    @Override
    public void drawText(String text, int x, int y, int color, boolean shadow) {
        int baseline = y + graphics.getFontMetrics().getAscent();
        if (shadow) {
            graphics.setColor(new Color((color & 0xFCFCFC) >> 2 | color & 0xFF000000, true));
            graphics.drawString(text, x + 1, baseline + 1);
        }
        graphics.setColor(new Color(color, true));
        graphics.drawString(text, x, baseline);
    }
}
