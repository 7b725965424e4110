/*
 * Shows the user's message chains in the list screen that CommonListAct provides, with one button
 * to write a new message and one to open the message preferences. update() stores a fresh snapshot
 * from DrvMessages.getMessageChains() in chains, and the list hooks read rows from that snapshot.
 * The activity hands itself to DrvMessages when it resumes and withdraws only when it is
 * finishing.
 */
package ru.zenrenix.www.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.DrvMessages;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.preferences.MessagePreferencesAct;

public class MessageChainsAct extends CommonListAct
{
	/**
	 * Snapshot taken by the last update(). It stays null until the first update(), and the list
	 * hooks then behave as if the list were empty.
	 */
	private ArrayList<DrvMessages.MessageChain> chains;

	//***********************************************************************
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		findViewById(R.id.btn_new_message).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				NewMessageAct.show(MessageChainsAct.this);
			}
		});

		findViewById(R.id.btn_auto_delete).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				MessagePreferencesAct.show(MessageChainsAct.this);
			}
		});
	}

	//***********************************************************************
	@Override
	protected Object getListItem(int position)
	{
		// Returns null before the first load and for any position outside the list. Callers such
		// as onClickItem and configureView must check for null.
		if(chains!=null && position >= 0 && position < chains.size())
		{
			return chains.get(position);
		}

		return null;
	}

	//***********************************************************************
	@Override
	protected int getListCount()
	{
		return chains!=null ? chains.size() : 0;
	}

	@Override
	protected int getTextNotDataResource()
	{
		return R.string.s_not_message;
	}

	//***********************************************************************
	@Override
	protected int getCaptionResource()
	{
		return R.string.btn_messages;
	}

	//***********************************************************************
	@Override
	protected int getContentView()
	{
		return R.layout.message_chains;
	}

	@Override
	protected int getRowLayoutResource()
	{
		return R.layout.simple_list_row;
	}

	//***********************************************************************
	protected void onClickItem(int position)
	{
		DrvMessages.MessageChain chain = (DrvMessages.MessageChain)getListItem(position);
		if(chain != null)
		{
			// Opens the personal conversation with the other party of the tapped chain.
			DrvMessages.showPersonalMessages(chain.opponent);
		}
	}

	//***********************************************************************
	@Override
	protected void configureView(int position, View row)
	{
		DrvMessages.MessageChain chain = (DrvMessages.MessageChain)getListItem(position);
		if(chain != null)
		{
			((TextView)row.findViewById(R.id.tv_text)).setText(chain.toString());
			((TextView)row.findViewById(R.id.tv_info)).setText(chain.lastText);
			((TextView)row.findViewById(R.id.tv_time)).setText(chain.lastTimeStr);
			// Chains marked hasNew get the blue row selector, and every other chain gets the
			// normal one.
			row.setBackgroundResource(chain.hasNew ? R.drawable.sel_row_blue : R.drawable.sel_row);
		}
	}

	//***********************************************************************
	protected void onResume()
	{
		super.onResume();
		// Registers on every resume so DrvMessages has the visible instance.
		DrvMessages.setMessageChainsActivity(this);
	}

	//***********************************************************************
	protected void onPause()
	{
		super.onPause();

		// Unregisters only when the activity is finishing. A pause caused by another screen
		// opening on top leaves the registration in place.
		if(isFinishing())
		{
			DrvMessages.setMessageChainsActivity(null);
		}
	}

	//***********************************************************************
	public void update()
	{
		// chains is assigned before super.update(), so any redraw started there reads the new
		// snapshot.
		chains = DrvMessages.getMessageChains();
		super.update();
	}
}
