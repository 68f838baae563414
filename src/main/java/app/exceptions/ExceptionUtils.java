package app.exceptions;

import app.suppress.RandomProvider;

public abstract class ExceptionUtils {

    /**
     * Adds exception to the suppressed exceptions of cause through the platform's suppressor.
     */
    public static void addSuppressed(Throwable cause, Throwable exception) {
        RandomProvider.instance.addSuppressedSafely(cause, exception);
    }
}
