/*
 * Turns on route export to a folder before start, then creates and offers an order with two
 * points. It waits until exactly one file in that folder holds the second waypoint line and checks
 * the header and both waypoints.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertTrue;
import static ru.zenrenix.www.jobs.Steps.*;

import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.ui.OrderViewAct;

/** Job 22: with the Navitel export on, an order's route is written as a route file for the outside navigator. */
@RunWith(RobolectricTestRunner.class)
public class RouteExportTest {
    @Test
    public void orderRouteIsExported() throws Exception {
        // The folder is under external storage and is handed to the app through the export path
        // setting.
        File dir = new File(Environment.getExternalStorageDirectory(), "Navitel/Routes");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("useExportNavitel", true).putString("exportNavitelFile", dir.getPath()).commit();
        AppHost host = start();
        // The reply's second word is the new order's id. Its two points become waypoints 1 and 2.
        String order = host.dispatch.command("order 1|Тверская улица, 7|Комсомольская площадь, 3|300|15|Анна|+79001112233||C|0|1|0|55.7575,37.6130;55.7765,37.6550");
        host.dispatch.command("offer 1001 " + order.split(" ")[1]);
        host.waitForScreen(OrderViewAct.class, WAIT);
        // Waiting for the second waypoint ensures the file is complete before it is read.
        host.waitFor("the route file", WAIT, () -> text(dir).contains("W,0,2,2,"));
        String route = text(dir);
        // Street names appear transliterated to Latin, with the comma before the house number
        // turned into a semicolon, since commas separate the fields.
        assertTrue(route, route.startsWith("OziExplorer Route File Version 1.0\r\n")
                && route.contains("W,0,1,1,Tverskaya ulitsa; 7,55.757") && route.contains("W,0,2,2,Komsomol'skaya ploschad'; 3,55.776"));
    }

    private static String text(File dir) {
        File[] files = dir.listFiles();
        try {
            // Returns empty unless the folder holds exactly one file, so polling goes on until a
            // single route file exists. The file is decoded as cp1251, and an IOException also
            // yields empty.
            return files == null || files.length != 1 ? "" : new String(Files.readAllBytes(files[0].toPath()), Charset.forName("cp1251"));
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
