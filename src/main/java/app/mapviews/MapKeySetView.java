/*
 * Key-set view over a BackingMap that passes size, lookup, removal, clearing and iteration to the
 * map, and throws UnsupportedOperationException on add and addAll.
 */
package app.mapviews;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import app.collections.BaseMutableSet;

public final class MapKeySetView extends BaseMutableSet implements Set {
    private final BackingMap backing;

    public MapKeySetView(BackingMap backing) {
        this.backing = backing;
    }

    @Override
    public int getSize() {
        return backing.size();
    }

    @Override
    public boolean add(Object element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection elements) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        backing.clear();
    }

    @Override
    public boolean contains(Object element) {
        return backing.containsKey(element);
    }

    @Override
    public boolean isEmpty() {
        return backing.isEmpty();
    }

    @Override
    public Iterator iterator() {
        return backing.keysIterator();
    }

    @Override
    public boolean remove(Object element) {
        // removeKey returns an int; a result of 0 or more counts as removed, and a negative one as
        // the key being absent.
        return backing.removeKey(element) >= 0;
    }

    @Override
    public boolean removeAll(Collection elements) {
        // The map's mutability check runs before the inherited bulk operation, so it comes first
        // whatever elements holds.
        backing.checkIsMutable();
        return super.removeAll(elements);
    }

    @Override
    public boolean retainAll(Collection elements) {
        backing.checkIsMutable();
        return super.retainAll(elements);
    }
}
