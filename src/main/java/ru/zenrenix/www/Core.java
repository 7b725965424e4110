/*
 * Acts as the static hub of the driver app. It keeps process-wide state, such as registered
 * screens, the auth result, the block deadline, the balance, the parkings and the server time
 * offset. It routes events from the network layer to the user as dialogs, toasts, floating windows
 * or sounds. Screens register and clear themselves through setters, and Core later finishes or
 * refreshes them through those references or through Handlers posted on the creating thread's
 * Looper. Start-up runs startService, then onServiceConnected, then startAppAndConnect and
 * startAndLoadApp, whose first pass arms the exception handler, the popup animations and a
 * two-second timer that assembles free-order notices. The rest hands routes to navigators or route
 * files and passes card payments to reader apps, then feeds their replies back into the taximeter.
 */
package ru.zenrenix.www;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.crittercism.app.Crittercism;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.api.IGeoPoint;

import ru.zenrenix.tmnavigator.ui.MapActivity;
import ru.zenrenix.www.Location.GPSLocationManager;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Storage.BankCard.BankCard;
import ru.zenrenix.www.Storage.News.News;
import ru.zenrenix.www.Storage.News.NewsItem;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.Storage.Tariff.TariffStorage;
import ru.zenrenix.www.fcm.FCMManager;
import ru.zenrenix.www.interfaces.IOnClickListener;
import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderData;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.ParkingOrder;
import ru.zenrenix.www.misc.PaymentInfo;
import ru.zenrenix.www.misc.QueryParams;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.service.TMService;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.standout.StandOutWrapper;
import ru.zenrenix.www.ui.AlarmAct;
import ru.zenrenix.www.ui.AuthorizationAct;
import ru.zenrenix.www.ui.BillAct;
import ru.zenrenix.www.ui.CommonAct;
import ru.zenrenix.www.ui.DriverAlarmAct;
import ru.zenrenix.www.ui.DriverReleaseTimeAct;
import ru.zenrenix.www.ui.HandSumAct;
import ru.zenrenix.www.ui.ListAct;
import ru.zenrenix.www.ui.MainAct;
import ru.zenrenix.www.ui.MenuAct;
import ru.zenrenix.www.ui.MessageAct;
import ru.zenrenix.www.ui.OrderViewAct;
import ru.zenrenix.www.ui.OrdersListAct;
import ru.zenrenix.www.ui.ParkListAct;
import ru.zenrenix.www.ui.ProfileAct;
import ru.zenrenix.www.ui.TaximeterAct;
import ru.zenrenix.www.utils.ApiWrapper;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.TMNotification;
import ru.zenrenix.www.utils.Utils;

public class Core {

    /**
     * References to the open taximeter screen and hand-sum screen; while either is non-null,
     * isShowTaximeterActivity reports true and showTaximeter will not open another copy.
     */
    private static Activity taximeterActivity;
    private static Activity handSumActivity;

    /**
     * Park id that the crews held in crewsList belong to; setParkingCrews always sets both
     * together.
     */
    private static int crewsListParkId;
    private static String dispPhone; // телефон диспетчера

    /**
     * Wall-clock instant in milliseconds when the driver block ends; written only while
     * driverBlock is true and read by getDriverBlockRemainderSec.
     */
    private static long driverBlockTo;

    /**
     * Block flags read by getCurrentCrewStateText; when both are set, the balance-limit text is
     * shown and the no-coords text is not.
     */
    private static boolean сrewBlockedByBalanceLimit = false;
    private static boolean сrewBlockedByNoCoords = false;

    /**
     * A single list object for the whole process: setParkingCrews refills it in place, so a
     * reference obtained from getParkingCrews sees later refills.
     */
    private static ArrayList<TMDriverClasses.CarListItem> crewsList = new ArrayList<>();
    /**
     * showSelectBorederType refuses to start a border trip with a must_connect toast while this is
     * false.
     */
    public static boolean connectionConfirmed = false;
    private static TMDriverClasses.DriverRelease driverRelease = new TMDriverClasses.DriverRelease(); //структура для отправки сведений об освобождении

    /**
     * -2 means no auth result yet, -1 means success as read by getSuccessAuth, and any other value
     * is the last error code sayAuthError displayed.
     */
    private static int lastAuthErrorCode = -2;
    private static String lastauthErrorStr = "";

    /**
     * Id of the current order the driver asked to cancel; set in cancelOrder and put back to -1
     * when the order-refuse handler fires, -1 when no such request is pending.
     */
    public static int sDriverCancelOrderId = -1;
    private static double driverBalanceSum = 0;
    /**
     * True once a balance arrived through setDriverBalanceSum; updateProfileAct shows the
     * stale-balance hint only while it is false.
     */
    private static boolean newBalanceSum = false;
    private static ProfileAct profileAct = null;
    private static Handler updateBillActHandler = null;
    /**
     * Alarm details kept by showDriverAlarm while the app is in the background, so
     * checkTaskOnShowActivity can show them once a screen comes forward.
     */
    private static Bundle driverAlarmInfoBundle = null;

    /**
     * Set through setMarketCrewId; putBalanceOnline sends nothing and returns false while it is
     * empty.
     */
    public static String marketCrewId = "";

    /**
     * Timer thread that runs freeOrdersNotify; scheduled once by setStartUp.
     */
    private static Timer freeOrdersNotifyTimer = new Timer();
    /**
     * Gate for the timer task, recomputed by updateFreeOrdersNotifyOptionsChanged from the
     * options' use flag and whether either kind of notice is enabled.
     */
    private static boolean isTimerFreeOrders = false;
    /**
     * Uptime stamps of the last free-order notice for prior and current orders; uptime does not
     * advance in deep sleep, so time asleep does not count toward a notice period.
     */
    private static long lastFreePriorOrdersNotifyTime = SystemClock.uptimeMillis();
    private static long lastFreeCurOrdersNotifyTime = SystemClock.uptimeMillis();
    /**
     * Options, the parking without a fixed stop and the prior-orders parking are all replaced
     * together by setParkingInfo.
     */
    private static TMDriverClasses.NotifyFreeOrdersOptions notifyFreeOrdersOptions = new TMDriverClasses.NotifyFreeOrdersOptions(); // настройки уведомления о решеточных заказах
    public static ParkingItem ordersWOParkParking = new ParkingItem(); // решеточные заказы без определённой стоянки
    public static ParkingItem freePriorOrdersParking = new ParkingItem(); // предварительные решеточные заказы на все стоянки
    /**
     * Runs every 2000 ms on the Timer thread, not the main thread, and only builds a notice while
     * the gate is open, options exist, their use flag is set and the server connection is up.
     */
    private static TimerTask freeOrdersNotify = new TimerTask() {
        @Override
        public void run() {
            if (isTimerFreeOrders && notifyFreeOrdersOptions != null && notifyFreeOrdersOptions.use && Network.getInstance().isConnectionServer()) {
                configureFreeOrderNotification(notifyFreeOrdersOptions);
            }
        }
    };

    /**
     * Action for a tap in the current MessageAct; replaced each time showMessage shows a message
     * in the foreground.
     */
    private static IOnClickListener onClickInMessageListener = null;
    private static MessageAct messageAct = null;
    private static OrdersListAct ordersListAct;
    private static Animation inPopupBottomAnim;
    private static Animation outPopupBottomAnim;

    /**
     * Launch bundle of MainAct; checkTaskOnShowActivity hands it to FCMManager once and then
     * always clears it.
     */
    private static Bundle mainActBundle = null;
    private static OrderViewAct orderViewActivity;

    /**
     * Set to true by closeApplication.
     */
    public static boolean isClosedApp() {
        return isClosedApp;
    }

    private static boolean isClosedApp = false;
    public static boolean needUpdateGoogleService = false;

    public static void setMainActBundle(Bundle mainActBundle) {
        Core.mainActBundle = mainActBundle;
    }

    /**
     * Screen currently in front, as reported by the screens through setActivityOnFirstPlane.
     */
    private static CommonAct activityOnFirstPlane;

    public static CommonAct getActivityOnFirstPlane() {
        return activityOnFirstPlane;
    }

    public static void setActivityOnFirstPlane(CommonAct activityOnFirstPlane) {
        Core.activityOnFirstPlane = activityOnFirstPlane;
    }

    /**
     * Stores the id and, only when it is non-empty, asks ApiWrapper to load settings for it with
     * the main activity as context.
     */
    public static void setMarketCrewId(String pMarketCrewId) {
        marketCrewId = pMarketCrewId;
        if (!Utils.isEmpty(marketCrewId)) {
            ApiWrapper.loadSettings(Core.getMainActivity(), marketCrewId);
        }
    }

    public static void setOrdersListAct(OrdersListAct act) {
        ordersListAct = act;
    }

    /**
     * Finishes the orders list screen if one is registered, drops the reference even when none
     * was, and removes park order handlers held by Orders.
     */
    public static void closeOrdersListAct() {
        if (ordersListAct != null) {
            ordersListAct.finish();
        }
        setOrdersListAct(null);
        Orders.deletAllParkOrdersHandler();

    }

    public static void setMessageAct(MessageAct act) {
        messageAct = act;
    }

    /**
     * True when no order is active: the taximeter is absent or not in a border state, and Orders
     * has no current order; free-order notices consult this unless options allow notices during an
     * order.
     */
    public static boolean isNotOnOrder() {
        return (getTaximeterData() == null || !getTaximeterData().getOrderState().isBorder()) && Orders.getCurrentOrder() == null;
    }

    /**
     * Returns -1 for prior orders and 0 when the accept button is used; otherwise it returns the
     * server's minute value, which arrives as a signed byte.
     */
    static byte getFastGetOrderButtonMinute(boolean isPrior) {
        return isPrior ? -1 : ServerSettings.isUseAcceptButton() ? 0 : ServerSettings.getFastGetOrderButtonMinute();
    }

    public static String getFastGetOrderButtonText() {
        return getFastGetOrderButtonText(false);
    }

    /**
     * Picks the fast-take label: by_time for prior orders, s_accept when the accept button is
     * used, s_im_here for zero minutes, else the minute count and s_min. Negative byte values are
     * read as unsigned by adding 256, so a value of -56 shows as 200 followed by s_min.
     */
    public static String getFastGetOrderButtonText(boolean isPrior) {
        return isPrior ? getString(R.string.by_time) : ServerSettings.isUseAcceptButton() ? getString(R.string.s_accept) : ServerSettings.getFastGetOrderButtonMinute() == 0 ? getString(R.string.s_im_here) : ServerSettings.getFastGetOrderButtonMinute() > 0 ?
                ServerSettings.getFastGetOrderButtonMinute() + " " + getString(R.string.s_min) : (ServerSettings.getFastGetOrderButtonMinute() + 256) + " " + getString(R.string.s_min);
    }

    /**
     * Handler of the parking list screen; full refreshes send what 0, while driverBlockTimer sends
     * what 1 on each tick of an active block.
     */
    private static Handler refreshParkingsHandler;

