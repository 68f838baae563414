/*
 * Untyped two-argument function; callers cast both arguments and the result.
 */
package app.function;

public interface BiFunction {

    Object apply(Object arg1, Object arg2);
}
