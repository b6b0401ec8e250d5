/*
 * Base for the toolkit's widgets. render sets hovered from the mouse and, when elevation animation
 * is on, eases a hover lift through ThemeManager. It then fills the background with a one-pixel
 * accent line along the bottom and hands off to the subclass's drawContent. mouseClicked passes a
 * click to onClick only when isMouseOver accepts it, so a subclass that widens isMouseOver also
 * widens where clicks land. Position can change after construction, but size is fixed.
 */
package beldavex.rescreen.ui.widgets;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;

/** A rectangle that draws a background and an accent, follows the mouse, and eases up when hovered. */
public abstract class AnimatedWidget {
    /** How far each widget (by hash code) is lifted while hovered, in pixels (negative is up). */
    protected static final Map<Integer, Float> elevationOffsets = new ConcurrentHashMap<>();
    /**
     * Volatile, so a change made on the platform's input thread is seen by reads on other threads.
     */
    private static volatile boolean shiftDown;

    protected final UUID uuid = UUID.randomUUID();
    protected boolean hovered;
    protected int bgColor = ThemeManager.getColor(ThemeColor.surface);
    protected Accent accentType = ThemeManager.getDefaultAccent();
    protected boolean animateElevation;
    /**
     * Off by default, so a widget lifts on hover only when this and animateElevation are both set.
     */
    private boolean cursorHoverReactive;
    private int x;
    private int y;
    private final int width;
    private final int height;
    protected final String title;

    protected AnimatedWidget(int x, int y, int width, int height, String title) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.title = title;
    }

    /** Set by the platform when Shift is pressed or released. */
    public static void setShiftDown(boolean down) {
        shiftDown = down;
    }

    public static boolean hasShiftDown() {
        return shiftDown;
    }

    public void setCursorHoverReactive(boolean reactive) {
        this.cursorHoverReactive = reactive;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        // Half-open bounds: with x=10 and width=150, mouseX 10 counts as over and 160 does not.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    public void render(IDrawContext ctx, int mouseX, int mouseY) {
        hovered = isMouseOver(mouseX, mouseY);
        // Keyed by hashCode, so each widget keeps its own eased lift; the first frame starts at
        // the target, then the lift moves 30% of the remaining distance per 1/60 s toward -2 or 0.
        float lift = animateElevation ? ThemeManager.getAnimatedValue(hashCode(), hovered && cursorHoverReactive ? -2f : 0f, 0.3) : 0f;
        elevationOffsets.put(hashCode(), lift);
        int top = Math.round(y + lift);
        ctx.fill(x, top, x + width, top + height, bgColor);
        // The accent is the bottom pixel row of the lifted rectangle, drawn after the background
        // so it stays visible.
        ctx.fill(x, top + height - 1, x + width, top + height, accentType.color());
        drawContent(ctx, mouseX, mouseY);
    }

    /** Calls onClick when the click is on the widget; returns whether it was. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Goes through the overridable isMouseOver, so a DropDownWidget's open list or a row's
        // mounted widget counts as part of the click area.
        if (!isMouseOver(mouseX, mouseY)) return false;
        onClick(mouseX, mouseY, button);
        return true;
    }

    protected abstract void drawContent(IDrawContext ctx, int mouseX, int mouseY);

    public void onClick(double mouseX, double mouseY, int button) {
    }
}
