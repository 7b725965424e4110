/*
 * Shows the order history for one day, fetched through Orders, with buttons for the previous day,
 * the next day and a chosen date, plus a toggle for sort order. Each request is passed
 * ordersHistoryHandler. When that handler receives a message, it closes the shared OrderHist
 * loading dialog and calls update(). update() fetches the list from Orders, sorts it by finish
 * time, fills the caption, statistics and sort icon, and then refreshes the rows. The sort
 * direction is kept in Preferences, read in onCreate and written on every pause.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import ru.zenrenix.www.LoadingDialog;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.OrdersHistoryList;
import ru.zenrenix.www.utils.DialogMsg;

public class OrderHistAct extends CommonListAct
{
	/**
	 * Preferences key for the saved sort direction.
	 */
	private static final String SORT_IN_ASCENDINGLY = "sortInAscendingly";
	private OrdersHistoryList ordersHistoryList;
	private boolean sortInAscendingly = true;

	/**
	 * Any message counts as "history loaded", because its fields are never examined.
	 */
	private Handler ordersHistoryHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Closes the same per-type singleton dialog that showLoadingDialog opened.
			LoadingDialog.getInstance(LoadingDialog.DialogType.OrderHist).close();
			update();
		}
	};

	//***********************************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setControl();
		// Read right after the listeners are attached. No click can run before onCreate returns,
		// so every handler sees the stored value.
		sortInAscendingly = Preferences.getBoolean(SORT_IN_ASCENDINGLY, true);
		setAnimBlink();
	}

	//***********************************************************************
	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause, not only when finishing, so the choice survives the process being
		// killed.
		Preferences.setValue(SORT_IN_ASCENDINGLY, sortInAscendingly);
	}

	//***********************************************************************
	@Override
	protected Object getListItem(int position)
	{
		// Reads from the list as sorted by update(), so positions follow the current sort order.
		return ordersHistoryList.getByIndex(position);
	}

	//***********************************************************************
	@Override
	protected void configureView(int position, View row)
	{
		OrderListItem item = (OrderListItem)getListItem(position);

		TextView textView = (TextView)row.findViewById(R.id.tv_text);
		textView.setText(item!=null ? item.getRowInfoForHist() : "-");
		if(item!=null)
		{
			textView = (TextView)row.findViewById(R.id.tv_sum);
			// Two decimals in the default locale. For example, 150.5 becomes "150.50", or "150,50"
			// where a comma is the decimal mark.
			textView.setText(String.format("%.2f", item.amount));

			textView = (TextView)row.findViewById(R.id.tv_balance_change);
			// The balance change is shown only for items that use it. A negative sum is drawn red,
			// and zero or positive is drawn green.
			setViewVisibility(textView, item.useBalanceChange);
			textView.setText(item.getBalanceChangeSumStr());
			textView.setTextColor(
					getResources().getColor((item.balanceChangeSum<0) ? R.color.c_red_text : R.color.c_green_price));
		}
	}

	//***********************************************************************
	@Override
	protected int getListCount()
	{
		return ordersHistoryList!=null ? ordersHistoryList.size() : 0;
	}

	//***********************************************************************
	@Override
	protected int getCaptionResource()
	{
		// No fixed caption resource. update() writes the caption from the history list's time text
		// instead.
		return 0;
	}

	@Override
	protected int getTextNotDataResource()
	{
		return R.string.no_orders;
	}

	//***********************************************************************
	@Override
	protected void onClickItem(int position)
	{
		// Passes the list position to Orders, which picks the order to show.
		Orders.showHistoryOrder(this, position);
	}

	@Override
	protected int getRowLayoutResource()
	{
		return R.layout.orders_history_row;
	}

	@Override
	protected int getContentView()
	{
		return R.layout.orders_history_list;
	}

	//***********************************************************************
	public void update()
	{
		ordersHistoryList = Orders.getOrdersHistoryList();
		// Sorts on every update, so flipping sortInAscendingly and calling update() is enough to
		// reorder the list.
		ordersHistoryList.sortByFinishTime(sortInAscendingly);

		TextView captionText = (TextView)findViewById(R.id.tv_caption);
		captionText.setText(ordersHistoryList.getOrdersHistoryTime(this));

		TextView statText = (TextView)findViewById(R.id.tv_statText);
		statText.setText(ordersHistoryList.getStaticData(this));

		ImageButton sort = (ImageButton) findViewById(R.id.ib_sort);
		// Ascending order shows the sort_down icon, and descending shows sort_up.
		sort.setImageResource(sortInAscendingly ? R.drawable.sort_down : R.drawable.sort_up);


		super.update();
	}

	//***********************************************************************
	private void setControl()
	{
		findViewById(R.id.btn_prev_day).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Orders.sendOrdersHistoryReqPrevDay(ordersHistoryHandler);
				// The dialog opens after the request is sent, and ordersHistoryHandler closes it
				// when the history arrives.
				showLoadingDialog();
				// The slide direction matches the day step: left for the previous day, right for
				// the next.
				setAnimInLeft();
			}
		});

		findViewById(R.id.btn_next_day).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Orders.sendOrdersHistoryReqNextDay(ordersHistoryHandler);
				showLoadingDialog();
				setAnimInRight();
			}
		});

		findViewById(R.id.btn_select_date).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				showDatePickerDialog();
				// The blink plays as the picker opens, before any date is chosen.
				setAnimBlink();
			}
		});
		findViewById(R.id.ib_sort).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Flips the direction and re-sorts at once. The new value is saved at the next
				// pause.
				sortInAscendingly = !sortInAscendingly;
				update();
			}
		});
	}

	private void showDatePickerDialog()
	{
		DialogMsg dialogMsg = new DialogMsg(this);
		dialogMsg.showDatePicker(R.string.s_select_date, new DialogMsg.IDialogDatePickerListener()
		{
			@Override
			public void onResult(boolean success, int unixTime)
			{
				// A cancelled picker sends no request and shows no dialog.
				if(success)
				{
					// The chosen date comes back as Unix time in seconds and is passed directly to
					// Orders.
					Orders.sendOrdersHistoryReqDate(unixTime, ordersHistoryHandler);
					showLoadingDialog();
				}
			}
		});
	}

	private void showLoadingDialog()
	{
		// getInstance is keyed by dialog type, so the handler closes this same instance.
		LoadingDialog.getInstance(LoadingDialog.DialogType.OrderHist).show(this);
	}

	//***********************************************************************
	public static boolean show(Context context)
	{
		boolean started = false;
		Intent intent;

		try
		{
			intent = new Intent(context, OrderHistAct.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
			started = true;
		}
		catch (ActivityNotFoundException e)
		{
		}

		return started;
	}
}
