package h1;

import java.util.Collection;
import java.util.Iterator;

import p1.k_2;

/**
 * Live collection of the backing's values: size, membership, removal and clear all act on the
 * backing, and adding is always refused.
 */
public final class g_2 extends g1.c_2 implements Collection {
    private final d_2 a;

    public g_2(d_2 backing) {
        k_2.e(backing, "backing");
        a = backing;
    }

    @Override
    public int a() {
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
        k_2.e(elements, "elements");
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
        return a.M();
    }

    @Override
    public boolean remove(Object o) {
        return a.K(o);
    }

    @Override
    public boolean removeAll(Collection elements) {
        k_2.e(elements, "elements");
        // k() runs on the backing before the inherited loop removes anything.
        a.k();
        return super.removeAll(elements);
    }

    @Override
    public boolean retainAll(Collection elements) {
        k_2.e(elements, "elements");
        a.k();
        return super.retainAll(elements);
    }
}
