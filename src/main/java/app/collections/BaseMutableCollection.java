package app.collections;

import java.util.AbstractCollection;

/**
 * Mutable collection whose size comes from getSize(); subclasses supply the iterator and the
 * changes.
 */
public abstract class BaseMutableCollection extends AbstractCollection {
    public abstract int getSize();

    @Override
    public final int size() {
        return getSize();
    }
}
