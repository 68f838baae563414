package h1;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import app.mapviews.BackingMap;
import checks.Checks;

/**
 * Set of the backing's keys. Reads and changes go straight to the backing, so the two always
 * agree.
 */
public final class h_2 extends app.collections.BaseMutableSet implements Set, Serializable {
    private static final a_2 b = new a_2(null);
    private static final h_2 c = new h_2(BackingMap.getEmpty());
    private final BackingMap a;

    public h_2(BackingMap backing) {
        Checks.checkNotNull(backing, "backing");
        a = backing;
    }

    @Override
    public int getSize() {
        return a.size();
    }

    @Override
    public boolean add(Object o) {
        // A non-negative result from addKey means the element was added.
        return a.addKey(o) >= 0;
    }

    @Override
    public boolean addAll(Collection elements) {
        Checks.checkNotNull(elements, "elements");
        a.checkIsMutable();
        return super.addAll(elements);
    }

    /**
     * Calls build() on the backing, then returns this set if it holds elements and otherwise the
     * shared empty instance c.
     */
    public final Set b() {
        a.build();
        if (size() > 0) {
            return this;
        }
        return c;
    }

    @Override
    public void clear() {
        a.clear();
    }

    @Override
    public boolean contains(Object o) {
        return a.containsKey(o);
    }

    @Override
    public boolean isEmpty() {
        return a.isEmpty();
    }

    @Override
    public Iterator iterator() {
        return a.keysIterator();
    }

    @Override
    public boolean remove(Object o) {
        return a.removeKey(o) >= 0;
    }

    @Override
    public boolean removeAll(Collection elements) {
        Checks.checkNotNull(elements, "elements");
        a.checkIsMutable();
        return super.removeAll(elements);
    }

    @Override
    public boolean retainAll(Collection elements) {
        Checks.checkNotNull(elements, "elements");
        a.checkIsMutable();
        return super.retainAll(elements);
    }

    /**
     * Starts with a new backing of its own.
     */
    public h_2() {
        this(new BackingMap());
    }

    private static final class a_2 {
        public a_2(p1.g_2 g_) {
            this();
        }

        private a_2() {}
    }
}
