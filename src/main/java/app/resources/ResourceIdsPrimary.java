/*
 * Holds two fixed integer identifiers as compile-time constants, inlined wherever referenced.
 */
package app.resources;

public abstract class ResourceIdsPrimary {
    public static final int firstResourceId = 0x7f0A0002;
    public static final int secondResourceId = 0x7f0A0032;
}
