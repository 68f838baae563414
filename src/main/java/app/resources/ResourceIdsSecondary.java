/*
 * Holds one fixed integer identifier as a compile-time constant, inlined wherever referenced.
 */
package app.resources;

public abstract class ResourceIdsSecondary {
    public static final int resourceId = 0x7f100000;
}
