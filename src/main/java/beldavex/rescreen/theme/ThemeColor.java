/*
 * Palette slots that ThemeManager.getColor maps to fixed ARGB colors.
 */
package beldavex.rescreen.theme;

public enum ThemeColor {
    text,
    textDark,
    background,
    surface,
    border
}
