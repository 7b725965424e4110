/*
 * Screen that hosts a TMNavigator map inside the map layout and forwards lifecycle callbacks and
 * activity results to it. The route to show comes from the launch Intent's data Uri, which is
 * parsed into RoutePoint objects. Tapping a marker shows its title as a toast, and long-pressing
 * one asks the navigator to build a route to that marker's index. Long taps on empty map do
 * nothing.
 */
package ru.zenrenix.tmnavigator.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

import ru.taxi.zvezda.R;
import ru.zenrenix.tmnavigator.TMNavigator;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.interfaces.IOsmMapListener;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.ui.CommonAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class MapActivity extends CommonAct{
					
	private TMNavigator tmNavigator;	
	  	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.map_activity);
		
		RelativeLayout rl=(RelativeLayout) findViewById(R.id.map);				
		tmNavigator = new TMNavigator(rl, this, new IOsmMapListener() {
			
			@Override
			public void onLongTap(GeoPoint pGeoPoint) {
			}
			
			@Override
			public boolean onItemSingleTapUp(int index, OverlayItem item) {
				Core.showToast(item.getTitle());
				// The tap is reported as unhandled after the toast is shown.
				return false;
			}
			
			@Override
			public boolean onItemLongPress(int index, OverlayItem item) {
				tmNavigator.createRoutingTaskTo(index);
				return true;
			}
		});
		
		// setRoute receives null when there is no Uri, the Uri has no query, or the query cannot
		// be decoded.
		tmNavigator.setRoute(parseUriData(getIntent().getData()));  
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		tmNavigator.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		tmNavigator.onResume();
	}

	@Override
	protected void onPause() {
		// The navigator is paused before super.onPause, mirroring onResume, where it resumes after
		// super.onResume.
		tmNavigator.onPause();

		super.onPause();
	}
	
	/** Разбирает маршрут из параметров Uri
	 * 
	 * @param data Uri с данными
	 * @return Маршрут, null если данные некорректные 
	 */
	private ArrayList<RoutePoint> parseUriData(Uri data){
		ArrayList<RoutePoint> result = new ArrayList<RoutePoint>();
		
		if (data!=null){
			String s;
			try {
				// The decoded string is used only to check that a query exists; the values
				// themselves are read through getQueryParameter.
				s = data.getQuery() == null ? null : URLDecoder.decode(data.getQuery(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return null;
			}
			if (s!=null){	
				try{
					// The query is expected to hold size=N plus lat_i, lon_i and name_i for i from
					// 0 to N-1. For example, size=2 reads lat_0 through name_1 and builds two
					// points. If size is 0 or less, the list is empty rather than null.
					int s_size=Utils.str2Int(data.getQueryParameter("size"), 0);		
					RoutePoint routePoint;
					for (int i=0; i < s_size;i++){
						routePoint = new RoutePoint();
						try{
							// A missing or unparsable field is logged and left at its RoutePoint
							// default, and the point is still added to the list.
							routePoint.lat=Float.parseFloat(data.getQueryParameter("lat_"+String.valueOf(i)));
						} catch (Exception ex){
							Logger.error(ex);
						}
						try {
							routePoint.lon=Float.parseFloat(data.getQueryParameter("lon_"+String.valueOf(i)));
						} catch (Exception ex){
							Logger.error(ex);
						}
						try {
							// Any "+" left in the name is turned into a space.
							routePoint.name=data.getQueryParameter("name_"+String.valueOf(i)).replaceAll("\\+", " ");
						} catch (Exception ex){
							Logger.error(ex);
						}
						result.add(routePoint);
					}
				} catch (Exception e){
					Logger.error(e);
				}
				return result;
			}				
		} 
		
		return null;
	}		
}
