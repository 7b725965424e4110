/*
 * Shows one PhotoStorage task, chosen by the int "id" extra, and takes it through camera capture,
 * preview and send. onResume shows the stored photo, or, if the task has no valid file yet, marks
 * it waiting for execution and launches the camera. onActivityResult moves the task to
 * waiting-send on success, or back to waiting-execution and closes on cancel, then tells
 * PhotoStorage to update. Send marks the task as needing sending and asks PhotoStorage to check
 * for such tasks before closing.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.PhotoStorage;
import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Utils;

public class PhotoDialogAct extends CommonAct implements View.OnClickListener {

	private static final String EXTRA_ID = "id";
	private PhotoStorage.InspTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra defaults to id 0; when no task matches the id, the screen closes.
		int id = getIntent().getIntExtra(EXTRA_ID, 0);
		task = PhotoStorage.getInstance().getTaskByID(id);
		if (task == null) {
			finish();
		} else {
			setContentView(R.layout.photo_dialog);
			((TextView) findViewById(R.id.tv_title)).setText(task.getName(this));
			findViewById(R.id.btn_remake).setOnClickListener(this);
			findViewById(R.id.btn_send).setOnClickListener(this);
			findViewById(R.id.iv_photo).setOnClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (task.isUriNotNull() && task.isValid()) {
			setImageBitmap();
		} else {
			task.setWaitingExecution();
			remake();
		}
		// The send button is hidden while the task is waiting for confirmation.
		findViewById(R.id.btn_send).setVisibility(task.isWaitingConfirm() ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// This runs before onResume, which then finds a valid file and shows it instead of
			// starting the camera again.
			task.setWaitingSend();
			setImageBitmap();
		} else {
			task.setWaitingExecution();
			finish();
		}
		PhotoStorage.getInstance().update();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_photo:
			preview();
			break;
		case R.id.btn_remake:
			remake();
			break;
		case R.id.btn_send:
			task.setNeedSend();
			PhotoStorage.getInstance().checkNeedSendTask(this);
			finish();
			break;
		}
	}

	private void remake() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Each retake asks the camera to write to a new file URI generated by the task.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, task.generateNewFileUri());
		startActivityForResult(intent, 0);
	}

	private void preview() {
		Core.openImage(this, task.getUri());
	}

	private void setImageBitmap() {
		ImageView image = (ImageView) findViewById(R.id.iv_photo);
		if (image != null && task.isUriNotNull()) {
			// The photo is decoded scaled to 512 by 512 bounds instead of at full size.
			image.setImageBitmap(Utils.getScaledBitmapFromFile(task.getUri().getPath(), 512, 512));
		}
	}

	/**
	 * Returns false instead of throwing when the activity cannot be started.
	 */
	public static boolean show(Context master, int id) {
		try {
			Intent intent = new Intent(master, PhotoDialogAct.class);
			intent.putExtra(EXTRA_ID, id);
			master.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
