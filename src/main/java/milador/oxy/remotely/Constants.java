/*
 * Holds shared identifier, display name and version strings; instances are blocked.
 */
package milador.oxy.remotely;

public final class Constants {
    public static final String ID = "remotely";
    public static final String NAME = "Remotely";
    public static final String VERSION = "2.0.1";

    private Constants() {}
}
