/*
 * Gives the current wall-clock time in milliseconds since the epoch.
 */
package app.util;

public abstract class TimeUtils {

    public static long now() {
        return System.currentTimeMillis();
    }
}
