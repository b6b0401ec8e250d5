package beldavex.rebase.update;

/** How the running program was installed: a plain jar, a jpackage bundle, or unknown. */
public enum UpdateMode {
    JAR,
    JPACKAGE,
    UNKNOWN
}
