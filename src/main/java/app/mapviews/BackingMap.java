package app.mapviews;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that the live key, entry and value views read and change, in insertion order. Once built it
 * is read-only: every change, through the map or its iterators, is refused.
 */
public final class BackingMap {
    private static final BackingMap EMPTY = new BackingMap();

    static {
        EMPTY.build();
    }

    private Map map = new LinkedHashMap();
    private boolean readOnly;

    /** The shared built map without entries. */
    public static BackingMap getEmpty() {
        return EMPTY;
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public void clear() {
        checkIsMutable();
        map.clear();
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    public boolean containsEntry(Map.Entry entry) {
        return map.entrySet().contains(entry);
    }

    public boolean containsAllEntries(Collection entries) {
        return map.entrySet().containsAll(entries);
    }

    /** Removes the entry when both its key and its value match. */
    public boolean removeEntry(Map.Entry entry) {
        checkIsMutable();
        return map.entrySet().remove(entry);
    }

    /** Returns the number of keys left, or -1 when the key was not there. */
    public int removeKey(Object key) {
        checkIsMutable();
        if (!map.containsKey(key)) {
            return -1;
        }
        map.remove(key);
        return map.size();
    }

    /** Removes the first key that maps to the value. */
    public boolean removeValue(Object value) {
        checkIsMutable();
        return map.values().remove(value);
    }

    /** Adds the key without a value; returns its position, or -1 when it was already there. */
    public int addKey(Object key) {
        checkIsMutable();
        if (map.containsKey(key)) {
            return -1;
        }
        map.put(key, null);
        return map.size() - 1;
    }

    public Iterator keysIterator() {
        return map.keySet().iterator();
    }

    public Iterator valuesIterator() {
        return map.values().iterator();
    }

    public Iterator entriesIterator() {
        return map.entrySet().iterator();
    }

    public void checkIsMutable() {
        if (readOnly) {
            throw new UnsupportedOperationException();
        }
    }

    /** Makes the map read-only for good. */
    public void build() {
        readOnly = true;
        map = Collections.unmodifiableMap(map);
    }
}
