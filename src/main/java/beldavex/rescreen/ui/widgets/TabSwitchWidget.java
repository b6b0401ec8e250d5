/*
 * A horizontal tab strip built through Builder from a list of labels and a change callback.
 * drawContent splits the width into equal tabs, filling the selected one with the accent color and
 * centering each label. onClick maps the click's x offset to a tab index and reports it only when
 * it differs from the current tab.
 */
package beldavex.rescreen.ui.widgets;

import java.util.List;
import java.util.function.IntConsumer;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;

/** A row of equal tabs; a click selects one and reports its index. */
public class TabSwitchWidget extends AnimatedWidget {
    private final List<String> options;
    private final IntConsumer onChange;
    /**
     * Starts at 0, the first tab, and that starting choice is never reported to onChange.
     */
    private int selected;

    private TabSwitchWidget(Builder builder) {
        super(0, 0, builder.width, builder.height, "");
        this.options = builder.options;
        this.onChange = builder.onChange;
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        // Integer division with a floor of 1 divisor: 200 px and 3 options give 66 px tabs,
        // leaving 2 px unused at the right; no options draw nothing.
        int tabWidth = getWidth() / Math.max(1, options.size());
        for (int i = 0; i < options.size(); i++) {
            int left = getX() + i * tabWidth;
            if (i == selected) ctx.fill(left, getY(), left + tabWidth, getY() + getHeight(), accentType.color());
            String option = options.get(i);
            // Centered by subtracting the label's measured width from the tab width and halving
            // it.
            ctx.drawText(option, left + (tabWidth - TextRenderer.tr.getWidth(option)) / 2, getY() + (getHeight() - 9) / 2,
                    ThemeManager.getColor(i == selected ? ThemeColor.text : ThemeColor.textDark), Config.shadow);
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        // Proportional index: a click 150 px into a 200 px strip with 3 options gives 450/200 =
        // 2.25, so tab 2.
        int index = (int) ((mouseX - getX()) * options.size() / getWidth());
        // Out-of-range clicks, empty option lists (index 0 is not below size 0) and clicks on the
        // current tab do nothing.
        if (index < 0 || index >= options.size() || index == selected) return;
        selected = index;
        if (onChange != null) onChange.accept(index);
    }

    public static class Builder {
        private List<String> options = List.of();
        private IntConsumer onChange;
        private int width = 200;
        private int height = 20;

        public Builder options(List<String> options) {
            this.options = List.copyOf(options);
            return this;
        }

        public Builder onChange(IntConsumer onChange) {
            this.onChange = onChange;
            return this;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public TabSwitchWidget build() {
            return new TabSwitchWidget(this);
        }
    }
}
