/*
 * Generic dropdown built through Builder, which sets the item list, a display function, the
 * starting selection and the sizes. While open, isMouseOver grows to cover the list below the box.
 * That lets the inherited mouseClicked deliver clicks on the list to onClick, which either picks
 * an item or just toggles the list. A pick calls the listener, while setItems replaces items and
 * selection silently and closes the list.
 */
package beldavex.rescreen.ui.widgets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;

/** A box showing the selected item; a click opens the list below it, a click on an item picks it. */
public class DropDownWidget<T> extends AnimatedWidget {
    /** An inactive dropdown neither opens nor picks. */
    public boolean active = true;
    private final Function<? super T, String> displayFunction;
    private final int itemHeight;
    private List<T> items;
    private T selectedItem;
    private Consumer<T> onSelectionChanged;
    private boolean open;

    private DropDownWidget(Builder<T> builder) {
        super(0, 0, builder.width, builder.height, "");
        this.items = builder.items;
        this.displayFunction = builder.displayFunction;
        this.selectedItem = builder.selectedItem;
        this.itemHeight = builder.itemHeight;
    }

    /** Replaces the items and the selection without telling the listener. */
    public void setItems(List<T> items, T selected) {
        // Copied, so later changes to the caller's list don't reach the widget; getItems returns
        // this live copy.
        this.items = new ArrayList<>(items);
        this.selectedItem = selected;
        this.open = false;
    }

    public void setOnSelectionChanged(Consumer<T> onSelectionChanged) {
        this.onSelectionChanged = onSelectionChanged;
    }

    public List<T> getItems() {
        return items;
    }

    public T getSelectedItem() {
        return selectedItem;
    }

    private String display(T item) {
        // A null selection is shown as empty text instead of being passed to the display function.
        return item == null ? "" : displayFunction.apply(item);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // Open, the hit area grows by one itemHeight per item; for example, 4 items at 20 px add
        // 80 px below the box.
        int listHeight = open ? items.size() * itemHeight : 0;
        return mouseX >= getX() && mouseX < getX() + getWidth() && mouseY >= getY() && mouseY < getY() + getHeight() + listHeight;
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        int color = ThemeManager.getColor(active ? ThemeColor.text : ThemeColor.textDark);
        // (getHeight() - 9) / 2 centers the 9-pixel font: a 20-pixel box puts text 5 px below the
        // top.
        ctx.drawText(display(selectedItem), getX() + 5, getY() + (getHeight() - 9) / 2, color, Config.shadow);
        ctx.drawText(open ? "^" : "v", getX() + getWidth() - 10, getY() + (getHeight() - 9) / 2, color, Config.shadow);
        if (!open) return;
        for (int i = 0; i < items.size(); i++) {
            int top = getY() + getHeight() + i * itemHeight;
            boolean over = mouseY >= top && mouseY < top + itemHeight && mouseX >= getX() && mouseX < getX() + getWidth();
            // The row under the mouse gets the border color as a hover highlight; the others get
            // the surface color.
            ctx.fill(getX(), top, getX() + getWidth(), top + itemHeight, ThemeManager.getColor(over ? ThemeColor.border : ThemeColor.surface));
            ctx.drawText(display(items.get(i)), getX() + 5, top + (itemHeight - 9) / 2, ThemeManager.getColor(ThemeColor.text), Config.shadow);
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        if (!active) return;
        // Item row under the click: with y=0, height=20, itemHeight=20 and mouseY=45, (45-0-20)/20
        // = 1.25 floors to 1, the second item. Clicks on the box itself give a negative index,
        // which the next condition excludes.
        int index = (int) Math.floor((mouseY - getY() - getHeight()) / itemHeight);
        // An item is picked only if the list was already open and the click is below the box.
        if (open && mouseY >= getY() + getHeight() && index < items.size()) {
            selectedItem = items.get(index);
            if (onSelectionChanged != null) onSelectionChanged.accept(selectedItem);
        }
        // Toggled after every accepted click: a click on the closed box opens the list, and a pick
        // or a click on the open box closes it.
        open = !open;
    }

    public static class Builder<T> {
        private final List<T> items;
        private Function<? super T, String> displayFunction = String::valueOf;
        private T selectedItem;
        private int width = 150;
        private int height = 20;
        private int itemHeight = 20;

        public Builder(List<T> items) {
            // Copied, and the widget's constructor uses this copy directly.
            this.items = new ArrayList<>(items);
        }

        /** How an item reads; narrows the item type to the function's. */
        @SuppressWarnings("unchecked")
        public <R extends T> Builder<R> displayFunction(Function<? super R, String> function) {
            // The same builder object, recast to the narrower type; nothing is copied, so settings
            // made before the call carry over.
            Builder<R> builder = (Builder<R>) this;
            builder.displayFunction = function;
            return builder;
        }

        public Builder<T> selectedItem(T item) {
            this.selectedItem = item;
            return this;
        }

        public Builder<T> size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> itemHeight(int itemHeight) {
            this.itemHeight = itemHeight;
            return this;
        }

        public DropDownWidget<T> build() {
            return new DropDownWidget<>(this);
        }
    }
}
