/*
 * Untyped value source without arguments; callers cast the returned Object.
 */
package app.function;

public interface Supplier {

    Object get();
}
