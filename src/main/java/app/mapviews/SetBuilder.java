/*
 * Builds a Set whose elements are the keys of a BackingMap. add and remove map onto addKey and
 * removeKey, and a non-negative result from either counts as success; membership and iteration
 * read the keys. build() finalizes the backing map and hands back either this same object or a
 * shared empty instance, so the builder itself becomes the result.
 */
package app.mapviews;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import app.collections.BaseMutableSet;
import checks.Checks;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SetBuilder extends BaseMutableSet implements Set, Serializable {
    private static final Companion COMPANION = new Companion(null);
    /**
     * One empty set shared by every build() call that finds no elements, backed by
     * BackingMap.getEmpty().
     */
    private static final SetBuilder EMPTY = new SetBuilder(BackingMap.getEmpty());
    private final BackingMap backing;

    public SetBuilder(BackingMap backing) {
        Checks.checkNotNull(backing, "backing");
        this.backing = backing;
    }

    @Override
    public int getSize() {
        return backing.size();
    }

    @Override
    public boolean add(Object o) {
        // A non-negative result from addKey means the element was added.
        return backing.addKey(o) >= 0;
    }

    @Override
    public boolean addAll(Collection elements) {
        Checks.checkNotNull(elements, "elements");
        // The mutability check comes first, so a finished backing map throws before the inherited
        // loop adds any element.
        backing.checkIsMutable();
        return super.addAll(elements);
    }

    /**
     * Calls build() on the backing, then returns this set if it holds elements and otherwise the
     * shared empty instance EMPTY.
     */
    public final Set build() {
        backing.build();
        if (size() > 0) {
            return this;
        }
        return EMPTY;
    }

    @Override
    public void clear() {
        backing.clear();
    }

    @Override
    public boolean contains(Object o) {
        return backing.containsKey(o);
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
    public boolean remove(Object o) {
        // Same convention as add: a non-negative index from removeKey means an element was
        // removed.
        return backing.removeKey(o) >= 0;
    }

    @Override
    public boolean removeAll(Collection elements) {
        Checks.checkNotNull(elements, "elements");
        backing.checkIsMutable();
        return super.removeAll(elements);
    }

    @Override
    public boolean retainAll(Collection elements) {
        Checks.checkNotNull(elements, "elements");
        backing.checkIsMutable();
        return super.retainAll(elements);
    }

    /**
     * Starts with a fresh BackingMap of its own.
     */
    public SetBuilder() {
        this(new BackingMap());
    }

    private static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }
}
