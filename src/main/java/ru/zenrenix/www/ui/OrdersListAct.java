/*
 * Shows the orders for one park id taken from the launching intent, using an OrderListAdapter in a
 * ListView. On resume it registers with Core and calls Orders.startRequestOrder with handler. A
 * message whose what equals parkId refreshes the list, and any other message calls
 * startRequestOrder again. When finishing, it stops the request, unregisters from Core and deletes
 * the park's handler. A spinner covers the first load, and cancelling the spinner finishes the
 * screen.
 */
package ru.zenrenix.www.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.OrderListAdapter;
import ru.zenrenix.www.utils.Logger;

public class OrdersListAct extends CommonAct
{
	private ProgressDialog indicator;
	private OrderListAdapter orderListAdapter;
	/**
	 * 0 means no park was given. Negative values select the special lists captioned in
	 * getCaptionText.
	 */
	private int parkId = 0;
	/**
	 * Lets the spinner appear at most once per instance, even if a later resume finds the list
	 * still empty.
	 */
	private boolean isShowedDialog = false;
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if(msg.what == parkId)
			{
				update();
			}
			else
			{
				// Passes this same handler, so a reply for another id calls startRequestOrder
				// again for this park.
				Orders.startRequestOrder(parkId, this);
			}
		}
	};

	//***********************************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_list);

		// A missing or zero parkId finishes the screen at once. show() always puts the extra.
		parkId = getIntent().getExtras().getInt("parkId", 0);
		if(parkId == 0)
		{
			// Finishing inside onCreate skips onResume, so the adapter that was never created is
			// not touched.
			finish();
		}
		else
		{
			orderListAdapter = new OrderListAdapter(parkId, this);
			ListView listView = (ListView)findViewById(R.id.linearLayout);
			listView.setAdapter(orderListAdapter);

			TextView captionText = (TextView)findViewById(R.id.tv_caption);
			captionText.setText(getCaptionText());
		}
	}

	//***********************************************************************
	protected void onResume()
	{
		super.onResume();

		Core.setOrdersListAct(this);

		// The spinner appears only when the adapter is empty, it has not been shown before, and
		// Orders asks for it. Otherwise the current data is shown right away.
		if(orderListAdapter.isEmpty() && !isShowedDialog && Orders.isNeedShowLoadingDialog(parkId))
		{
			showLoadingDialog();
		}
		else
		{
			closeLoadingDialog();
			update();
		}

		// The request starts again on every resume and stops only when the activity is finishing.
		Orders.startRequestOrder(parkId, handler);
	}

	//***********************************************************************
	protected void onPause()
	{
		super.onPause();

		try
		{
			if(isFinishing())
			{
				Orders.stopRequestOrder(parkId);
				Core.setOrdersListAct(null);

				// Cleanup runs only on finish, and any exception is logged so the pause itself is
				// not interrupted.
				Orders.deletParkOrdersHandler(parkId);
			}
		}
		catch (Exception e)
		{
			Logger.error(e);
		}
	}

	//***********************************************************************
	public void update()
	{
		// Every update closes the spinner, so the first message matching parkId ends the loading
		// state.
		closeLoadingDialog();
		orderListAdapter.notifyDataSetChanged();
		findViewById(R.id.tv_no_data).setVisibility(
				orderListAdapter.getCount()==0 ? View.VISIBLE : View.GONE);
	}

	//***********************************************************************
	private int getCaptionText()
	{
		// Fixed negative ids map to their own captions. Any other id, including every positive
		// park id, gets the generic park caption.
		switch(parkId)
		{
			default:
				return R.string.s_from_park;

			case -1:
				return R.string.s_no_parks;

			case -2:
				return R.string.s_free_prior;

			case -3:
				return R.string.menu_my_prior;

			case -4:
				return R.string.menu_in_queue;

			case -5:
				return R.string.s_free_orders;
		}
	}

	//***********************************************************************
	private void showLoadingDialog()
	{
		indicator = new ProgressDialog(this);
		indicator.setMessage(getResources().getString(R.string.s_load_settings));
		indicator.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Cancelling the spinner, for example with Back, leaves the screen instead of showing an
		// empty list.
		indicator.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				finish();
			}
		});
		indicator.show();
		isShowedDialog = true;
	}

	//***********************************************************************
	private void closeLoadingDialog()
	{
		if(indicator != null)
		{
			try
			{
				// dismiss can throw IllegalArgumentException when the window is no longer
				// attached. The exception is logged and ignored.
				indicator.dismiss();
			}
			catch(IllegalArgumentException e)
			{
				Logger.error(e);
			}

			// Cleared so that later calls, such as from each update, do nothing.
			indicator = null;
		}
	}

	//***********************************************************************
	public static boolean show(Context context, int parkId)
	{
		boolean started = false;
		Intent intent;

		try
		{
			intent = new Intent(context, OrdersListAct.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// OrdersListAct finishes in onCreate when the id is 0.
			intent.putExtra("parkId", parkId);
			context.startActivity(intent);
			started = true;
		}
		catch (ActivityNotFoundException e)
		{
		}

		return started;
	}
}
