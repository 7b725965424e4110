/*
 * Callbacks from an osmdroid map: a long tap at a point, and a tap or long press on an overlay
 * item with its index.
 */
package ru.zenrenix.www.interfaces;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public interface IOsmMapListener {
	void onLongTap(GeoPoint geoPoint);

	boolean onItemSingleTapUp(int index, OverlayItem item);

	boolean onItemLongPress(int index, OverlayItem item);
}
