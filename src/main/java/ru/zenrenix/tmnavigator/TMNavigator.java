/*
 * Embeds an osmdroid map and a vertical column of image buttons into the host RelativeLayout, and
 * drives both for the owning Activity. The constructor restores the saved zoom and centre from
 * NavDB and stacks the path, marker and optional position overlays. setRoute and showRoutePath
 * redraw those overlays. The host must forward onResume, onPause and onActivityResult: onResume
 * picks tiles and starts location updates, onPause stops them and saves the view, and
 * onActivityResult turns the route and point screens' choices into routing requests or camera
 * moves. The route list is shared by the buttons, the routing and the result handling.
 */
package ru.zenrenix.tmnavigator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import ru.zenrenix.tmnavigator.misc.NavDB;
import ru.zenrenix.tmnavigator.overlays.MyOsmOverlay;
import ru.zenrenix.tmnavigator.overlays.ResourceProxyImpl;
import ru.zenrenix.tmnavigator.ui.PointInfoActivity;
import ru.zenrenix.tmnavigator.ui.PreferencesActivity;
import ru.zenrenix.tmnavigator.ui.RouteInfoActivity;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.IOsmMapListener;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.utils.ApiWrapper;
import ru.zenrenix.www.utils.Utils;

/**
 * Built-in map: an osmdroid map (tiles from the tile server the settings name) in the host layout
 * with the route's points, the route path, the driver's position and a column of buttons.
 */
public class TMNavigator {
	/**
	 * Request codes that let onActivityResult tell the two screens' answers apart; results are
	 * handled only if the host activity forwards them.
	 */
	private static final int REQUEST_ROUTE_INFO = 101;
	private static final int REQUEST_POINT_INFO = 102;

	private final Activity activity;
	private final MapView mapView;
	private final MyOsmOverlay itemsOverlay;
	private final PathOverlay pathOverlay;
	private final MyLocationNewOverlay myLocationOverlay;
	private final NavDB navDB;
	private final LinearLayout buttons;
	/**
	 * Points currently shown as markers. setRoute replaces the reference and clearItems resets it
	 * to a new empty list, so it is never null.
	 */
	private ArrayList<RoutePoint> route = new ArrayList<RoutePoint>();

