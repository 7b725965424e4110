/*
 * Loads a tariff file with a city, two zones, the cost of the path between them and a script.
 * While the meter runs, it moves GPS fixes through both zones and then out of the city. After each
 * move it checks the caption and sum, and at the end it checks the zone line on the bill. The
 * script keeps its state in Temp: From is the first zone seen, To is the latest one, and OutKm is
 * the distance driven while InCity is 0. drive spaces the fixes more than 10 s apart on the app's
 * clock, so each one is checked against the city and zones.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.BillAct;
import ru.zenrenix.www.ui.MenuAct;
import ru.zenrenix.www.ui.ParkListAct;
import ru.zenrenix.www.ui.TaximeterAct;

/**
 * Job 26: the city's border (uni 50) and two zones with the cost between them (uni 91/92) feed the
 * tariff. With a city the border trip is "city and country"; the trip goes north along 37.61 from
 * the Старый город zone (55.750) into Заречье (55.755), both in the city, then out of it (55.760),
 * 0.5561 km a leg on the app's earth. The script shows the city and zone (or "За городом") from
 * InCity, CityName and ZoneName, charges 20 a km and 20 more out of the city (InCity, DistDelta),
 * and adds ZonePathCost from the first zone to the last: 100 + 11.12 + 50 = 161.12 in the city,
 * then 100 + 22.25 + 11.12 + 50 = 183.37.
 */
@RunWith(RobolectricTestRunner.class)
public class CityZonesTest {
    /**
     * Each polygon is a list of lat,lon corners. The city spans latitude 55.70 to 55.758 and
     * longitude 37.50 to 37.70. Старый город covers latitude 55.745 to 55.7525 and Заречье 55.7525
     * to 55.758, both over longitude 37.60 to 37.62. So 55.750 falls in the first zone, 55.755 in
     * the second and 55.760 outside the city. The zonepath line gives 50 from zone 1 to zone 2.
     * calc rounds to kopecks with Math.round(x*100)/100. A falsy ZoneId leaves From and To as they
     * were, so the path is still Старый город - Заречье after the car leaves the city. A line with
     * a lone dot ends the file.
     */
    private static final String DATA = "city|1|Звёздный|55.70,37.50;55.70,37.70;55.758,37.70;55.758,37.50\n"
            + "zone|1|Старый город|0|0|0|55.745,37.60;55.745,37.62;55.7525,37.62;55.7525,37.60\n"
            + "zone|2|Заречье|0|0|0|55.7525,37.60;55.7525,37.62;55.758,37.62;55.758,37.60\n"
            + "zonepath|1|1|2|50\n"
            + "tariff|1|Город\n"
            + "function calc() {\n"
            + "    var zone = readI(\"ZoneId\");\n"
            + "    if (zone && !readI(\"Temp\", \"From\")) writeI(\"Temp\", \"From\", zone);\n"
            + "    if (zone) writeI(\"Temp\", \"To\", zone);\n"
            + "    var from = readI(\"Temp\", \"From\"), to = readI(\"Temp\", \"To\");\n"
            + "    var c = {km: readF(\"TripDistance\"), outKm: readF(\"Temp\", \"OutKm\"), zones: readF(\"ZonePathCost\", from + \",\" + to),\n"
            + "        path: readS(\"ZoneName\", from) + \" - \" + readS(\"ZoneName\", to)};\n"
            + "    c.sum = Math.round((100 + (c.km + c.outKm) * 20 + c.zones) * 100) / 100;\n"
            + "    writeF(\"Sum\", c.sum); writeF(\"TotalSum\", c.sum); writeS(\"SumStr\", c.sum.toFixed(2));\n"
            + "    writeS(\"Caption\", readI(\"InCity\") ? readS(\"CityName\") + \", \" + readS(\"ZoneName\") : \"За городом\");\n"
            + "    return c;\n"
            + "}\n"
            + "function ResetCalc() { calc(); }\n"
            + "function StepCalc() {\n"
            + "    if (!readI(\"InCity\")) writeF(\"Temp\", \"OutKm\", readF(\"Temp\", \"OutKm\") + readF(\"DistDelta\"));\n"
            + "    calc();\n"
            + "}\n"
            + "function TermCalc() {\n"
            + "    var c = calc();\n"
            + "    writeS(\"Bill\", \"Code\", \"ZONES\"); writeS(\"Bill\", \"Text\", \"Зоны\");\n"
            + "    writeS(\"Bill\", \"Value\", c.path); writeS(\"Bill\", \"Sum\", c.zones.toFixed(2));\n"
            + "    writeS(\"Bill\", \"Code\", \"TOTAL_SUM\"); writeS(\"Bill\", \"Text\", \"Итого\"); writeS(\"Bill\", \"Sum\", c.sum.toFixed(2));\n"
            + "}\n.\n";

