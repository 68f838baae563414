/*
 * Checks three small helpers: a bounded random source, two ways of adding a suppressed exception
 * to a cause, and closing a Closeable so that its failure is either folded into a cause or
 * rethrown.
 */
package app.suppress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.Closeable;
import java.io.IOException;

import org.junit.Test;

import app.io.Closeables;
import app.random.BoundedRandom;

public class SuppressionTest {

    @Test
    public void defaultRandomStaysUnderItsBound() {
        // Fifty draws with bound 3 must each be 0, 1 or 2, so an out-of-range result has many
        // chances to show.
        for (int i = 0; i < 50; i++) {
            int value = BoundedRandom.defaultInstance.nextInt(3);
            assertTrue(value >= 0 && value < 3);
        }
        assertThrows(IllegalArgumentException.class, () -> BoundedRandom.defaultInstance.nextInt(0));
    }

    @Test
    public void suppressorsAddToTheCause() {
        Exception cause = new Exception();
        Exception first = new Exception();
        Exception second = new Exception();
        RandomProvider.instance.addSuppressedSafely(cause, first);
        // The base class finds addSuppressed through reflection.
        ThrowableSuppressor reflective = new ThrowableSuppressor() {
        };
        // The anonymous subclass overrides nothing, so this call goes through the base class,
        // while the call above goes through RandomProvider.instance.
        reflective.addSuppressedSafely(cause, second);

        // The order here matches the order of the two calls.
        assertArrayEquals(new Throwable[] {first, second}, cause.getSuppressed());
        // A null cause is not ignored: the reflective path throws NullPointerException.
        assertThrows(NullPointerException.class, () -> reflective.addSuppressedSafely(null, first));
    }

    @Test
    public void closeErrorIsSuppressedIntoTheCauseOrThrown() throws Exception {
        IOException closeError = new IOException();
        Closeable failing = () -> {
            throw closeError;
        };
        Exception cause = new Exception();

        Closeables.closeWithSuppressed(failing, cause);
        assertArrayEquals(new Throwable[] {closeError}, cause.getSuppressed());
        // With no cause to attach to, the same IOException instance is thrown, not a wrapper.
        assertSame(closeError, assertThrows(IOException.class, () -> Closeables.closeWithSuppressed(failing, null)));
        // A null closeable with a null cause must return without throwing.
        Closeables.closeWithSuppressed(null, null);
    }
}
