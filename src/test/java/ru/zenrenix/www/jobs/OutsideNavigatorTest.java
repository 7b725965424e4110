/*
 * Registers an activity for the navigator's package and stores the route-app choice. It then
 * starts the app and creates and offers an order with two points. Finally it presses the card's
 * route button and checks the intent that leaves the app: its action and the destination
 * coordinates taken from the order's first point.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.www.jobs.Steps.*;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.OrderViewAct;

/** Job 22: with Yandex.Navigator chosen in the settings, the order card's route button hands the order's point to it. */
@RunWith(RobolectricTestRunner.class)
public class OutsideNavigatorTest {
    @Test
    public void routeGoesToYandexNavigator() throws Exception {
        ResolveInfo navigator = new ResolveInfo();
        navigator.activityInfo = new ActivityInfo();
        navigator.activityInfo.packageName = "ru.yandex.yandexnavi";
        navigator.activityInfo.name = "ru.yandex.yandexnavi.core.NavigatorActivity";
        // A resolve entry for intents aimed at that package means a query for it finds an
        // activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent().setPackage("ru.yandex.yandexnavi"), navigator);
        // The choice is committed before start, so the app reads it from its first launch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("routeApp", "4").commit();
        AppHost host = start();
        // The reply's second space-separated word is the new order's id, which the offer reuses.
        // The last field lists the points, the first at 55.7575,37.6130.
        String order = host.dispatch.command("order 1|Тверская улица, 7|Комсомольская площадь, 3|300|15|Анна|+79001112233||C|0|1|0|55.7575,37.6130;55.7765,37.6550");
        host.dispatch.command("offer 1001 " + order.split(" ")[1]);
        host.waitForScreen(OrderViewAct.class, WAIT).findViewById(R.id.routeButton).performClick();
        // host.outside collects intents sent out of the app. The navigator's is the first one.
        host.waitFor("the navigator", WAIT, () -> !host.outside.isEmpty());
        Intent route = host.outside.get(0);
        assertEquals("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP", route.getAction());
        // Only prefixes are compared, so any trailing digits pass. 55.757 and 37.61 belong to the
        // first point.
        assertTrue(route.getStringExtra("lat_to"), route.getStringExtra("lat_to").startsWith("55.757"));
        assertTrue(route.getStringExtra("lon_to"), route.getStringExtra("lon_to").startsWith("37.61"));
    }
}
