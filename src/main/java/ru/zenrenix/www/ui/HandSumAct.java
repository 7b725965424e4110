/*
 * Screen where the driver types the order sum by hand and ends the order as paid or not paid. The
 * typed amount is written into the taximeter data on each text change, on pause, and before a card
 * payment or termination. update splits that amount into cash, cashless, bonus and bank card
 * parts, shows them, and sets which buttons are visible. Between onStart and onStop the screen
 * registers a handler with Core so outside events refresh it. Between onResume and onStop a
 * one-second timer shows the release countdown on its button. update closes the screen when no
 * order is active.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DistribOrdersParamsStorage;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.AnimLongClickView;
import ru.zenrenix.www.view.ImgButton;

/**
 * Activity for entering the order sum by hand and terminating the order
 */
public class HandSumAct extends CommonAct {

    /**
     * Core gets this handler between onStart and onStop. Messages that arrive while activity is
     * still null are ignored.
     */
    public Handler updateBillActHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (activity != null) {
                update();
            }
        }
    };

    /**
     * Ticks once a second between onResume and onStop to refresh the countdown text on the release
     * button.
     */
    private EverySecTimer releaseTimer = new EverySecTimer(1000) {
        @Override
        public void onTick() {
            setTimeInBtnRelease((ImgButton) findViewById(R.id.btn_release));
        }
    };

    /**
     * Current activity
     */
    private Activity activity;
    /**
     * Field for the hand-typed sum. It is the only source for updateSum.
     */
    private EditText edit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hand_sum);

        // Kept for the listeners and the handler. It is non-null from this point on.
        activity = this;

        // Without a taximeter nothing can be shown or charged, so the screen closes before any
        // listener is set.
        if (!Core.isTaximeterNotNull()) {
            finish();
            return;
        }

        findViewById(R.id.btn_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Preferences.isUseNavigator()) {
                    startNavigator(-1);
                }
            }
        });

        findViewById(R.id.cash_less).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the typed sum first, so the card payment uses the current amount.
                updateSum();
                Core.orderPayByBankCard(HandSumAct.this);
            }
        });

        findViewById(R.id.btn_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderViewAct.show(activity, Enums.OrderViewActEnum.InsideOrder);
            }
        });

        findViewById(R.id.btn_zello).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZelloAct.show(HandSumAct.this);
            }
        });

        findViewById(R.id.goodTermBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                terminateOrder(true);
            }
        });

        findViewById(R.id.btn_disp_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Core.makeDispCallFromTerminateOrder(activity);
            }
        });

        ((ImgButton) findViewById(R.id.badTermBtn)).setAnimView((AnimLongClickView) findViewById(R.id.topmostView));
        // Ending the order as not paid needs a long press, with the animation view attached, while
        // the paid button needs only a tap.
        findViewById(R.id.badTermBtn).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                terminateOrder(false);
                return true;
            }
        });

        setBlinkedInImgButton(findViewById(R.id.goodTermBtn));

        edit = (EditText) findViewById(R.id.editText);
        edit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Each edit stores the sum and recomputes the displayed parts.
                updateSum();
                update();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        findViewById(R.id.btn_release).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Core.showDriverReleaseAct(activity);
            }
        });
        // Fills the field from the stored sum. The watcher is already attached, so this also
        // stores the sum and runs update once.
        showSum();
    }

    @Override
    protected void onPause() {
        // Unregisters from Core, then saves whatever was typed.
        Core.setHandSumActivity(null);
        updateSum();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Core.setUpdateBillActHandler(updateBillActHandler);
    }

    @Override
    protected void onStop() {
        Core.setUpdateBillActHandler(null);
        if (releaseTimer != null) {
            // Stops the countdown ticks while the screen is not visible.
            releaseTimer.stop();
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        update();
        if (releaseTimer != null) {
            releaseTimer.start();
        }
        // Registers with Core only after update has run.
        Core.setHandSumActivity(this);
    }

    private void update() {
        final TaximeterData taximeterData = Core.isTaximeterNotNull() ? Core.getTaximeterData() : null;
        // No taximeter, no order data, or an order state of None means there is nothing to settle,
        // so the screen closes.
        if (taximeterData == null || taximeterData.getOrderData() == null
                || taximeterData.getOrderState() == Enums.OrderState.None) {
            finish();
            return;
        }
        // Splits the current hand sum into payment parts before they are displayed.
        taximeterData.orderRecalcSumParts(taximeterData.getCurHandSum());

        ((TextView) findViewById(R.id.cashAmntText))
                .setText(Utils.amnt2Str(taximeterData.getOrderData().cashSum));
        ((TextView) findViewById(R.id.cashlessAmntText))
                .setText(Utils.amnt2Str(taximeterData.getOrderData().cashlessSum));
        ((TextView) findViewById(R.id.bonusAmntText))
                .setText(Utils.amnt2Str(taximeterData.getOrderData().bonusSum));
        ((TextView) findViewById(R.id.bankCardAmntText))
                .setText(Utils.amnt2Str(taximeterData.getBankCardSum()));

        findViewById(R.id.btn_map).setVisibility(Preferences.isUseNavigator() ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_order).setVisibility(Orders.getCurrentOrder() != null ?
                View.VISIBLE : View.GONE);
        findViewById(R.id.cash_less).setVisibility(Preferences.useMPosReader() ?
                View.VISIBLE : View.GONE);
        // The card payment button is disabled when the order data has its credit-card-payment flag
        // set.
        findViewById(R.id.cash_less).setEnabled(!taximeterData.getOrderData().yandexCreditCardPayment);

        findViewById(R.id.btn_zello).setVisibility(Preferences.getUseZello() ? View.VISIBLE : View.GONE);

        findViewById(R.id.bonusRow).setVisibility(taximeterData.getOrderData().isCanUseBonus() ? View.VISIBLE : View.GONE);
        findViewById(R.id.bankcardRow).setVisibility(taximeterData.isVisbleBankCardRow() ? View.VISIBLE : View.GONE);

        // Must run before the panel check below, because that check reads the release button's
        // visibility.
        updateReleaseButton();

        // The panel is shown only if at least one of its four buttons is visible, so the
        // visibility lines above must run first.
        findViewById(R.id.moreButton).setVisibility(isVisibleButtonPanel() ? View.VISIBLE : View.GONE);
        // The not-paid button and the dispatcher-call button exclude each other. The call button
        // replaces the not-paid button when the server setting asks for it or the creator's phone
        // can be called.
        findViewById(R.id.badTermBtn).setVisibility(ServerSettings.isReplaceNotPaidByCallDisp() || taximeterData.isCanCallCreatorTaxiPhone() ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_disp_call).setVisibility(ServerSettings.isReplaceNotPaidByCallDisp() || taximeterData.isCanCallCreatorTaxiPhone() ? View.VISIBLE : View.GONE);
    }

    private void updateReleaseButton() {
        ImgButton releaseBtn = ((ImgButton) findViewById(R.id.btn_release));
        releaseBtn.setVisibility(ServerSettings.isUseDriverRelease() ? View.VISIBLE : View.GONE);

        if (ServerSettings.isUseDriverRelease()) {
            // Colour priority: yellow while queued orders exist, otherwise green while a release
            // countdown runs and distribution is both allowed and used, otherwise plain.
            if (!Orders.getQueueOrderList().isEmpty()) {
                Utils.setButtonColor(releaseBtn, Enums.ButtonColorEnum.yellow, false);
            } else if (Core.getDriverRelease().getSecondsLeft() > 0
                    && DistribOrdersParamsStorage.isCanSetDistrib()
                    && DistribOrdersParamsStorage.isUseDistribOrdersParams()) {
                Utils.setButtonColor(releaseBtn, Enums.ButtonColorEnum.green, false);
            } else {
                Utils.setButtonColor(releaseBtn, Enums.ButtonColorEnum.simple, false);
            }
            setTimeInBtnRelease(releaseBtn);
        }
    }

    private boolean isVisibleButtonPanel() {
        return findViewById(R.id.btn_map).getVisibility() == View.VISIBLE
                || findViewById(R.id.btn_zello).getVisibility() == View.VISIBLE
                || findViewById(R.id.btn_release).getVisibility() == View.VISIBLE
                || findViewById(R.id.btn_order).getVisibility() == View.VISIBLE;
    }

    private void updateSum() {
        // Empty or non-numeric text stores 0, the fallback passed to str2Float.
        Core.getTaximeterData().setCurHandSum(Utils.str2Float(edit.getText().toString(), 0));
    }

    private void showSum() {
        String sum = "" + Core.getTaximeterData().getCurHandSum();
        // Trims a trailing ".0" or ",0" so a whole sum such as 150.0 shows as 150, while 150.5
        // stays as it is.
        if (sum.endsWith(".0") || sum.endsWith(",0")) {
            sum = sum.substring(0, sum.length() - 2);
        }
        edit.setText(sum);
    }

    private void terminateOrder(boolean goodOrder) {
        updateSum();

        final TaximeterData taximeterData = Core.getTaximeterData();
        // If the sum is below the order's minimum and the restriction is on, the sum is reset to 0
        // and the order stays open. For example, with a minimum of 100 and 80 typed, a warning
        // appears and the field shows 0.
        if (taximeterData.getCurHandSum() < taximeterData.getOrderData().minHandSum
                && taximeterData.getHandSumLessRestrict()) {
            Core.showToast(getString(R.string.min_hand_sum_oper));
            taximeterData.setCurHandSum(0);
            showSum();
        } else {
            // The screen closes only if the taximeter accepted the termination.
            if (taximeterData.terminateOrder(goodOrder)) {
                finish();
            }
        }
    }

    private void startNavigator(int poi_id) {
        // The server setting for the current order state decides whether the destination is
        // included in the route.
        boolean useDest = ServerSettings.isVisibleDestAdr(Core.getTaximeterData().getOrderState(), false);
        Core.startNavigator(this, new RoutePoints(Core.getOrderRoute()), useDest, Core.getTaximeterData().getOrderState());
    }


    private void setTimeInBtnRelease(ImgButton button) {
        if (button == null || Core.getDriverRelease() == null) {
            return;
        }
        // Whole seconds left are shown as the countdown. At zero or below, the button shows its
        // plain caption.
        if ((int) Core.getDriverRelease().getSecondsLeft() > 0) {
            button.setText(Utils.sec2String((int) Core.getDriverRelease().getSecondsLeft()));
        } else {
            button.setText(R.string.btn_release);
        }
    }
    /**
     * Start activity
     *
     * @param context current activity context
     * @return true if activity started, false if activity not started
     */
    public static boolean show(Context context) {
        try {
            Intent intent = new Intent(context, HandSumAct.class);
            // Brings an existing instance to the front instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
            return false;
        }
    }

}
