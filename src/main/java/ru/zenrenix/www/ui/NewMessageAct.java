/*
 * Builds one message from a recipient field and a text field, passes it to DrvMessages.send and
 * closes the screen. The templates button opens TemplatesListAct. When an OK result comes back
 * carrying a "template" string, that string replaces the message text. An editor action on the
 * recipient field moves focus to the text field.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ru.zenrenix.www.DrvMessages;
import ru.zenrenix.www.R;

public class NewMessageAct extends CommonAct
{
	/**
	 * Self reference, so the anonymous templates listener can pass this activity to
	 * TemplatesListAct.show.
	 */
	NewMessageAct activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_message);
		activity = this;

		findViewById(R.id.sendBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});

		findViewById(R.id.templatesBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TemplatesListAct.show(activity);
			}
		});

		createEditOpponent();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result that carries data is used, so a cancelled template pick leaves the
		// text as it is.
		if(resultCode == RESULT_OK && data != null)
		{
			String template = data.getStringExtra("template");
			if(template != null)
			{
				((EditText)findViewById(R.id.edit_text)).setText(template);
			}
		}
	}


	private void createEditOpponent()
	{
		EditText editOpponent = (EditText)findViewById(R.id.edit_opponent);
		editOpponent.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
			{
				// Every editor action on the recipient field, such as Next or Enter, moves focus
				// to the text field. Returning the focus result marks the action handled when
				// focus actually moved.
				return requestFocusOnEditText();
			}
		});
	}

	private boolean requestFocusOnEditText()
	{
		return findViewById(R.id.edit_text).requestFocus();
	}

	private void send()
	{
		// Both fields must be non-empty. The text is not trimmed, so a value of "  " counts as
		// filled in. If either field is empty, nothing is sent and the screen stays open.
		if(!getOpponent().equals("") && !getText().equals(""))
		{
			DrvMessages.send(getOpponent(), getText());
			finish();
		}
	}

	private String getText()
	{
		return ((EditText)findViewById(R.id.edit_text)).getText().toString();
	}

	private String getOpponent()
	{
		return ((EditText)findViewById(R.id.edit_opponent)).getText().toString();
	}

	//***********************************************************************
	public static boolean show(Context context)
	{
		boolean started = false;
		Intent intent;

		try
		{
			intent = new Intent(context, NewMessageAct.class);
			// REORDER_TO_FRONT brings an existing instance forward instead of stacking a second
			// one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
			started = true;
		}
		catch (ActivityNotFoundException e)
		{
		}

		// Returns false when the activity cannot be resolved, and the exception is swallowed.
		return started;
	}
}
