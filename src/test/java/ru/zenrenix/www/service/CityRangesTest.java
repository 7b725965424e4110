/*
 * Saves one city through one CityRanges at version 9: id 31, a name with quotes, and three points.
 * It then builds a second CityRanges on the same application. The version, id, name, point count
 * and the middle point's coordinates must all come back.
 */
package ru.zenrenix.www.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.TMDriverClasses;

/** The city ranges the server sent survive a restart (TMService.init makes a new CityRanges). */
@RunWith(RobolectricTestRunner.class)
public class CityRangesTest {
    @Test
    public void cityWithItsPointsSurvivesARestart() {
        Application app = RuntimeEnvironment.getApplication();
        City city = new City();
        city.id = 31;
        // The quotes in the name check that the stored form keeps them through escaping.
        city.name = "Уфа \"Центр\"";
        for (float[] p : new float[][]{{54.7f, 55.9f}, {54.8f, 56.1f}, {54.6f, 56.0f}}) {
            TMDriverClasses.MapPoint mp = new TMDriverClasses.MapPoint();
            mp.lat = p[0];
            mp.lon = p[1];
            city.points.add(mp);
        }
        ArrayList<City> cities = new ArrayList<>();
        cities.add(city);
        new CityRanges(app).setCityRanges(cities, 9);

        CityRanges restarted = new CityRanges(app);

        assertEquals(9, restarted.getVersion());
        City back = restarted.getCityRanges().get(0);
        assertEquals(31, back.id);
        assertEquals("Уфа \"Центр\"", back.name);
        assertEquals(3, back.points.size());
        // With delta 0, the float coordinates must come back exactly. Checking the middle point
        // also shows that point order is kept.
        assertEquals(54.8f, back.points.get(1).lat, 0);
        assertEquals(56.1f, back.points.get(1).lon, 0);
    }
}