    /**
     * Created at class load with the no-argument constructor, so it binds to the Looper of the
     * thread that first touches Core; result codes 0 to 4 each get their own toast, any other code
     * gets order_queue_failed.
     */
    public static Handler ordersQueueHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    showToast(R.string.order_queue_result_code_0);
                    break;
                case 1:
                    showToast(R.string.order_queue_result_code_1);
                    break;
                case 2:
                    showToast(R.string.order_queue_result_code_2);
                    break;
                case 3:
                    showToast(R.string.order_queue_result_code_3);
                    break;
                case 4:
                    showToast(R.string.order_queue_result_code_4);
                    break;
                default:
                    showToast(R.string.order_queue_failed);
            }
        }
    };
    /**
     * While true, startAndLoadApp still has its one-time set-up to run; sayAuthError sets it back
     * to true after a wrong login so the set-up repeats on the next start.
     */
    private static boolean startUp = true;
    /**
     * Guards the schedule call, since java.util.Timer throws IllegalStateException when the same
     * TimerTask is scheduled a second time.
     */
    private static boolean isStartFreeOrdersNotifyTimer = false;
    /**
     * Set by setIsShowParking; while false, sayAuthError stores the error text but shows nothing
     * and leaves lastAuthErrorCode unchanged.
     */
    private static boolean isShowParking = false;
    /**
     * Parkings scanned for free-order notices; refilled in place by setParkingList.
     */
    private static List<ParkingItem> parkingList = new ArrayList<>();

    /**
     * Instance fields reached only through getInstance(), so there is one copy of each per
     * process.
     */
    private TMDriverApplication application;
    private Activity mainActivity;
    private TMService tmService;
    /**
     * Intent and connection kept from startService so stopService can unbind and stop the same
     * service later.
     */
    private static Intent intentTMService;
    private static ServiceConnection sConn = null;

    private int myParking = -1; // Идентификатор стоянки, на которой встал водитель, -1 - не в заезде
    public int myParkingPosition = -1; // Позиция водителя в очереди на стоянке

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built Core to other
     * threads.
     */
    private static volatile Core instance;

    /**
     * Installed as the default handler in setStartUp; it logs each stack frame as class.method:
     * line plus the message and does nothing more with the throwable.
     */
    private static Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Logger.error("Неперехваченная ошибка: ");
            String stackTraceCurrent = "";
            for (int i = 0; i < ex.getStackTrace().length; i++) {
                stackTraceCurrent = stackTraceCurrent + ex.getStackTrace()[i].getClassName() + "."
                        + ex.getStackTrace()[i].getMethodName() + ": " + ex.getStackTrace()[i].getLineNumber() + " ";
            }
            Logger.error(stackTraceCurrent + " " + ex.getMessage());
        }
    };

    private static boolean driverBlock = false;

    /**
     * Release data sent to the server; setDefautDriverRelease swaps in a new object, so callers
     * should re-read it rather than keep an old reference.
     */
    public static TMDriverClasses.DriverRelease getDriverRelease() {
        return driverRelease;
    }

    public static void setDriverRelease(TMDriverClasses.DriverRelease v) {
        driverRelease = v;
    }

    /**
     * Only sayAuthError, resetLastAuthErrorCode and this setter change the code; -1 marks success.
     */
    static void setLastAuthErrorCode(int lastAuthErrorCode2) {
        lastAuthErrorCode = lastAuthErrorCode2;
    }

    /**
     * True only after resetLastAuthErrorCode or this class's setter has stored -1.
     */
    public static boolean getSuccessAuth() {
        return lastAuthErrorCode == -1;
    }

    public static String getLastAuthErrorStr() {
        return lastauthErrorStr;
    }

    private static void setLastAuthErrorStr(String lastauthErrorStr2) {
        lastauthErrorStr = lastauthErrorStr2;
    }

    private static boolean isСrewBlockedByBalanceLimit() {
        return сrewBlockedByBalanceLimit;
    }

    public static void setСrewBlockedByBalanceLimit(boolean pCrewBlockedByBalanceLimit) {
        сrewBlockedByBalanceLimit = pCrewBlockedByBalanceLimit;
    }

    private static boolean isСrewBlockedByNoCoords() {
        return сrewBlockedByNoCoords;
    }

    public static void setСrewBlockedByNoCoords(boolean pCrewBlockedByNoCoords) {
        сrewBlockedByNoCoords = pCrewBlockedByNoCoords;
    }

    public static int getCrewsListParkId() {
        return crewsListParkId;
    }

    /**
     * Copies the given crews into the shared list instead of keeping the caller's list; an empty
     * argument clears it and a null argument throws in the loop.
     */
    public static void setParkingCrews(ArrayList<TMDriverClasses.CarListItem> crewsList2, int parkId) {
        crewsList.clear();
        for (TMDriverClasses.CarListItem cl : crewsList2) {
            crewsList.add(cl);
        }

        crewsListParkId = parkId;
    }

    public static ArrayList<TMDriverClasses.CarListItem> getParkingCrews() {
        return crewsList;
    }

    public static void setOrderViewActivity(OrderViewAct act) {
        orderViewActivity = act;

    }

    public static void setRefreshParkingHandler(Handler refreshParkingsHandler) {
        Core.refreshParkingsHandler = refreshParkingsHandler;
    }

    /**
     * Asks the parking list screen for a full refresh with what 0; does nothing when no handler is
     * registered.
     */
    public static void updateRefreshParkingHandler() {
        if (refreshParkingsHandler != null) {
            refreshParkingsHandler.sendEmptyMessage(0);
        }
    }

    public static double getDriverBalanceSum() {
        return driverBalanceSum;
    }

    /**
     * Stores the balance, marks it as fresh and pushes both to the profile screen if one is
     * registered.
     */
    public static void setDriverBalanceSum(double driverBalanceSum) {
        Core.driverBalanceSum = driverBalanceSum;
        Core.newBalanceSum = true;
        updateProfileAct();
    }

    public static void setProfileAct(ProfileAct profileAct) {
        Core.profileAct = profileAct;
    }

    /**
     * Passes the negated freshness flag, so the old-balance hint is visible only until a balance
     * has arrived since the last setNewBalanceSum(false).
     */
    private static void updateProfileAct() {
        if (profileAct != null) {
            profileAct.updateBalanceSum(driverBalanceSum);
            profileAct.setVisibleOldBalanceHint(!isNewBalanceSum());
        }
    }

    public static boolean isNewBalanceSum() {
        return newBalanceSum;
    }

    public static void setNewBalanceSum(boolean newBalanceSum) {
        Core.newBalanceSum = newBalanceSum;
    }

    public static void setUpdateBillActHandler(Handler updateBillActHandler) {
        Core.updateBillActHandler = updateBillActHandler;
    }

    /**
     * Synchronized on Core.class so cancels do not interleave. Prior orders get a cancel request
     * plus a reply handler that closes the order view. Other orders are cancelled directly; queued
     * ones are recorded as rejected and closed at once, while the current order keeps its view
     * open until the server answers.
     */
    public static synchronized void cancelOrder(final int id, final boolean isRealPrior, boolean inQueue) {

        // Only warns the driver when disconnected; the cancel is still sent below.
        if (Network.getInstance().getConnectionServerState() == Enums.NetworkStateEnum.disconected) {
            showToastLong(getString(R.string.s_say_disp_notif), 0);
        }
        // The reply handler is set after the request is sent, and it shows order_pre_cancel and
        // closes the order view when it fires.
        if (isRealPrior) {
            Network.getInstance().sendPriorOrderCancelDrv(id);
            Network.getInstance().setPriorOrderCancelDrvHandler(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    showToastLong(getString(R.string.order_pre_cancel), 0);
                    closeOrderViewActivity();
                }
            });
        } else {
            Network.getInstance().sendCancelOrder(id);
            // A queued order is copied to the rejected list and stamped CancelledDrv with server
            // time; an unknown id only closes the view.
            if (inQueue) {
                final OrderListItem order = Orders.getQueueOrderList().getByID(id);
                if (order != null) {
                    Orders.addRejectOrderListItem(order);

                    order.gprsState = Enums.GPRSOrderStateEnum.CancelledDrv;
                    order.gprsStateTime = getServerCurrentTimeMillis();
                }
                closeOrderViewActivity();
            } else {
                // The view stays open here; sDriverCancelOrderId holds the id until
                // setOrderRefuseHandler's handler puts it back to -1. Any other id, neither queued
                // nor current, only closes the view.
                if (Orders.getCurrentOrder() != null && id == Orders.getCurrentOrder().id) {
                    sDriverCancelOrderId = id;
                    Orders.getCurrentOrder().gprsState = Enums.GPRSOrderStateEnum.CancelledDrv;
                    Orders.getCurrentOrder().gprsStateTime = getServerCurrentTimeMillis();
                    Network.getInstance().setOrderRefuseHandler(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            sDriverCancelOrderId = -1;
                        }
                    });
                } else {
                    closeOrderViewActivity();
                }
            }
        }
    }

    private static boolean getStartUp() {
        return startUp;
    }

    /**
     * Runs the one-time start set-up. It installs the logging exception handler and pushes the
     * current network state, so the notification icon is right at once. It then builds the popup
     * animations and schedules the free-order task at most once: first run after 100 ms, then
     * every 2000 ms.
     */
    private static void setStartUp(boolean su) {
        startUp = su;
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        networkStateUpdateHandler.sendEmptyMessage(Network.getInstance().getConnectionServerState().getNumber());
        createAnimation();
        if (!isStartFreeOrdersNotifyTimer) {
            freeOrdersNotifyTimer.scheduleAtFixedRate(freeOrdersNotify, 100, 2000);
            isStartFreeOrdersNotifyTimer = true;
        }
    }

    /**
     * In-animation slides from one parent height below up to its place, out-animation does the
     * reverse; both last 200 ms and are shared by every caller of the getters.
     */
    private static void createAnimation() {
        inPopupBottomAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT,
                0, Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0);
        inPopupBottomAnim.setDuration(200);

        // Анимация выхода окна
        outPopupBottomAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT,
                0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1);
        outPopupBottomAnim.setDuration(200);
    }

    /**
     * Loads tariffs, tariff shifts, message templates and messages, order times, crew states,
     * sounds and sound rules from storage in this order.
     */
    public static void loadData() {
        TariffStorage.load();
        TariffShifts.load();
        DrvMessages.loadTemplates();
        DrvMessages.loadMessages();
        Orders.loadOrderTimes();
        CrewStates.load();
        SoundStorage.loadSound();
        SoundStorage.loadSoundPlayRule();
    }

    public static void setIsShowParking(boolean mIsShowParking) {
        isShowParking = mIsShowParking;
    }

    /**
     * Does nothing for a code equal to the last one shown. Otherwise it builds
     * authorization_failed plus a reason. Code 255 replaces the prefix entirely, code 6 leaves the
     * bare prefix, and unknown codes get unknown_error.
     */
    public static void sayAuthError(int errorCode) {
        if (lastAuthErrorCode != errorCode) {
            String errorStr = getString(R.string.authorization_failed);

            switch (errorCode) {
                case 1:
                    errorStr = errorStr + getString(R.string.login_or_pass_incorrect);
                    // With login required before start, wrong credentials stop the network now.
                    // One second later they reopen the authorization screen and set startUp, so
                    // the next start repeats the set-up. The method returns without storing any
                    // error text.
                    if (Preferences.getAuthBeforeStart()) {
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                startUp = true;
                                if (getMainActivity() != null) {
                                    AuthorizationAct.show(getMainActivity());
                                }
                                showToast(R.string.login_or_pass_incorrect);
                            }
                        }.sendEmptyMessageDelayed(0, 1000);
                        Network.getInstance().stop();
                        return;
                    }
                    break;
                case 2:
                    errorStr = errorStr + getString(R.string.you_fired);
                    break;
                case 3:
                    errorStr = errorStr + getString(R.string.you_blocked);
                    break;
                case 4:
                    errorStr = errorStr + getString(R.string.your_car_deleted_from_db);
                    break;
                case 5:
                    errorStr = errorStr + getString(R.string.you_crew_deleted_from_db);
                    break;
                case 6:
                    break;
                case 7:
                    errorStr = errorStr + getString(R.string.no_shift);
                    break;
                case 8:
                    errorStr = errorStr + getString(R.string.db_not_found_your_crew);
                    break;
                case 9:
                    errorStr = errorStr + getString(R.string.db_not_found_your_car);
                    break;
                case 10:
                    errorStr = errorStr + getString(R.string.connections_limiting);
                    break;
                case 11:
                    errorStr = errorStr + getString(R.string.driver_deleted);
                    break;
                case 255:
                    errorStr = getString(R.string.your_version_dont_support);
                    break;
                default:
                    errorStr = errorStr + getString(R.string.unknown_error);
                    break;
            }

            setLastAuthErrorStr(errorStr);

            // The code is remembered only when the message is shown, so the same error is
            // announced again once the parking screen becomes visible; 10 is passed as delaySec to
            // showMessage.
            if (isShowParking) {
                lastAuthErrorCode = errorCode;
                showMessage(errorStr, 10);
            }
        }
    }

    /**
     * Uses a Handler on the calling thread's Looper, so it must be called on a thread that has
     * one; one second later it plays the RefuseOrder sound and shows order_canceled.
     */
    public static void sayCancelOrderDisp() {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                SoundWrapper.getInstance().playEvent(SoundEvents.RefuseOrder);
                showSystemMessage(getString(R.string.s_new_message), getString(R.string.order_canceled));
            }
        }.sendEmptyMessageDelayed(0, 1000);
    }

    public static void sayOrderPreGet() {
        showMessage(R.string.order_pre_get, 3);
    }

    /**
     * isAsResultOfComplete picks the completed-successfully text over the plain completed text;
     * the sound is the same for both.
     */
    public static void sayCurOrderFinishedByDisp(boolean isAsResultOfComplete) {
        showSystemMessage(getString(R.string.s_new_message), getString(isAsResultOfComplete ? R.string.order_has_been_completed_successfully : R.string.order_has_been_completed));
        SoundWrapper.getInstance().playEvent(SoundEvents.RefuseOrder);
    }

    /**
     * Runs on the timer thread. Each kind has its own period in seconds, measured from its last
     * stamp. The stamp moves forward once the period has passed even if being on an order
     * suppresses the notice, so the next check waits a full period again. Both kinds append to one
     * builder and list, giving at most one combined notice per tick.
     */
    private static void configureFreeOrderNotification(TMDriverClasses.NotifyFreeOrdersOptions parkingInfo) {

        long nowTime = SystemClock.uptimeMillis();
        ArrayList<ParkingOrder> parkingOrders = new ArrayList<>();
        StringBuilder builder = new StringBuilder();

        if (parkingInfo.isNotifyFreeOrders()) {
            // Whole seconds since the last current-order notice: with freeOrdersPeriod 30, a stamp
            // 31,400 ms old gives 31 and is due, while one 29,999 ms old gives 29 and waits.
            long ts = (nowTime - lastFreeCurOrdersNotifyTime) / 1000;

            if (ts >= parkingInfo.freeOrdersPeriod) {
                lastFreeCurOrdersNotifyTime = nowTime;

                if (parkingInfo.notifyFreeOrdersIfOnOrder || isNotOnOrder()) {
                    // The parking without a fixed stop is asked first, then every parking in
                    // parkingList in order, so its lines come first in the text.
                    ordersWOParkParking.configureFreeOrdersNotification(builder, parkingOrders);

                    for (int i = 0; i < parkingList.size(); i++) {
                        ParkingItem p = parkingList.get(i);
                        p.configureFreeOrdersNotification(builder, parkingOrders);
                    }
                }
            }
        }
        if (parkingInfo.isNotifyFreePriorOrders()) {
            long ts = (nowTime - lastFreePriorOrdersNotifyTime) / 1000;
            if (ts >= parkingInfo.freePriorOrdersPeriod) {
                lastFreePriorOrdersNotifyTime = nowTime;

                if (parkingInfo.notifyFreePriorOrdersIfOnOrder || isNotOnOrder()) {
                    freePriorOrdersParking.configureFreeOrdersNotification(builder, parkingOrders);
                }
            }
        }
        // No notice and no sound when no parking contributed an order.
        if (!parkingOrders.isEmpty()) {
            sayNewOrders(getString(R.string.free_order) + builder.toString(), parkingOrders);
        }
    }

    // Уведомление о решеточных заказах
    public static void sayNewOrders(String orders, final ArrayList<ParkingOrder> orderList) {

        // A preference of -1 turns the message off, but the FreeOrder sound still plays. A tap,
        // when the server allows requesting orders, asks for exactly the listed orders and opens
        // the orders list with park id -5.
        int delay = Preferences.getFreeOrderShowMessagePeriod();
        if (!Utils.isEmpty(orders) && delay != -1) {
            showMessage(orders, delay, new IOnClickListener() {
                @Override
                public void onClick() {
                    if (ServerSettings.isCanRequestOrder() && orderList != null && !orderList.isEmpty()) {
                        Network.getInstance().sendRequestOrderById(orderList);
                        openOrdersListAct(-5, getMainActivity());
                    }
                }
            });
        }
        SoundWrapper.getInstance().playEvent(SoundEvents.FreeOrder);
    }

    /**
     * Replaces the options and both parkings only; the gate and the period stamps change only in
     * updateFreeOrdersNotifyOptionsChanged.
     */
    public static void setParkingInfo(TMDriverClasses.NotifyFreeOrdersOptions pParkingInfo, ParkingItem pOrdersWOParkParking, ParkingItem pFreePriorOrdersParking) {
        notifyFreeOrdersOptions = pParkingInfo;
        ordersWOParkParking = pOrdersWOParkParking;
        freePriorOrdersParking = pFreePriorOrdersParking;
    }

    public static void showMessage(String text) {
        showMessage(text, 0, null);
    }

    private static void showMessage(String text, int delaySec) {
        showMessage(text, delaySec, null);
    }

    public static void showMessage(int textRes) {
        showMessage(textRes, 0);
    }

    private static void showMessage(int textRes, int delaySec) {
        showMessage(getString(textRes), delaySec, null);
    }

    /**
     * Shows nothing without a main activity or with empty text. In the background it falls back to
     * a long toast at the bottom and leaves the stored tap listener unchanged. In the foreground
     * it finishes any open message screen so one message shows at a time, then opens a new one
     * that is tappable only when a listener is given.
     */
    public static void showMessage(String text, int delaySec, IOnClickListener onClickListener) {
        Logger.debug(text + " delay " + delaySec);
        if (Core.getMainActivity() != null && !Utils.isEmpty(text)) {
            if (isApplicationBroughtToBackground()) {
                showToastLong(text, 1);
            } else {
                if (messageAct != null) {
                    messageAct.finish();
                }
                MessageAct.show(Core.getMainActivity(), text, delaySec, onClickListener != null);
                Core.onClickInMessageListener = onClickListener;
            }
        }
    }

    /**
     * Called when the message screen is tapped; with no stored listener nothing happens.
     */
    public static void onClickInMessage() {
        if (onClickInMessageListener != null) {
            onClickInMessageListener.onClick();
        }
    }

    public static void showProfile(Activity activity) {
        ProfileAct.show(activity);
    }

    /**
     * Posted 100 ms later on the caller's Looper. It updates the taximeter's order data when a
     * taximeter exists and announces the change only when changeOrder is set and the taximeter is
     * not terminated. It always asks the bill screen to refresh.
     */
    static void setOrderChangedDataInTaximeter(final OrderListItem order, final boolean changeOrder) {
        // сообщает в таксометр о смене данных по заказу данные заказа
        // и процедуру расчета которые могут поменяться

        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (isTaximeterNotNull()) {
                    TaximeterData taximeterData = getTaximeterData();
                    taximeterData.updateOrderData(order);
                    if (changeOrder && !taximeterData.isTerminated()) {
                        sayCurrentOrderWasChange();
                    }
                }
                updateBillAct();
            }
        }.sendEmptyMessageDelayed(0, 100);

    }

    private static void updateBillAct() {
        if (updateBillActHandler != null) {
            updateBillActHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Shown as a system message with a 3 second delay argument, plus the InternalMessage sound.
     */
    private static void sayCurrentOrderWasChange() {
        showSystemMessage(getString(R.string.s_new_message), getString(R.string.current_order_info_update), 3);
        SoundWrapper.getInstance().playEvent(SoundEvents.InternalMessage);
    }

    /**
     * Marks auth as successful, lifts any driver block through setDriverBlock, which stops its
     * timer only if a block was active, and clears the error text.
     */
    public static void resetLastAuthErrorCode() {
        lastAuthErrorCode = -1;
        setDriverBlock(false, 0);

        setLastAuthErrorStr("");
    }

    /**
     * Recomputes the gate and restarts both periods from now, so the first notice after an options
     * change comes a full period later; null options leave everything as it was.
     */
    public static void updateFreeOrdersNotifyOptionsChanged() {
        if (notifyFreeOrdersOptions != null) {
            isTimerFreeOrders = notifyFreeOrdersOptions.use && (notifyFreeOrdersOptions.isNotifyFreePriorOrders() || notifyFreeOrdersOptions.isNotifyFreeOrders());
            lastFreePriorOrdersNotifyTime = SystemClock.uptimeMillis();
            lastFreeCurOrdersNotifyTime = SystemClock.uptimeMillis();
        }
    }

    public static void sayAnotherDriver() {
        showToast(R.string.you_no_time);
    }

    public static void sayCantGetOrderOnBreak() {
        showToast(R.string.nee_free_state);
    }

    public static void sayAuthCollision() {
        showToast(R.string.your_id_already_used);
    }

    /**
     * busy picks peak_hour_on, otherwise peak_hour_off; the InternalMessage sound plays in both
     * cases.
     */
    public static void sayRushHour(boolean busy) {
        showToast((busy ? R.string.peak_hour_on : R.string.peak_hour_off));
        SoundWrapper.getInstance().playEvent(SoundEvents.InternalMessage);
    }

    public static void showToast(int strRes) {
        showToastLong(getString(strRes), 0);
    }

    public static void showToast(String text) {
        showToastLong(text, 0);
    }

    public static void showToastLong(final int strRes, final int position) {
        showToastLong(getString(strRes), position);
    }

    /**
     * Builds the toast on the UI thread through runOnUiThread, so any thread may call it; without
     * a main activity nothing is shown. The layout follows the font theme preference, and the
     * duration is always LENGTH_LONG.
     */
    public static void showToastLong(final String text, final int position) {

        if (Core.getMainActivity() != null) {
            Logger.debug("Toast: " + text);
            try {
                Core.getMainActivity().runOnUiThread(new Runnable() {
                    public void run() {

                        Toast t = new Toast(getMainActivity());
                        LayoutInflater inflater = getMainActivity().getLayoutInflater();
                        @SuppressLint("InflateParams") View v = inflater.inflate(Preferences.isNormFontTheme() ? R.layout.toast : R.layout.toast_large,
                                (ViewGroup) getMainActivity().findViewById(R.id.toast_layout_root));

                        TextView tv = (TextView) v.findViewById(R.id.text);
                        tv.setText(text);
                        t.setView(v);
                        t.setDuration(Toast.LENGTH_LONG);
                        // -1 places the toast at the top, 0 in the centre and 1 at the bottom; any
                        // other value keeps Toast's default placement.
                        if (position == -1) {
                            t.setGravity(Gravity.TOP, 0, 0);
                        } else if (position == 0) {
                            t.setGravity(Gravity.CENTER, 0, 0);
                        } else if (position == 1) {
                            t.setGravity(Gravity.BOTTOM, 0, 0);
                        }
                        t.show();
                    }
                });
            } catch (NullPointerException e) {
                Logger.error(e);
            }
        }
    }

    public static void setDispPhone(String dispPhone2) {
        dispPhone = dispPhone2;
    }

    /**
     * Copies the new parkings into the shared list and refreshes the parking screen only while on
     * shift; a null argument throws.
     */
    public static void setParkingList(List<ParkingItem> newParkingList) {
        parkingList.clear();
        for (int i = 0; i < newParkingList.size(); i++) {
            parkingList.add(newParkingList.get(i));
        }
        if (ShiftManager.getOnShift()) {
            refreshParkingsAct();
        }
    }

    public static List<ParkingItem> getParkingList() {
        return parkingList;
    }

    /**
     * Linear search by id; returns null when no parking matches.
     */
    private static ParkingItem getParkingItemByParkId(int parkId) {
        if (parkingList != null) {
            for (ParkingItem p : parkingList) {
                if (parkId == p.id) {
                    return p;
                }
            }
        }

        return null;
    }

    /**
     * An unknown park id yields true, the same as a parking that reports cars.
     */
    public static boolean isCarsInParkingByParkId(int parkId) {
        ParkingItem parkingById = getParkingItemByParkId(parkId);

        return parkingById == null || parkingById.isCars();
    }

    public static boolean isCarsInCurrParkingByParkId() {
        return isCarsInParkingByParkId(Orders.currentParkId);
    }

    public static void refreshParkingsAct() {
        if (refreshParkingsHandler != null) {
            refreshParkingsHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Instance methods like this are reached through getInstance(); the parking screen is
     * refreshed only while on shift.
     */
    public void setMyParking(int parking) {
        myParking = parking;
        if (ShiftManager.getOnShift()) {
            refreshParkingsAct();
        }
    }

    public int getMyCurrentParking() {
        return myParking;
    }

    public void setMyParkingPosition(int parkingPosition) {
        myParkingPosition = parkingPosition;
        if (ShiftManager.getOnShift()) {
            refreshParkingsAct();
        }
    }

    public int getMyParkingPosition() {
        return myParkingPosition;
    }

    /**
     * Returns the balance-limit block text, else the no-coords block text, else the name of the
     * crew state matching the current id with a non-zero systemState. If several entries match,
     * the last one wins. Debuggable builds with a taximeter also append the order-state label and
     * app_version, and only this last branch trims the result.
     */
    public static String getCurrentCrewStateText() {
        String rezult = "";

        if (isСrewBlockedByBalanceLimit()) {
            rezult = getString(R.string.you_blocked) + "\n" + getString(R.string.limit_balance);
        } else if (isСrewBlockedByNoCoords()) {
            rezult = getString(R.string.you_blocked) + "\n" + getString(R.string.no_coords);
        } else {
            for (int i = 0; i < CrewStates.getStates().size(); i++) {
                if ((CrewStates.getStates().get(i).id == CrewStates.getCurCrewState()) && (CrewStates.getStates().get(i).systemState != 0)) {
                    rezult = CrewStates.getStates().get(i).name;
                }
            }

            if (isDebuggable() && Core.isTaximeterNotNull()) {
                switch (getTaximeterData().getOrderState()) {
                    case None:
                    case NewOrder:
                        rezult = rezult + getString(R.string.st_1);
                        break;
                    case Confirmed:
                        rezult = rezult + getString(R.string.st_2);
                        break;
                    case Accepted:
                        rezult = rezult + getString(R.string.st_3);
                        break;
                    case AtPlace:
                        rezult = rezult + getString(R.string.st_4);
                        break;
                    case Inside:
                        rezult = rezult + getString(R.string.st_5);
                        break;
                    case Border:
                        rezult = rezult + getString(R.string.st_6);
                        break;
                    default:
                        break;
                }
                rezult = rezult + getString(R.string.app_version);
            }
            rezult = rezult.trim();
        }

        return rezult;
    }

    /**
     * Reads the FLAG_DEBUGGABLE bit of the installed application's flags.
     */
    public static boolean isDebuggable() {
        return (0 != (getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    /**
     * Does nothing without a taximeter, in state None, without a main activity or in the
     * background. Inside and Border close the order view first and open the taximeter 100 ms later
     * through showTaximeterHandler; any other state opens the current order's view.
     */
    public static void showCurrentOrder() {
        if (isTaximeterNotNull() && getTaximeterData().getOrderState() != Enums.OrderState.None && getMainActivity() != null && !isApplicationBroughtToBackground()) {
            if (getTaximeterData().getOrderState() == Enums.OrderState.Inside || getTaximeterData().getOrderState() == Enums.OrderState.Border) {
                closeOrderViewActivity();
                showTaximeterHandler.sendEmptyMessageDelayed(0, 100);
            } else {
                Orders.showOrderViewAct(Enums.OrderViewActEnum.CurrentOrder);

            }
        }
    }

    // показывает таксометр или HandSumAct если мы в таксометре
    // при этом закрывает OrderViewAct
    private static Handler showTaximeterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showTaximeter();
        }
    };

    /**
     * Synchronized on Core.class. It opens nothing while a taximeter or hand-sum screen is
     * registered. A hand-entered sum opens HandSumAct, a terminated taximeter opens BillAct, and
     * anything else opens TaximeterAct.
     */
    public static synchronized void showTaximeter() {

        if (isTaximeterNotNull() && getTaximeterData().getOrderData() != null && Core.getMainActivity() != null) {
            if (!isShowTaximeterActivity()) {
                closeOrderViewActivity();

                if (getTaximeterData().getOrderData().handSum) {
                    HandSumAct.show(Core.getMainActivity());
                } else {
                    if (getTaximeterData().getState() == TaximeterState.Terminated) {
                        BillAct.show(Core.getMainActivity());
                    } else {
                        TaximeterAct.show(Core.getMainActivity());
                    }
                }
            }
        }
    }

    /**
     * The server is told first, then the local state becomes Inside, waiting stops and the
     * taximeter is re-initialised before it is shown; the order view closes even when no taximeter
     * exists.
     */
    public static void insideOrder() {
        if (isTaximeterNotNull()) {
            Network.getInstance().sendInside();
            getTaximeterData().setOrderState(Enums.OrderState.Inside);
            getTaximeterData().stopWaiting();
            getTaximeterData().init();
            showTaximeter();
        }
        closeOrderViewActivity();
    }

    /**
     * Needs a bound service, since getTaximeterData throws otherwise. When the creator taxi phone
     * may be called, a choice list opens; else the stored dispatcher phone is dialled, and an
     * empty one does nothing.
     */
    public static void makeDispCallFromTerminateOrder(Activity activity) {
        if (getTaximeterData().isCanCallCreatorTaxiPhone()) {
            openDispPhoneList(activity);
        } else {
            if (!isEmptyDispPhone()) {
                makeCall(dispPhone);
            }
        }
    }

    /**
     * Same steps as makeDispCallFromTerminateOrder; the two entry points are kept apart for their
     * callers.
     */
    public static void makeDispCall(Activity activity) {
        if (getTaximeterData().isCanCallCreatorTaxiPhone()) {
            openDispPhoneList(activity);
        } else {
            if (!isEmptyDispPhone()) {
                makeCall(dispPhone);
            }
        }
    }

    /**
     * Needs a bound service: with the creator phone callable the driver chooses between client
     * link and phone, otherwise the client link request goes straight out.
     */
    public static void connectFromOrderViewAct(Activity activity) {
        if (getTaximeterData().isCanCallCreatorTaxiPhone()) {
            openClientAndDispPhoneList(activity);
        } else {
            connectClientAndDrive();
        }
    }

    public static boolean isEmptyDispPhone() {
        return Utils.isEmpty(dispPhone);
    }

    /**
     * The single entry carries the phone number itself as its return code, so the picked result
     * goes straight to makeCall; any failure building the list is logged.
     */
    private static void openDispPhoneList(Activity activity) {
        try {
            final ArrayList<TMDriverClasses.ListItem> elems = new ArrayList<>();
            String name;
            TMDriverClasses.ListItem tmp;
            name = getString(R.string.s_call_market_order) + ": \n" + getTaximeterData().getCreatorTaxiPhone();
            tmp = new TMDriverClasses.ListItem(name, R.drawable.ic_order_call);
            tmp.codeReturn = getTaximeterData().getCreatorTaxiPhone();
            elems.add(tmp);

            ListAct.show(getString(R.string.s_connect), activity, elems, new ListAct.IStringResultListener() {
                @Override
                public void onResult(String result) {
                    makeCall(result);
                }
            });
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Return codes "0" for the creator phone and "1" for the client link; the client entry is
     * listed first and any other result is ignored.
     */
    private static void openClientAndDispPhoneList(Activity activity) {
        try {
            final ArrayList<TMDriverClasses.ListItem> elems = new ArrayList<>();
            String name;
            TMDriverClasses.ListItem tmp;
            name = getString(R.string.s_call_market_order) + ": \n" + getTaximeterData().getCreatorTaxiPhone();
            tmp = new TMDriverClasses.ListItem(name, R.drawable.ic_order_call);
            tmp.codeReturn = "0";
            name = getString(R.string.s_connect_with_client);
            TMDriverClasses.ListItem client = new TMDriverClasses.ListItem(name, R.drawable.ic_order_call);
            client.codeReturn = "1";
            elems.add(client);
            elems.add(tmp);
            ListAct.show(getString(R.string.s_connect), activity, elems, new ListAct.IStringResultListener() {
                @Override
                public void onResult(String result) {

                    if (result.equals("0")) {
                        makeCall(getTaximeterData().getCreatorTaxiPhone());
                    } else if (result.equals("1")) {
                        connectClientAndDrive();
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Sends the link request only for a current order with a positive id, then confirms with a
     * toast; otherwise nothing happens.
     */
    private static void connectClientAndDrive() {

        OrderListItem order = Orders.getCurrentOrder();
        if (order != null && order.id > 0) {
            Network.getInstance().sendConnectClientAndDriver(order.id);
            showToast(R.string.send_query_connect_with_client);
        }
    }

    /**
     * Normalises the number and dials at once with ACTION_CALL. FLAG_ACTIVITY_NEW_TASK is required
     * because the call starts from the Application context, not an activity. Any failure,
     * including a missing call permission, is caught and logged, and empty input does nothing.
     */
    public static void makeCall(String numberPhone) {
        try {
            if (!Utils.isEmpty(numberPhone)) {
                String phoneNumber = Utils.getValidNumberPhone(numberPhone);
                if (!Utils.isEmpty(phoneNumber)) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(getString(R.string.tel) + phoneNumber));
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplication().startActivity(callIntent);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public static void setTaximeterActivity(Activity taximeterActivity2) {
        taximeterActivity = taximeterActivity2;

    }

    public static void setHandSumActivity(Activity handSumActivity2) {
        handSumActivity = handSumActivity2;

    }

    /**
     * Turns the taximeter off and finishes both screens; the references are not cleared here, so
     * isShowTaximeterActivity stays true until the setters receive null.
     */
    public static void closeTaximeterActivity() {
        if (isTaximeterNotNull()) {
            getTaximeterData().off();
        }
        if (taximeterActivity != null) {
            taximeterActivity.finish();
        }
        if (handSumActivity != null) {
            handSumActivity.finish();
        }
    }

    private static boolean isShowTaximeterActivity() {
        return taximeterActivity != null || handSumActivity != null;

    }

    static void sayNoResponse() {
        showToast(R.string.server_is_not_responding);
    }

    /**
     * Returns whether the server allows the alarm button; with the wait timer enabled AlarmAct
     * opens, otherwise the alarm is sent at once.
     */
    public static boolean alarm() {
        boolean result = false;
        if (ServerSettings.isAccessAlarmButton()) {
            if (ServerSettings.isUseWaitAlarmTimer()) {
                AlarmAct.alarm(Core.getMainActivity());
            } else {
                Network.getInstance().sendAlarm();
            }
            result = true;
        }
        return result;
    }

    public static boolean getDriverBlock() {
        return driverBlock;
    }

    /**
     * Whole seconds left, truncated: a deadline 10,900 ms ahead gives 10, one 800 ms ahead gives
     * 0, and a past deadline gives a negative value.
     */
    public static long getDriverBlockRemainderSec() {
        return (driverBlockTo - System.currentTimeMillis()) / 1000;
    }

    /**
     * The timer and the long reconnect pause change only on a real transition, and starting a
     * block also refreshes the parkings. The deadline is reset on every call with true, so a
     * repeat call extends or shortens an active block: 300 seconds gives now plus 300,000 ms.
     */
    public static void setDriverBlock(boolean state, int seconds) {
        if (state != driverBlock) {
            if (state) {
                driverBlockTimer.start();
                Network.getInstance().setLongReconnectPause(true);
                refreshParkingsAct();
            } else {
                driverBlockTimer.stop();
                Network.getInstance().setLongReconnectPause(false);
            }
        }
        driverBlock = state;
        if (driverBlock) {
            driverBlockTo = System.currentTimeMillis() + seconds * 1000;
        }
    }

    public static Animation getInPopupBottomAnimation() {
        return inPopupBottomAnim;
    }

    public static Animation getOutPopupBottomAnimation() {
        return outPopupBottomAnim;
    }

    /**
     * The application, main activity and service live in the singleton, so these accessors create
     * it on first use.
     */
    public static TMDriverApplication getApplication() {
        return getInstance().application;
    }

    public static void setApplication(TMDriverApplication application2) {
        getInstance().application = application2;
    }

    public static Activity getMainActivity() {
        return getInstance().mainActivity;
    }

    public static void setMainActivity(Activity mainActivity) {
        getInstance().mainActivity = mainActivity;
    }

    public static TMService getTMService() {
        return getInstance().tmService;
    }

    public static void setTMService(TMService tmService) {
        getInstance().tmService = tmService;
    }

    /**
     * Throws a NullPointerException with the text "TMService is null!" when no service is set;
     * callers that may run before binding check isTaximeterNotNull first.
     */
    public static TaximeterData getTaximeterData() {
        if (getTMService() == null) {
            throw new NullPointerException("TMService is null!");
        }
        return getTMService().getTaximeterData();
    }

    /**
     * False when the service is missing or has no taximeter data yet.
     */
    public static boolean isTaximeterNotNull() {
        return getTMService() != null && getTMService().getTaximeterData() != null;
    }

    /**
     * On each tick it ends the block once the truncated remainder reaches zero or less, for
     * example with 800 ms left, and otherwise asks the parking screen for what 1.
     */
    private static EverySecTimer driverBlockTimer = new EverySecTimer() {

        @Override
        public void onTick() {

            if (getDriverBlockRemainderSec() <= 0) {
                setDriverBlock(false, 0);
            } else {
                if (refreshParkingsHandler != null) {
                    refreshParkingsHandler.sendEmptyMessage(1);
                }
            }
        }
    };

    /**
     * Runs only while startUp is true and clears it before the set-up, so a second call does
     * nothing. One second later it replays a payment reply stored while no taximeter existed, then
     * opens the parking list.
     */
    private static void startAndLoadApp() {
        if (getStartUp()) {

            setStartUp(false);
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        responseCardReaderApp(PaymentInfoStorage.loadResponsePaymentInfo());
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                    ParkListAct.show(getMainActivity());
                }
            }.sendEmptyMessageDelayed(0, 1000);
        }
    }

    /**
     * Marks the app closed and ends the shift when connected, auto shift is on and the driver is
     * on shift. After 100 ms it stops and unbinds the service, unregisters the time receiver,
     * closes all notifications and finishes the main activity.
     */
    public static void closeApplication() {
        isClosedApp = true;
        if (Network.getInstance().isConnectionServer() && Preferences.getAutoBeginEndShift() && ShiftManager.getOnShift()) {
            ShiftManager.offShift();
        }
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    stopService(getApplication());
                } catch (IllegalAccessException e) {
                    Logger.error(e);
                } catch (IllegalArgumentException e) {
                    Logger.error(e);
                }
                try{
                    getApplication().unregisterChangeTimeOrDateReceiver();
                } catch (NullPointerException e){
                    Logger.error(e);
                }
                TMNotification.closeAll(getApplication());
                if (Core.getMainActivity() != null) {
                    Core.getMainActivity().finish();
                    setMainActivity(null);
                }
            }
        }.sendEmptyMessageDelayed(0, 100);
    }

    /**
     * Makes the restart_device message appear once per process however often resetDevice is
     * called.
     */
    private static boolean isShowedSendRestart = false;

    /**
     * Starts a su shell and writes the reboot command to its input. This works only where su
     * exists; any failure is logged with its text only.
     */
    public static void resetDevice() {
        try {
            if (!isShowedSendRestart) {
                showMessage(R.string.restart_device);
                isShowedSendRestart = true;
            }
            Process p = Runtime.getRuntime().exec("su");
            OutputStream os = p.getOutputStream();

            os.write("reboot\n\r".getBytes());
            os.flush();
        } catch (Exception e) {
            Logger.error("restartDevice " + e.toString());
        }
    }

    /**
     * Connected maps to icon1 and any other state to icon0; the status text and the service's main
     * notification are updated either way.
     */
    public static Handler networkStateUpdateHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            int resId;
            if (msg.what == Enums.NetworkStateEnum.connected.getNumber()) {
                resId = R.drawable.icon1;
                Logger.debug("networkstate connected");
            } else {
                resId = R.drawable.icon0;
                Logger.debug("networkstate disconnected");
            }
            ParkListAct.setStatusText();
            TMNotification.showMain(getTMService(), resId);
        }
    };

    public static boolean getSecondStart() {
        return secondStart;
    }

    public static void setSecondStart(boolean value) {
        secondStart = value;
    }

    private static boolean secondStart = true;
    /**
     * Offset in milliseconds from local to server time: with a delta of 1500 and a local clock of
     * 1,000,000 the server time is 1,001,500.
     */
    private static long serverTimeDelta = 0;

    public static long getServerCurrentTimeMillis() {
        return System.currentTimeMillis() + serverTimeDelta;
    }

    public static void setServerTimeDelta(long pValue) {
        serverTimeDelta = pValue;
    }

    static long getServerTimeDelta() {
        return serverTimeDelta;
    }

    /**
     * @return экземпляр ядра программы.
     */
    public static Core getInstance() {
        // Double-checked locking: the volatile field is read once into a local, and the lock is
        // taken only while the instance is still missing.
        Core localInstance = instance;
        if (localInstance == null) {
            synchronized (Core.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new Core();
                }
            }
        }
        return localInstance;
    }

    /**
     * Returns an empty string when there is no application or the lookup throws, so callers that
     * concatenate never receive null.
     */
    public static String getString(int id) {
        if (getApplication() != null) {
            try {
                return getApplication().getString(id);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return "";
    }

    /**
     * Same fallback as the plain lookup, with formatArgs passed to the format string.
     */
    public static String getString(int resId, Object... formatArgs) {

        if (getApplication() != null) {
            try {
                return getApplication().getString(resId, formatArgs);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return "";
    }

    // Возвращает значения ресурса
    public static boolean getBoolean(int resId) {
        // Returns false when there is no application or the resource lookup throws.
        if (getApplication() != null) {
            try {
                return getApplication().getResources().getBoolean(resId);
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        return false;
    }

    /**
     * Keeps defValue when there is no application or the lookup throws.
     */
    public static int getInt(int resId, int defValue) {
        int result = defValue;

        if (getApplication() != null) {
            try {
                result = getApplication().getResources().getInteger(resId);
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        return result;
    }

    /**
     * Returns null on failure; uses the theme-less Resources.getDrawable(int).
     */
    public static Drawable getDrawable(int id) {
        if (getApplication() != null) {
            try {
                return getApplication().getResources().getDrawable(id);
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        return null;
    }

    /**
     * TMNavigator takes precedence over City Guide, and both take the whole route; Yandex, Google
     * Maps and Waze get a single point chosen below. With none of these preferences set, nothing
     * opens.
     */
    public static void startNavigator(Activity act, final RoutePoints route, boolean isDestAddrVisible, Enums.OrderState state) {
        RoutePoint rp;
        if (Preferences.isUseTMNavigator()) {
            startTMNavigator(route, isDestAddrVisible);
        } else if (Preferences.isUseCityGuide()) {
            startCityGuide(route, isDestAddrVisible);
        } else if (Preferences.isUseYandexNavigator() || Preferences.isUseGoogleMaps() || Preferences.isUseWaze()) {
            if (state == Enums.OrderState.Inside || state == Enums.OrderState.AtPlace) {
                // Drops points without coordinates before deciding between a point picker and a
                // single point.
                final RoutePoints newRoute = route.getRouteWithOutNullCoords();
                if (newRoute != null && newRoute.size() > 1 && isDestAddrVisible) { // Если более 1 точки и адреса на таксометре видны, то формируем диалог
                    showSelectRoute(newRoute, act);
                } else {
                    // With one usable point the first is sent when addresses are visible; hidden
                    // addresses or no usable point send null, which opens the navigator without a
                    // destination.
                    rp = null;
                    if (newRoute != null && newRoute.size() > 0 && isDestAddrVisible) {
                        rp = newRoute.get(0);
                    }
                    execNavigator(rp);


                }
            } else {
                // Outside Inside and AtPlace the first route point is sent unfiltered and whatever
                // the address visibility.
                rp = null;
                if (route != null && route.size() > 0) {
                    rp = route.get(0); //первая точка маршрута
                }
                execNavigator(rp);
            }
        }
    }

    /**
     * Checks the preferences in the same order as startNavigator, so at most one navigator starts.
     */
    private static void execNavigator(RoutePoint rp) {
        if (Preferences.isUseYandexNavigator()) {
            startYandexNavigator(rp);
        } else if (Preferences.isUseGoogleMaps()) {
            startGoogleMaps(rp);
        } else if (Preferences.isUseWaze()) {
            startWaze(rp);
        }
    }

    /**
     * Builds google.navigation:q=lat,lon&mode=d for driving. A point counts only when lat or lon
     * is positive, otherwise the query stays empty. When Google Maps cannot handle the intent, its
     * store page opens instead.
     */
    private static void startGoogleMaps(RoutePoint rp){
        try {
            StringBuilder sb = new StringBuilder("google.navigation:q=");

            // если точка маршрута не пустая, то строим маршрут
            if (rp != null && (rp.lat > 0 || rp.lon > 0)) {
                String lat = String.valueOf(rp.lat).replaceAll(",", ".");
                String lon = String.valueOf(rp.lon).replaceAll(",", ".");
                sb.append(String.format("%s,%s", lat, lon));
                sb.append("&mode=d");
            }

            Uri uri = Uri.parse(sb.toString());
            final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
            intent.setPackage("com.google.android.apps.maps");
            if (intent.resolveActivity(getMainActivity().getPackageManager()) != null) {
                getMainActivity().startActivity(intent);
            } else {
                Intent it = new Intent();
                it.setAction(Intent.ACTION_VIEW);
                it.setData(Uri.parse("market://details?id=com.google.android.apps.maps"));
                getMainActivity().startActivity(it);
            }

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private static void startWaze(RoutePoint rp){
        try {
            StringBuilder sb = new StringBuilder("waze://?ll=");

            // если точка маршрута не пустая, то строим маршрут
            if (rp != null && (rp.lat > 0 || rp.lon > 0)) {
                String lat = String.valueOf(rp.lat).replaceAll(",", ".");
                String lon = String.valueOf(rp.lon).replaceAll(",", ".");
                sb.append(String.format("%s,%s", lat, lon));
            }

            Uri uri = Uri.parse(sb.toString());
            final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
            intent.setPackage("com.waze");
            if (intent.resolveActivity(getMainActivity().getPackageManager()) != null) {
                getMainActivity().startActivity(intent);
            } else {
                Intent it = new Intent();
                it.setAction(Intent.ACTION_VIEW);
                it.setData(Uri.parse("market://details?id=com.waze"));
                getMainActivity().startActivity(it);
            }

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Encodes the route as query parameters size, lat_i, lon_i and name_i, with % in names
     * replaced by a space before XML escaping. Two visible points give size=2 and the keys with
     * suffixes 0 and 1. Hidden addresses send only point 0 with size=1.
     */
    private static void startTMNavigator(RoutePoints route, boolean isDestAddrVisible){
        try {
            QueryParams q = new QueryParams();

            if (route != null && route.size() > 0) {
                if (isDestAddrVisible) {
                    q.add("size", route.size());
                    for (int i = 0; i < route.size(); i++) {
                        q.add("lat_" + i, route.get(i).lat);
                        q.add("lon_" + i, route.get(i).lon);
                        q.add("name_" + i, Utils.textToXml(route.get(i).name.replaceAll("%", " ")));
                    }
                } else {
                    q.add("size", 1);
                    q.add("lat_0", route.get(0).lat);
                    q.add("lon_0", route.get(0).lon);
                    q.add("name_0", Utils.textToXml(route.get(0).name.replaceAll("%", " ")));
                }
            }

            // With no route points the Uri stays null and MapActivity opens with no data.
            Uri uri = null;
            if (q.size() != 0) {
                uri = Uri.parse("tmnav://?" + q.toString());
            }
            Logger.debug(q.toString());
            openMapActivity(getMainActivity(), uri);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    // Открытие MapActivity
    private static void openMapActivity(Activity activity, Uri data) {
        Intent intent = new Intent(activity, MapActivity.class);
        if (data != null) {
            intent.setData(data);
        }
        activity.startActivity(intent);
    }

    /**
     * Sends City Guide a text command that clears its route and sets a new one. Two visible points
     * give "cgcmd delroute setroute 2" followed by each lat and lon. When City Guide is not
     * installed, its store page opens instead.
     */
    private static void startCityGuide(RoutePoints routePoints, boolean isDestAddrVisible){
        try {
            Intent it = new Intent().setAction(Intent.ACTION_SEND)
                    .setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd").setPackage("cityguide.probki.net");

            if (it.resolveActivity(getMainActivity().getPackageManager()) != null) {

                StringBuilder cgcmd = new StringBuilder("cgcmd delroute");

                // Hidden destination addresses send only the first point.
                int count = (isDestAddrVisible) ? routePoints.size() : 1;

                StringBuilder route = new StringBuilder(" setroute " + count);
                if (routePoints != null) {
                    for (int i = 0; i < count; i++) {
                        route.append(" ").append(routePoints.get(i).lat).append(" ").append(routePoints.get(i).lon);
                    }
                    // The setroute part is added only for a non-empty list; otherwise the command
                    // only clears the route.
                    if (!routePoints.isEmpty()) {
                        cgcmd.append(route.toString());
                    }
                }

                if (!cgcmd.toString().equals(""))
                    it.putExtra(Intent.EXTRA_TEXT, cgcmd.toString());
            } else {
                it = new Intent();
                it.setAction(Intent.ACTION_VIEW);
                it.setData(Uri.parse("market://details?id=cityguide.probki.net"));
            }
            getMainActivity().startActivity(it);

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * The dialog lists the filtered points, and the returned code is used directly as the index of
     * the chosen point.
     */
    private static void showSelectRoute(final RoutePoints route, Activity act) {
        try {
            ListAdapter adapter;

            adapter = new RoutePoints.GetRoutePointsAdapter(act, route);

            DialogMsg dlg = new DialogMsg(act);
            dlg.showSpinner(getString(R.string.nav_header), adapter, new DialogMsg.IDialogSpinnerListener() {
                @Override
                public boolean onResult(boolean yes, int codeReturn) {
                    if (yes) {
                        execNavigator(route.get(codeReturn));
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * The app counts as installed when some activity answers an intent for its package. A null
     * point shows the map, while a point builds a route from the current GPS fix, if any, to its
     * non-zero coordinates. When nothing answers, the store page opens.
     */
    private static void startYandexNavigator(RoutePoint rp) {
        try {

            Intent intent = new Intent();
            intent.setPackage("ru.yandex.yandexnavi");
            List<ResolveInfo> list = getMainActivity().getPackageManager().queryIntentActivities(intent, 0);
            if (list == null || list.size() == 0) {
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
            } else {
                if (rp != null) {
                    intent.setAction("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
                    GPSLocationManager gps = null;
                    TMService tmService = getTMService();
                    if (tmService != null) {
                        gps = tmService.getGPSLocationManager();
                    }
                    if (gps != null) {
                        if (gps.isExistCoord()) {
                            intent.putExtra("lat_from", gps.getLat());
                            intent.putExtra("lon_from", gps.getLon());
                        }
                    }
                    if (rp.lat != 0 || rp.lon != 0) {
                        // The from coordinates go in as numbers, the to coordinates as strings.
                        intent.putExtra("lat_to", String.valueOf(rp.lat));
                        intent.putExtra("lon_to", String.valueOf(rp.lon));

                    }
                } else {
                    intent.setAction("ru.yandex.yandexnavi.action.SHOW_POINT_ON_MAP");
                }
            }
            getMainActivity().startActivity(intent);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Both exports run when both preferences are set, each writing its own file.
     */
    static void exportRoute(ArrayList<RoutePoint> route, int orderId) {
        if (Preferences.getUseExportNavitel()) {
            exportNavitel(route, orderId);
        }
        if (Preferences.getUseExportCityGuide()) {
            exportCityGuide(route, orderId);
        }
    }

    /**
     * Writes an OziExplorer route file for Navitel named TMDriverRoute_<order>_<version>.rte in
     * the configured folder. An older file for this order bumps the version, and route files of
     * other orders are deleted, so one route file remains.
     */
    private static void exportNavitel(ArrayList<RoutePoint> route, int orderId) {

        try {
            int routeVersion;
            String path = new File(Preferences.getExportNavitelFile()).getPath();
            String fileName = "TMDriverRoute_" + orderId + ".rte";
            try {
                File dir = new File(path);
                File[] files = dir.listFiles();
                // listFiles returns null for a missing folder; the loop then throws, the catch
                // below falls back to the unversioned name, and mkdirs creates the folder.
                for (File file : files) {
                    if (file.getName().contains("TMDriverRoute_" + orderId)) {
                        routeVersion = 0;

                        // Reads the number after the order prefix: TMDriverRoute_42_3.rte gives 3
                        // and the new file becomes TMDriverRoute_42_4.rte, while
                        // TMDriverRoute_42.rte counts as 0 and gives _1; an unparsable suffix also
                        // counts as 0.
                        if (!file.getName().equals("TMDriverRoute_" + orderId + ".rte")) {
                            int startPos = ("TMDriverRoute_" + orderId + "_").length();
                            int endPos = file.getName().indexOf(".", startPos);
                            if (endPos < 0) {
                                endPos = file.getName().length();
                            }
                            try {
                                routeVersion = Integer.parseInt(file.getName().substring(startPos, endPos));
                            } catch (Exception e) {
                                Logger.error(e.toString());
                                routeVersion = 0;
                            }
                        }

                        fileName = "TMDriverRoute_" + orderId + "_" + (routeVersion + 1) + ".rte";
                        file.delete();
                    } else if (file.getName().contains("TMDriverRoute_")) {
                        file.delete();
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
                fileName = "TMDriverRoute_" + orderId + ".rte";
            }
            fileName = path + "/" + fileName;

            File f = new File(fileName);
            // When the folder is missing and cannot be created, the driver sees an error toast and
            // no file is written.
            if (!f.getParentFile().exists()) {
                if (!f.getParentFile().mkdirs()) {
                    showToast(R.string.order_str_err_save_navitel);
                    return;
                }
            }
            f.createNewFile();

            // Writes in cp1251 with CRLF line ends: the four header lines, one route record, then
            // one waypoint per point.
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "cp1251"));
            out.append("OziExplorer Route File Version 1.0\r\n");
            out.append("WGS 84\r\n");
            out.append("Reserved 1\r\n");
            out.append("Reserved 2\r\n");
            out.append("R,0,GoTo,,4289331455\r\n");
            for (int i = 0; i < route.size(); i++) {
                // Waypoint index and name number are 1-based; names are transliterated and commas
                // become semicolons because fields are comma-separated.
                out.append("W,0," + (i + 1) + "," + (i + 1) + "," + Utils.translitRusToEng(route.get(i).name.replace(",", ";"))
                        + "," + Double.toString(route.get(i).lat).replace(",", ".")
                        + "," + Double.toString(route.get(i).lon).replace(",", ".")
                        + ", ,0,1,3,0,65535,,0,0,\r\n");

            }

            out.flush();
            out.close();
        } catch (Exception e) {
            Logger.error(e);
            showToast(R.string.order_str_err_save_navitel);
        }
    }

    /**
     * Writes the City Guide route file in cp1251: a format line, an order title line, then one
     * name|lat|lon line per point, with | in names replaced by ;.
     */
    private static void exportCityGuide(ArrayList<RoutePoint> route, int orderId) {
        try {
            String file = Preferences.getExportCityGuideFile();
            File f = new File(file);
            if (!f.getParentFile().exists()) {
                if (!f.getParentFile().mkdirs()) {
                    showToast(R.string.order_str_err_save_city_guide);
                    return;
                }
            }
            f.createNewFile();

            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "cp1251"));
            out.append("1|router|1251\r\n");
            out.append("#" + getString(R.string.s_order) + " №" + orderId + "|0|1\r\n");
            for (int i = 0; i < route.size(); i++) {
                out.append(route.get(i).name.replace("|", ";") + "|" + route.get(i).lat + "|" + route.get(i).lon + "\r\n");
            }

            out.flush();
            out.close();
        } catch (Exception e) {
            Logger.error(e);
            showToast(R.string.order_str_err_save_city_guide);
        }
    }

    /**
     * Needs a bound service. It pays the taximeter's cash sum, described by the order id or as a
     * border trip. With more than one card reader configured, a picker opens; otherwise the single
     * reader is used directly.
     */
    public static void orderPayByBankCard(Activity context) {
        OrderData orderData = getTaximeterData().getOrderData();
        final float amount = orderData.cashSum;
        String description;
        if (orderData.getId() > 0) {
            description = getString(R.string.s_description_order) + orderData.getId();
        } else {
            description = getString(R.string.s_description_border);
        }
        final String s = description;
        final String phone = orderData.phone;
        if (Preferences.getMPosReaderList().size() > 1) {

            String[] items = arrayListObjectToMassiv(Preferences.getMPosReaderList());
            DialogMsg dlg = new DialogMsg(context);
            dlg.showSpinner(getString(R.string.s_choose_paysystem), items, new DialogMsg.IDialogSpinnerListener() {
                @Override
                public boolean onResult(boolean yes, int codeReturn) {
                    if (yes) {
                        // The picker index is shifted by one for parseOf, so the second entry,
                        // index 1, becomes parseOf(2).
                        openCardReaderApp(amount, s, phone, true, Enums.MPosReaderEnum.parseOf(codeReturn + 1));
                    }
                    return true;
                }
            });

        } else {
            openCardReaderApp(amount, s, phone, true, Preferences.getMPosReaderList().get(0));
        }
    }

    /**
     * Builds a String array from each element's toString(), in list order.
     */
    public static String[] arrayListObjectToMassiv(ArrayList<?> input) {
        String[] result = new String[input.size()];
        for (int k = 0; k < result.length; k++) {
            result[k] = input.get(k).toString();
        }


        return result;
    }

    /**
     * Returns true as soon as the payment request is sent, not when it succeeds; the outcome comes
     * later in the listener, and pending payments are added to the wait list.
     */
    public static boolean putBalanceOnline(final Float sum, BankCard card) {
        boolean res = false;
        try {
            if (!Utils.isEmpty(marketCrewId)) {
                ApiWrapper.createPayment(getMainActivity(), marketCrewId, card.id, sum, getPutBalanceDescription(), new ApiWrapper.IPaymentListener() {
                    @Override
                    public void onResult(boolean success, PaymentInfo paymentInfo) {
                        if (!success || paymentInfo == null) {
                            showToast(R.string.s_payment_error_create);
                        } else {
                            if (paymentInfo.isPending()) {
                                PaymentInfoStorage.addPaymentInfoInWaitList(paymentInfo);
                            }
                            showMessage(paymentInfo.getResponseText(getApplication()));
                        }
                    }
                });
                res = true;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return res;
    }

    /**
     * Balance top-up through a reader app; no phone is passed and the payment is marked as not for
     * an order.
     */
    public static boolean putBalanceCardReader(float summs, Enums.MPosReaderEnum mPosReader) {
        return openCardReaderApp(summs, getPutBalanceDescription(), "", false, mPosReader);
    }

    /**
     * Returns true only when a LifePay or 2Can request was started; any other reader, invalid
     * input or a failure gives false.
     */
    private static boolean openCardReaderApp(float amount, String description,
                                             String phone, boolean paymentForOrder, Enums.MPosReaderEnum mPosReader) {
        boolean res = false;
        // Saves taximeter state before control passes to another app; this needs a bound service.
        getTaximeterData().save();

        // Amounts below 0.01 are rejected with a toast, for example 0.004.
        if (amount < 0.01) {
            showToast(R.string.warn_summ_not_null);

        } else {
            amount = Utils.RoundSumm(amount, 2);
            // An empty description, one over 255 characters, or an amount above 999999999.99 after
            // rounding to two places returns false silently.
            if (description.equals("") || description.length() > 255 || amount > 999999999.99) {

            } else {
                try {
                    if (mPosReader.equals(Enums.MPosReaderEnum.LifePay)) {
                        // LifePay is told whether the money is for an order or the balance.
                        String kindRequest = paymentForOrder ? "order" : "balance";

                        res = PaymentInfoStorage.openLifePay(amount, description,
                                Utils.getValidNumberPhone(phone), kindRequest);
                    } else if (mPosReader.equals(Enums.MPosReaderEnum.TwoCan)) {
                        int requestCode;
                        // The two purposes use different request codes, which come back to
                        // response2Can.
                        if (paymentForOrder) {
                            requestCode = 1052688;
                        } else {
                            requestCode = 1052689;
                        }
                        res = PaymentInfoStorage.open2Can(amount, description, requestCode);
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }

        return res;

    }

    /**
     * Parses the LifePay reply Uri and hands it on; parse failures are logged and give false.
     */
    public static boolean responseLifePay(Uri uri) {
        boolean res = false;
        try {
            PaymentInfo pi = PaymentInfoStorage.parseLifePayResponse(uri);
            res = responseCardReaderApp(pi);

        } catch (Exception e) {
            Logger.error(e);
        }

        return res;

    }

    /**
     * Parses the 2Can activity result and hands it on; failures are logged and give false.
     */
    public static boolean response2Can(int requestCode, int resultCode, Intent data) {
        boolean res = false;
        try {

            PaymentInfo pi = PaymentInfoStorage.parse2CanResponse(requestCode, resultCode, data);
            res = Core.responseCardReaderApp(pi);

        } catch (Exception e) {
            Logger.error(e);
        }

        return res;

    }

    /**
     * A null payment gives false. Without a taximeter, the payment is stored and replayed by
     * startAndLoadApp. With a taximeter, kind 0 attaches it to the taximeter and reopens the
     * taximeter after 1100 ms, and other kinds go to PaymentInfoStorage.
     */
    private static boolean responseCardReaderApp(PaymentInfo pi) {
        boolean res = false;
        Logger.debug("responseCardReaderApp pi = " + pi);
        if (pi != null) {
            try {
                if (!Core.isTaximeterNotNull()) {
                    PaymentInfoStorage.saveResponsePaymentInfo(pi);
                    res = true;
                } else {
                    if (pi.kind == 0) {
                        getTaximeterData().addPaymentInfo(pi);
                        showTaximeterHandler.sendEmptyMessageDelayed(0, 1100);
                    } else {
                        PaymentInfoStorage.addPaymentInfo(pi);
                    }
                    res = true;
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        return res;
    }

    /**
     * Records the main activity, then binds to TMService and starts it when the bind call
     * succeeds. When the connection comes up, the launch bundle's push message, the login screen
     * or the normal start runs, in that order of priority.
     */
    public static void startService(final MainAct mainAct, final Bundle bundle) {
        try {
            setMainActivity(mainAct);
            Zello.getInstance(mainAct);

            intentTMService = new Intent(getApplication(), TMService.class);

            sConn = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName cn, IBinder binder) {
                    if (getMainActivity() != null) {
                        // The service is initialised only when Core has no TMService recorded yet.
                        if (getTMService() == null) {
                            ((TMService.sBinder) binder).getService().init();
                        }
                        // A push message in the launch bundle is handled and the network is
                        // stopped instead of starting normally.
                        if (FCMManager.getInstance().isContainsMessage(bundle)) {
                            FCMManager.getInstance().messageSpecialReceived(getMainActivity(), bundle);
                            Network.getInstance().stop();
                        } else if (Preferences.getAuthBeforeStart() && !Network.getInstance().isConnectionServer()) {
                            AuthorizationAct.show(getMainActivity());
                            Network.getInstance().stop();
                        } else {
                            startAppAndConnect();
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName cn) {
                    setTMService(null);
                    startService(mainAct, null);
                }
            };

            // Flags 0 omit BIND_AUTO_CREATE, so the bind alone does not create the service;
            // startService does, and the connection callback follows.
            boolean createResult = getApplication().bindService(intentTMService, sConn, 0);
            if (createResult) {
                getApplication().startService(intentTMService);
            }

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Runs the one-time start set-up if still pending, then starts the network when the service is
     * set.
     */
    public static void startAppAndConnect() {
        startAndLoadApp();
        if (getTMService() != null) {
            getTMService().startNetworkConnection();
        }
    }

    /**
     * Stops the service, unbinds the stored connection and stops it again through the stored
     * intent; unbinding throws IllegalArgumentException when the connection is not bound.
     */
    private static void stopService(Application mainApp) throws IllegalAccessException, IllegalArgumentException {
        mainApp.stopService(new Intent(mainApp, TMService.class));
        mainApp.unbindService(sConn);
        mainApp.stopService(intentTMService);
    }

    public static void showDriverReleaseAct(Context context) {
        DriverReleaseTimeAct.show(context, DriverReleaseTimeAct.DriverReleaseActEnum.mapAct);
    }

    /**
     * Fills in default release data when possible and sends it right away only if it is ready to
     * send.
     */
    public static void setDefaultAndSendDriverRelease(OrderListItem order) {
        setDefautDriverRelease(order);
        if (getDriverRelease().isCanSendDriverRelease()) {
            Network.getInstance().sendDriverRelease(getDriverRelease());
        }
    }

    /**
     * Acts only for an order with a route, destination addresses visible in state Inside, and no
     * release value set yet. The target is the last route point. A configured time in minutes
     * becomes seconds, for example 15 gives 900; -1 asks for a route estimate instead.
     */
    private static void setDefautDriverRelease(OrderListItem order) {
        try {
            if (order != null && order.route != null && order.route.size() > 0 && ServerSettings.isVisibleDestAdr(Enums.OrderState.Inside, true) && !getDriverRelease().isSetValue()) {
                TMDriverClasses.DriverRelease dr = new TMDriverClasses.DriverRelease();
                dr.setRoutePoint(order.route.get(order.route.size() - 1));
                int time = DistribOrdersParamsStorage.getDriverReleaseTime();

                if (time == -1) {
                    // The estimate arrives in a callback, so the seconds are often still unset
                    // when setDefaultAndSendDriverRelease checks whether to send.
                    calcRouteForDriverRelease(dr.routePoint);

                } else {
                    dr.setSecondsLeft(time * 60);

                }
                setDriverRelease(dr);

            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Asks for a route from the taximeter's current position to the target and, on success, stores
     * the travel time on whatever getDriverRelease returns at that moment and sends it if ready;
     * failure leaves it unchanged.
     */
    private static void calcRouteForDriverRelease(final RoutePoint routePoint) {
        ArrayList<RoutePoint> calcRoute = new ArrayList<>();
        calcRoute.add(new RoutePoint(getTaximeterData().getLat(), getTaximeterData().getLon(), ""));
        calcRoute.add(routePoint);
        ApiWrapper.getMapQuestRoute(getMainActivity(), calcRoute, new ApiWrapper.IRouteReceiver() {
            @Override
            public void success(ArrayList<IGeoPoint> route, int time) {

                if (getDriverRelease() != null) {
                    getDriverRelease().setSecondsLeft(time);
                }
                if (getDriverRelease().isCanSendDriverRelease()) {
                    Network.getInstance().sendDriverRelease(getDriverRelease());
                }
            }

            @Override
            public void failed() {
            }
        });
    }

    /**
     * Prefers the taximeter's coordinates when present and non-empty, otherwise the current
     * order's route, and returns null when neither exists.
     */
    public static ArrayList<RoutePoint> getOrderRoute() {
        ArrayList<RoutePoint> route = null;
        if (isTaximeterNotNull() && getTaximeterData().getCoords() != null && getTaximeterData().getCoords().size() > 0) {
            route = getTaximeterData().getCoords();
        } else if (Orders.getCurrentOrder() != null) {
            route = Orders.getCurrentOrder().route;
        }

        if (route != null) {
            // Removes points without coordinates from that same list; the index steps back after
            // each removal so the next point is not skipped: [A, empty, B] removes index 1 and
            // then checks B at index 1.
            for (int i = 0; i < route.size(); i++) {
                if (route.get(i).isEmptyCoords()) {
                    route.remove(i);
                    i--;
                }
            }
        }

        return route;
    }

    /**
     * Finishes the order view but keeps the reference; it is expected to clear itself through
     * setOrderViewActivity.
     */
    public static void closeOrderViewActivity() {
        if (orderViewActivity != null) {
            orderViewActivity.finish();
        }

    }

    /**
     * Always closes the previous wait dialog, then shows a new one only when an order view is
     * registered.
     */
    public static void showWaitDialog(boolean isOld) {
        Orders.closeWaitDialog();
        if (orderViewActivity != null) {
            Orders.showWaitDialog(orderViewActivity, isOld);

        }
    }

    /**
     * Returns 0 when no order view is registered.
     */
    static int getOrderIdFromOrderViewAct() {
        return orderViewActivity != null ? orderViewActivity.getOrder().id : 0;
    }

    static int getParkIdFromOrderViewAct() {
        return orderViewActivity != null ? orderViewActivity.getParkId() : 0;
    }

    /**
     * Returns the order only when the open view has the requested type, otherwise null.
     */
    static OrderListItem getThisOrderFromOrderViewAct(Enums.OrderViewActEnum type) {
        return orderViewActivity != null && orderViewActivity.getViewType() == type ? orderViewActivity.getOrder() : null;
    }

    private static void showSystemMessage(String title, String msg) {
        showSystemMessage(title, msg, 0);
    }

    /**
     * In the background the message goes to a floating window; in the foreground it goes through
     * showMessage.
     */
    private static void showSystemMessage(String title, String msg, int delay) {
        if (isApplicationBroughtToBackground()) {
            StandOutWrapper.showMessage(title, msg, delay);
        } else {
            showMessage(msg, delay);
        }
    }

    /**
     * In the background the bundle is kept for checkTaskOnShowActivity and a floating alarm is
     * shown; in the foreground the alarm screen opens and the bundle is cleared.
     */
    public static void showDriverAlarm(Bundle bundle) {
        Core.driverAlarmInfoBundle = bundle;
        if (isApplicationBroughtToBackground()) {
            StandOutWrapper.showDriverAlarm(bundle);
        } else {
            DriverAlarmAct.show(Core.getMainActivity(), driverAlarmInfoBundle);
            driverAlarmInfoBundle = null;
        }
    }

    /**
     * Only in the background and with a service: it starts MainAct from the service context, which
     * requires FLAG_ACTIVITY_NEW_TASK.
     */
    public static void showTMDriver() {
        if (isApplicationBroughtToBackground()) {
            if (getTMService() != null) {
                final Intent intent = new Intent(getTMService(), MainAct.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                getTMService().startActivity(intent);
            }
        }
    }

    /**
     * False when there is no application yet.
     */
    public static boolean isApplicationBroughtToBackground() {
        return getApplication() != null && getApplication().isApplicationBroughtToBackground();
    }

    /**
     * Returns an empty description without taximeter or driver info, and openCardReaderApp rejects
     * an empty description.
     */
    private static String getPutBalanceDescription() {
        return isTaximeterNotNull() && getTaximeterData().getDrvInfo() != null ?
                getString(R.string.s_description_balance_crew) + getTaximeterData().getDrvInfo().drvCrewCode +
                        getString(R.string.s_description_balance_driver) + getTaximeterData().getDrvInfo().drvName : "";
    }

    /**
     * Server extra protocol versions below 121 count as old for the balance logic.
     */
    public static boolean isOldDriverBalanceVersion() {
        return ServerSettings.getExtraProtoVersion() < 121;
    }

    /**
     * Posted to the caller's Looper, so it runs after the current message. Priority goes to a
     * pending alarm, then a stored push bundle, then an unconfirmed queued order, and last the
     * current order when showCurrOrder is set. The launch bundle is cleared in every case.
     */
    public static void checkTaskOnShowActivity(final Context context, final boolean showCurrOrder) {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (Core.driverAlarmInfoBundle != null) {
                    showDriverAlarm(Core.driverAlarmInfoBundle);
                } else if (mainActBundle != null) {
                    FCMManager.getInstance().messageReceived(context, mainActBundle);
                } else if (!checkAndShowNextNotConfirmOrderInQueue() && showCurrOrder) {
                    showCurrentOrder();
                }
                mainActBundle = null;
            }
        }.sendEmptyMessage(0);
    }

    /**
     * Shows the first unconfirmed queued order as a floating notice in the background, or as an
     * order view with park id -4 in the foreground; returns whether one was found.
     */
    public static boolean checkAndShowNextNotConfirmOrderInQueue() {
        int index = Orders.getQueueOrderList().getUnConfirmedIndex();

        if (index >= 0) {
            if (isApplicationBroughtToBackground()) {
                StandOutWrapper.showNewOrder(true);
            } else {
                Orders.showOrderViewAct(getMainActivity(), index, Enums.OrderViewActEnum.InQueueOrder, -4);
            }
        }
        return index >= 0;
    }

    /**
     * Opens any Uri with ACTION_VIEW; a parse failure or a missing handler is logged.
     */
    public static void openUri(Activity act, String uriStr) {
        try {
            Uri uri = Uri.parse(uriStr);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            act.startActivity(intent);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public static void openImage(Context act, Uri uri) {
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "image/*");
            act.startActivity(intent);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public static void openOrdersListAct(int parkId, Activity activity) {
        Orders.openOrdersListAct(parkId, activity);
    }

    /**
     * Needs a bound service; a zero latitude or longitude counts as having no coordinates.
     */
    public static boolean isNotCurrentCoords() {
        return getTMService().getGPSLocationManager() == null || getTMService().getGPSLocationManager().getLat() == 0
                || getTMService().getGPSLocationManager().getLon() == 0;
    }

    /**
     * Border trips need a confirmed connection, an active shift and a system state other than 1.
     * They also need no current order, no border already running and a system state other than 2.
     * If the server allows choosing a type, a menu lists the tariff options; otherwise a plain
     * border starts.
     */
    public static void showSelectBorederType(Activity activity) {
        if (!connectionConfirmed) {
            showToast(R.string.must_connect);
        } else if (ShiftManager.getOnShift() && CrewStates.getCurrentCrewSystemState() != 1) {
            if (Orders.getCurrentOrder() == null && (!isTaximeterNotNull() || !getTaximeterData().getOrderState().isBorder())
                    && CrewStates.getCurrentCrewSystemState() != 2) {

                if (ServerSettings.isAllowedSelectBorderType()) {
                    ArrayList<TMDriverClasses.ListItem> items = new ArrayList<>();
                    try {
                        items.add(new TMDriverClasses.ListItem(0, getString(R.string.order_str_tariff) + ":"));
                        // With city ranges a single combined city-country entry is offered,
                        // otherwise separate city and country entries; the hourly entry is always
                        // last.
                        if (getTMService().getCityRanges().hasCities()) {
                            items.add(new TMDriverClasses.ListItem(0, getString(R.string.s_city_country)));
                        } else {
                            items.add(new TMDriverClasses.ListItem(0, getString(R.string.s_city)));
                            items.add(new TMDriverClasses.ListItem(0, getString(R.string.s_country)));
                        }
                        items.add(new TMDriverClasses.ListItem(0, getString(R.string.s_hourly)));
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                    try {
                        MenuAct.show(activity, items, 2);
                    } catch (ActivityNotFoundException e) {
                        Logger.error(e);
                    }
                } else {
                    Core.startBorder(false, false);
                }
            } else {
                showToast(R.string.warn_have_order);
            }
        } else {
            showToast(R.string.warn_must_start_smen);
        }
    }

    /**
     * Needs a bound service; starts the border in the taximeter and then opens it through
     * showTaximeter.
     */
    public static void startBorder(boolean hourly, boolean country) {
        Core.getTaximeterData().startBorder(hourly, country);
        Core.showTaximeter();
    }

    /**
     * Formats the given value into the mile or km string; converting the number is left to
     * getDistKmOrMile.
     */
    public static String getStringDist(double distKm) {
        return getString(ServerSettings.isUseMilesAndFeet() ? R.string.s_mile : R.string.s_km, distKm);
    }

    public static String getStringSpeed(double speedKm) {
        return getString(ServerSettings.isUseMilesAndFeet() ? R.string.s_mile_h : R.string.s_km_h, speedKm);
    }

    public static String getStringMetrOrFeet() {
        return getString(ServerSettings.isUseMilesAndFeet() ? R.string.feet : R.string.metr);
    }

    /**
     * Converts kilometres to miles only when the server uses miles and feet; the same conversion
     * serves speeds.
     */
    public static double getDistKmOrMile(double distKm) {
        return ServerSettings.isUseMilesAndFeet() ? Utils.km2Mile(distKm) : distKm;
    }

    public static double getSpeedKmHOrMileH(double speedKm) {
        return ServerSettings.isUseMilesAndFeet() ? Utils.km2Mile(speedKm) : speedKm;
    }

    /**
     * Only NewsItem objects are stored; any other object is ignored.
     */
    public static void saveFCMObject(Object object) {
        if (object instanceof NewsItem) {
            News.setNewsItem((NewsItem) object);
        }
    }

    /**
     * Passes the user name to the Crittercism crash reporting library.
     */
    static void setCrittercismUserName(String userName) {
        Crittercism.setUsername(userName);
    }

}
