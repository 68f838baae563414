package app.collections;

import java.util.AbstractSet;

/**
 * Mutable set whose size comes from getSize(); subclasses supply the iterator and the changes.
 */
public abstract class BaseMutableSet extends AbstractSet {
    public abstract int getSize();

    @Override
    public final int size() {
        return getSize();
    }
}
