/*
 * Presents the values of a BackingMap as a mutable Collection view. Size, emptiness, membership,
 * iteration and single removal are passed to the map, so a change made through either side shows
 * in the other. Adding is refused, while clear and the bulk removals act on the backing map.
 */
package app.mapviews;

import java.util.Collection;
import java.util.Iterator;

import app.collections.BaseMutableCollection;
import checks.Checks;

public final class MapValuesView extends BaseMutableCollection implements Collection {
    private final BackingMap backing;

    public MapValuesView(BackingMap backing) {
        Checks.checkNotNull(backing, "backing");
        this.backing = backing;
    }

    @Override
    public int getSize() {
        return backing.size();
    }

    @Override
    public boolean add(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection elements) {
        // The null check runs before the throw, so a null argument fails the check instead of
        // reaching UnsupportedOperationException.
        Checks.checkNotNull(elements, "elements");
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        // Clears the whole backing map, keys included, not only its values.
        backing.clear();
    }

    @Override
    public boolean contains(Object o) {
        return backing.containsValue(o);
    }

    @Override
    public boolean isEmpty() {
        return backing.isEmpty();
    }

    @Override
    public Iterator iterator() {
        return backing.valuesIterator();
    }

    @Override
    public boolean remove(Object o) {
        return backing.removeValue(o);
    }

    @Override
    public boolean removeAll(Collection elements) {
        Checks.checkNotNull(elements, "elements");
        // checkIsMutable() runs on the backing before the inherited loop removes anything.
        backing.checkIsMutable();
        return super.removeAll(elements);
    }

    @Override
    public boolean retainAll(Collection elements) {
        Checks.checkNotNull(elements, "elements");
        // The mutability check also runs before the inherited retain loop, so a read-only map
        // throws before any value is dropped.
        backing.checkIsMutable();
        return super.retainAll(elements);
    }
}
