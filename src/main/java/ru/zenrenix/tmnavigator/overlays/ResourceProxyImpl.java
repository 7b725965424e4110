/*
 * Supplies osmdroid with strings and images, preferring the app's own resources. getString finds
 * an app string resource whose field name matches the enum constant's name, using reflection on
 * R.string. Any failure, such as no field of that name, falls back to the library default. The
 * person and direction_arrow images are replaced by the app's driver and direction_arrow
 * drawables, in both bitmap and drawable form; every other id goes to the superclass.
 */
package ru.zenrenix.tmnavigator.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;

import ru.zenrenix.www.R;

public class ResourceProxyImpl extends DefaultResourceProxyImpl {

	private Context mContext;
	
	public ResourceProxyImpl(Context pContext) {
		super(pContext);
		mContext = pContext;
	}
	
	@Override
	public String getString(ResourceProxy.string pResId) {
		String result;
		try {
			// getInt(null) reads the static id field, so the resource name must equal the enum
			// constant name exactly.
			int id = R.string.class.getDeclaredField(pResId.name()).getInt(null);
			result = mContext.getString(id);
		} catch (Exception e) {
			result = super.getString(pResId);
		}
		return result;
	}	

	@Override
	public Bitmap getBitmap(ResourceProxy.bitmap pResId) {
		Bitmap bitmap;
		switch(pResId){
		case person:
			bitmap = BitmapFactory.decodeResource(mContext.getResources(), ru.taxi.zvezda.R.drawable.driver);
			break;
		case direction_arrow:
			bitmap = BitmapFactory.decodeResource(mContext.getResources(), ru.taxi.zvezda.R.drawable.direction_arrow);
			break;
		default:
			bitmap = super.getBitmap(pResId);
		}
		return bitmap;
	}
	
	@Override
	public Drawable getDrawable(ResourceProxy.bitmap pResId) {
		Drawable drawable;
		switch(pResId){
		case person:
			drawable = mContext.getResources().getDrawable(ru.taxi.zvezda.R.drawable.driver);
			break;
		case direction_arrow:
			drawable = mContext.getResources().getDrawable(ru.taxi.zvezda.R.drawable.direction_arrow);
			break;
		default:
			drawable = super.getDrawable(pResId);
		}
		return drawable;
	}	
}
