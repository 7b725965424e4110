/*
 * Tests that markets, market tariffs, zones and zone path groups stored through MarketsStorage's
 * setters can be read back after the static field that held them is cleared by reflection. The
 * getters then have to fall back to what the setters saved to files. Each test builds a small
 * object graph, stores it, clears the matching field, then checks the values read back one by one.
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
import ru.zenrenix.www.misc.MarketTariffParam;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TaxiMarketTariffs;

/** The markets and their tariffs come from the server once and must survive a restart of the app. */
@RunWith(RobolectricTestRunner.class)
public class MarketsStorageTest {

    /** A restart: the storage's static lists are gone, only its files remain. */
    private static void restart(String field, Object value) throws Exception {
        // A wrong field name throws NoSuchFieldException, so the test fails instead of silently
        // skipping the restart.
        Field f = MarketsStorage.class.getDeclaredField(field);
        f.setAccessible(true);
        // The target is null because the field is static; setAccessible just above is what lets a
        // private field be written.
        f.set(null, value);
    }

    @Test
    public void marketsSurviveARestart() throws Exception {
        Market m = new Market();
        m.id = 12;
        m.name = "Такси & Ко";
        m.type = 3;
        m.canPutOrdersInQueue = true;
        m.useMarketCallback = true;
        MarketsStorage.setMarkets(new ArrayList<>(Collections.singletonList(m)), 4);

        // An empty list, not null, replaces the markets, yet the lookup below must still find
        // market 12, so an empty in-memory list cannot end the search.
        restart("marketsList", new ArrayList<Market>());

        Market back = MarketsStorage.getMarketById(12);
        assertEquals("Такси & Ко", back.name);
        assertEquals(3, back.type);
        assertTrue(MarketsStorage.isCanPutOrdersInQueueByMarketId(12));
        // useMarketCallback is true, yet isUseCall is expected to be false; the assertion message
        // gives the reading.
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
        // The cast is needed because 0xfe is above the byte range; it yields -2, so the stored
        // exec bytes include a negative value.
        mt.exec = new byte[]{1, 2, (byte) 0xfe};
        mt.cities.add(city);
        TaxiMarketTariffs tmt = new TaxiMarketTariffs();
        tmt.taxiMarketId = 12;
        tmt.marketTariffs.add(mt);
        MarketsStorage.setFullMarketTariffsList(new ArrayList<>(Collections.singletonList(tmt)));

        // Null here, unlike the empty list in the first test, so the read below starts with no
        // tariff list at all.
        restart("fullMarketTariffsList", null);

        // The city is reached through market 12 and tariff 5, so the whole chain from
        // TaxiMarketTariffs through MarketTariff and City down to the points must come back.
        City back = MarketsStorage.getMarketTariff(12, 5).cities.get(0);
        assertEquals(77, back.id);
        assertEquals("Казань", back.name);
        assertEquals(2, back.points.size());
        // A delta of 0 asks for the exact float, so the coordinate must be saved without rounding.
        assertEquals(55.7f, back.points.get(1).lat, 0);
        assertEquals(49.2f, back.points.get(1).lon, 0);
    }

    /**
     * Right after a start nothing has read the files yet: the server's zones are stored, and an order's tariff params are
     * read, also those after an empty one.
     */
    @Test
    public void zonesAndTariffParamsBeforeAnyRead() throws Exception {
        MarketTariffParam luggage = new MarketTariffParam();
        luggage.сode = "Luggage";
        luggage.descr = "Багаж";
        luggage.type = MarketsStorage.MarketTariffParamType.Integer.getNumber();
        luggage.defaultValue = "0";
        MarketTariff mt = new MarketTariff();
        mt.id = 5;
        mt.exec = new byte[]{1};
        mt.tariffParams.add(luggage);
        TaxiMarketTariffs tmt = new TaxiMarketTariffs();
        tmt.taxiMarketId = 12;
        tmt.marketTariffs.add(mt);
        // All three fields are nulled before any write, the state right after a start when no file
        // has been read.
        restart("fullMarketTariffsList", null);
        restart("marketZonesList", null);
        restart("marketZonesPathsGroupsList", null);
        MarketsStorage.setFullMarketTariffsList(new ArrayList<>(Collections.singletonList(tmt)));
        // The tariff was written just above and is now dropped from memory, so the parse must find
        // it in the file.
        restart("fullMarketTariffsList", null);
        // The first Param, Note, has an empty Value and no matching param in tariff 5. The parse
        // must go past it to Luggage, so index 0, the only param, ends up with "2".
        MarketTariff parsed = MarketsStorage.parseMarketTariffParamsValues(12, 5, "<Params><Param><Code>Note</Code><Value></Value></Param><Param><Code>Luggage</Code><Value>2</Value></Param></Params>");
        assertEquals("2", parsed.tariffParams.get(0).value);

        MarketsStorage.MarketZones zones = new MarketsStorage.MarketZones();
        zones.taxiMarketId = 12;
        // The setter runs while the field is still null from the restart above.
        MarketsStorage.setMarketZonesList(new ArrayList<>(Collections.singletonList(zones)));
        MarketsStorage.MarketZonesPathsGroups groups = new MarketsStorage.MarketZonesPathsGroups();
        groups.taxiMarketId = 12;
        MarketsStorage.setMarketZonesPathsGroupsList(new ArrayList<>(Collections.singletonList(groups)));
        restart("marketZonesList", null);
        restart("marketZonesPathsGroupsList", null);
        // Each getter has to return the list saved before its field was cleared.
        assertEquals(12, MarketsStorage.getMarketZonesList().get(0).taxiMarketId);
        assertEquals(12, MarketsStorage.getMarketZonesPathsGroupsList().get(0).taxiMarketId);
    }

    private static TMDriverClasses.MapPoint point(float lat, float lon) {
        TMDriverClasses.MapPoint p = new TMDriverClasses.MapPoint();
        p.lat = lat;
        p.lon = lon;
        return p;
    }
}