    @Test
    public void cityAndZonesFeedTheTariff() throws Exception {
        AppHost host = Steps.startWithTariff(DATA);
        // The first fix, inside Старый город, is set before the shift starts.
        host.gps(55.750, 37.61, 10); // waiting in Старый город
        Steps.tap(host, R.id.btn_start_shift);
        host.waitFor("on shift", 20000, () -> AppHost.describe(host.top()).contains("[Центр")); // after the cities came
        Steps.menu(host, "Бордюр");
        Steps.tap(host, Steps.text(host, host.waitForScreen(MenuAct.class, 20000), "Город и межгород"));
        Activity meter = host.waitForScreen(TaximeterAct.class, 20000);
        assertNotNull(host.dispatch.await("border start type 0", 20000));
        Steps.tap(host, meter.findViewById(R.id.startAndPauseBtn));
        // Right after start no distance has been driven and the path runs from zone 1 to itself,
        // so only the 100 base shows.
        host.waitFor("meter started", 20000, () -> AppHost.describe(host.top()).contains("[100.00]"));
        drive(host, 55.755); // into Заречье
        // From stays at zone 1 while To becomes zone 2, which brings in the 50 path cost.
        host.waitFor("the zone cost", 20000, () -> AppHost.describe(host.top()).contains("[Звёздный, Заречье] [161.12]"));
        drive(host, 55.760); // out of the city
        // InCity is now 0, so StepCalc also adds this leg's DistDelta to OutKm. The leg is
        // therefore charged twice, and the caption falls back to За городом.
        host.waitFor("out of the city", 20000, () -> AppHost.describe(host.top()).contains("[За городом] [183.37]"));
        Steps.tap(host, meter.findViewById(R.id.startAndPauseBtn));
        host.waitFor("paused", 20000, () -> AppHost.describe(host.top()).contains("[Старт]"));
        Steps.longPress(host, meter.findViewById(R.id.calcBtn));
        Activity bill = host.waitForScreen(BillAct.class, 20000);
        String text = AppHost.describe(bill);
        // TermCalc writes the Зоны line with the first and last zone names and the path cost,
        // followed by the total.
        assertTrue(text, text.contains("[Зоны] [Старый город - Заречье] [50.00] [Итого] [183.37]"));
        Steps.tap(host, bill.findViewById(R.id.goodTermBtn));
        host.waitForScreen(ParkListAct.class, 20000);
        // The close line carries the same 183.37 the bill showed.
        assertNotNull(host.dispatch.await("border close type 0 sum 183.37", 20000));
    }

    /** 10.5 s on the app's clock (it checks the city and zone at most every 10 s), then the next fix north at 36 km/h. */
    private static void drive(AppHost host, double lat) {
        // The wait passes only as the host advances the app's uptime clock.
        long since = SystemClock.uptimeMillis();
        // More than 10500 ms leaves half a second past the app's 10 s check interval.
        host.waitFor("10 s on the road", 30000, () -> SystemClock.uptimeMillis() - since > 10500);
        host.gps(lat, 37.61, 10);
    }
}
