package ru.zenrenix.www.Storage.OrderFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.www.misc.Enums;

/** The driver's filter collections are saved to the app's files and load back (after a restart). */
@RunWith(RobolectricTestRunner.class)
public class OrderFilterStorageTest {
    @Test
    public void savedCollectionLoadsBack() {
        int parks = OrderFiltersEnum.SourceParks.getNumber();
        OrderFilterStorage.setAllowedOrderFilters(new OrderFilter[]{new OrderFilter(parks, true)});
        FiltersCollection mine = OrderFilterStorage.getOrderFilterCollection(OrderFilterStorage.addOrderFiltersCollection());
        mine.setName("Near & \"far\"");
        mine.setUserType();
        mine.getOrderFilter(parks).setValues(new ArrayList<>(List.of("1", "2")));
        OrderFilterStorage.save();
        mine.setName("changed, not saved");

        OrderFilterStorage.load();
        FiltersCollection loaded = OrderFilterStorage.getOrderFilterCollection(OrderFilterStorage.getOrderFiltersCollectionsCount() - 1);
        assertEquals("Near & \"far\"", loaded.getName());
        assertEquals(Enums.CollectionType.User.getNumber(), loaded.systemType);
        assertTrue(loaded.getOrderFilter(parks).use);
        assertEquals(List.of("1", "2"), loaded.getOrderFilter(parks).values);
    }
}
