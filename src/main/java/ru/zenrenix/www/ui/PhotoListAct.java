/*
 * Lists PhotoStorage's inspection tasks by filling CommonListAct's hooks for count, item, row
 * layout, caption, row setup and clicks. On create, when neither an express pass nor a planned
 * pass is needed, plan state 0 turns on force mode; any other state shows a toast and closes.
 * finish() turns force mode off again. While resumed, the screen is registered with PhotoStorage,
 * and update() closes it once the task list is empty. Tapping a row opens PhotoDialogAct for that
 * task's id.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.PhotoStorage;
import ru.zenrenix.www.R;

public class PhotoListAct extends CommonListAct {

	private PhotoStorage photoStorage = null;
	private ArrayList<PhotoStorage.InspTask> tasksList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		photoStorage = PhotoStorage.getInstance();
		if (!photoStorage.isNeedExpress() && !photoStorage.isNeedPlan()) {
			if (photoStorage.getPlanState() == 0) {
				photoStorage.setUseForce(true);
			} else {
				Core.showToast(getString(R.string.s_no_need_pass));
				finish();
			}
		}
		// The list reference comes from PhotoStorage and is read by every later count and item
		// lookup.
		tasksList = photoStorage.getTasksList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The registration is cleared in onPause, so PhotoStorage only refers to this screen while
		// it is in the foreground.
		photoStorage.setPhotoListAct(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		photoStorage.setPhotoListAct(null);
	}

	@Override
	public void finish() {
		super.finish();
		// Clears the force mode that onCreate may have turned on, so it does not outlast this
		// screen.
		if (photoStorage.isUseForce()) {
			photoStorage.setUseForce(false);
		}
	}

	@Override
	protected Object getListItem(int position) {
		// Positions past the end yield null, which configureView skips.
		return position < tasksList.size() ? tasksList.get(position) : null;
	}

	@Override
	protected void configureView(int position, View row) {
		PhotoStorage.InspTask task = (PhotoStorage.InspTask) getListItem(position);
		if (task != null) {
			((TextView) row.findViewById(R.id.tv_title)).setText(task.getName(this));
			((TextView) row.findViewById(R.id.tv_status)).setText(task.getStatusText(this));
			((ImageView) row.findViewById(R.id.iv_photo)).setImageResource(task.getStatusIcon());
		}
	}

	@Override
	protected int getListCount() {
		// A null list counts as zero rows.
		return tasksList != null ? tasksList.size() : 0;
	}

	@Override
	protected int getCaptionResource() {
		return R.string.s_camera_angles;
	}

	@Override
	protected int getRowLayoutResource() {
		return R.layout.photo_list_item;
	}

	@Override
	protected void onClickItem(int position) {
		PhotoStorage.InspTask task = (PhotoStorage.InspTask) getListItem(position);
		PhotoDialogAct.show(this, task.getId());
	}

	@Override
	public void update() {
		super.update();
		// A loaded but empty task list closes the screen.
		if (tasksList != null && tasksList.size() == 0) {
			finish();
		}
	}

	public static boolean show(Context master) {
		try {
			Intent intent = new Intent(master, PhotoListAct.class);
			master.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
