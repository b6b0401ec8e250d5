/*
 * Records what a widget draws so tests can assert on it: each text and the rounded width of each
 * image, in call order. Scissor, fill and gradient calls do nothing.
 */
package testsupport;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import beldavex.rescreen.platform.IDrawContext;

/** Keeps what a widget draws: its texts, and the width of each image. */
public class RecordingContext implements IDrawContext {
    public final List<String> texts = new ArrayList<>();
    public final List<Integer> imageWidths = new ArrayList<>();

    @Override
    public void enableScissor(float x1, float y1, float x2, float y2) {
    }

    @Override
    public void disableScissor() {
    }

    @Override
    public void drawBufferedImage(BufferedImage image, float x, float y, float width, float height) {
        // The width is rounded to the nearest int, half up, so 12.5 becomes 13. Both image kinds
        // go into the same list.
        imageWidths.add(Math.round(width));
    }

    @Override
    public void drawPixelArt(BufferedImage image, float x, float y, float width, float height) {
        imageWidths.add(Math.round(width));
    }

    @Override
    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    @Override
    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo, boolean horizontal) {
    }

    @Override
    public void drawText(String text, int x, int y, int color, boolean shadow) {
        // Only the string is kept; position, color and shadow are dropped.
        texts.add(text);
    }
}
