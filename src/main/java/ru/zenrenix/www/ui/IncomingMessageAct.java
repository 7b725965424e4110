/*
 * Shows the new driver messages held by DrvMessages in a simple list, and closes once the list is
 * empty or the screen leaves the foreground. While resumed, the screen registers itself with
 * DrvMessages. On pause it drops the new messages, unregisters and finishes, so each opening shows
 * a batch of messages only once. Tapping a row closes the list, and also opens the sender's
 * personal messages unless the sender equals a fixed resource string.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.www.DrvMessages;
import ru.zenrenix.www.R;

/**
 * Activity for displaying all incoming messages
 */
public class IncomingMessageAct extends CommonListAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTranscriptMode();
	}

	@Override
	protected Object getListItem(int position) {
		// A missing list or an out-of-range position gives null instead of an exception.
		return DrvMessages.getNewMessages() != null
				&& (position >= 0 && position < DrvMessages.getNewMessages()
						.size()) ? DrvMessages.getNewMessages().get(position)
				: null;
	}

	@Override
	protected int getListCount() {
		return DrvMessages.getNewMessages() != null ? DrvMessages.getNewMessages()
				.size() : 0;
	}

	@Override
	protected int getCaptionResource() {
		return R.string.s_new_message;
	}

	@Override
	protected int getContentView() {
		return R.layout.simple_list;
	}

	@Override
	protected void onClickItem(int position) {
		DrvMessages.NewMessage item = (DrvMessages.NewMessage) getListItem(position);
		// Rows whose sender equals this resource string only close the screen.
		if (!item.sender.equals(getString(R.string.spec_sb))) {
			DrvMessages.showPersonalMessages(item.sender);
		}
		finish();
	}

	@Override
	protected void configureView(int position, View view) {
		DrvMessages.NewMessage item = (DrvMessages.NewMessage) getListItem(position);
		if (item != null) {
			// The row text is the sender, a separator resource, then the message text. The info
			// line is hidden.
			String msg = item.sender + getString(R.string.spec_dd) + item.text;
			((TextView) view.findViewById(R.id.tv_text)).setText(msg);
			setViewVisibility(view.findViewById(R.id.tv_info),false);
		} else {
			((TextView) view.findViewById(R.id.tv_text)).setText(R.string.spec_def);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		DrvMessages.setIncomingMessageAct(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Messages count as seen once the screen leaves the foreground, and the screen closes with
		// them.
		DrvMessages.dropNewMessages();
		DrvMessages.setIncomingMessageAct(null);
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A repeat launch reaches the existing instance here, so the list is refreshed with
		// messages that arrived in the meantime.
		update();
	}

	@Override
	public void update() {
		super.update();
		// An empty list leaves nothing to show, so the screen closes.
		if (getListCount() <= 0) {
			finish();
		}
	}

	/**
	 * Start activity
	 * 
	 * @param context
	 *            current activity context
	 * @return true if activity started, false if activity not started
	 */
	public static boolean show(Context context) {
		// Returns false instead of throwing if the activity cannot be found.
		try {
			Intent intent = new Intent(context, IncomingMessageAct.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException ex) {
			return false;
		}
	}
}
