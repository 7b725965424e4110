/*
 * Checks two things about the static distribution-collection storage: what save writes comes back
 * through setAllowedArray, and how the current index moves when a collection is removed. Both
 * tests drive the storage's shared static state in a fixed order: set the allowed parameters, add
 * a collection, then change it.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.zenrenix.www.misc.DistribOrdersParamsMisc.DistribCollection;
import ru.zenrenix.www.misc.DistribOrdersParamsMisc.DistribOrdersParam;
import ru.zenrenix.www.misc.Enums;

/** The driver's distribution collections are saved to the app's files and load back (after a restart). */
@RunWith(RobolectricTestRunner.class)
public class DistribOrdersParamsStorageTest {
    @Test
    public void savedCollectionLoadsBack() {
        // One allowed parameter of the SourceParks type is enough to give the new collection a
        // parks entry to fill in.
        DistribOrdersParam parks = new DistribOrdersParam();
        parks.type = DistribOrdersParamsStorage.DistribOrdersParamsEnum.SourceParks.getNumber();
        parks.use = true;
        // Setting the allowed array comes first, because the collection added next is then looked
        // up by parks.type.
        DistribOrdersParamsStorage.setAllowedArray(new DistribOrdersParam[]{parks});
        // The returned index addresses the new collection in the list returned by
        // getDistribOrdersParamsCollections. The same index finds it again after the reload.
        int index = DistribOrdersParamsStorage.addDistribOrdersParamsCollection();
        DistribCollection mine = DistribOrdersParamsStorage.getDistribOrdersParamsCollections().get(index);
        mine.setName("Near");
        mine.systemType = Enums.CollectionType.User.getNumber();
        mine.getDistribOrdersParams(parks.type).use = true;
        mine.getDistribOrdersParams(parks.type).values.add("1");
        DistribOrdersParamsStorage.save();
        // The rename after save must not come back on reload, which shows the loaded collection is
        // read from the file and not from the object in memory.
        mine.setName("changed, not saved");

        DistribOrdersParamsStorage.setAllowedArray(new DistribOrdersParam[]{parks}); // loads, as at each login
        DistribCollection loaded = DistribOrdersParamsStorage.getDistribOrdersParamsCollections().get(index);
        assertEquals("Near", loaded.getName());
        assertEquals(Enums.CollectionType.User.getNumber(), loaded.systemType);
        assertTrue(loaded.getDistribOrdersParams(parks.type).use);
        assertEquals(List.of("1"), loaded.getDistribOrdersParams(parks.type).values);
    }

    /** Removing the current collection, the last one, makes the system distribution current; one added later is not. */
    @Test
    public void removingTheCurrentLastCollectionLeavesTheSystemOne() {
        // An empty allowed array keeps this test free of any parameters. It also reloads whatever
        // the other test saved.
        DistribOrdersParamsStorage.setAllowedArray(new DistribOrdersParam[0]);
        int index = DistribOrdersParamsStorage.addDistribOrdersParamsCollection();
        DistribOrdersParamsStorage.setCurrentIndex(index);
        // The removed collection is both the current one and the last one.
        DistribOrdersParamsStorage.removeDistribOrdersCollection(index);
        DistribOrdersParamsStorage.addDistribOrdersParamsCollection();
        // The new collection added after the remove must not become current, so the index is still
        // the one the remove left behind.
        assertEquals(1, DistribOrdersParamsStorage.getCurrentIndex());
    }
}
