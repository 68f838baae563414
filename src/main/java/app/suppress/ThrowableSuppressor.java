/*
 * Attaches one throwable to another as suppressed through a reflective call to
 * Throwable.addSuppressed. The Method objects are looked up once, when the nested holder is first
 * used. If no addSuppressed taking exactly one Throwable is found, the call does nothing. Any
 * failure, including a reflective invocation error, is rethrown unchecked. createStrategy returns
 * a new ThreadLocalRandomSource as the BoundedRandom.
 */
package app.suppress;

import arrays.ArrayHelpers;

import checks.Checks;

import app.random.BoundedRandom;
import app.random.ThreadLocalRandomSource;

import java.lang.reflect.Method;

/**
 * Adds suppressed exceptions to a throwable through reflection.
 */
public abstract class ThrowableSuppressor {
    /**
     * The static initializer runs once, on first access to a field, and the JVM makes that
     * initialization thread-safe.
     */
    private static final class SuppressionMethods {
        public static final ThrowableSuppressor.SuppressionMethods instance = new ThrowableSuppressor.SuppressionMethods();
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;

        static {
            Method[] throwableMethods = Throwable.class.getMethods();
            Checks.checkNotNullExpression(throwableMethods, "throwableMethods");

            Method addSuppressed = null;
            // The loop stops at the first addSuppressed overload whose parameter types match
            // Throwable.class; if none matches, the reference stays null.
            for (Method it : throwableMethods) {
                if (Checks.areEqual(it.getName(), "addSuppressed")) {
                    Class[] parameterTypes = it.getParameterTypes();
                    Checks.checkNotNullExpression(parameterTypes, "it.parameterTypes");
                    if (Checks.areEqual(ArrayHelpers.singleElement(parameterTypes), Throwable.class)) {
                        addSuppressed = it;
                        break;
                    }
                }
            }

            addSuppressedMethod = addSuppressed;

            Method getSuppressed = null;
            // Takes the first method named getSuppressed, without checking its parameters.
            for (Method it : throwableMethods) {
                if (Checks.areEqual(it.getName(), "getSuppressed")) {
                    getSuppressed = it;
                    break;
                }
            }

            getSuppressedMethod = getSuppressed;
        }
    }

    public void addSuppressedSafely(Throwable cause, Throwable exception) {
        try {
            Checks.checkNotNull(cause, "cause");
            Checks.checkNotNull(exception, "exception");

            Method addSuppressedMethod = SuppressionMethods.addSuppressedMethod;
            if (addSuppressedMethod != null) {
                // A failure inside addSuppressed arrives wrapped in InvocationTargetException,
                // which rethrow passes on as is.
                addSuppressedMethod.invoke(cause, exception);
            }

        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public BoundedRandom createStrategy() {
        return new ThreadLocalRandomSource();
    }

    // Rethrows any throwable without having to declare it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so any checked throwable escapes without being declared. The
        // declared return type lets callers write throw rethrow(...), although this never returns.
        throw (T) thrown;
    }
}
