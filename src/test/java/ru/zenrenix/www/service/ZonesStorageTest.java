/*
 * Stores two zones at version 4 and three zone paths at version 6 through one ZonesStorage. It
 * then builds a meter on a fresh ZonesStorage, so the data must come from the stored file. With
 * path group 3 set, the meter must give that group's costs, and a location inside the second
 * square must make it report zone 2.
 */
package ru.zenrenix.www.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import ru.zenrenix.www.misc.TMDriverClasses.MapPoint;
import ru.zenrenix.www.misc.TMDriverClasses.Zone;
import ru.zenrenix.www.misc.TMDriverClasses.ZonePath;

/** The zones and the costs between them, kept in Zones.dat, as the meter asks for them after a restart. */
@RunWith(RobolectricTestRunner.class)
public class ZonesStorageTest {

    @Test
    public void meterFindsTheZoneOfAPointAndTheCostBetweenZones() {
        Application app = RuntimeEnvironment.getApplication();
        ZonesStorage received = new ZonesStorage(app);
        received.setZones(4, new ArrayList<>(Arrays.asList(zone(1, "Центр", 55.0f, 37.0f), zone(2, "Аэропорт", 55.4f, 37.4f))));
        // The path 1→2 exists in group 0 at 300 and in group 3 at 450, so expecting 450 shows the
        // group is applied. The path 2→1 is listed only in group 3, at 500.
        received.setZonePaths(6, new ArrayList<>(Arrays.asList(path(1, 2, 0, 300), path(1, 2, 3, 450), path(2, 1, 3, 500))));

        TaximeterData meter = new TaximeterData(app, new ScriptManager(), new ZonesStorage(app), new CityRanges(app));
        meter.setZonesPathGroupId(3);
        assertEquals(450f, meter.getZonePathCost(1, 2), 0);
        assertEquals(500f, meter.getZonePathCost(2, 1), 0);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(11)); // the meter looks the zone up at most every 10 s
        Location here = new Location("gps");
        // The point (55.5, 37.5) lies inside zone 2's square, 55.4–55.6 by 37.4–37.6, and outside
        // zone 1's square, 55.0–55.2 by 37.0–37.2.
        here.setLatitude(55.5);
        here.setLongitude(37.5);
        meter.updateLocation(null, here);
        assertEquals(2, meter.getZoneId());
        assertEquals("Аэропорт", meter.getZoneName());
    }

    /** A square of 0.2 degrees from its south-west corner. */
    private static Zone zone(int id, String name, float lat, float lon) {
        Zone z = new Zone();
        z.id = id;
        z.name = name;
        // The corners go south-west, north-west, north-east, south-east. For (55.0, 37.0) they are
        // (55.0, 37.0), (55.2, 37.0), (55.2, 37.2) and (55.0, 37.2).
        float[][] corners = {{lat, lon}, {lat + 0.2f, lon}, {lat + 0.2f, lon + 0.2f}, {lat, lon + 0.2f}};
        for (float[] c : corners) {
            MapPoint p = new MapPoint();
            p.lat = c[0];
            p.lon = c[1];
            z.coords.add(p);
        }
        return z;
    }

    private static ZonePath path(int from, int to, int group, float cost) {
        ZonePath zp = new ZonePath();
        zp.fromZone = from;
        zp.toZone = to;
        zp.groupId = group;
        zp.cost = cost;
        return zp;
    }
}
