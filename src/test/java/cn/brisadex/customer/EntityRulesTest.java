/*
 * Checks OrderTime's mapping from slot to clock time and shows that its ordering, equality and
 * hash depend on the slot alone. Slots 17 through 46 map to half hours: the hour is slot / 2, and
 * odd slots add thirty minutes. Slots outside that range, and an OrderTime built with no
 * arguments, give an empty time.
 */
package cn.brisadex.customer;

import static org.junit.Assert.assertEquals;

import cn.brisadex.customer.entity.OrderTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of OrderTime (slots, order, equality). */
@RunWith(RobolectricTestRunner.class)
public class EntityRulesTest {

    @Test
    public void orderTimeMapsSlotsToHalfHoursAndComparesBySlotOnly() {
        for (int slot = 17; slot <= 46; slot++) {
            OrderTime t = new OrderTime(slot, "2030-01-01", slot, 0, false);
            // Slot 17 gives 8:30 and slot 46 gives 23:00; the hour has no leading zero.
            assertEquals("slot " + slot, (slot / 2) + ":" + (slot % 2 == 0 ? "00" : "30"), t.getTime());
        }
        assertEquals("", new OrderTime(1, "2030-01-01", 16, 0, false).getTime());
        assertEquals("", new OrderTime(1, "2030-01-01", 47, 0, false).getTime());
        assertEquals("", new OrderTime().getTime());

        OrderTime a = new OrderTime(1, "2030-01-02", 30, 0, false);
        OrderTime b = new OrderTime(2, "2030-01-01", 19, 1, true);
        OrderTime c = new OrderTime(3, "2030-01-03", 30, 1, true);
        List<OrderTime> list = new ArrayList<OrderTime>(Arrays.asList(a, b, new OrderTime(4, "2030-01-01", 46, 0, false)));
        // The sort follows the slot alone, so the dates and ids in the other arguments don't
        // change the order 19, 30, 46.
        Collections.sort(list);
        assertEquals(Arrays.asList(19, 30, 46), Arrays.asList(list.get(0).getSlot(), list.get(1).getSlot(), list.get(2).getSlot()));
        assertEquals(0, a.compareTo(c));
        // Equality and hash are the slot's alone: another date or id with the same slot is the same.
        assertEquals(a, c);
        assertEquals(a.hashCode(), c.hashCode());
        // a and c count as one element, so three objects give a set of two.
        assertEquals(2, new HashSet<OrderTime>(Arrays.asList(a, b, c)).size());
    }
}
