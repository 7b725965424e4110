/*
 * Shows one order as a card whose layout, text and buttons are rebuilt from scratch on every
 * update. readIntent picks the order once from the view type, index and park id in the intent.
 * update then re-reads the current order and its state for current and inside views, sets every
 * button's visibility and enabled state, and restarts the countdowns. Clicks go through one
 * onClick, which hands the action to Orders, Core or Network and often finishes the card. finish
 * clears the card from Core and stops the queue timer, and each update registers it again.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Storage.Attributes.Attribute;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.AttributeView;

/**
 * The order card. Its layout and buttons follow the view type and, for the current order, the
 * order state. Core holds the one instance (show() brings it to the front with the new extras).
 */
public class OrderViewAct extends CommonAct implements View.OnClickListener {

    private Enums.OrderViewActEnum viewType;
    /**
     * Position in the source list; in history it moves with the prev and next buttons.
     */
    private int index;
    /**
     * 0 takes the order from the view type's list; any other value selects a park's list. update
     * shows the fast-take button only for park ids of -1 and above, or exactly -5.
     */
    private int parkId;
    private OrderListItem order;
    private Enums.OrderState state;
    /**
     * Passed to the order text and to the navigator's destination visibility rule.
     */
    private boolean incoming;
    private EverySecTimer queueTimer;

    /**
     * Orders reports ticks with an order id, and only ticks for the shown order reach the card.
     */
    private final Orders.IOnTick onTick = new Orders.IOnTick() {
        @Override
        public void onTick(int orderId, int timeSec) {
            if (order != null && orderId == order.id) showTimer(timeSec);
        }
    };

