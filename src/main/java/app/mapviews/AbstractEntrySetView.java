/*
 * Entry-set base whose final contains and remove return false for anything that is not a
 * Map.Entry, and pass entries to the backing hooks that subclasses supply.
 */
package app.mapviews;

import java.util.Map;

import app.collections.BaseMutableSet;

public abstract class AbstractEntrySetView extends BaseMutableSet {
    public abstract boolean backingContains(Map.Entry entry);
    public abstract boolean backingRemove(Map.Entry entry);

    public final boolean containsEntry(Map.Entry element) {
        return backingContains(element);
    }

    @Override
    public final boolean contains(Object o) {
        if (!(o instanceof Map.Entry)) return false;
        return containsEntry((Map.Entry) o);
    }

    @Override
    public final boolean remove(Object o) {
        if (!(o instanceof Map.Entry)) return false;
        return backingRemove((Map.Entry) o);
    }
}
