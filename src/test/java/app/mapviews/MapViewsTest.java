/*
 * Checks that key set, entry set and values views over one BackingMap, and a SetBuilder writing to
 * it, all see each other's changes. Keys added through the builder map to null, so an entry
 * matches only with a null value and the values view contains null. Removals through any view
 * change the map, while adding through a view throws. After `build()`, every change path throws,
 * including iterator removal, and reads still work.
 */
package app.mapviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.AbstractMap.SimpleEntry;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class MapViewsTest {
    /**
     * JUnit makes a new instance per test, so each test starts with an empty shared map and fresh
     * views.
     */
    private final BackingMap backing = new BackingMap();
    private final SetBuilder keys = new SetBuilder(backing);
    private final MapKeySetView keyView = new MapKeySetView(backing);
    private final MapEntrySetView entries = new MapEntrySetView(backing);
    private final MapValuesView values = new MapValuesView(backing);

    @Test
    public void viewsStayLiveWithTheirMap() {
        assertTrue(keys.add("a"));
        assertTrue(keys.addAll(List.of("b", "c")));
        // A duplicate key returns false and the size stays at 3.
        assertFalse(keys.add("a"));

        assertEquals(3, keyView.size());
        assertEquals(3, entries.size());
        assertEquals(3, values.size());
        assertTrue(keyView.contains("b"));
        // Entry equality needs key and value, so ("a", 1) doesn't match the stored ("a", null),
        // and a bare key is no entry at all.
        assertTrue(entries.contains(new SimpleEntry("a", null)));
        assertTrue(entries.containsAll(List.of(new SimpleEntry("b", null))));
        assertFalse(entries.contains(new SimpleEntry("a", 1)));
        assertFalse(entries.contains("a"));
        assertTrue(values.contains(null));

        assertTrue(keyView.remove("a"));
        assertFalse(keyView.remove("a"));
        assertFalse(keys.contains("a"));
        // An entry with the wrong value is not removed; the matching one is.
        assertFalse(entries.remove(new SimpleEntry("b", 1)));
        assertTrue(entries.remove(new SimpleEntry("b", null)));
        // Only "c" is left, so removing a null value empties the map.
        assertTrue(values.remove(null));
        assertTrue(backing.isEmpty());

        keys.addAll(List.of("d", "e"));
        // `retainAll` returns true because "d" was removed; the builder's iteration shows just
        // "e".
        assertTrue(keyView.retainAll(List.of("e")));
        assertEquals(List.of("e"), List.copyOf(keys));
        entries.clear();
        assertTrue(keys.isEmpty());
    }

    @Test
    public void addingIsRefusedWhereTheViewRefusesIt() {
        assertThrows(UnsupportedOperationException.class, () -> keyView.add("a"));
        assertThrows(UnsupportedOperationException.class, () -> entries.add(new SimpleEntry("a", null)));
        assertThrows(UnsupportedOperationException.class, () -> values.add("a"));
        // A null collection throws NullPointerException rather than UnsupportedOperationException.
        assertThrows(NullPointerException.class, () -> values.addAll(null));
        assertTrue(backing.isEmpty());
    }

    @Test
    public void changesAreRefusedAfterBuild() {
        keys.add("a");
        // `build()` returns the same builder, now frozen, and views over its map refuse changes
        // too.
        assertSame(keys, keys.build());

        assertThrows(UnsupportedOperationException.class, () -> keys.add("b"));
        assertThrows(UnsupportedOperationException.class, () -> keyView.remove("a"));
        // Even an empty `removeAll` throws, so the frozen check comes before the contents are
        // looked at.
        assertThrows(UnsupportedOperationException.class, () -> keyView.removeAll(List.of()));
        assertThrows(UnsupportedOperationException.class, () -> entries.clear());
        assertThrows(UnsupportedOperationException.class, () -> values.retainAll(List.of()));
        assertThrows(UnsupportedOperationException.class, () -> {
            Iterator iterator = keys.iterator();
            iterator.next();
            iterator.remove();
        });
        assertTrue(keyView.contains("a"));
        // A set built empty is the one shared empty set.
        assertSame(new SetBuilder().build(), new SetBuilder().build());
    }
}