	public TMNavigator(RelativeLayout host, Activity act, IOsmMapListener mapListener) {
		activity = act;
		navDB = new NavDB(act);
		ResourceProxyImpl resourceProxy = new ResourceProxyImpl(act);

		// 256 is the tile size in pixels, the same size given to the custom XYTileSource in
		// onResume.
		mapView = new MapView(act, 256, resourceProxy);
		mapView.setMultiTouchControls(true);
		mapView.getController().setZoom(navDB.getDefZoom());
		mapView.getController().setCenter(navDB.getGeoPoint());

		pathOverlay = new PathOverlay(Color.BLUE, act);
		pathOverlay.getPaint().setStrokeWidth(6);
		itemsOverlay = new MyOsmOverlay(new ArrayList<OverlayItem>(), act.getResources().getDrawable(R.drawable.arrow_p),
				resourceProxy, mapListener);
		// The driver's position comes from the service's GPSLocationManager when it runs.
		myLocationOverlay = Core.getTMService() == null || Core.getTMService().getGPSLocationManager() == null ? null
				: new MyLocationNewOverlay(Core.getTMService().getGPSLocationManager(), mapView, resourceProxy);
		// Overlays draw in list order, so the path lies under the markers and the position marker
		// is drawn over both.
		mapView.getOverlays().add(pathOverlay);
		mapView.getOverlays().add(itemsOverlay);
		if (myLocationOverlay != null) mapView.getOverlays().add(myLocationOverlay);
		host.addView(mapView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		buttons = new LinearLayout(act);
		buttons.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		host.addView(buttons, lp);

		addButton(R.drawable.z_in, new View.OnClickListener() {
			public void onClick(View v) {
				mapView.getController().zoomIn();
			}
		});
		addButton(R.drawable.z_out, new View.OnClickListener() {
			public void onClick(View v) {
				mapView.getController().zoomOut();
			}
		});
		addButton(R.drawable.target, new View.OnClickListener() {
			public void onClick(View v) {
				if (getMyGeoPoint() != null) mapView.getController().animateTo(getMyGeoPoint());
				else Core.showToast(R.string.route_no_my_location);
			}
		});
		addButton(R.drawable.r_route, new View.OnClickListener() {
			public void onClick(View v) {
				if (isRouteEmpty()) return;
				// The size extra tells RouteInfoActivity how many points exist; its answer comes
				// back through onActivityResult under REQUEST_ROUTE_INFO.
				activity.startActivityForResult(new Intent(activity, RouteInfoActivity.class).putExtra("size", route.size()), REQUEST_ROUTE_INFO);
			}
		});
		addButton(R.drawable.r_order_info, new View.OnClickListener() {
			public void onClick(View v) {
				if (isRouteEmpty()) return;
				// Names are collected in route order, so the index PointInfoActivity returns maps
				// straight back into route.
				ArrayList<String> names = new ArrayList<String>();
				for (RoutePoint point : route) names.add(point.name);
				activity.startActivityForResult(new Intent(activity, PointInfoActivity.class).putStringArrayListExtra("extraorderinfo", names), REQUEST_POINT_INFO);
			}
		});
		addButton(R.drawable.r_menu, new View.OnClickListener() {
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, PreferencesActivity.class));
			}
		});
	}

	/**
	 * Buttons stack top to bottom in the order they are added, so a button from createHelpBtn
	 * lands below the menu button.
	 */
	private void addButton(int drawableId, View.OnClickListener listener) {
		ImageButton button = new ImageButton(activity);
		button.setImageResource(drawableId);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setOnClickListener(listener);
		buttons.addView(button);
	}

	/**
	 * Used as a guard by the route buttons; it shows a toast only when there is nothing to act on.
	 */
	private boolean isRouteEmpty() {
		if (route.isEmpty()) Core.showToast(R.string.no_route_data);
		return route.isEmpty();
	}

	public void createHelpBtn(final String text) {
		addButton(R.drawable.r_help, new View.OnClickListener() {
			public void onClick(View v) {
				Core.showToast(text);
			}
		});
	}

	/**
	 * Shows the points as start, stop and finish markers; null shows none.
	 */
	public void setRoute(ArrayList<RoutePoint> newRoute) {
		// Clearing first means a null argument leaves the map without markers rather than keeping
		// the old ones.
		clearItems();
		if (newRoute == null) return;
		route = newRoute;
		for (int i = 0; i < route.size(); i++) {
			RoutePoint point = route.get(i);
			OverlayItem item = new OverlayItem(point.name, "", new GeoPoint(point.lat, point.lon));
			// Example: with three points, index 0 gets arrow_s, index 2 gets arrow_f and index 1
			// gets arrow_p. A single point is index 0, so it gets the start marker.
			item.setMarker(activity.getResources().getDrawable(i == 0 ? R.drawable.arrow_s : i == route.size() - 1 ? R.drawable.arrow_f : R.drawable.arrow_p));
			// Anchors each marker by its bottom centre, so that spot sits on the point's
			// coordinates.
			item.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
			itemsOverlay.addItem(item);
		}
		if (!route.isEmpty()) mapView.getController().setCenter(new GeoPoint(route.get(0).lat, route.get(0).lon));
		mapView.invalidate();
	}

	public void clearItems() {
		// A new list is assigned instead of clearing the old one, so a list the caller passed to
		// setRoute is left unchanged.
		route = new ArrayList<RoutePoint>();
		itemsOverlay.removeAllItems();
		mapView.invalidate();
	}

	public void showRoutePath(ArrayList<IGeoPoint> path) {
		// Clearing first keeps a new route from joining onto the end of the previous one.
		pathOverlay.clearPath();
		if (path != null) pathOverlay.addPoints(path);
		mapView.invalidate();
	}

	public void clearRoutePath() {
		showRoutePath(null);
	}

	/**
	 * The driver's position, null without a fix.
	 */
	public GeoPoint getMyGeoPoint() {
		// Null both when the service was not running at construction (no overlay) and when the
		// overlay has no fix yet.
		return myLocationOverlay == null ? null : myLocationOverlay.getMyLocation();
	}

	public void createRoutingTask(ArrayList<RoutePoint> points, ApiWrapper.IRouteReceiver routeReceiver) {
		ApiWrapper.getMapQuestRoute(activity, points, routeReceiver);
	}

	public void createRoutingTaskTo(int itemIndex) {
		// Out-of-range indexes are ignored without any message.
		if (itemIndex >= 0 && itemIndex < route.size()) {
			// A fresh one-element list is built because routeFromMe inserts the start point into
			// the list it receives.
			ArrayList<RoutePoint> points = new ArrayList<RoutePoint>();
			points.add(route.get(itemIndex));
			routeFromMe(points);
		}
	}

	/**
	 * Requests the route from the driver's position through the points and draws it.
	 */
	private void routeFromMe(ArrayList<RoutePoint> points) {
		if (getMyGeoPoint() == null) {
			Core.showToast(R.string.route_no_my_location);
			return;
		}
		// The driver's position becomes the origin; for example, [A, B] becomes [me, A, B]. This
		// changes the passed list, which is why callers hand in new lists.
		points.add(0, new RoutePoint(getMyGeoPoint(), ""));
		createRoutingTask(points, new ApiWrapper.IRouteReceiver() {
			@Override
			public void success(final ArrayList<IGeoPoint> geoPoints, int timeSec) {
				// Drawing is posted to the UI thread, so the overlay change and invalidate run
				// there whichever thread delivers the result.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						showRoutePath(geoPoints);
					}
				});
			}

			@Override
			public void failed() {
				Core.showToast(R.string.route_request_error);
			}
		});
	}

	/**
	 * Takes the tile source from the settings (again after the navigator's settings screen): the
	 * custom tile server when the build names one in custom_tile_host, else the chosen map type.
	 */
	public void onResume() {
		String customHost = activity.getString(R.string.custom_tile_host);
		// The custom source serves zoom 0 to 18 with 256-pixel .png tiles. Otherwise the mapType
		// preference is looked up by name, with tm_navigator_map_type as the default.
		mapView.setTileSource(!Utils.isEmpty(customHost)
				? new XYTileSource(customHost, ResourceProxy.string.unknown, 0, 18, 256, ".png", new String[]{"http://" + customHost + "/"})
				: TileSourceFactory.getTileSource(Preferences.getString("mapType", activity.getString(R.string.tm_navigator_map_type))));
		if (myLocationOverlay != null) myLocationOverlay.enableMyLocation();
	}

	public void onPause() {
		if (myLocationOverlay != null) myLocationOverlay.disableMyLocation();
		// The constructor reads these values back, so a newly created map reopens where it was
		// left. Latitude and longitude are narrowed to float.
		navDB.saveDefaultLat((float) mapView.getMapCenter().getLatitude());
		navDB.saveDefaultLon((float) mapView.getMapCenter().getLongitude());
		navDB.saveDefZoom(mapView.getZoomLevel());
	}

	/**
	 * Results of RouteInfoActivity (0 full route, 1 to the start point) and PointInfoActivity
	 * (index of the point to show).
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled answers and answers without data are ignored.
		if (resultCode != Activity.RESULT_OK || data == null) return;
		if (requestCode == REQUEST_ROUTE_INFO) {
			// A value of 0 routes from the driver through a copy of every point, so the inserted
			// start point never enters route. Any other value, including a missing extra (-1),
			// routes to the first point only.
			if (data.getIntExtra("extrarouteinfo", -1) == 0) routeFromMe(new ArrayList<RoutePoint>(route));
			else createRoutingTaskTo(0);
		} else if (requestCode == REQUEST_POINT_INFO) {
			int index = data.getIntExtra("extraorderinfo", -1);
			// Checked again because the route may have changed while the point screen was open.
			if (index >= 0 && index < route.size()) {
				mapView.getController().animateTo(new GeoPoint(route.get(index).lat, route.get(index).lon));
			}
		}
	}
}
