/*
 * Holds one day's orders together with that day's unix time and their total amount, on top of the
 * OrderList lookups by task id. The two setters find an item already in the list by its id and
 * patch its payment details, and they do nothing when the id is absent. The day methods step the
 * stored time by exactly one day to give the neighbouring day's key. The text methods turn the
 * date, the order count and the total into display strings.
 */
package ru.zenrenix.www.misc;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import ru.zenrenix.www.OrderList;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Utils;

public class OrdersHistoryList extends OrderList implements Serializable {
	/**
	 * Seconds in one day: 60 * 60 * 24 = 86400.
	 */
	private static final int DAY_TIME = 60 * 60 * 24;

	private int unixTime;

	private float totalAmount;

	public OrdersHistoryList(ArrayList<OrderListItem> list, int date, float totalAmount) {
		super(list);

		this.unixTime = date;
		this.totalAmount = totalAmount;
	}

	public void setClientTypeAndCashless(int taskId, byte clientType, boolean cashless) {
		OrderListItem item = getByID(taskId);
		
		if (item != null) {
			item.clientType = clientType;
			item.cashless = cashless;
		}		
	}

	public void setBalanceChangeAndPaymentSum(int taskId, float balanceChange, float cashSum, float cashlessSum, float bonusSum, float bankCardSum) {
		OrderListItem item = getByID(taskId);
		
		if (item != null) {
			// The flag marks the balance change and payment sums as filled in; this is the only
			// place in this class that sets it.
			item.useBalanceChange = true;
			item.balanceChangeSum = balanceChange;
			item.cashSum = cashSum;
			item.cashlessSum = cashlessSum;
			item.bonusSum = bonusSum;
			item.bankCardSum = bankCardSum;
		}
	}

	public int getNextDayTime() {
		return unixTime + DAY_TIME;
	}

	public int getPrevDayTime() {
		return unixTime - DAY_TIME;
	}

	public String getOrdersHistoryTime(Context context) {
		return context.getString(R.string.s_orders_from_order) + " " + getTimeOnString();
	}

	private CharSequence getTimeOnString() {
		return Utils.unixDate2Text(unixTime);
	}

	public String getStaticData(Context context) {
		// A fixed locale keeps the number format the same on every device. %.0f rounds the total,
		// so 1234.6 is shown as 1235.
		String ordersCount = String.format(new Locale("english"), "%s: %d", context.getString(R.string.s_stat_text_count), size());
		String sum = String.format(new Locale("english"), " %s: %.0f", context.getString(R.string.s_stat_text_summ), totalAmount);

		return ordersCount + sum;
	}

}
