package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.www.jobs.Steps.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.tmnavigator.overlays.MyOsmOverlay;
import ru.zenrenix.tmnavigator.ui.MapActivity;
import ru.zenrenix.tmnavigator.ui.RouteInfoActivity;
import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.OrderViewAct;

/** Jobs 22 and 19/24: the order card's route button opens the built-in map with the order's points; the full route from the driver's position comes from the routing service. */
@RunWith(RobolectricTestRunner.class)
public class MapRouteTest {
    @Test
    public void mapShowsTheOrdersRoute() throws Exception {
        AppHost host = start();
        String order = host.dispatch.command("order 1|Тверская улица, 7|Комсомольская площадь, 3|300|15|Анна|+79001112233||C|0|1|0|55.7575,37.6130;55.7765,37.6550");
        host.dispatch.command("offer 1001 " + order.split(" ")[1]);
        host.waitForScreen(OrderViewAct.class, WAIT).findViewById(R.id.routeButton).performClick();
        host.pump();
        MapActivity map = host.waitForScreen(MapActivity.class, WAIT);
        host.gps(55.7600, 37.6100, 0);
        host.run(500);
        button(map.findViewById(R.id.map), R.drawable.r_route).performClick();
        host.pump();
        host.waitForScreen(RouteInfoActivity.class, WAIT).findViewById(R.id.route_full).performClick();
        host.pump();
        MapView mapView = (MapView) find(map.findViewById(R.id.map), MapView.class);
        assertEquals(2, ((MyOsmOverlay) mapView.getOverlays().get(1)).size());
        PathOverlay path = (PathOverlay) mapView.getOverlays().get(0);
        host.waitFor("the route drawn", WAIT, () -> path.getNumberOfPoints() == 3);
        assertTrue(host.web.requests().stream().anyMatch(r -> r.contains("/directions/v2/route")
                && r.contains("from=55.76,37.61") && r.contains("to=55.7765")));
    }

    /** The map's button showing the drawable. */
    private static View button(View view, int drawable) {
        if (view instanceof ImageButton && shadowOf(((ImageButton) view).getDrawable()).getCreatedFromResId() == drawable) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), drawable);
            if (found != null) return found;
        }
        return null;
    }
}
