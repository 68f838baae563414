/*
 * Untyped four-argument function; callers cast all arguments and the result.
 */
package app.function;

public interface QuadFunction {

    Object apply(Object arg1, Object arg2, Object arg3, Object arg4);
}
