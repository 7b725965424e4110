/*
 * Item overlay for an osmdroid map that passes taps and long presses on its markers to an
 * IOsmMapListener. It also turns a long press on empty map space into a geographic point for the
 * same listener. Marker gestures go through the anonymous OnItemGestureListener handed to the
 * superclass. The listener is also kept in a field because onLongPress needs it after
 * construction, and it may be null.
 */
package ru.zenrenix.tmnavigator.overlays;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import ru.zenrenix.www.interfaces.IOsmMapListener;

public class MyOsmOverlay extends ItemizedIconOverlay<OverlayItem>{

	private IOsmMapListener mMapListener;

	public MyOsmOverlay(List<OverlayItem> pList, Drawable pDefaultMarker, ResourceProxy pResourceProxy, final IOsmMapListener mapListener) {
		super(pList, pDefaultMarker, 
				new OnItemGestureListener<OverlayItem>() {

					@Override
					public boolean onItemSingleTapUp(int index, OverlayItem item) {
						// With no listener the tap is reported as unhandled.
						return mapListener!=null && mapListener.onItemSingleTapUp(index, item);
					}

					@Override
					public boolean onItemLongPress(int index, OverlayItem item) {
						return mapListener!=null && mapListener.onItemLongPress(index, item);
					}
				}, pResourceProxy);		
		mMapListener = mapListener;
		setEnabled(true);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {	
		return super.onSingleTapConfirmed(event, mapView);
	}

	@Override
	public boolean onLongPress(MotionEvent event, MapView mapView) {
		boolean result = super.onLongPress(event, mapView);
		// A long press that no marker consumed is converted from screen pixels to latitude and
		// longitude through the map projection. It is then reported through onLongTap and counted
		// as handled.
		if (!result && mMapListener!=null){
			MapView.Projection proj = mapView.getProjection();
			IGeoPoint pt = proj.fromPixels((int) event.getX(), (int) event.getY());
			// fromPixels yields an IGeoPoint, while onLongTap takes a concrete GeoPoint, so the
			// coordinates are copied into one.
			GeoPoint point = new GeoPoint(pt.getLatitude(), pt.getLongitude());
			mMapListener.onLongTap(point);
			result = true;
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return super.onTouchEvent(event, mapView);
	}
}
