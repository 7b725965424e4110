/*
 * Creates a two-point order through the dispatch server, offers it to driver 1001 and opens its
 * route on the built-in map. After giving a GPS fix and asking for the full route, it checks the
 * markers, the drawn path and the routing request. It then switches the map type in the
 * preferences and checks that the tiles drawn and fetched follow the change. drawn inspects what
 * the tile layer draws at one pixel, and button finds the map's controls by their image.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.www.jobs.Steps.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.httpstub.WebServices;
import ru.zenrenix.tmnavigator.overlays.MyOsmOverlay;
import ru.zenrenix.tmnavigator.ui.MapActivity;
import ru.zenrenix.tmnavigator.ui.PreferencesActivity;
import ru.zenrenix.tmnavigator.ui.RouteInfoActivity;
import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.OrderViewAct;

/** Jobs 22 and 19/24: the order card's route button opens the built-in map with the order's points; the full route from the driver's position comes from the routing service; the tiles from the settings' map type. */
@RunWith(RobolectricTestRunner.class)
public class MapRouteTest {
    @Test
    public void mapShowsTheOrdersRoute() throws Exception {
        AppHost host = start();
        // The reply's second word is the new order's id, which the offer uses. The last field
        // lists the order's two points as lat,lon pairs separated by a semicolon.
        String order = host.dispatch.command("order 1|Тверская улица, 7|Комсомольская площадь, 3|300|15|Анна|+79001112233||C|0|1|0|55.7575,37.6130;55.7765,37.6550");
        host.dispatch.command("offer 1001 " + order.split(" ")[1]);
        host.waitForScreen(OrderViewAct.class, WAIT).findViewById(R.id.routeButton).performClick();
        // Runs the queued work so the click's start of the map activity happens before the wait.
        host.pump();
        MapActivity map = host.waitForScreen(MapActivity.class, WAIT);
        host.gps(55.7600, 37.6100, 0);
        // Gives the app time to take the fix, so the full route starts from it.
        host.run(500);
        button(map.findViewById(R.id.map), R.drawable.r_route).performClick();
        host.pump();
        host.waitForScreen(RouteInfoActivity.class, WAIT).findViewById(R.id.route_full).performClick();
        host.pump();
        MapView mapView = (MapView) find(map.findViewById(R.id.map), MapView.class);
        // Overlay 1 holds one marker per order point, hence 2; overlay 0 is the path.
        assertEquals(2, ((MyOsmOverlay) mapView.getOverlays().get(1)).size());
        PathOverlay path = (PathOverlay) mapView.getOverlays().get(0);
        // The path is filled in from the routing service's answer after the click, hence a wait
        // rather than an assertion.
        host.waitFor("the route drawn", WAIT, () -> path.getNumberOfPoints() == 3);
        // The from point is the fix 55.7600,37.6100 written without trailing zeros; the to point
        // begins with the order's last latitude.
        assertTrue(host.web.requests().stream().anyMatch(r -> r.contains("/directions/v2/route")
                && r.contains("from=55.76,37.61") && r.contains("to=55.7765")));
        // The tiles come from the server of the settings' map type: the default, then CycleMap chosen from the map's menu.
        host.waitFor("Mapnik tiles drawn", WAIT, () -> drawn(mapView, TileSourceFactory.MAPNIK));
        button(map.findViewById(R.id.map), R.drawable.r_menu).performClick();
        host.pump();
        ((ListPreference) host.waitForScreen(PreferencesActivity.class, WAIT).findPreference("mapType")).setValue("CycleMap");
        host.top().onBackPressed();
        // Back from the preferences returns to the map, which must pick up the new map type before
        // tiles are checked.
        host.pump();
        host.waitFor("CycleMap tiles drawn", WAIT, () -> drawn(mapView, TileSourceFactory.CYCLEMAP));
        // The cycle map's tiles are requested under the web service's /cycle/ path.
        assertTrue(host.web.requests().stream().anyMatch(r -> r.startsWith("GET /cycle/")));
    }

    /**
     * Whether the map's tile layer draws, at the order's start, a tile of the source's colour at the tile
     * stand-in (Robolectric's bitmap drawables draw with drawBitmap(bitmap, left, top, paint)).
     */
    private static boolean drawn(MapView mapView, OnlineTileSourceBase source) {
        // The web service gives every tile of a source's address one colour, so the colour of tile
        // 0/0/0 identifies the source for any tile.
        int colour = WebServices.tileColor(source.getTileURLString(new MapTile(0, 0, 0)));
        // Converts the order's first point to map pixels at the current zoom. The 1×1 rectangle
        // built from it below limits drawing to the tile that covers this point.
        Point at = TileSystem.LatLongToPixelXY(55.7575, 37.6130, mapView.getZoomLevel(), null);
        // A one-element array, because the anonymous Canvas cannot assign to a local variable.
        boolean[] found = {false};
        mapView.getOverlayManager().getTilesOverlay().drawTiles(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                // Only the top-left pixel is tested, masked to its RGB bits so that alpha is
                // ignored; any matching tile sets the flag, and none clears it.
                found[0] |= (bitmap.getPixel(0, 0) & 0xffffff) == colour;
            }
        }, mapView.getZoomLevel(), TileSystem.getTileSize(), new Rect(at.x, at.y, at.x + 1, at.y + 1));
        return found[0];
    }

    /** The map's button showing the drawable. */
    private static View button(View view, int drawable) {
        // Depth-first search. A matching ImageButton returns itself, and a ViewGroup searches its
        // children in order. Anything else yields null, so the first match in layout order wins.
        if (view instanceof ImageButton && shadowOf(((ImageButton) view).getDrawable()).getCreatedFromResId() == drawable) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), drawable);
            if (found != null) return found;
        }
        return null;
    }
}
