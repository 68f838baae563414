/*
 * Copies a collection into a new list sorted in reverse natural order, leaving the input
 * unchanged; for example, [2, 9, 5] gives [9, 5, 2].
 */
package app.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class CollectionUtils {

    public static List sortedDescending(Collection items) {
        List sorted = new ArrayList(items);
        Collections.sort(sorted, Collections.reverseOrder());
        return sorted;
    }
}
