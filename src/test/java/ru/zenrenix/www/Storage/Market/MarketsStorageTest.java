/*
 * Writes markets and market tariffs through MarketsStorage, clears the static list by reflection,
 * and reads them back. This proves the data comes from the storage's files and not from memory.
 * The getters reload once their list is empty or null.
 */
package ru.zenrenix.www.Storage.Market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.MarketTariff;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TaxiMarketTariffs;

/** The markets and their tariffs come from the server once and must survive a restart of the app. */
@RunWith(RobolectricTestRunner.class)
public class MarketsStorageTest {

    /** A restart: the storage's static lists are gone, only its files remain. */
    private static void restart(String field, Object value) throws Exception {
        // The fields are static, so null is passed as the owner object.
        Field f = MarketsStorage.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void marketsSurviveARestart() throws Exception {
        Market m = new Market();
        m.id = 12;
        // The name mixes Cyrillic and "&", so the round trip has to keep both unchanged.
        m.name = "Такси & Ко";
        m.type = 3;
        m.canPutOrdersInQueue = true;
        m.useMarketCallback = true;
        // setMarkets stores the list and saves it. What the second argument, 4, means is not
        // covered here.
        MarketsStorage.setMarkets(new ArrayList<>(Collections.singletonList(m)), 4);

        // With the list emptied, the lookup below has to read the saved file.
        restart("marketsList", new ArrayList<Market>());

        Market back = MarketsStorage.getMarketById(12);
        assertEquals("Такси & Ко", back.name);
        assertEquals(3, back.type);
        assertTrue(MarketsStorage.isCanPutOrdersInQueueByMarketId(12));
        // useMarketCallback was set to true, so isUseCall gives false for this market.
        assertFalse("the market calls back, not the driver", MarketsStorage.isUseCall(12));
    }

    @Test
    public void marketTariffWithACitySurvivesARestart() throws Exception {
        City city = new City();
        city.id = 77;
        city.name = "Казань";
        city.points.add(point(55.8f, 49.1f));
        city.points.add(point(55.7f, 49.2f));
        MarketTariff mt = new MarketTariff();
        mt.id = 5;
        mt.name = "Эконом";
        mt.exec = new byte[]{1, 2, (byte) 0xfe};
        mt.cities.add(city);
        TaxiMarketTariffs tmt = new TaxiMarketTariffs();
        tmt.taxiMarketId = 12;
        tmt.marketTariffs.add(mt);
        // Loading first means the set call below replaces an already loaded list.
        MarketsStorage.getMarketTariffs(); // loaded at start
        MarketsStorage.setFullMarketTariffsList(new ArrayList<>(Collections.singletonList(tmt)));

        // The tariff list is cleared to null, the state before its first load, while the markets
        // list above was set to an empty list.
        restart("fullMarketTariffsList", null);

        // The lookup is by market id 12 and tariff id 5. The city has to come back nested inside
        // that tariff.
        City back = MarketsStorage.getMarketTariff(12, 5).cities.get(0);
        assertEquals(77, back.id);
        assertEquals("Казань", back.name);
        assertEquals(2, back.points.size());
        // A delta of 0 requires the floats to come back bit for bit, for example exactly 55.7f.
        assertEquals(55.7f, back.points.get(1).lat, 0);
        assertEquals(49.2f, back.points.get(1).lon, 0);
    }

    private static TMDriverClasses.MapPoint point(float lat, float lon) {
        TMDriverClasses.MapPoint p = new TMDriverClasses.MapPoint();
        p.lat = lat;
        p.lon = lon;
        return p;
    }
}
