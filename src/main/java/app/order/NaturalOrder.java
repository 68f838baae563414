/*
 * Singleton comparator that orders Comparable values ascending, after passing both arguments to
 * Checks.checkNotNull. reversed returns the ReverseOrder singleton, whose reversed returns this
 * instance again.
 */
package app.order;

import java.util.Comparator;

import checks.Checks;

final class NaturalOrder implements Comparator {
    public static final NaturalOrder INSTANCE = new NaturalOrder();

    private NaturalOrder() {

    }

    public int compareAscending(Comparable a, Comparable b) {
        Checks.checkNotNull(a, "a");
        Checks.checkNotNull(b, "b");
        return a.compareTo(b);
    }

    @Override
    public int compare(Object first, Object second) {
        return compareAscending((Comparable)first, (Comparable)second);
    }

    @Override
    public final Comparator reversed() {
        return ReverseOrder.INSTANCE;
    }
}
