/*
 * Dialog-style chooser between a full route (result 0) and a route to the start point (result 1),
 * returned under "extrarouteinfo". The screen closes whenever it is paused. When extras are
 * present, the "size" extra shapes it. A size of 0, or a missing size, finishes the screen. A size
 * of 1 hides the full-route option and relabels the remaining one as a route to a point.
 */
package ru.zenrenix.tmnavigator.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.taxi.zvezda.R;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.utils.Logger;

public class RouteInfoActivity extends Activity{
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);	
		
		getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
		setContentView(R.layout.route_info_activity);
		
		if (Preferences.getNoScreenTimeout())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		LinearLayout l1 = (LinearLayout) findViewById(R.id.route_full);
		l1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnResult(0);	
			}
		});
		
		LinearLayout l2 = (LinearLayout) findViewById(R.id.route_to_startpoint);
		l2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnResult(1);	
			}
		});
		
		// With no extras at all, both options stay visible.
		if (getIntent().getExtras()!=null){
			int size = 0;
			try{
				size = getIntent().getExtras().getInt("size", 0); 
			} catch (Exception e){
				Logger.error(e);
			}
			if (size==0){
				finish();
			} if (size==1){
				l1.setVisibility(View.GONE);
				((TextView) findViewById(R.id.text_route_to_startpoint)).setText(R.string.route_to_point_text);
			} 
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();		
		// Leaving the screen closes it without a result.
		finish();
	}

	/**
	 * Завершение работы Activity с переданием результата в вызываемое окно
	 * 
	 * @param pPosition Выбранный вариант маршрута
	 */
	private void returnResult(int pPosition) {	
		// The chosen option travels as an int extra, 0 for the full route and 1 for the route to
		// the start point.
		setResult(Activity.RESULT_OK,
				(new Intent().putExtra("extrarouteinfo", pPosition)));
		finish();
	}
}
