/*
 * Dialog-style screen that lists the route addresses passed in the "extraorderinfo" string list
 * extra, one clickable row per address. It returns the tapped row's index to the caller under the
 * same extra key. The first address is marked as the start, the last as the finish, and any in
 * between as stops. A missing list closes the screen at once, and the screen also closes itself
 * whenever it is paused.
 */
package ru.zenrenix.tmnavigator.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.taxi.zvezda.R;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.utils.Logger;

public class PointInfoActivity extends Activity {
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);	
		
		getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
		setContentView(R.layout.order_info_activity);
		
		// The screen is kept on only when the preference asks for it.
		if (Preferences.getNoScreenTimeout())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ArrayList<String> mOrderAddressList;
		try {
			mOrderAddressList = getIntent().getStringArrayListExtra("extraorderinfo");
			if (mOrderAddressList == null) { finish(); return; }
		} catch (Exception e) {
			Logger.error(e);
			finish();
			return;
		}
		LinearLayout mainLinearLayout = (LinearLayout) findViewById(R.id.order_info);

		// An empty list shows no rows. A single address gets only a start row.
		if (mOrderAddressList.size() > 0)
			mainLinearLayout.addView(getLinearLayout(mOrderAddressList.get(0), Enums.StatusPoint.start, 0));

		// The loop adds rows only when there are three or more addresses. With four, indexes 1 and
		// 2 become stops.
		for (int i = 1; i < mOrderAddressList.size() - 1; i++) {
			mainLinearLayout.addView(getLinearLayout(mOrderAddressList.get(i), Enums.StatusPoint.stop, i));
		}

		// With two addresses this adds the finish row and the loop adds nothing, so there is one
		// start and one finish.
		if (mOrderAddressList.size() > 1)

			mainLinearLayout.addView(getLinearLayout(
					mOrderAddressList.get(mOrderAddressList.size() - 1), Enums.StatusPoint.finish,
					mOrderAddressList.size() - 1));
	}
	
	@Override
	protected void onPause() {
		// при уходе с экрана закрываем окно
		super.onPause();
		
		// Finishing here without setResult returns no selection to the caller.
		finish();
	}

	private void returnResult(int pPosition){
		// The index sent back is the address's position in the input list.
		setResult(Activity.RESULT_OK, (new Intent().putExtra("extraorderinfo", pPosition)));
		finish();
	}

	private LinearLayout getLinearLayout(String text, Enums.StatusPoint statusPoint,
			final int codeReturn) {
		LinearLayout result = new LinearLayout(this);
		try {
			// The same layout params are reused for both the row and its text view.
			TableLayout.LayoutParams lpView = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
					TableLayout.LayoutParams.FILL_PARENT);

			result.setPadding(5, 5, 5, 5);
			result.setLayoutParams(lpView);
			result.setOrientation(LinearLayout.HORIZONTAL);

			result.setClickable(true);
			result.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {				
					// codeReturn is final, so each listener captures its own row's index.
					returnResult(codeReturn);
				}
			});

			TextView textView = new TextView(this);
			textView.setTextColor(getResources().getColor(ru.taxi.zvezda.R.color.white));
			textView.setTypeface(null, Typeface.BOLD);
			textView.setLayoutParams(lpView);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setText("  " + text);
			Drawable img = null;

			switch (statusPoint) {
			case start:
				img = getResources().getDrawable(R.drawable.arrow_s);
				break;
			case stop:
				img = getResources().getDrawable(R.drawable.arrow_p);
				break;
			case finish:
				img = getResources().getDrawable(R.drawable.arrow_f);
				break;
			default:
				break;
			}

			if (img != null) {
				// The density is truncated to an int, so at 1.5 the icon is 30 by 50 pixels and at
				// 2 it is 60 by 100.
				int scale=(int) getResources().getDisplayMetrics().density;
				img.setBounds(0, 0, 30*scale, 50*scale);
				textView.setCompoundDrawables(img, null, null, null);
			}

			result.addView(textView);
		} catch (Exception e) {
			Logger.error(e);
		}
		return result;
	}
}
