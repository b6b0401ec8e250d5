package com.jediterm.core.util;

/** Stand-in for jediterm's TermSize (jediterm is not on Maven Central): a terminal's size in cells. */
public final class TermSize {
    private final int columns;
    private final int rows;

    public TermSize(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }
}
