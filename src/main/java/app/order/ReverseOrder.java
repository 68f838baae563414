/*
 * Singleton comparator that orders Comparable values descending by calling b.compareTo(a). For
 * example, comparing 1 with 2 gives a positive result, so 2 sorts first. reversed returns
 * NaturalOrder.INSTANCE.
 */
package app.order;

import java.util.Comparator;

import checks.Checks;

final class ReverseOrder implements Comparator {
    public static final ReverseOrder INSTANCE = new ReverseOrder();

    private ReverseOrder() {

    }

    public int compareDescending(Comparable a, Comparable b) {
        Checks.checkNotNull(a, "a");
        Checks.checkNotNull(b, "b");
        return b.compareTo(a);
    }

    @Override
    public int compare(Object first, Object second) {
        return compareDescending((Comparable)first, (Comparable)second);
    }

    @Override
    public final Comparator reversed() {
        return NaturalOrder.INSTANCE;
    }
}
