/*
 * The mod loaders an instance or game version can be tied to.
 */
package beldavex.rebase.instance.loaders;

public enum ModLoader {
    VANILLA,
    FABRIC,
    QUILT,
    FORGE,
    NEOFORGE
}
