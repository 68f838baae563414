package h1;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import p1.k_2;

/**
 * Set of the backing's keys. Reads and changes go straight to the backing, so the two always
 * agree.
 */
public final class h_2 extends g1.e_2 implements Set, Serializable {
    private static final a_2 b = new a_2(null);
    private static final h_2 c = new h_2(d_2.m.e());
    private final d_2 a;

    public h_2(d_2 backing) {
        k_2.e(backing, "backing");
        a = backing;
    }

    @Override
    public int a() {
        return a.size();
    }

    @Override
    public boolean add(Object o) {
        // A non-negative result from h means the element was added.
        return a.h(o) >= 0;
    }

    @Override
    public boolean addAll(Collection elements) {
        k_2.e(elements, "elements");
        a.k();
        return super.addAll(elements);
    }

    /**
     * Calls j() on the backing, then returns this set if it holds elements and otherwise the
     * shared empty instance c.
     */
    public final Set b() {
        a.j();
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
        return a.B();
    }

    @Override
    public boolean remove(Object o) {
        return a.I(o) >= 0;
    }

    @Override
    public boolean removeAll(Collection elements) {
        k_2.e(elements, "elements");
        a.k();
        return super.removeAll(elements);
    }

    @Override
    public boolean retainAll(Collection elements) {
        k_2.e(elements, "elements");
        a.k();
        return super.retainAll(elements);
    }

    /**
     * Starts with a new backing of its own.
     */
    public h_2() {
        this(new d_2());
    }

    private static final class a_2 {
        public a_2(p1.g_2 g_) {
            this();
        }

        private a_2() {}
    }
}
