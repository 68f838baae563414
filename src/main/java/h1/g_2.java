package h1;

import java.util.Collection;
import java.util.Iterator;

import app.mapviews.BackingMap;
import checks.Checks;

/**
 * Live collection of the backing's values: size, membership, removal and clear all act on the
 * backing, and adding is always refused.
 */
public final class g_2 extends app.collections.BaseMutableCollection implements Collection {
    private final BackingMap a;

    public g_2(BackingMap backing) {
        Checks.checkNotNull(backing, "backing");
        a = backing;
    }

    @Override
    public int getSize() {
        return a.size();
    }

    @Override
    public boolean add(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection elements) {
        // The null check comes first, so a null argument fails there instead of with
        // UnsupportedOperationException.
        Checks.checkNotNull(elements, "elements");
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        a.clear();
    }

    @Override
    public boolean contains(Object o) {
        return a.containsValue(o);
    }

    @Override
    public boolean isEmpty() {
        return a.isEmpty();
    }

    @Override
    public Iterator iterator() {
        return a.valuesIterator();
    }

    @Override
    public boolean remove(Object o) {
        return a.removeValue(o);
    }

    @Override
    public boolean removeAll(Collection elements) {
        Checks.checkNotNull(elements, "elements");
        // checkIsMutable() runs on the backing before the inherited loop removes anything.
        a.checkIsMutable();
        return super.removeAll(elements);
    }

    @Override
    public boolean retainAll(Collection elements) {
        Checks.checkNotNull(elements, "elements");
        a.checkIsMutable();
        return super.retainAll(elements);
    }
}
