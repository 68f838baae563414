package p1;

/**
 * Marker parameter type that keeps a private constructor apart from a public one; never created.
 */
public final class g_2 {
    private g_2() {
    }
}
