/*
 * Tests the NaturalOrder and ReverseOrder singletons: sorting with each gives ascending and
 * descending order, `reversed()` returns the other's instance rather than a new comparator, and a
 * null argument in either position throws NullPointerException.
 */
package app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class OrderTest {

    @Test
    public void sortsBothWaysAndRejectsNulls() {
        List items = new ArrayList(List.of(2, 3, 1));
        items.sort(NaturalOrder.INSTANCE);
        assertEquals(List.of(1, 2, 3), items);
        items.sort(ReverseOrder.INSTANCE);
        assertEquals(List.of(3, 2, 1), items);

        assertSame(ReverseOrder.INSTANCE, NaturalOrder.INSTANCE.reversed());
        assertSame(NaturalOrder.INSTANCE, ReverseOrder.INSTANCE.reversed());

        assertThrows(NullPointerException.class, () -> NaturalOrder.INSTANCE.compare(null, 1));
        assertThrows(NullPointerException.class, () -> ReverseOrder.INSTANCE.compare(1, null));
    }
}
