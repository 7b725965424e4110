/*
 * Shows a single news item, with the header and body taken from intent extras. The extras are read
 * again when a new intent reaches a running instance. If a "special" flag is set, a start-app
 * button appears that finishes this screen and calls Core.startAppAndConnect. In that mode, Back
 * also calls Core.closeApplication after finishing.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;

public class NewsAct extends CommonAct
{
	/**
	 * Set from each bundle in setControl. It decides whether Back also closes the whole
	 * application.
	 */
	private boolean isSpecialAct = false;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news);
		setControl(getIntent().getExtras());
	}

	//***********************************************************************
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();

			// finish() runs first in either case. Only a special screen then goes on to shut the
			// application down.
			if (isSpecialAct)
			{
				Core.closeApplication();
			}

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	//***********************************************************************
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// An intent without extras is ignored, so the current header and body stay on screen.
		if(intent!=null && intent.getExtras()!=null)
		{
			setControl(intent.getExtras());
		}
	}

	//***********************************************************************
	private void setControl(Bundle bundle)
	{
		setTextInTextView(R.id.headTxt, bundle.getString("header"));
		setTextInTextView(R.id.bodyTxt, bundle.getString("body"));
		// A missing "special" key gives false. show() never sets this key, so screens opened
		// through show() are ordinary.
		isSpecialAct = bundle.getBoolean("special", false);
		
		if (isSpecialAct)
		{
			Button btn = (Button) findViewById(R.id.btn_start_app);
			btn.setVisibility(View.VISIBLE);
			
			btn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// Finishes the screen before starting the app, so Back from the app does not
					// return here.
					finish();
					Core.startAppAndConnect();
				}
			});
		}
	}

	//***********************************************************************
	public static boolean show(Context context, String header, String body)
	{
		boolean started = false;
		Intent intent;

		try
		{
			intent = new Intent(context, NewsAct.class);
			// When an instance already exists, it comes to the front and onNewIntent replaces its
			// text with these extras.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("header", header);
			intent.putExtra("body", body);
			context.startActivity(intent);
			started = true;
		}
		catch (ActivityNotFoundException e)
		{
		}

		return started;
	}
}
