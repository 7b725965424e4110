/*
 * Shows the orders of one park, chosen by parkId, as list rows. updateData reloads the list from
 * Orders.getParkingOrderList, together with the fast-button visibility and caption. It runs from
 * the constructor and from every notifyDataSetChanged. getView stores the row position in the row
 * tag for the row click handler. It then fills text, distance, icons, attributes and the fast
 * button, which carries its order in its own tag.
 */
package ru.zenrenix.www.misc;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.OrderList;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Attributes.Attribute;
import ru.zenrenix.www.Storage.Attributes.Attributes;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.view.AttributeView;
import ru.zenrenix.www.view.EclipsingTextView;
import ru.zenrenix.www.view.SimpleButton;

/**Адаптер списка заказов стоянки*/
public class OrderListAdapter extends BaseAdapter 
{
	private OrderList list;
	private Activity activity;
	private int parkId;
	private boolean fastButtonVisible = false;
	private String fastButtonText;
	private int[] iconsViewId = new int[] 
	{
			R.id.img_1,
			R.id.img_2,
			R.id.img_3,
			R.id.img_4,
			R.id.img_5,
			R.id.img_6
	};
	

	public OrderListAdapter(int parkId, Activity activity) 
	{
		this.activity = activity;
		this.parkId = parkId;
		updateData();
	}

	@Override
	public int getCount() 
	{
		return list.size();
	}

	@Override
	public String getItem(int position) 
	{
		return null;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		
		View row = getRowByConvertView(position, convertView);
		if(row != null)
		{
			try		
			{	
				if(list != null && position < list.size())
				{
					OrderListItem order = (OrderListItem) list.getList().get(position);
					row.setBackgroundResource(getRowDrawable(order, position));
					EclipsingTextView txv = ((EclipsingTextView)row.findViewById(R.id.text));
					txv.setMaxLines(Preferences.isNormFontTheme() ? 3 : 2);
					txv.setText(order.getRowInfo());
					configureDist(order, (TextView)row.findViewById(R.id.dist));
					configureStandartAttribute(order, row);
					configureAttribute(order, row);
					configureFastButton(order, (SimpleButton) row.findViewById(R.id.btn_fast));
				}
			}
			// При ошибке перечитываем весь список.
			catch(Exception e)
			{
				Logger.error(e);
				list = Orders.getParkingOrderList(parkId);
				// The overridden notifyDataSetChanged reloads the list once more through
				// updateData before the list redraws.
				notifyDataSetChanged();
			}
		}
		return row;
	}

	/**
	 * Other parks colour a row by whether the crew can take the order. A takeable order gets
	 * sel_row on even positions and sel_row_gray on odd ones, so position 3 is gray. Any other
	 * order is red.
	 */
	private int getRowDrawable(OrderListItem order, int position) 
	{
		// Для parkId -3 и -4 всегда используем чередование серого и белого цвета 
		if(parkId==-3 || parkId==-4 || order.crewCanGetOrder)
			return position % 2 == 0 ? R.drawable.sel_row : R.drawable.sel_row_gray;
		else
			return R.drawable.sel_row_red;
	}

	@Override
	public void notifyDataSetChanged() 
	{
		updateData();
		super.notifyDataSetChanged();
	}	
	
	private void updateData() 
	{
		list = Orders.getParkingOrderList(parkId);
		// The fast button is allowed only for parkId -1 and above, or exactly -5. So for -3 it
		// stays hidden whatever the server setting says.
		fastButtonVisible = ServerSettings.isVisibleFastGetOrderButtonInList()
				&& (parkId >= -1 || parkId == -5);
		fastButtonText = Core.getFastGetOrderButtonText();
	}

	private View getRowByConvertView(int position, View convertView) 
	{
		// The click listener is attached only when a row is inflated. The tag is reset on every
		// call, because a recycled row still carries the position it showed before.
		View row = convertView;
		if (row == null) 
		{
			row = activity.getLayoutInflater().inflate(R.layout.order_list_item, null);
			row.setOnClickListener(onClickListener);
		}
		row.setTag(position);
		return row;
	}

