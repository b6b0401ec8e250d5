package beldavex.rescreen.config;

/**
 * Widgets read these on every draw, so a change shows on the next frame.
 */
public final class Config {
    /** Whether text is drawn with a shadow. */
    public static boolean shadow = true;

    private Config() {}
}
