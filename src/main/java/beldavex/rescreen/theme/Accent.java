package beldavex.rescreen.theme;

/** A named accent color (ARGB) that marks a widget's state. */
public record Accent(String name, int color) {
}
