/*
 * A fixed 420×30 settings row that owns at most one mounted widget. setPosition places the mounted
 * widget at the row's right edge, and drawContent draws the title, description and hidden text
 * before rendering the widget itself. Hover and clicks on the row go to the widget, so the row
 * acts as the widget's host. setPosition has to be called before the widget appears in its slot,
 * since it starts at (0, 0).
 */
package beldavex.rescreen.ui.widgets;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;

/**
 * A settings row: title and description on the left, a mounted widget on the right, and a short
 * hidden text (a state such as "Refreshing") shown before the widget.
 */
public class MountableButtonWidget extends AnimatedWidget {
    private static final int WIDTH = 420;
    private static final int HEIGHT = 30;

    private final String description;
    private final AnimatedWidget widget;
    private String hiddenText = "";

    private MountableButtonWidget(Builder builder) {
        super(0, 0, WIDTH, HEIGHT, builder.title);
        this.description = builder.description;
        this.widget = builder.widget;
    }

    public void setHiddenText(String hiddenText) {
        // Null is stored as empty, which is what drawContent tests to skip the text.
        this.hiddenText = hiddenText == null ? "" : hiddenText;
    }

    public String getHiddenText() {
        return hiddenText;
    }

    public AnimatedWidget getWidget() {
        return widget;
    }

    @Override
    public void setPosition(int x, int y) {
        super.setPosition(x, y);
        // Right-aligned with a 5 px margin and centered vertically: a 150×20 widget in a row at
        // (x, y) goes to (x+265, y+5).
        if (widget != null) widget.setPosition(x + WIDTH - widget.getWidth() - 5, y + (HEIGHT - widget.getHeight()) / 2);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // Includes the widget's own area, which can reach beyond the row, as an open dropdown list
        // does.
        return super.isMouseOver(mouseX, mouseY) || widget != null && widget.isMouseOver(mouseX, mouseY);
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        ctx.drawText(title, getX() + 5, getY() + 5, ThemeManager.getColor(ThemeColor.text), Config.shadow);
        if (description != null) ctx.drawText(description, getX() + 5, getY() + 17, ThemeManager.getColor(ThemeColor.textDark), Config.shadow);
        if (widget == null) return;
        if (!hiddenText.isEmpty()) {
            // The text ends 6 px left of the widget, measured with TextRenderer so it right-aligns
            // against it.
            ctx.drawText(hiddenText, widget.getX() - TextRenderer.tr.getWidth(hiddenText) - 6, getY() + (HEIGHT - 9) / 2,
                    ThemeManager.getColor(ThemeColor.textDark), Config.shadow);
        }
        // Rendered last so the widget, including any open list, draws over the row's text.
        widget.render(ctx, mouseX, mouseY);
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        // Clicks elsewhere on the row do nothing; the widget's mouseClicked decides whether the
        // click is its own.
        if (widget != null) widget.mouseClicked(mouseX, mouseY, button);
    }

    public static class Builder {
        private final String title;
        private String description;
        private AnimatedWidget widget;

        public Builder(String title) {
            this.title = title;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder addWidget(AnimatedWidget widget) {
            this.widget = widget;
            return this;
        }

        public MountableButtonWidget build() {
            return new MountableButtonWidget(this);
        }
    }
}
