/*
 * Closes a resource without losing the exception that ended its use. A null resource is ignored.
 */
package app.io;

import app.exceptions.ExceptionUtils;

import java.io.Closeable;

public abstract class Closeables {
    public static final void closeWithSuppressed(Closeable closeable, Throwable cause) {
        try {
            if (closeable != null) {
                // With no cause, a close failure propagates to the caller unchecked; with a cause,
                // the failure is attached to it as suppressed and swallowed.
                if (cause == null) {
                    closeable.close();
                } else {
                    try {
                        closeable.close();
                    } catch (Throwable closeError) {
                        ExceptionUtils.addSuppressed(cause, closeError);
                    }
                }
            }

        } catch (Throwable thrown) {
            // sneakyThrow never returns, and its RuntimeException return type lets this be written
            // as a throw statement.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
