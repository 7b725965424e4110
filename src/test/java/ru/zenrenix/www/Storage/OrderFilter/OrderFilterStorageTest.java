/*
 * Saves the driver's own filter collections, clears them by reflection, and loads them again
 * through setAllowedOrderFilters, as a login does. It also checks that the current collection
 * follows an index shift when an earlier collection is removed.
 */
package ru.zenrenix.www.Storage.OrderFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/** The driver's own filter collections: kept over a restart, and the chosen one stays chosen. */
@RunWith(RobolectricTestRunner.class)
public class OrderFilterStorageTest {

    @Test
    public void userCollectionWithValuesSurvivesARestart() throws Exception {
        // The index returned here finds the same collection again after the reload.
        int index = OrderFilterStorage.addOrderFiltersCollection();
        FiltersCollection collection = OrderFilterStorage.getOrderFilterCollection(index);
        collection.setName("Центр & вокзал");
        // Nothing here sets use on the parks filter, so the later check that use is true depends
        // on how the storage builds or fills this filter.
        collection.getOrderFilter(OrderFiltersEnum.SourceParks.getNumber()).setValues(new ArrayList<>(Arrays.asList("3", "7")));
        OrderFilterStorage.save();

        // A restart: the collections in memory are gone; the login hands over the allowed filters, which loads them.
        Field f = OrderFilterStorage.class.getDeclaredField("orderFiltersCollections");
        f.setAccessible(true);
        // The collections in memory are replaced with an empty list, so only the saved file can
        // bring them back.
        f.set(null, new ArrayList<FiltersCollection>());
        // The allowed parks filter has use set to false, yet the loaded collection's filter must
        // keep its own true value.
        OrderFilterStorage.setAllowedOrderFilters(new OrderFilter[]{new OrderFilter(OrderFiltersEnum.SourceParks.getNumber(), false)});

        FiltersCollection back = OrderFilterStorage.getOrderFilterCollection(index);
        assertEquals("Центр & вокзал", back.getName());
        OrderFilter parks = back.getOrderFilter(OrderFiltersEnum.SourceParks.getNumber());
        assertTrue(parks.use);
        assertEquals(Arrays.asList("3", "7"), parks.values);
    }

    @Test
    public void removingAnEarlierCollectionKeepsTheCurrentOne() {
        int first = OrderFilterStorage.addOrderFiltersCollection();
        OrderFilterStorage.getOrderFilterCollection(first).setName("Аэропорт");
        int second = OrderFilterStorage.addOrderFiltersCollection();
        OrderFilterStorage.getOrderFilterCollection(second).setName("Вокзал");
        // The second collection is made current before the first one is removed.
        OrderFilterStorage.setCurrentIndex(second);

        // Removing an earlier collection shifts the later ones down by one, so the current index
        // must move with them.
        OrderFilterStorage.removeOrderFiltersCollection(first);

        // The check goes by name, because the index of "Вокзал" has changed.
        assertEquals("Вокзал", OrderFilterStorage.getCurrentOrderFilter().getName());
    }
}
