package beldavex.rescreen.ui.settings;

import java.util.ArrayList;
import java.util.List;

import beldavex.rescreen.ui.widgets.MountableButtonWidget;

/** A titled group of settings rows, laid out by the screen that shows it. */
public class Setting {
    /** A row: label, whether it spans the full width, its height, and its widget. */
    public record Row(String label, boolean fullWidth, int height, MountableButtonWidget widget) {
    }

    private final String title;
    private final List<Row> rows;

    private Setting(String title, List<Row> rows) {
        this.title = title;
        // Rows are snapshotted into an immutable list, so rows added to the builder afterwards do
        // not reach an already built Setting.
        this.rows = List.copyOf(rows);
    }

    public List<Row> getRows() {
        return rows;
    }

    /**
     * A builder may build more than once; each Setting gets the rows added up to that point.
     */
    public static class Builder {
        private final String title;
        private final List<Row> rows = new ArrayList<>();

        public Builder(String title) {
            this.title = title;
        }

        public Builder addRow(String label, boolean fullWidth, int height, MountableButtonWidget widget) {
            rows.add(new Row(label, fullWidth, height, widget));
            return this;
        }

        public Setting build() {
            return new Setting(title, rows);
        }
    }
}