	private void configureDist(OrderListItem order, TextView textView) 
	{
		if (ServerSettings.isSortedByDistance() && order.distFromCrew >= 0) {
			textView.setText(order.getDistFromCrewText());
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
		}
	}
	
	private void configureStandartAttribute(OrderListItem order, View row) 
	{		
		ArrayList<OrderListItem.StandartAttribute> standartAttributeList = order.getStandartAttribute(Core.isCarsInParkingByParkId(parkId));	
		
		// Slots beyond the attribute count are hidden: with two attributes, img_1 and img_2 show
		// and the other four are gone. Attributes past the sixth get no slot.
		for(int i=0;i<this.iconsViewId.length;i++)
		{			
			ImageView v=(ImageView)row.findViewById(this.iconsViewId[i]);
			if(i < standartAttributeList.size())
			{
				v.setImageResource(standartAttributeList.get(i).littleIcoId);
				v.setVisibility(View.VISIBLE);				
			}
			else
				v.setVisibility(View.GONE);
		}
	}

	private void configureAttribute(OrderListItem order, View row) 
	{		
		LinearLayout linearLayout = (LinearLayout) row.findViewById(R.id.attributes);
		// Clearing comes first because a recycled row still holds the views of the order shown
		// before. Only attributes with a short name get a view.
		linearLayout.removeAllViews();
		
		Attributes attributes = order.getAttributes();
		for (Attribute attribute : attributes)
		{
			if (attribute.isExistShortName()) 
			{
				AttributeView attributeView = new AttributeView(activity, attribute);
				linearLayout.addView(attributeView);
			}
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			// Details open unless the server forbids this before accept. Parks below -1 other than
			// -5 open them anyway, so -3 always opens while -5 follows the setting.
			if (!ServerSettings.isForbidViewOrderDetailsBeforeAccept()
					|| (parkId < -1 && parkId != -5))
				Orders.showOrderViewAct(
								activity,
								(Integer)v.getTag(),
								Enums.OrderViewActEnum.getOrderViewActEnumByParkId(parkId),
								parkId);
		}
	};

	private void configureFastButton(OrderListItem order, SimpleButton button) 
	{
		button.setTag(order);
		boolean visibility;
		// Off an order, the button takes the order and is captioned by_time for prior orders. On
		// an order, it puts the order in the queue. It shows only when the server allows queued
		// orders, the order can be queued and the crew can take it.
		if (Core.isNotOnOrder()) 
		{
			visibility = fastButtonVisible && order.crewCanGetOrder;
			button.setText(order.isPrior ? activity.getString(R.string.by_time) : fastButtonText);
			button.setOnClickListener(fastBtnClickListener);
		} 
		else
		{
			visibility = fastButtonVisible
					&& ServerSettings.getQueueOrdersCount() > 0
					&& order.isCanPutOrdersInQueue() && order.crewCanGetOrder;
			button.setText(activity.getString(R.string.into_queue));
			button.setOnClickListener(fastBtnInQueueClickListener);			
		}
		button.setVisibility(visibility ? View.VISIBLE : View.GONE);
		// Re-enabled on every bind, because both click handlers disable the button and the row may
		// be reused.
		button.setEnabled(true);
	}

	private View.OnClickListener fastBtnClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View view) 
		{
			// Disabling at once stops a second tap from sending the request twice. The activity
			// closes afterwards unless the server hides parks.
			view.setEnabled(false);
			OrderListItem order = (OrderListItem) view.getTag();
			Orders.onClickFastGetOrderButton(activity, order);

			if (!ServerSettings.isDontShowParks()) {
				activity.finish();
			}
		}
	};
	
	private View.OnClickListener fastBtnInQueueClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View view) 
		{
			view.setEnabled(false);
			OrderListItem order = (OrderListItem) view.getTag();
			if (order != null) {
				Orders.getOrderInQueue(true, order);
			}
		}
	};
}
