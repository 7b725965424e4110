/*
 * Lists shift history rows, each with a text summary and a return button shown only when the shift
 * allows it. update() reloads the list from ShiftManager and then runs the inherited refresh; it
 * runs when updateHandler gets a message, which can only arrive while the handler is registered
 * with ShiftManager between onResume and onPause, and on each new intent. A long press on the
 * button passes the shift id stored in its tag to ShiftManager.sellShift.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Shift.Shift;
import ru.zenrenix.www.Storage.Shift.ShiftList;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.view.AnimLongClickView;
import ru.zenrenix.www.view.ImgButton;

public class ShiftHistAct extends CommonListAct {
	private ShiftList shiftList;

	/**
	 * Any message triggers a full refresh; its contents are ignored.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			update();
		}
	};
	
	private View.OnLongClickListener sellOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			// The tag holds the shift id set in configureView, so one listener serves every row.
			int shiftId = (Integer) view.getTag();
			ShiftManager.sellShift(shiftId);
			return true;
		}
	};

	@Override
	protected Object getListItem(int position) {
		return shiftList.get(position);
	}

	@Override
	protected void configureView(int position, View row) {
		Shift shift = (Shift) getListItem(position);
		if (shift != null) {
			TextView tvText = (TextView) row.findViewById(R.id.text);
			tvText.setMaxLines(8);
			tvText.setText(shift.getTextForHist(this));

			ImgButton sellButton = (ImgButton) row.findViewById(R.id.button);
			sellButton.setAnimView((AnimLongClickView) findViewById(R.id.topmostView));
			sellButton.setText(R.string.s_return);
			sellButton.setTag(shift.shiftID);
			sellButton.setOnLongClickListener(sellOnLongClickListener);
			sellButton.setVisibility(shift.isCanSellShiftHist() ? View.VISIBLE : View.GONE);
			sellButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_refuse, 0, 0);
		}
	}

	@Override
	protected int getListCount() {
		// The count is read from ShiftManager directly rather than from the cached shiftList, so
		// the two can differ until update() runs again.
		return ShiftManager.getHistList().size();
	}

	@Override
	protected void onClickItem(int position) {}

	@Override
	protected int getContentView() {
		return R.layout.shifts_hist;
	}

	@Override
	protected int getTextNotDataResource() {
		return R.string.s_not_shift;
	}

	@Override
	protected int getRowLayoutResource() {
		return R.layout.simple_list_row_with_button;
	}
	
	@Override
	public void update() {
		shiftList = ShiftManager.getHistList();
		super.update();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ShiftManager.setUpdateHandlerHistAct(updateHandler);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ShiftManager.setUpdateHandlerHistAct(null);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		update();
	}
	
	/**
	 * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance forward, where onNewIntent
	 * refreshes it; returns false only when the activity cannot be found.
	 */
	public static boolean show(Context context) {
		boolean result = false;
		
		try {
			Intent intent = new Intent(context, ShiftHistAct.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
			result = true;
		} catch (ActivityNotFoundException e) {
		}
		
		return result;
	}
}
