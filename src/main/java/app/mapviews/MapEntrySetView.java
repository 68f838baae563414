/*
 * Entry-set view over a BackingMap: size, emptiness, lookup, removal, clearing and iteration all
 * go straight to the map, while adding entries is refused.
 */
package app.mapviews;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class MapEntrySetView extends AbstractEntrySetView {
    private final BackingMap backing;

    public MapEntrySetView(BackingMap backing) {
        this.backing = backing;
    }

    @Override
    public int getSize() {
        return backing.size();
    }

    @Override
    public boolean add(Object element) {
        // The cast runs first, so a non-entry argument throws ClassCastException rather than
        // UnsupportedOperationException.
        return addEntry((Map.Entry) element);
    }

    @Override
    public boolean addAll(Collection elements) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean backingContains(Map.Entry element) {
        return backing.containsEntry(element);
    }

    @Override
    public void clear() {
        backing.clear();
    }

    @Override
    public boolean containsAll(Collection elements) {
        // Bulk lookup goes to the map in one call instead of calling contains for each element.
        return backing.containsAllEntries(elements);
    }

    @Override
    public boolean backingRemove(Map.Entry element) {
        return backing.removeEntry(element);
    }

    public boolean addEntry(Map.Entry element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEmpty() {
        return backing.isEmpty();
    }

    @Override
    public Iterator iterator() {
        return backing.entriesIterator();
    }

    @Override
    public boolean removeAll(Collection elements) {
        // The map's mutability check runs before the inherited bulk removal, whatever elements
        // holds.
        backing.checkIsMutable();
        return super.removeAll(elements);
    }

    @Override
    public boolean retainAll(Collection elements) {
        backing.checkIsMutable();
        return super.retainAll(elements);
    }
}
