/*
 * Push-to-talk screen driven by the Zello singleton. Between onResume and onStop it registers
 * itself as Zello's listener and asks Zello to push the current state. Zello then calls
 * updateAppState, updateSelectedContact and updateMessageState, which switch the panels and the
 * talk button. Talk button touches are forwarded to Zello unchanged. On resume the status is
 * forced to not busy, and on stop the busy value from the last app state is written back.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DrvMessages;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Zello;
import ru.zenrenix.www.misc.AppZelloContact;
import ru.zenrenix.www.misc.AppZelloMessage;
import ru.zenrenix.www.misc.AppZelloState;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.SquareButton;

public class ZelloAct extends CommonAct implements Zello.IZelloActListener {

	private ImageView imgContactStatus;
	private TextView tvContactName;
	private TextView tvContactStatus;
	private SquareButton btnTalk;

	private ImageView imgMessageStatus;
	private TextView tvMessageName;
	private TextView tvMessageStatus;
	private View viewMessageInfo;

	private TextView tvAppState;
	private View viewTalkScreen;
	private View viewContactNotSelected;
	private View viewContactInfo;

	/**
	 * Last busy value reported through updateAppState; restored to Zello in onStop.
	 */
	private boolean isBusy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zello_teleracia);

		imgContactStatus = (ImageView) findViewById(R.id.contact_image);
		tvContactName = (TextView) findViewById(R.id.contact_name);
		tvContactStatus = (TextView) findViewById(R.id.contact_status);
		btnTalk = (SquareButton) findViewById(R.id.talk);

		imgMessageStatus = (ImageView) findViewById(R.id.message_image);
		tvMessageName = (TextView) findViewById(R.id.message_name);
		tvMessageStatus = (TextView) findViewById(R.id.message_status);
		viewMessageInfo = findViewById(R.id.message_info);

		tvAppState = (TextView) findViewById(R.id.app_state);
		viewTalkScreen = findViewById(R.id.talk_screen);
		viewContactNotSelected = findViewById(R.id.contact_not_selected);
		viewContactInfo = findViewById(R.id.contact_info);

		// Both info panels get the plain button style, since they sit above clickable content.
		Utils.setButtonColor(viewMessageInfo, Enums.ButtonColorEnum.simple);
		Utils.setButtonColor(viewContactInfo, Enums.ButtonColorEnum.simple);
		
		// Caps the talk button's height at the talk_button_size dimension.
		btnTalk.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.talk_button_size));

		btnTalk.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Zello's return value decides whether the touch is consumed, so both press and
				// release reach it.
				return Zello.getInstance(ZelloAct.this).onTouchTalk(event);
			}
		});

		findViewById(R.id.change_contact).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Zello.getInstance(ZelloAct.this).selectContact();
			}
		});

		findViewById(R.id.messagesBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrvMessages.showMessageChains();
			}
		});

		// The alarm button is wired by the base class helper using this view id.
		configureAlarmButton(R.id.alarmBtn);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered before update() so the state Zello pushes in response reaches this screen.
		Zello.getInstance(this).setZelloActListener(this);
		update();
	}

	@Override
	protected void onStop() {
		// Unregistered first so Zello stops pushing into a hidden screen, then the busy status
		// saved from the last app state is restored.
		Zello.getInstance(this).setZelloActListener(null);
		Zello.getInstance(this).setStatusBusy(isBusy);
		super.onStop();
	}

	private void update() {
		Zello.getInstance(this).updateZelloAct();
		// While shown, the status is set to not busy; onStop puts back the value held in isBusy.
		Zello.getInstance(this).setStatusBusy(false);
	}

	private void cancelMessageOut() {
		// Clears the pressed look and any pending long press on the talk button.
		this.btnTalk.setPressed(false);
		this.btnTalk.cancelLongPress();
	}

	@Override
	public void updateAppState(AppZelloState appState) {
			
		// Saved even when the app is unavailable, so onStop always restores the latest reported
		// value.
		this.isBusy = appState.isBusy;
		// Either the talk screen or the state text is shown, never both; the state text is set
		// only when the app is unavailable.
		if (appState.available) {
			tvAppState.setVisibility(View.GONE);
			viewTalkScreen.setVisibility(View.VISIBLE);
		} else {
			tvAppState.setText(appState.state);
			tvAppState.setVisibility(View.VISIBLE);
			viewTalkScreen.setVisibility(View.GONE);
		}
	}

	@Override
	public void updateSelectedContact(AppZelloContact contact) {
		// Details are written only for a selected contact; otherwise the old values stay but their
		// panel is hidden.
		if (contact.selected) {

			imgContactStatus.setImageDrawable(Core.getMainActivity().getResources().getDrawable(contact.imgContactStatus));
			tvContactName.setText(contact.displayName);
			tvContactStatus.setText(contact.contactStatus);
		}

		// INVISIBLE rather than GONE keeps both panels' space, so the layout does not shift when
		// the selection changes.
		viewContactNotSelected.setVisibility(contact.selected ? View.INVISIBLE : View.VISIBLE);
		viewContactInfo.setVisibility(contact.selected ? View.VISIBLE : View.INVISIBLE);

		// Enabled from canTalk alone, independent of whether a contact is selected.
		btnTalk.setEnabled(contact.canTalk);

	}

	@Override
	public void updateMessageState(AppZelloMessage message) {
		if (message.outgoing || message.incoming) {
			tvMessageName.setText(message.displayName);
			tvMessageStatus.setText(message.status);
			imgMessageStatus.setImageResource(message.imageID);
			// For a message that is incoming only, the talk button is released so a local press
			// does not stay active.
			if (!message.outgoing) {
				cancelMessageOut();
			}
		}

		// With neither flag set the message panel is hidden but keeps its layout space.
		viewMessageInfo.setVisibility(message.incoming || message.outgoing ? View.VISIBLE : View.INVISIBLE);
	}

	public static boolean show(Context context) {
		boolean result = false;
		try {
			// Started without flags; false if the activity cannot be found.
			context.startActivity(new Intent(context, ZelloAct.class));
			result = true;
		} catch (ActivityNotFoundException e) {
		}
		return result;
	}

}
