/*
 * Keeps the map's default centre and zoom in a private SharedPreferences file named "navdata", and
 * falls back to coordinates held in string resources when nothing is stored. getGeoPoint first
 * checks for keys of an older storage layout. If they are present, it reads pixel coordinates and
 * a zoom from them, converts them to latitude and longitude with osmdroid's TileSystem, saves the
 * results under the new keys and deletes the old ones, so this migration happens at most once. The
 * save methods ignore a value of zero and commit each write immediately.
 */
package ru.zenrenix.tmnavigator.misc;

import android.content.Context;
import android.content.SharedPreferences;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;

import ru.taxi.zvezda.R;
import ru.zenrenix.www.utils.Utils;

public class NavDB {
	private static final String DEF_LATITUDE="def_latitude";
	private static final String DEF_LONGITUDE="def_longitude";
	private static final String DEF_ZOOM="def_zoom";
	
	private Context context;
	private SharedPreferences sharedPreferences;
	/**
	 * One editor is created in the constructor and reused by every save. Each put or remove is
	 * followed by its own commit(), so every key is persisted synchronously on its own.
	 */
	private SharedPreferences.Editor sharedPreferencesEditor;
	
	public NavDB(Context pContext){
		context=pContext;		
		sharedPreferences=pContext.getSharedPreferences("navdata", Context.MODE_PRIVATE);
		sharedPreferencesEditor=sharedPreferences.edit();
	}
	
	/**
	 * A zero is never written, so a zero latitude or longitude leaves the resource default in
	 * effect.
	 */
	public void saveDefaultLat(float value){
		if (value!=0)
			sharedPreferencesEditor.putFloat(DEF_LATITUDE,value).commit();
	}
	
	public void saveDefaultLon(float value){
		if (value!=0)
			sharedPreferencesEditor.putFloat(DEF_LONGITUDE,value).commit();
	}
	
	public float getDefaultLon(){
		return Utils.str2Float(context.getString(R.string.def_longitude),0);
	}
	
	private float getDefaultLat(){
		return Utils.str2Float(context.getString(R.string.def_latitude),0);	
	}	
	
	public IGeoPoint getGeoPoint(){
		IGeoPoint geoPoint;
		if (isExistOldSave()){
			geoPoint = getGeoPointByOldSave();
		} else {
			// Stored values take priority; the resource defaults apply only to keys that were
			// never saved.
			float lat=sharedPreferences.getFloat(DEF_LATITUDE, getDefaultLat());
			float lon=sharedPreferences.getFloat(DEF_LONGITUDE, getDefaultLon());		
			geoPoint = new GeoPoint(lat, lon);
		}
		return geoPoint;
	}
	
	public boolean saveDefZoom(int value){
		// Returns false for zero without writing anything; otherwise it returns the result of
		// commit().
		return  value!=0 && sharedPreferencesEditor.putInt(DEF_ZOOM, value).commit();
	}	
	
	public int getDefZoom(){
		// Zoom 16 is used until a zoom has been saved.
		return sharedPreferences.getInt(DEF_ZOOM,16);
	}

	/*Для переноса сохраненных параметров старой версии навигации в новый формат*/	

	private boolean isExistOldSave(){
		return sharedPreferences.contains("lat_def"); 
	}	

	private IGeoPoint getGeoPointByOldSave(){
		final int x=sharedPreferences.getInt("lat_def", 10868716);
		final int y=sharedPreferences.getInt("lon_def", 5153683);
		int zoom=sharedPreferences.getInt("zoom_def",16);
		saveDefZoom(zoom);
		// Removing "lat_def" is what ends the migration, because isExistOldSave checks only that
		// key.
		sharedPreferencesEditor.remove("lat_def").commit(); 
		sharedPreferencesEditor.remove("lon_def").commit(); 
		sharedPreferencesEditor.remove("zoom_def").commit();

		// The old values are pixel positions at the stored zoom, so that same zoom is needed to
		// turn them back into latitude and longitude.
		IGeoPoint geoPoint=TileSystem.PixelXYToLatLong(x, y, zoom, null);
		saveDefaultLat((float) geoPoint.getLatitude());
		saveDefaultLon((float) geoPoint.getLongitude());
		return geoPoint;
	}	
}
