/*
 * Drives the driver's main screen, which shows the current state and, while on shift, either a
 * grid of parking buttons or a list of free orders, depending on ServerSettings.isDontShowParks().
 * onCreate wires every button once through setDefaultDataControl. onResume stores the instance in
 * the static activity field, installs a refresh handler in Core and calls refreshParkings, which
 * rebuilds visibility, counters and button colours. Tapping a parking button opens MenuAct with 1,
 * the value of CM_REQUEST_PARKS, and that branch of onActivityResult reads the chosen item from
 * the CM_MENU extra and matches it by its label text. The static activity field is non-null only
 * between onResume and onPause, and refreshParkings and setStatusText both check it.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DistribOrdersParamsStorage;
import ru.zenrenix.www.DrvMessages;
import ru.zenrenix.www.FlipList;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.PhotoStorage;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.OrderFilter.FiltersCollection;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilterStorage;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.misc.DistribOrdersParamsMisc;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderListAdapter;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.ui.preferences.PreferencesAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.AnimLongClickView;
import ru.zenrenix.www.view.ImgButton;
import ru.zenrenix.www.view.MenuPanel;
import ru.zenrenix.www.view.ParkButton;

public class ParkListAct extends CommonAct {

    /**
     * Request code for the parking action menu. parkOnClickListener passes the literal 1 to
     * MenuAct.show, so the two values must stay equal.
     */
    private static final int CM_REQUEST_PARKS = 1;
    /**
     * Extra key under which onActivityResult reads the selected TMDriverClasses.ListItem in both
     * of its branches.
     */
    public static final String CM_MENU = "cm_menu";
    /**
     * Set in onResume and cleared in onPause, so a non-null value means an instance is visible;
     * the static setStatusText and the refresh paths skip their work when it is null.
     */
    private static Activity activity;
    /**
     * Kept so onPause can cancel the exit confirmation if it is showing; the "No" button resets it
     * to null.
     */
    private AlertDialog exitDialog = null;
    // Хэндлер обновления свободных заказов со вкладки Парковки
    private Handler updateFreeOrdersHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == -1) {
                // Активити могла быть уже скрыта, обновляем только видимую
                if (activity != null) refreshParkings();
            }
        }
    };
    // обработчик улья
    private View.OnClickListener parkOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ArrayList<TMDriverClasses.ListItem> items = new ArrayList<TMDriverClasses.ListItem>();
            try {
                Button button = (Button) v;
                ParkingItem li = (ParkingItem) button.getTag();
                items.add(new TMDriverClasses.ListItem(li.id, li.name));
                items.add(new TMDriverClasses.ListItem(li.id, getString(R.string.btn_orders)));
                items.add(new TMDriverClasses.ListItem(li.id, getString(R.string.btn_cars)));

                // The label depends on checkButtonState: "leave" if the driver is already on this
                // parking, otherwise "register". The long-press setting is passed into the item as
                // it stands.
                if (!ServerSettings.isUseAutoRegByCoords())
                    items.add(new TMDriverClasses.ListItem(ServerSettings.isLongPressRegisterOnPark(), li.id,
                            getString(!checkButtonState(v) ? R.string.btn_reg : R.string.btn_leavefrompark)));
            } catch (Exception e) {
                // A failed cast is only logged, and the menu below still opens with whatever
                // entries were added before the failure, possibly none.
                Logger.error(e);
            }
            try {
                // Not finding MenuAct is logged rather than crashing the click handler.
                MenuAct.show(ParkListAct.this, items, 1);
            } catch (ActivityNotFoundException e) {
                Logger.error(e);
            }
        }
    };
    /**
     * Built with id -1 in setDefaultDataControl; refreshParkings redraws it when the free-order
     * list is shown in place of parking buttons.
     */
    private OrderListAdapter orderListAdapter;
    /**
     * Holds the parking buttons; refreshParkings refills it between startAdding and finishAdding
     * on every refresh.
     */
    private FlipList flipList;
    /**
     * Created lazily on the first initDistribBtn call; later calls only reapply the distribution
     * rules to it.
     */
    private ImgButton mDistribBtn;
	private Button mFreeOrderBtn;
	private Button mPriorOrderBtn;
	private Button mMyPriorBtn;
	private ImgButton mOrderFiltersBtn;
	private MenuPanel menuPanel;

	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The layout must be set before setDefaultDataControl, because that method looks up every
        // view by id.
        setContentView(R.layout.parks);

        setDefaultDataControl();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Results without data are ignored. Items are matched by their displayed string, so the
        // labels compared here must match the ones used to build the menu.
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            switch (requestCode) {
                case CM_REQUEST_PARKS:
                    if (resultCode == RESULT_OK) {
                        TMDriverClasses.ListItem item = (TMDriverClasses.ListItem) data.getExtras().get(CM_MENU);
                        if (item.name.equals(getString(R.string.btn_orders))) {
                            // "Orders" opens the order list for the chosen parking id, which is
                            // non-negative in normal use and so also clears the requested parking
                            // id in openOrdersListAct.
                            openOrdersListAct(item.id);
                        } else if (item.name.equals(getString(R.string.btn_cars))) {
                            // The crews request is sent first and a handler is installed that
                            // opens CrewsListAct on any message, ignoring what it contains.
                            Network.getInstance().sendParkInfoReq(item.id);
                            Network.getInstance().setParkingCrewsHandler(new Handler() {
                                public void handleMessage(Message msg) {
                                    CrewsListAct.show(ParkListAct.this);
                                }
                            });
                        }
                        // Registration sends the chosen parking id; leaving sends -1 instead of a
                        // parking id.
                        if (item.name.equals(getString(R.string.btn_reg))) {
                            Network.getInstance().sendParkingRegister(item.id);
                        } else if (item.name.equals(getString(R.string.btn_leavefrompark))) {
                            Network.getInstance().sendParkingRegister(-1);
                        }
                    }
                    break;
                case 2:
                    // Only acts when a taximeter exists. "City and country" and "city" both call
                    // startBorder(false, false), "country" calls (false, true) and "hourly" calls
                    // (true, false); any other label falls through to break.
                    if (resultCode == Activity.RESULT_OK && Core.isTaximeterNotNull()) {
                        TMDriverClasses.ListItem item = (TMDriverClasses.ListItem) data.getExtras().get(CM_MENU);
                        if (item.name.equals(Core.getString(R.string.s_city_country)) ||
                                item.name.equals(Core.getString(R.string.s_city))) {
                            Core.startBorder(false, false);
                            return;
                        }
                        if (item.name.equals(Core.getString(R.string.s_country))) {
                            Core.startBorder(false, true);
                            return;
                        }
                        if (item.name.equals(Core.getString(R.string.s_hourly))) {
                            Core.startBorder(true, false);
                            return;
                        }
                    }
                    break;
            }
        }
    }

    protected void onResume() {
        super.onResume();
        // The field is set before refreshParkings so that its visibility guard passes on this
        // call.
        activity = this;
        setStatusText();
        refreshParkings();
        // The block timer text is refreshed right away when the driver is blocked, before any
        // handler message arrives.
        if (Core.getDriverBlock()) {
            updateBlockTimer();
        }
        Core.checkTaskOnShowActivity(this, false);
        // Core signals through this handler: what == 1 only updates the block countdown, and any
        // other value runs a full refresh.
        Core.setRefreshParkingHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    updateBlockTimer();
                } else {
                    refreshParkings();
                }
            }
        });
        // The order button blinks while a taximeter exists and its data reports that it has not
        // terminated.
        if (Core.isTaximeterNotNull() && !Core.getTaximeterData().isTerminated()) {
            setBlinkedInImgButton(findViewById(R.id.orderBtn));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) throws NullPointerException {
        // Only id 1, the exit confirmation, is built; any other id returns null.
        Dialog dialog = null;
        switch (id) {
            case 1:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(
                        getString(R.string.s_exit_request))
                        .setCancelable(true)
                        .setPositiveButton(R.string.s_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // "Yes" closes the whole application through Core after
                                        // dismissing the dialog.
                                        Core.closeApplication();
                                    }
                                })
                        .setNegativeButton(R.string.s_no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int id) {
                                        exitDialog = null;
                                        dialog.cancel();
                                    }
                                });
                exitDialog = builder.create();
                dialog = exitDialog;
                break;
        }
        return dialog;
    }

    @Override
    protected void onPause() {
        // Cleared first so that late messages to updateFreeOrdersHandler or to refreshParkings do
        // nothing while the screen is hidden.
        activity = null;
        if (ServerSettings.isDontShowParks())
            Orders.stopRequestOrder(-1);
        // The Core handler is removed only when the activity is finishing, so a merely paused
        // screen still gets block and refresh messages, which then fall through the activity
        // check.
        if (isFinishing()) {
            Core.setRefreshParkingHandler(null);
        }
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.cancel();
        }
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        boolean handled;
        // Back closes the menu panel first. Otherwise it returns to the current order if the
        // taximeter state is not None, and only with no order in progress does it ask to exit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (menuPanel.isShow()) {
                menuPanel.hide();
            } else {
                if (Core.getTaximeterData() != null && Core.getTaximeterData().getOrderState() != Enums.OrderState.None) {
                    Core.showCurrentOrder();
                } else {
                    showDialog(1);
                }
            }
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            menuPanel.showOrHide();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, msg);
        }
        return handled;
    }

    private void setDefaultDataControl() {
        menuPanel = (MenuPanel) findViewById(R.id.menuPanel);
        // initBtn must run before checkPrefOnEmpty, because invisibleAllCommonView dereferences
        // the button fields that initBtn assigns.
        initBtn();
        // Поворот экрана 0 или 180 градусов - портретная раскладка
        if (getWindowManager().getDefaultDisplay().getOrientation() == 0 || getWindowManager().getDefaultDisplay().getOrientation() == 2) {
            // Rotation 0 or 2 uses the portrait row and column counts from Preferences; the third
            // argument tells FlipList which layout it is filling.
            flipList = new FlipList(this, (TableRow) findViewById(R.id.parksList), true,
                    Preferences.getPortParkRows(), Preferences.getPortParkCols());
        } else {
            flipList = new FlipList(this, (TableRow) findViewById(R.id.parksList), false,
                    Preferences.getLandParkRows(), Preferences.getLandParkCols());
        }

        // The adapter uses -1, the same id as the free-order request made in refreshParkings and
        // stopped in onPause.
        orderListAdapter = new OrderListAdapter(-1, this);

        ListView listView = (ListView) findViewById(R.id.linearLayout);
        listView.setAdapter(orderListAdapter);

        // Hides every state view first, then opens the preferences screen with a toast when the
        // network settings are empty.
        checkPrefOnEmpty();
        Core.setIsShowParking(true);

        Utils.setButtonColor(findViewById(R.id.btn_photo), Enums.ButtonColorEnum.yellow);
        Utils.setButtonColor(findViewById(R.id.btn_start_shift), Enums.ButtonColorEnum.yellow);

        // Восстановим параметры распределения и фильтры заказов по умолчанию
        DistribOrdersParamsStorage.reCreateDefaultDistribOrdersCollection();
        OrderFilterStorage.reCreateDefaultFiltersCollections();
    }

    private void refreshParkings() {
        // Does nothing without taximeter data or while the screen is hidden, so handler messages
        // that arrive after onPause cause no work.
        if (Core.isTaximeterNotNull() && activity != null) {
            // Обновляем список свободных заказов, если ульи не показываются
            if (ServerSettings.isDontShowParks())
                Orders.startRequestOrder(-1, updateFreeOrdersHandler);

            // setVisibilityView runs before the shift checks, so a blocked, unauthenticated or
            // off-shift driver still sees the matching message even though the code below is
            // skipped.
            setVisibilityView();

            configureAlarmButton(R.id.alarmBtn);
            findViewById(R.id.alarmBtn).setEnabled(Core.getSuccessAuth());
            // Order button state, crew state and counters are updated only for an authenticated
            // driver on shift who is not blocked.
            if (ShiftManager.getOnShift() && Core.getSuccessAuth() && !Core.getDriverBlock()) {
                findViewById(R.id.orderBtn).setEnabled(Core.getTaximeterData().isExistOrder());
                setCurrentCrewState(Core.getCurrentCrewStateText());

                // Runs on every refresh so the rules from DistribOrdersParamsStorage are reapplied
                // whenever the server settings change.
                initDistribBtn();

                if (ServerSettings.isDontShowParks()) {
                    // Принудительно перерисуем список, даже если заказов нет
                    orderListAdapter.notifyDataSetChanged();
                } else {
                    // A new ParkButton is created for each parking on every refresh; each one
                    // carries its ParkingItem through the shared click listener.
                    flipList.startAdding();
                    List<ParkingItem> list = Core.getParkingList();
                    for (ParkingItem parkingItem : list) {
                        ParkButton pb = new ParkButton(this);
                        pb.setColorButtonParking(parkingItem);
                        pb.setOnClickListener(parkOnClickListener);
                        flipList.addButton(pb);
                    }

                    flipList.finishAdding();

                    // Количество заказов без улья на кнопке "Нет улья"
                    if (Core.ordersWOParkParking != null && mFreeOrderBtn != null && Core.ordersWOParkParking.orders != null) {

                        // The label becomes "<no parks>\n(N)" and is green when N > 0, otherwise
                        // plain; for example, 3 orders give "\n(3)" in green and 0 gives "\n(0)"
                        // in plain.
                        String text = getString(R.string.s_no_parks) + String.format("\n(%s)", Core.ordersWOParkParking.orders.length);
                        mFreeOrderBtn.setText(text);
                        Utils.setButtonColor(mFreeOrderBtn, (Core.ordersWOParkParking.orders.length > 0) ? Enums.ButtonColorEnum.green : Enums.ButtonColorEnum.simple);
                    }
                }
                // Количество свободных предварительных заказов на кнопке
                if (Core.freePriorOrdersParking != null && mPriorOrderBtn != null && Core.freePriorOrdersParking.orders != null) {
                    // Uses the same label, count and colour rule as the no-parking button, applied
                    // to free prior orders; this counter is updated in both display modes.
                    String text = getString(R.string.s_free_prior) + String.format("\n(%s)", Core.freePriorOrdersParking.orders.length);
                    mPriorOrderBtn.setText(text);
                    Utils.setButtonColor(mPriorOrderBtn, (Core.freePriorOrdersParking.orders.length > 0) ? Enums.ButtonColorEnum.green : Enums.ButtonColorEnum.simple);
                }
                // Количество моих предварительных заказов на кнопке
                if (ServerSettings.isDontShowParks() && Orders.getMyPriorOrdersList() != null && mMyPriorBtn != null)
                {
                    String text = getString(R.string.menu_my_prior) + String.format("\n(%s)", Orders.getMyPriorOrdersList().size());
                    mMyPriorBtn.setText(text);
                    Utils.setButtonColor(mMyPriorBtn, (Orders.getMyPriorOrdersList().size() > 0) ? Enums.ButtonColorEnum.green : Enums.ButtonColorEnum.simple);
                }
            }
        }
    }

    private void setCurrentCrewState(String str) {
        // An empty crew-state string hides the label instead of showing a blank line.
        findViewById(R.id.currentCrewStateLabel).setVisibility(Utils.isEmpty(str) ? View.GONE : View.VISIBLE);
        ((TextView)findViewById(R.id.currentCrewStateLabel)).setText(str);
    }

    private void setVisibilityView() {
        // Exactly one of the radio and messages buttons is visible, chosen by the Zello
        // preference.
        findViewById(R.id.radioBtn).setVisibility((Preferences.getUseZello()) ? View.VISIBLE : View.GONE);
        findViewById(R.id.messagesBtn).setVisibility((Preferences.getUseZello()) ? View.GONE : View.VISIBLE);

        // Everything is hidden first, then the first matching state wins: blocked, not
        // authenticated, no photo inspection pending (then on shift or not), or otherwise a
        // pending photo inspection.
        invisibleAllCommonView();

        if (Core.getDriverBlock()) {
            findViewById(R.id.blockText).setVisibility(View.VISIBLE);
            updateBlockTimer();
        } else if (!Core.getSuccessAuth()) {
            findViewById(R.id.loadingText).setVisibility(View.VISIBLE);
        } else if (!PhotoStorage.getInstance().isNeedPlan() &&
                !PhotoStorage.getInstance().isNeedExpress()) {
            if (!ShiftManager.getOnShift()) {
                findViewById(R.id.noShiftText).setVisibility(View.VISIBLE);
                findViewById(R.id.relativeLayout_btn).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_start_shift).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.currentCrewStateLabel).setVisibility(View.VISIBLE);
                // Отображается список свободных заказов
                findViewById(R.id.linearLayout).setVisibility(ServerSettings.isDontShowParks() ? View.VISIBLE : View.GONE);
                // Отображаются ульи в виде кнопок
                findViewById(R.id.parksList).setVisibility(ServerSettings.isDontShowParks() ? View.GONE : View.VISIBLE);

                // Очередь показывается только вместе с ульями
                findViewById(R.id.my_queue).setVisibility(ServerSettings.isDontShowParks() ? View.GONE: View.VISIBLE);

                mPriorOrderBtn.setVisibility(View.VISIBLE);
                mFreeOrderBtn.setVisibility(ServerSettings.isDontShowParks() ? View.GONE : View.VISIBLE);

                mMyPriorBtn.setVisibility(ServerSettings.isDontShowParks() ? View.VISIBLE : View.GONE);
                // The filter and distribution buttons are shown only in the on-shift branch, and
                // their own settings can hide them again.
                configureFilterBtn();
                configureDistribBtn();
            }
        } else {
            findViewById(R.id.relativeLayout_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_photo).setVisibility(View.VISIBLE);
            findViewById(R.id.photoStateLabel).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.photoStateLabel)).setText(PhotoStorage.getInstance().getInspState(this));
        }
    }

    private void invisibleAllCommonView() {
        // Precondition: initBtn has already assigned every button field used here, or these calls
        // throw.
        findViewById(R.id.currentCrewStateLabel).setVisibility(View.GONE);
        findViewById(R.id.loadingText).setVisibility(View.GONE);
        findViewById(R.id.noShiftText).setVisibility(View.GONE);
        findViewById(R.id.blockText).setVisibility(View.GONE);
        findViewById(R.id.parksList).setVisibility(View.GONE);
        findViewById(R.id.linearLayout).setVisibility(View.GONE);
        findViewById(R.id.photoStateLabel).setVisibility(View.GONE);
        findViewById(R.id.relativeLayout_btn).setVisibility(View.GONE);
        findViewById(R.id.btn_photo).setVisibility(View.GONE);
        findViewById(R.id.btn_start_shift).setVisibility(View.GONE);

        mFreeOrderBtn.setVisibility(View.GONE);
        mPriorOrderBtn.setVisibility(View.GONE);
        mMyPriorBtn.setVisibility(View.GONE);

        mOrderFiltersBtn.setVisibility(View.GONE);
        mDistribBtn.setVisibility(View.GONE);
    }

    // Установка статуса подключения к серверу ТМ
    public static void setStatusText() {
        // Static so code outside this class can update the status; it is a no-op while no instance
        // is visible.
        if (activity != null) {
            TextView sTextStatus = (TextView) activity.findViewById(R.id.loadingText);
            // Produces the connection state, a newline, then the last authentication error text
            // from Core.
            String text = activity.getString(Network.getInstance().isConnectionServer() ?
                    R.string.connected :
                    R.string.no_connecting) + "\n" + Core.getLastAuthErrorStr();
            sTextStatus.setText(text);
    	}
    }

    private void checkPrefOnEmpty() {
        invisibleAllCommonView();
        if (Preferences.isEmptyNetworkPreference()) {
            Core.showToast(getString(R.string.fill_data_for_connection));
            PreferencesAct.show(this, true);
        }
    }

    /**
     * Проверка состояния кнопки
     *
     * @return true - водитель стоит на этом улье, false - не стоит
     */
    private boolean checkButtonState(View v) {
        // Assumes the view's tag is a ParkingItem; it returns true only when its id equals the
        // parking the driver currently stands on.
        ParkingItem parkingItem = (ParkingItem) v.getTag();
        return (parkingItem.id == Core.getInstance().getMyCurrentParking());
    }

    private void updateBlockTimer() {
        ((TextView) findViewById(R.id.blockText)).setText(
                String.format(
                        Core.getString(R.string.s_until_lockout),
                        Utils.sec2String(Core.getDriverBlockRemainderSec())));
    }

    private void initBtn() {
        // The filter and distribution buttons are set up first; both start hidden through
        // findAndConfigureBtnById.
        initOrderFiltersBtn();
        initDistribBtn();

        // Кнопка "Свободные предварительные" открывает список свободных предварительных заказов
        mPriorOrderBtn = (Button) findViewById(R.id.free_prior_btn);
        mPriorOrderBtn.setOnClickListener(new Button.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                // Each list button passes its own special id: -2 for free prior orders, -1 for
                // orders without a parking and -3 for the driver's own prior orders.
                openOrdersListAct(-2);
            }
        });

        // Кнопка "Нет улья" открывает список заказов без улья
        mFreeOrderBtn = (Button) findViewById(R.id.no_parks_btn);
        mFreeOrderBtn.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                openOrdersListAct(-1);
            }
        });

        mMyPriorBtn = (Button) findViewById(R.id.my_prior_btn);
        mMyPriorBtn.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                openOrdersListAct(-3);
            }
        });

        // Disabled until refreshParkings finds an existing order for an authenticated driver on
        // shift.
        findViewById(R.id.orderBtn).setEnabled(false);
        findViewById(R.id.orderBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Core.showCurrentOrder();
            }
        });

        findViewById(R.id.messagesBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DrvMessages.showMessageChains();
            }
        });

        findViewById(R.id.radioBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ZelloAct.show(ParkListAct.this);
            }
        });

        findViewById(R.id.moreBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuPanel.showOrHide();
            }
        });

        findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhotoListAct.show(ParkListAct.this);
            }
        });

        findViewById(R.id.btn_start_shift).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts or selects a shift through ShiftManager; the next refresh then switches
                // the screen into the on-shift layout.
                ShiftManager.startOrSelectShift();
            }
        });
    }

    // Переход к списку заказов
	private void openOrdersListAct(int id) {
        // Parking ids, -1 and -2 clear the requested parking id before opening the list; only -3
        // (the driver's prior orders) keeps it.
        if (id >= -2){
            Orders.clearRequestOrderParkId();
        }
        Core.openOrdersListAct(id, this);
    }

	private void initOrderFiltersBtn() {
		mOrderFiltersBtn = findAndConfigureBtnById(R.id.btn_order_filters);
		// A tap opens the list of filter collections, and a long press toggles filtering and
		// redraws the button at once.
		mOrderFiltersBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OrderFilterStorage.showOrderFiltersCollections();
			}
		});
		mOrderFiltersBtn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Включим-выключим фильтры заказов
				OrderFilterStorage.onOffOrderFilters();
				configureFilterBtn();

				return true;
			}
		});
	}

	private void switchDistribButton(boolean pUseSystemDefaultDistrib) {
		// true - переключиться на системное распределение, иначе включить-выключить распределение
		if (pUseSystemDefaultDistrib) {
			DistribOrdersParamsStorage.setCurrentIndex(1);
		} else {
			DistribOrdersParamsStorage.onOffDistribOrders();
		}
		configureDistribBtn();
	}

	private void initDistribBtn() {
		// Listeners are attached only once, but the permission checks below run on every call.
		if (mDistribBtn == null) {
			mDistribBtn = findAndConfigureBtnById(R.id.btn_distribs);
			mDistribBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DistribOrdersParamsStorage.showDistribOrdersParamsCollections();
				}
			});
			mDistribBtn.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Долгое нажатие включает-выключает распределение
					switchDistribButton(false);
					return true;
				}
			});
		}
			// When distribution may be turned off, long press is enabled; if non-system presets
			// are forbidden, any index above 1 is reset to 1. For example, index 3 becomes 1.
			if (DistribOrdersParamsStorage.canTurnOffDistrib) {
				// Распределение можно выключить
				mDistribBtn.setLongClickable(true);

				// Если выбрать не системное распределение нельзя, вернёмся к системному
				if (!DistribOrdersParamsStorage.isCanSetNotSystemDistrib() &&
						DistribOrdersParamsStorage.getCurrentIndex() > 1)
				{
					switchDistribButton(true);
				}
			} else {
			// Нельзя отключить распределение
			mDistribBtn.setLongClickable(false);

			// Если распределение выключено, включим его обратно
			if (DistribOrdersParamsStorage.getCurrentIndex() == 0) {
				switchDistribButton(false);
			}
		}
	}

	private ImgButton findAndConfigureBtnById(int id) {
		// Each such button is multi-line, starts hidden and uses the shared topmostView for its
		// long-press animation.
		ImgButton view = (ImgButton) findViewById(id);
		view.setSingleLine(false);
		view.setVisibility(View.GONE);
		view.setAnimView((AnimLongClickView) findViewById(R.id.topmostView));

		return view;
	}

	private void configureFilterBtn() {
		// The button is hidden when the storage says so, and colour and text are then left
		// untouched.
		setViewVisibility(mOrderFiltersBtn, OrderFilterStorage.isShowOrderFiltersBtn());

		if (OrderFilterStorage.isShowOrderFiltersBtn()) {
			Utils.setButtonColor(mOrderFiltersBtn,
					OrderFilterStorage.isOrderFiltersCollectionChecked() ? Enums.ButtonColorEnum.yellow : Enums.ButtonColorEnum.simple);

			// An active filter shows "filter:\n<collection name>" in yellow; otherwise the button
			// shows the default label in plain colour.
			if (OrderFilterStorage.isOrderFiltersCollectionChecked()) {
				FiltersCollection currentFC = OrderFilterStorage.getCurrentOrderFilter();
				String text = getString(R.string.filter) + ":\n" +
						currentFC.getName();
				mOrderFiltersBtn.setText(text);
			} else {
				mOrderFiltersBtn.setText(R.string.btn_order_filters);
			}
		}
	}

	private void configureDistribBtn() {
		// Hidden when distribution cannot be set, and nothing else is changed in that case.
		setViewVisibility(mDistribBtn, DistribOrdersParamsStorage.isCanSetDistrib());

		if (DistribOrdersParamsStorage.isCanSetDistrib()) {
			// Распределение заказов разрешено
			if (DistribOrdersParamsStorage.isUseDefaultDistrib()) {
				// Системное распределение заказов зеленым
				Utils.setButtonColor(mDistribBtn, Enums.ButtonColorEnum.green);
			} else {
				// Не системное распределение и включено желтым, иначе Красный
				Utils.setButtonColor(mDistribBtn, (DistribOrdersParamsStorage.isUseDistribOrdersParams()
						? Enums.ButtonColorEnum.yellow
						: Enums.ButtonColorEnum.red));
			}

			// Отметим на кнопке какое распределение включено в данный момент
			if (DistribOrdersParamsStorage.isUseDistribOrdersParams()) {
				// A null current preset leaves an empty name after "distribution:\n" instead of
				// failing.
				DistribOrdersParamsMisc.DistribCollection distrib = DistribOrdersParamsStorage.getCurrentDistribOrdersParams();
				String text = getString(R.string.distrib) + ":\n" +
						(distrib != null ? distrib.getName() : "");
				mDistribBtn.setText(text);
			} else {
				String text = getString(R.string.distrib) + ":\n" +
								getString(R.string.s_off);
				mDistribBtn.setText(text);
			}
		}
	}

    // Утилита вызова активити
    public static boolean show(Context context) {
        // Brings an existing instance to the front instead of stacking a new one; returns false
        // only when the activity cannot be found.
        boolean result = false;
        try {
            Intent i = new Intent(context, ParkListAct.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(i);
            result = true;
        } catch (android.content.ActivityNotFoundException ex) {
        }
        return result;
    }

}
