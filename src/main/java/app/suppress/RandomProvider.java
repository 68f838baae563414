package app.suppress;

import app.suppress.compat.ModernThrowableSuppressor;

/**
 * Holds the platform's suppressor, created once; it also gives the random source.
 */
public abstract class RandomProvider {
    public static final ThrowableSuppressor instance = new ModernThrowableSuppressor() {
    };
}
