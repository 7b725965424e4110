/*
 * Displays a running taximeter from Core's TaximeterData: fare, trip time, distance, speed and six
 * extra text lines. Its buttons start or pause the meter, toggle stopping mode, finish to the
 * bill, and open the order, navigator, radio, tariff-button list and driver-release screens.
 * onResume registers updateHandler with TaximeterData and onPause clears it, so pushed updates
 * arrive as messages: what 0 redraws the values through update(), and any other value redraws the
 * buttons through updateButtons(). The static context field and the static updateTarriffButton
 * handler let the static openListTariffButton launch ListAct with request code 1. Its result comes
 * back in onActivityResult as a tariff button index. If no taximeter exists, or its state is not
 * inited, started or stopped, the screen finishes itself in onCreate and in onResume.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DistribOrdersParamsStorage;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TariffButton;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.AnimLongClickView;
import ru.zenrenix.www.view.ImgButton;

public class TaximeterAct extends CommonAct {

    /**
     * Holds the most recently created instance. Static code such as openListTariffButton and
     * swapPriceColor reaches the activity through it. It is assigned only in onCreate.
     */
    private static Activity context;

    /**
     * True means the start/pause button currently acts as "start". updateButtons sets it to false
     * only for the Started state and to true for every other state.
     */
    private boolean _start;
    /**
     * This static handler reopens the tariff list only while ListAct.isShowed(1) is true and the
     * changed flag is still set. openListTariffButton clears that flag, so one change triggers one
     * reopen.
     */
    private static Handler updateTarriffButton = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (ListAct.isShowed(1) && Core.isTaximeterNotNull() && Core.getTaximeterData().getTariffButtonsChanged()) {
                openListTariffButton();
            }
        }
    };

    private ImgButton mBtnOrder;
    private ImgButton mBtnMap;
    private ImgButton mBtnRadio;
    private ImgButton mBtnStartAndPause;
    private ImgButton mBtnStoppage;
    private ImgButton mBtnMore;
    private ImgButton mBtnRelease;

    private EverySecTimer releaseTimer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TaximeterAct.context = this;

        setContentView(R.layout.taximeter2);

        // Returning here leaves the button fields null. onResume repeats the same check and
        // returns before anything uses them.
        if (checkTaximeterStateAndClose())
        {
            return;
        }

        mBtnMap = (ImgButton) findViewById(R.id.btn_map);
        mBtnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Preferences.isUseNavigator()) {
                    startNavigator();
                }
            }
        });

        mBtnOrder = (ImgButton) findViewById(R.id.btn_order);
        mBtnOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderViewAct.show(TaximeterAct.context, Enums.OrderViewActEnum.InsideOrder);
            }
        });

        mBtnRadio = (ImgButton) findViewById(R.id.btn_zello);
        if (Preferences.getUseZello())
        {
            mBtnRadio.setVisibility(View.VISIBLE);
            mBtnRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ZelloAct.show(TaximeterAct.this);
                }
            });
        }
        else
        {
            mBtnRadio.setVisibility(View.GONE);
        }

        mBtnStartAndPause = (ImgButton) findViewById(R.id.startAndPauseBtn);
        mBtnStartAndPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In start mode the press starts the meter. The button then stays visible only if
                // pausing is allowed or the order has both a market creator id and a market tariff
                // id above zero. In pause mode the same condition decides whether to stop the
                // meter; if it fails, the button is only hidden.
                if (_start) {
                    // старт
                    if (Core.getTaximeterData().getVisibilityPausingBtn() ||
                            (Core.getTaximeterData().getOrderData().creatorTaxiMarketId > 0 &&
                                    Core.getTaximeterData().getOrderData().marketTariffId > 0)) {
                        v.setVisibility(View.VISIBLE);
                    } else {
                        v.setVisibility(View.GONE);
                    }
                    Core.getTaximeterData().start();
                    update();
                    updateButtons();
                } else {
                    // пауза
                    if (Core.getTaximeterData().getVisibilityPausingBtn() ||
                            (Core.getTaximeterData().getOrderData().creatorTaxiMarketId > 0 &&
                                    Core.getTaximeterData().getOrderData().marketTariffId > 0)) {
                        Core.getTaximeterData().stop();
                        update();
                        updateButtons();
                    } else {
                        v.setVisibility(View.GONE);
                    }
                }
            }
        });

        // The button blinks to draw attention until the meter is running.
        if (Core.getTaximeterData().getState() != TaximeterState.Started) {
            setBlinkedInImgButton(mBtnStartAndPause);
        }

        mBtnStoppage = (ImgButton) findViewById(R.id.stoppingBtn);
        mBtnStoppage.setAnimView((AnimLongClickView)findViewById(R.id.topmostView));
        // A long press toggles stopping mode, but only when a taximeter exists and its stopping
        // button is meant to be visible. The data is saved after each toggle, and returning true
        // consumes the long click.
        mBtnStoppage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (Core.isTaximeterNotNull() && Core.getTaximeterData().getVisibilityStopingBtn()) {
                    if (Core.getTaximeterData().getStoppingMode()) {
                        // Стоянку завершить
                        Core.getTaximeterData().endStoppingMode();
                        updateButtons();
                        Core.getTaximeterData().save();
                    } else {
                        // на стоянку
                        Core.getTaximeterData().startStoppingMode();
                        updateButtons();
                        Core.getTaximeterData().save();
                    }
                }

                return true;
            }
        });

        ImgButton mBtnCalc = (ImgButton) findViewById(R.id.calcBtn);
        mBtnCalc.setAnimView((AnimLongClickView)findViewById(R.id.topmostView));
        // A long press ends the trip. It terminates the meter, redraws the screen, opens the bill
        // and closes this activity.
        mBtnCalc.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (Core.isTaximeterNotNull()) {
                    Core.getTaximeterData().terminate();
                    update();
                    updateButtons();
                    BillAct.show(TaximeterAct.context);
                    finish();
                }

                return true;
            }
        });

        configureAlarmButton(R.id.alarmBtn);

        mBtnMore = (ImgButton) findViewById(R.id.btn_more);
        mBtnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openListTariffButton();
            }
        });

        mBtnRelease = (ImgButton) findViewById(R.id.btn_release);
        mBtnRelease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Core.showDriverReleaseAct(TaximeterAct.context);
            }
        });

        // Each tick refreshes the countdown on the release button. The timer is started in
        // onResume and stopped in onPause, so it runs only while the screen is in the foreground.
        releaseTimer = new EverySecTimer(1000) {
            @Override
            public void onTick() {
                setTimeInBtnRelease();
            }
        };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return the newest intent rather than the one the
        // activity was created with.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (checkTaximeterStateAndClose())
        {
            return;
        }

        // The values are drawn first, then the release text, then the buttons, because
        // updateButtons also sets visibility through setViewVisible. The handlers are registered
        // last, so updates are pushed only after the screen is already current.
        update();

        setTimeInBtnRelease();

        updateButtons();

        if (Core.isTaximeterNotNull()) {
            Core.getTaximeterData().setUpdateTaximeterHandler(updateHandler);
            Core.getTaximeterData().setUpdateTarriffButton(updateTarriffButton);
        }

        if (releaseTimer != null) {
            releaseTimer.start();
        }
        Core.setTaximeterActivity(this);
    }

    @Override
    protected void onPause() {

        // The update handler is removed here, but the static tariff-button handler stays
        // registered. That handler is guarded by ListAct.isShowed(1) instead.
        Core.setTaximeterActivity(null);
        if (Core.isTaximeterNotNull()) {
            Core.getTaximeterData().setUpdateTaximeterHandler(null);
        }
        if (releaseTimer != null) {
            releaseTimer.stop();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        if (Core.isTaximeterNotNull()) {
            // The taximeter state is saved whenever the screen leaves view, not only when a trip
            // ends.
            Core.getTaximeterData().save();
        }

        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                try {
                    // codeReturn is the string index written by openListTariffButton. A missing or
                    // unparsable value becomes -1 and is ignored. An exception here, including one
                    // from a null data intent, is caught and logged.
                    int codeReturn = Utils.str2Int(data.getStringExtra("codeReturn"), -1);
                    if (Core.isTaximeterNotNull() && codeReturn >= 0) {
                        Core.getTaximeterData().onClickTariffButton(codeReturn);
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
                break;
        }
    }

    private boolean checkTaximeterStateAndClose()
    {
        TaximeterData taximeterData = null;
        if (Core.isTaximeterNotNull())
        {
            taximeterData = Core.getTaximeterData();
        }

        // For example, state Started returns false and the screen stays open. Null data, or any
        // state other than inited, started or stopped, finishes the activity and returns true.
        if (taximeterData == null
                || !(taximeterData.getState().isInited()
                || taximeterData.getState().isStarted()
                || taximeterData.getState().isStoped()))
        {
            finish();
            return true;
        }
        else
        {
            return false;
        }
    }

    protected void setViewVisible() {
        mBtnStoppage.setVisibility((Core.getTaximeterData().getVisibilityStopingBtn()) ? View.VISIBLE : View.GONE);

        // Because && binds tighter than ||, the map needs the navigator preference plus either a
        // current order with a route or taximeter coordinates.
        boolean isUseNavigator = (Preferences.isUseNavigator() &&
                (Orders.getCurrentOrder() != null && Orders.getCurrentOrder().route != null ||
                        (Core.getTaximeterData() != null && Core.getTaximeterData().getCoords() != null)));
        mBtnMap.setVisibility(isUseNavigator ? View.VISIBLE : View.GONE);
        mBtnOrder.setVisibility((Orders.getCurrentOrder() != null) ? View.VISIBLE : View.GONE);

        // While the meter is not running, the start button is always shown. While it runs, the
        // pause button needs pausing permission or both market ids above zero, which is the same
        // rule used in the click handler.
        if (_start) {
            mBtnStartAndPause.setVisibility(View.VISIBLE);
        } else {
            mBtnStartAndPause.setVisibility((Core.getTaximeterData() != null && (Core.getTaximeterData().getVisibilityPausingBtn() || (Core.getTaximeterData().getOrderData().creatorTaxiMarketId > 0 && Core.getTaximeterData().getOrderData().marketTariffId > 0))) ? View.VISIBLE : View.GONE);
        }
        // The release button is visible only when the server enables driver release.
        mBtnRelease.setVisibility(
                (!ServerSettings.isUseDriverRelease())
                        ? View.GONE : View.VISIBLE);
    }

    /**
     * Created during construction on the UI thread, so its messages are handled on that thread.
     * The taximeter chooses what by the kind of change it reports.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                update();
            } else {
                updateButtons();
            }
        }
    };

    private void update() {
        if (Core.isTaximeterNotNull()) {
            TaximeterData taximeterData = Core.getTaximeterData();
            ((TextView) findViewById(R.id.tx_status)).setText(taximeterData.getCaption());
            ((TextView) findViewById(R.id.tx_price)).setText(taximeterData.getSumStr());
            ((TextView) findViewById(R.id.tx_way_time_value)).setText(taximeterData.getTripTimeSecInStr());
            ((TextView) findViewById(R.id.tx_way_value)).setText(Core.getStringDist(taximeterData.getTripDistance()));
            ((TextView) findViewById(R.id.tx_speed_value)).setText(Core.getStringSpeed(taximeterData.getSpeed()));
            ((TextView) findViewById(R.id.tx_more_string_0)).setText(taximeterData.getMoreString(0));
            ((TextView) findViewById(R.id.tx_more_string_1)).setText(taximeterData.getMoreString(1));
            ((TextView) findViewById(R.id.tx_more_string_2)).setText(taximeterData.getMoreString(2));
            ((TextView) findViewById(R.id.tx_more_string_3)).setText(taximeterData.getMoreString(3));
            ((TextView) findViewById(R.id.tx_more_string_4)).setText(taximeterData.getMoreString(4));
            ((TextView) findViewById(R.id.tx_more_string_5)).setText(taximeterData.getMoreString(5));
            // The extra-buttons container below depends on this, so it must be set before the
            // container check.
            mBtnMore.setVisibility((taximeterData.isVisibleTariffButton()) ? View.VISIBLE : View.GONE);

            // The container is shown if any of its four buttons is visible. The map and order
            // visibility come from the last setViewVisible call, which in onResume runs after this
            // update().
            if ((mBtnMore.getVisibility() == View.VISIBLE || mBtnMap.getVisibility() == View.VISIBLE || mBtnRadio.getVisibility() == View.VISIBLE || mBtnOrder.getVisibility() == View.VISIBLE)) {
                findViewById(R.id.moreButton).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.moreButton).setVisibility(View.GONE);
            }

            Drawable buttonBackground;
            // The release button is yellow when queued orders exist. Otherwise it is green when
            // the release countdown is positive and distribution params are both allowed and in
            // use. Otherwise it uses the plain background, and day-theme variants replace yellow
            // and green.
            if (!Orders.getQueueOrderList().isEmpty())
            {
                buttonBackground = getResources().getDrawable((Preferences.isDayTheme()) ? R.drawable.popup_left_yelow_day : R.drawable.popup_left_yelow);
            }
            else if (Core.getDriverRelease().getSecondsLeft() > 0 && DistribOrdersParamsStorage.isCanSetDistrib()
                    && DistribOrdersParamsStorage.isUseDistribOrdersParams())
            {
                buttonBackground = getResources().getDrawable((Preferences.isDayTheme()) ? R.drawable.popup_left_green_day : R.drawable.popup_left_green);
            }
            else
            {
                buttonBackground = getResources().getDrawable(R.drawable.popup_left);
            }
            if (buttonBackground != null) {
                mBtnRelease.setBackgroundDrawable(buttonBackground);
            }
        }
    }

    /**
     * Static so that the static updateTarriffButton handler can call it. It launches ListAct from
     * the stored context.
     */
    private static void openListTariffButton() {
        if (Core.isTaximeterNotNull()) {
            // The flag is cleared before the list is built, so updateTarriffButton will not reopen
            // it for this same change.
            Core.getTaximeterData().setTariffButtonsChanged(false);
            ArrayList<TMDriverClasses.ListItem> tariffArray = new ArrayList<TMDriverClasses.ListItem>();
            // Only visible buttons are listed, but codeReturn keeps the index into the full list.
            // For example, with button 0 hidden and button 1 visible, the single item returns "1",
            // which onActivityResult passes to onClickTariffButton.
            for (int i = 0; i < Core.getTaximeterData().getTariffButtons().size(); i++) {
                if (((TariffButton) Core.getTaximeterData().getTariffButtons().get(i)).isVisible()) {
                    TMDriverClasses.ListItem el = new TMDriverClasses.ListItem();
                    el.name = ((TariffButton) Core.getTaximeterData().getTariffButtons().get(i)).getText();
                    el.enabled = ((TariffButton) Core.getTaximeterData().getTariffButtons().get(i)).isEnabled();
                    el.longClicked = ((TariffButton) Core.getTaximeterData().getTariffButtons().get(i)).isLongClick();
                    el.codeReturn = "" + i;
                    tariffArray.add(el);
                }
            }

            // If no button is visible, no list opens.
            if (tariffArray.size() > 0) {
                ListAct.show(Core.getString(R.string.taximetr_select_button), R.drawable.ic_more, context, tariffArray, 1);
            }
        }
    }

    private void updateButtons() {
        if (Core.isTaximeterNotNull()) {
            // Only Started shows "pause" with the stop icon and enables the stopping button. Every
            // other state shows "start" and disables it.
            switch (Core.getTaximeterData().getState()) {
                case Started:
                    _start = false;
                    mBtnStartAndPause.setText(getString(R.string.btn_pause));
                    // mutate() gives this button its own drawable state, separate from other users
                    // of the shared resource drawable.
                    Drawable dr = getResources().getDrawable(R.drawable.ic_taxm_stop).mutate();
                    mBtnStartAndPause.setCompoundDrawablesWithIntrinsicBounds(null, dr, null, null);
                    mBtnStoppage.setEnabled(true);
                    swapPriceColor();
                    break;
                default:
                    _start = true;
                    mBtnStartAndPause.setText(getString(R.string.btn_start));
                    Drawable dr2 = getResources().getDrawable(R.drawable.ic_taxm_start).mutate();
                    mBtnStartAndPause.setCompoundDrawablesWithIntrinsicBounds(null, dr2, null, null);
                    mBtnStoppage.setEnabled(false);
                    swapPriceColor();
                    break;
            }
            setViewVisible();
        }
    }

    /**
     * The price turns yellow when stopping mode is on and the state is not Stoped, red when the
     * state is Stoped, and green otherwise. The yellow and red shades switch with the day theme.
     */
    private void swapPriceColor() {
        if (Core.getTaximeterData().getStoppingMode() && Core.getTaximeterData().getState() != TaximeterState.Stoped) {
            if (Preferences.isDayTheme()) {
                ((TextView) context.findViewById(R.id.tx_price)).setTextColor(getResources().getColor(R.color.c_yellow_price_day));
            } else {
                ((TextView) context.findViewById(R.id.tx_price)).setTextColor(getResources().getColor(R.color.c_yellow_price_night));
            }
        } else if (Core.getTaximeterData().getState() == TaximeterState.Stoped) {
            if (Preferences.isDayTheme()) {
                ((TextView) context.findViewById(R.id.tx_price)).setTextColor(getResources().getColor(R.color.c_red_price_day));
            } else {
                ((TextView) context.findViewById(R.id.tx_price)).setTextColor(getResources().getColor(R.color.c_red_price_night));
            }
        } else {
            ((TextView) context.findViewById(R.id.tx_price)).setTextColor(getResources().getColor(R.color.c_green_price));
        }
    }

    private void startNavigator() {
        // Whether the navigator may show the destination is decided by server settings for the
        // taximeter's current order state.
        boolean bCanSeeDest = ServerSettings.isVisibleDestAdr(Core.getTaximeterData().getOrderState(), false);
        Core.startNavigator(this, new RoutePoints(Core.getOrderRoute()), bCanSeeDest, Enums.OrderState.Inside);
    }

    private void setTimeInBtnRelease() {

        if (mBtnRelease != null && Core.getDriverRelease() != null) {
            // The remaining seconds are cast to int. A positive value shows the label prefix plus
            // the formatted time, and zero or less shows the plain release label.
            int timeSec = (int) Core.getDriverRelease().getSecondsLeft();
            if (timeSec > 0) {
                mBtnRelease.setText(getString(R.string.taximetr_time) + Utils.sec2String(timeSec));
            } else {
                mBtnRelease.setText(R.string.btn_release);
            }
        }
    }

    /**
     * Returns true once startActivity succeeds and false if the activity is not found. Unlike
     * ShiftPlanAct.show, it adds no intent flags.
     */
    public static boolean show(Context context) {
        boolean bResult = false;
        try {
            context.startActivity(new Intent(context, TaximeterAct.class));
            bResult = true;
        } catch (ActivityNotFoundException e) {
        }
        return bResult;
    }
}