    /**
     * Created on the main thread with the activity, so it runs there: it marks the current order
     * as client-absent and rebuilds the card, which disables the client-absent button.
     */
    private final Handler clientAbsentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Orders.getCurrentOrder() != null) Orders.getCurrentOrder().clientAbsent = true;
            update();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed so readIntent sees the new extras instead of the ones the activity
        // started with.
        setIntent(intent);
        readIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume rebuilds the card, so changes made while it was hidden show up.
        update();
    }

    @Override
    public void finish() {
        // Cleared first so Core stops pointing at a closing card.
        Core.setOrderViewActivity(null);
        if (queueTimer != null) queueTimer.stop();
        super.finish();
    }

    /**
     * List orders are taken by index once per intent, so later list changes don't swap them.
     */
    private void readIntent() {
        Bundle extras = getIntent().getExtras();
        viewType = (Enums.OrderViewActEnum) extras.get("viewType");
        index = extras.getInt("index");
        parkId = extras.getInt("parkId");
        // parkId 0 selects the view type's list; any other value selects that park's list.
        order = parkId == 0 ? Orders.getOrderByTypeAndIndex(viewType, index) : Orders.getOrderByParkIdAndIndex(parkId, index);
        if (order == null) finish(); // Core must never see a card without an order
    }

    private void update() {
        // For these two views the card always follows Orders' current order rather than the one
        // read from the intent; other views keep the intent's order and use state None.
        if (viewType == Enums.OrderViewActEnum.CurrentOrder || viewType == Enums.OrderViewActEnum.InsideOrder) {
            order = Orders.getCurrentOrder();
            state = Core.getTaximeterData().getOrderState();
        } else {
            state = Enums.OrderState.None;
        }
        // With no order, or a card already finishing, the method stops here before Core is handed
        // the activity.
        if (order == null || isFinishing()) {
            finish();
            return;
        }
        // For the incoming flag below: a view where isGetOrder() is true counts as incoming only
        // if the current parking has cars, and the same holds for RequestOrder and TakePreOrder;
        // every other view type is always incoming.
        Core.setOrderViewActivity(this);
        // Free orders of a park without cars are not "incoming" for the field visibility rules.
        incoming = !(viewType.isGetOrder() || viewType == Enums.OrderViewActEnum.RequestOrder
                || viewType == Enums.OrderViewActEnum.TakePreOrder) || Core.isCarsInCurrParkingByParkId();
        boolean newOffer = state == Enums.OrderState.NewOrder;
        boolean inQueue = viewType == Enums.OrderViewActEnum.InQueueOrder;
        boolean history = viewType == Enums.OrderViewActEnum.OrderHistory;
        // The driver has no order and the crew may take this one.
        boolean canTake = Core.isNotOnOrder() && order.crewCanGetOrder;

        // The content view is replaced on every update, so all texts, attribute rows and listeners
        // are set again each time.
        setContentView(getLayoutId());
        setTextInTextView(R.id.text_order_id, order.getOrderTitle(this));
        ((TextView) findViewById(R.id.orderText)).setText(history ? Orders.getTextForHist(order, this)
                : Orders.getText(order, this, state, incoming));
        showAttributes();

        setButton(R.id.btnMarketTariff, !history && order.isVisibleOECButton(), true);
        setButton(R.id.routeButton, !history && Preferences.isUseNavigator(), true);
        // For queue orders the button accepts and shows only while the order is unconfirmed.
        // Otherwise && binds tighter than ||, so a new offer alone shows it. Without a new offer
        // it needs canTake, the server's fast-take switch and an allowed park id.
        setButton(R.id.byTimeButton, inQueue ? !order.isConfirmed() : newOffer || canTake
                && ServerSettings.isVisibleFastGetOrderButtonInList() && (parkId >= -1 || parkId == -5), true);
        setTextInTextView(R.id.byTimeButton, inQueue ? getString(R.string.s_accept) : Core.getFastGetOrderButtonText(order.isPrior));
        setButton(R.id.minutesButton, !inQueue && (newOffer || canTake) && order.isVisibleMinuteButton(), true);
        setButton(R.id.btnQueue, !Core.isNotOnOrder() && ServerSettings.getQueueOrdersCount() > 0
                && order.isCanPutOrdersInQueue() && order.crewCanGetOrder, true);
        setButton(R.id.getButton, order.crewCanGetOrder, true);
        // Visibility follows the server's queue-cancel switch for queue orders and the
        // prior-cancel switch for my pre-orders. Other views show it for a new offer or when
        // refusal after confirm is allowed. It is disabled when Core's driver-cancel id equals
        // this order, except for queue orders.
        setButton(R.id.refuseButton, inQueue ? ServerSettings.isAllowCancelOrderInQueue()
                        : viewType.isMyPreOrder() ? ServerSettings.isAllowCancelPriorOrder()
                        : newOffer || Orders.getEnableRefuseAfterConfirm(order),
                inQueue || Core.sDriverCancelOrderId != order.id);
        setButton(R.id.atPlaceButton, state == Enums.OrderState.Accepted, true);
        // Disabled once absence has been reported.
        setButton(R.id.clientAbsentBtn, state == Enums.OrderState.AtPlace, !order.clientAbsent);
        setButton(R.id.insideButton, state == Enums.OrderState.AtPlace, true);
        setButton(R.id.makeCallButton, true, true);
        // Always visible, but enabled only in history when a neighbouring order exists.
        setButton(R.id.btn_prev_order, true, history && Orders.canEnablePrevHistOrder(index));
        setButton(R.id.btn_next_order, true, history && Orders.canEnableNextHistOrder(index));
        setMinuteButtons();
        startTimer();
    }

    /**
     * A current order uses the incoming layout while it is still a new offer and the process
     * layout afterwards; unlisted view types get the take-order layout.
     */
    private int getLayoutId() {
        switch (viewType) {
            case CurrentOrder:
                return state == Enums.OrderState.NewOrder ? R.layout.order_in : R.layout.order_proc;
            case InQueueOrder:
                return R.layout.order_in;
            case InsideOrder:
                return R.layout.order_release;
            case TakePreOrder:
                return R.layout.order_pre;
            case MyPreOrder:
                return R.layout.order_my_pre;
            case OrderHistory:
                return R.layout.order_history;
            default:
                return R.layout.order_get;
        }
    }

    /**
     * One row per attribute goes into the freshly set layout; the short-name badge hides when the
     * attribute has no short name.
     */
    private void showAttributes() {
        LinearLayout list = (LinearLayout) findViewById(R.id.attributes);
        for (Attribute attribute : order.getAttributes()) {
            View row = getLayoutInflater().inflate(R.layout.attribute_row, list, false);
            AttributeView shortName = (AttributeView) row.findViewById(R.id.av_short_name);
            shortName.setAttribute(attribute);
            setViewVisibility(shortName, attribute.isExistShortName());
            ((TextView) row.findViewById(R.id.tv_name)).setText(attribute.name);
            list.addView(row);
        }
    }

    /**
     * Buttons missing from the current layout are skipped.
     */
    private void setButton(int id, boolean visible, boolean enabled) {
        // Each found button gets this activity as its click listener, so onClick must handle every
        // id set here.
        View button = findViewById(id);
        if (button != null) {
            setViewVisibility(button, visible);
            button.setEnabled(enabled);
            button.setOnClickListener(this);
        }
    }

    /**
     * The minutes panel buttons min0..min7 take the server's minute templates; with none they keep
     * the layout's labels.
     */
    private void setMinuteButtons() {
        View panel = findViewById(R.id.popupPanel);
        if (panel != null) {
            setButton(R.id.btn_at_place, true, true);
            // Eight buttons, min0 to min7. With 3 templates, min0 to min2 show them and min3 to
            // min7 are hidden; with none, all eight keep the layout's label and visibility.
            for (int i = 0; i < 8; i++) {
                Button button = (Button) panel.findViewWithTag("min" + i);
                if (Orders.getMinutesTemplatesSize() > 0) {
                    setViewVisibility(button, i < Orders.getMinutesTemplatesSize());
                    if (i < Orders.getMinutesTemplatesSize()) button.setText(Orders.getMinutesTemplates(i));
                }
                // onClick reads the label as the minutes, with 0 as the fallback for non-numbers.
                button.setOnClickListener(this);
            }
        }
    }

    /**
     * Countdowns: the offer's reply time and the queue order's refuse time on the refuse button,
     * the arrival and free waiting time of the current order in the caption.
     */
    private void startTimer() {
        // update calls this on every rebuild, so the previous timer is stopped first.
        if (queueTimer != null) queueTimer.stop();
        // The queue timer runs only when the server sets a refuse time for queued orders, and each
        // tick recomputes the remaining time.
        if (viewType == Enums.OrderViewActEnum.InQueueOrder && ServerSettings.getRejectOrderInQueueTimeSec() > 0) {
            queueTimer = new EverySecTimer() {
                @Override
                public void onTick() {
                    showTimer(Orders.calcOrderInQueueTimer(order));
                }
            };
            queueTimer.startNow();
        } else if (viewType.isCurrentOrder()) {
            // Offer, accept and at-place timers live in Orders with onTick as the listener. Each
            // starts only under its own condition: a non-zero offer timeout, or a known accept
            // time, prior order or pre-time.
            switch (state) {
                case NewOrder:
                    if (Orders.getTimeoutNewOrder() != 0) Orders.setConfirmTimerSettings(onTick);
                    break;
                case Accepted:
                    if (Orders.getLastAcceptOrderTime(order.id) != 0 || order.isPrior) Orders.setAcceptTimerSettings(onTick);
                    // Runs on every update in the Accepted state, whether or not a timer was
                    // started.
                    Orders.checkNeedAtPlace(this, order);
                    break;
                case AtPlace:
                    if (Orders.getLastAcceptOrderTime(order.id) != 0 || order.preTimeMsec != 0) Orders.setAtPlaceTimerSettings(onTick);
                    break;
            }
        }
    }

    private void showTimer(int timeSec) {
        // Offer and queue countdowns replace the refuse button's label; others extend the title.
        // At place with 90 s left, the title gains the free-waiting text and Utils.sec2String(90);
        // at 0 or below the title stands alone.
        if (state == Enums.OrderState.NewOrder || viewType == Enums.OrderViewActEnum.InQueueOrder) {
            setTextInTextView(R.id.refuseButton, Orders.timeSecToStrForRefuse(this, timeSec));
        } else {
            setTextInTextView(R.id.text_order_id, order.getOrderTitle(this) + (timeSec <= 0 ? "" : "  "
                    + getString(state == Enums.OrderState.AtPlace ? R.string.s_free_waiting : R.string.s_before_feed)
                    + " " + Utils.sec2String(timeSec)));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnMarketTariff:
                MarketTariffAct.show(this, order.id, viewType);
                break;
            case R.id.routeButton:
                Core.startNavigator(this, new RoutePoints(order.route), ServerSettings.isVisibleDestAdr(state, incoming), state);
                break;
            case R.id.byTimeButton:
                // One button with three meanings, matching its label from update: accept in the
                // queue view, fast confirm for a new offer, fast take otherwise.
                if (viewType == Enums.OrderViewActEnum.InQueueOrder) {
                    Orders.getOrderInQueue(false, order);
                    finish();
                } else if (state == Enums.OrderState.NewOrder) {
                    Orders.onClickFastConfirmOrderButton(this, order);
                } else {
                    Orders.onClickFastGetOrderButton(this, order);
                }
                break;
            case R.id.minutesButton:
                View panel = findViewById(R.id.popupPanel);
                setViewVisibility(panel, panel.getVisibility() != View.VISIBLE);
                break;
            case R.id.btn_at_place:
                // At place here means taking the order with 0 minutes.
                takeOrder(0);
                break;
            case R.id.btnQueue:
                Orders.getOrderInQueue(true, order);
                finish();
                break;
            case R.id.getButton:
                // Requests the pre-order and closes without waiting for an answer.
                Network.getInstance().sendGetPreOrder(order.id);
                finish();
                break;
            case R.id.refuseButton:
                askAndRun(viewType.isMyPreOrder() ? R.string.msg_refuse_prior_order
                        : viewType == Enums.OrderViewActEnum.InQueueOrder ? R.string.msg_refuse_queue_order : R.string.msg_refuse_order, v);
                break;
            case R.id.atPlaceButton:
                Orders.atPlace(this);
                break;
            case R.id.clientAbsentBtn:
                askAndRun(R.string.msg_report_client_absent, v);
                break;
            case R.id.insideButton:
                Core.insideOrder();
                break;
            case R.id.makeCallButton:
                Core.connectFromOrderViewAct(this);
                break;
            case R.id.btn_prev_order:
                showHistOrder(index - 1);
                break;
            case R.id.btn_next_order:
                showHistOrder(index + 1);
                break;
            // Any other id is a minutes button, and its label text is the number of minutes.
            default: // a minute button of the minutes panel
                takeOrder(Utils.str2Int(((Button) v).getText().toString(), 0));
        }
    }

    /**
     * Hides the panel, then confirms a new offer or takes a free order. Minutes are narrowed to
     * byte, so only 0 to 127 pass unchanged.
     */
    private void takeOrder(int minutes) {
        setViewVisibility(findViewById(R.id.popupPanel), false);
        if (state == Enums.OrderState.NewOrder) {
            Orders.confirmOrder(this, (byte) minutes, order);
        } else {
            Orders.getOrder(this, (byte) minutes, order);
        }
    }

    /**
     * Refusal and the client-absent report run only after the driver confirms them.
     */
    private void askAndRun(int question, final View button) {
        new DialogMsg(this).showMessageWithOkAndCancel(R.string.warning, getString(question), new DialogMsg.IDialogQuestionListener() {
            @Override
            public void onResult(boolean ok) {
                if (!ok) return;
                // Disabled at once so the same request is not sent twice while waiting.
                button.setEnabled(false);
                if (button.getId() == R.id.clientAbsentBtn) {
                    Network.getInstance().sendClientAbsent(clientAbsentHandler);
                } else {
                    // Counts as a prior-order cancel for my pre-orders or real prior orders; the
                    // last flag marks a queue cancel.
                    Core.cancelOrder(order.id, viewType.isMyPreOrder() || order.isRealPrior,
                            viewType == Enums.OrderViewActEnum.InQueueOrder);
                }
            }
        });
    }

    /**
     * An index with no history order is ignored, and the card stays as it is.
     */
    private void showHistOrder(int newIndex) {
        OrderListItem o = Orders.getOrderByTypeAndIndex(Enums.OrderViewActEnum.OrderHistory, newIndex);
        if (o != null) {
            index = newIndex;
            order = o;
            update();
        }
    }

    public OrderListItem getOrder() {
        return order;
    }

    public int getParkId() {
        return parkId;
    }

    public Enums.OrderViewActEnum getViewType() {
        return viewType;
    }

    /**
     * Opens the card with index 0 and park id 0, so the order comes from the view type's list.
     */
    public static boolean show(Context context, Enums.OrderViewActEnum view) {
        return show(context, view, 0, 0);
    }

    /**
     * REORDER_TO_FRONT keeps one card: a running one gets the new extras in onNewIntent.
     */
    public static boolean show(Context context, Enums.OrderViewActEnum view, int index, int parkId) {
        boolean result = false;
        try {
            Intent intent = new Intent(context, OrderViewAct.class)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra("viewType", view)
                    .putExtra("index", index)
                    .putExtra("parkId", parkId);
            context.startActivity(intent);
            result = true;
        } catch (ActivityNotFoundException ignored) {
        }
        // False only when no activity resolves for the intent.
        return result;
    }
}
