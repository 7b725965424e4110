/*
 * Shows the tariff text for one order. show passes an order id and a view type in the intent.
 * onCreate uses the current order for the current and inside view types, otherwise looks the order
 * up by id, and fills the text view from Orders.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.Enums;

public class MarketTariffAct extends CommonAct {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.order_market);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing id defaults to 0, which still passes the lookup check below.
            Integer orderId = extras.getInt("orderid", 0);
            Enums.OrderViewActEnum viewType = (Enums.OrderViewActEnum) extras.get("viewType");
            OrderListItem thisOrder = null;
            // For these two view types the id is ignored.
            if ((viewType == Enums.OrderViewActEnum.CurrentOrder) || (viewType == Enums.OrderViewActEnum.InsideOrder)) {
                thisOrder = Orders.getCurrentOrder();
            } else if (orderId >= 0) {
                thisOrder = Orders.getOrderById(orderId);
            }
            TextView orderText = (TextView) findViewById(R.id.orderText);
            // thisOrder stays null for a negative id with another view type, and it is passed on
            // as it is.
            orderText.setText(Orders.getOECTariffText(thisOrder, orderText.getContext()));
        } else {
            finish();
        }
    }

    public static boolean show(Context context, int orderId, Enums.OrderViewActEnum viewType) {
        boolean result = false;
        try {
            Intent intent = new Intent(context, MarketTariffAct.class).
                    addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).
                    putExtra("orderid", orderId).
                    putExtra("viewType", viewType);
            context.startActivity(intent);
            result = true;
        } catch (ActivityNotFoundException ignored) {
        }
        return result;
    }
}
