package ru.zenrenix.www.Network;

import android.os.Handler;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;
import ru.zenrenix.www.OrderList;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.SoundStorage;
import ru.zenrenix.www.Storage.Market.Market;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilter;
import ru.zenrenix.www.Storage.Shift.ShiftList;
import ru.zenrenix.www.Storage.Tariff.Tariff;
import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.ClientGroupsAccess;
import ru.zenrenix.www.misc.CrewState;
import ru.zenrenix.www.misc.DelayCounter;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrdersHistoryList;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.ParkingOrder;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TaxiMarketTariffs;
import ru.zenrenix.www.service.TMService;
import ru.zenrenix.www.utils.MessageBox;

/**
 * Класс сетевого взаимодействия с сервером.
 */
public class Network {
    /**
     * Volatile, so a Network instance assigned on one thread is visible to other threads without
     * locking. It is shared by the whole process.
     */
    private static volatile Network instance;          // синглтон. экземпляр класса.
    /**
     * A static field, so this reference outlives any single Network instance and is shared by all
     * of them.
     */
    private static TMService tmService;                   // ссылка на сервис
    /**
     * A static field, so its value is shared by all instances and is not reset to true when a new
     * Network instance is created. It starts as true.
     */
    private static boolean firstConnected = true;

    /**
     * These message codes are blank finals with no initializer, so every constructor must assign
     * each of them exactly once, and their values cannot change after construction. Two that share
     * a value cannot be told apart by a receiver that switches on the message code.
     */
    private final int HANDLER_AUTH_ERROR;
    private final int HANDLER_EXTRA_DRIVER_INFO;
    private final int HANDLER_PROPERTIES;
    private final int HANDLER_PARKING_LIST;
    private final int HANDLER_PARKING_REGISTER;
    private final int HANDLER_PARK_POSITION;
    private final int HANDLER_PARKING_ORDERS;
    private final int HANDLER_CUR_CREW_STATE;
    private final int HANDLER_CREW_STATES;
    private final int HANDLER_CHECK_CREW_STATES;
    private final int HANDLER_BORDER_CREW_STATE;
    private final int HANDLER_ORDER_ANOTHER_DRIVER;
    private final int HANDLER_ORDER_INCOMING;
    private final int HANDLER_CANCEL_ORDER_DISP;
    private final int HANDLER_ONLINE;
    private final int HANDLER_OFFLINE;
    private final int HANDLER_NO_ORDER_AFTER_AUTH;
    private final int HANDLER_ORDER_CANCEL_DRV;
    private final int HANDLER_ORDER_TERMINATE;
    private final int HANDLER_ATPLACE;
    private final int HANDLER_INSIDE;
    private final int HANDLER_CLIENT_ABSENT;
    private final int HANDLER_ORDER_ACCEPTED;
    private final int HANDLER_MESSAGE;
    private final int HANDLER_MESSAGE_DELIV;
    private final int HANDLER_NEWS_LIST;
    private final int HANDLER_NEWS_ITEM;
    private final int HANDLER_SHIFTS_PLAN_EXTRA_INFO;
    private final int HANDLER_SHIFTS_HIST_EXTRA_INFO;
    private final int HANDLER_BUY_SHIFT;
    private final int HANDLER_SELL_SHIFT;
    private final int HANDLER_USE_SHIFT;
    private final int HANDLER_ALLOW_CANCEL_PRIOR_ORDER;
    private final int HANDLER_ALLOW_ORDERS_HISTORY;
    private final int HANDLER_ORDERS_HISTORY;
    private final int HANDLER_CITY_RANGES;
    private final int HANDLER_TARIFFS;
    private final int HANDLER_AUTH_COLLISION;
    private final int HANDLER_BAD_VERSION;
    private final int HANDLER_PARKING_CREWS;
    private final int HANDLER_MINUTES_TEMPLATES;
    private final int HANDLER_MSG_TEMPLATES;
    private final int HANDLER_ALARM;
    private final int HANDLER_RUSH_HOUR;
    private final int HANDLER_CONNECTIONS_OVERFLOW;
    private final int HANDLER_CUR_ORDER_WAS_CHANGED;
    private final int HANDLER_ORDER_FINISHED_BY_DISP;
    private final int HANDLER_CANT_GET_ORDER_CREW_ON_BREAK;
    private final int HANDLER_BLOCK_TIME;
    private final int HANDLER_MY_PRIOR_ORDERS_UPDATED;
    private final int HANDLER_PROTO_VERSION;
    private final int HANDLER_TERM_ACCOUNTS;
    private final int HANDLER_MY_TARIFF_SHIFT;
    private final int HANDLER_TARIFF_SHIFTS;
    private final int HANDLER_MARKET_TARIFFS_EXTRA_INFO;
    private final int HANDLER_MARKET_CITY;
    private final int HANDLER_PARK_STATES;
    private final int HANDLER_SHOW_NEW_ORDER;
    private final int HANDLER_FREE_ORDERS_NOTIFY;
    private final int HANDLER_MSG_PRE_GET;
    private final int HANDLER_NEW_ZONES;
    private final int HANDLER_NEW_ZONE_PATHS;
    private final int HANDLER_DRIVER_RELEASE_PARK_AND_TIME;
    private final int HANDLER_EXRTA_SERVER_TIME;
    private final int HANDLER_DRIVER_INFO;
    private final int HANDLER_ATTRIBUTES;
    private final int HANDLER_MARKETS;
    private final int HANDLER_DRIVER_ALARM;
    private final int HANDLER_DONT_SHOW_PARKS;
    private final int HANDLER_FAST_GET_ORDER_BUTTON;
    private final int HANDLER_TEMPLATE_FOR_FREE_ORDER;
    private final int HANDLER_CLIENT_GROUPS_ACCESS_SETTINGS;
    private final int HANDLER_AT_PLACE_BUTTON_SETTINGS;
    private final int HANDLER_TAXIMETER_SOUND_PLAY_RULES;
    private final int HANDLER_SOUNDS_ONLY_VERSION;
    private final int HANDLER_SOUNDS_SAVE_VERSION;
    private final int HANDLER_SOUND_PLAY_RULES;
    private final int HANDLER_USE_START_WAITING_ORDER_STATE;
    private final int HANDLER_START_WAITING;
    private final int HANDLER_ORDER_FILTERS;
    private final int HANDLER_PRIORITY;
    private final int HANDLER_SHOW_OTHER_CREWS_PRIORITY_AND_STATE;
    private final int HANDLER_CONFIRM_PAYMENT;
    private final int HANDLER_BALANCE;
    private final int HANDLER_ORDER_TYPE_ACCESS_AND_AUTO_CLOSE_BILL_TIME;
    private final int HANDLER_DRIVER_RELEASE_ADDRESS_AND_COORDS;
    private final int HANDLER_DISTRIBS;
    private final int HANDLER_DRIVER_RELEASE_SETTINGS;
    private final int HANDLER_ALLOW_CANCEL_ORDER_IN_QUEUE;
    private final int HANDLER_CREW_BLOCKED_BY_BALANCE_LIMIT;
    private final int HANDLER_GET_MARKET_ORDER_REQ_SENT;
    private final int HANDLER_REJECT_ORDER_IN_QUEUE_TIME;
    private final int HANDLER_MARKET_ZONES;
    private final int HANDLER_MARKET_ZONES_PATHS_GROUPS;
    private final int HANDLER_SMS_STATUS_AND_CALL_BACK_ACCESS;
    private final int HANDLER_DISTRIB_AND_FILTER_COLLECTION_VERSION;
    private final int HANDLER_DISTRIB_AND_FILTER_COLLECTION;
    private final int HANDLER_DRIVER_RELEASE_SETTINGS_1;
    private final int HANDLER_CURRENT_CREW_SHIFT;
    private final int HANDLER_ALLOWED_SELECT_BORDER_TYPE;
    private final int HANDLER_AUTO_START_TAXIMETER_1;
    private final int HANDLER_IDENTIFY_ADDRESS_ON_COORDS;
    private final int HANDLER_REPLACE_NOT_PAID_BY_CALL_DISP;
    private final int HANDLER_CREATOR_TAXI_PHONE;
    private final int HANDLER_DRIVER_BALANCE;
    private final int HANDLER_AUTO_REG_BY_COORDS;
    private final int HANDLER_MARKET_CREW_ID;
    private final int HANDLER_CAN_REPLENISH_BALANCE_ONLINE;
    private final int HANDLER_SEND_ALL_PAYMENTS;
    private final int HANDLER_AUTO_START_TAXIMETER;
    private final int HANDLER_PHONE_ACCESS;
    private final int HANDLER_CANCEL_ORDER_REFUSE;
    private final int HANDLER_CLIENT_NAME_ACCESS;
    private final int HANDLER_TARIFF_ACCESS;
    private final int HANDLER_CAMERA_ANGLES;
    private final int HANDLER_INSPECTION_TASK;
    private final int HANDLER_BANNED_APP_LIST;
    private final int HANDLER_LONG_PRESS_REGISTER_ON_PARK;
    private final int HANDLER_USE_ACCEPT_BUTTON;
    private final int HANDLER_DRIVER_SOUNDS_PARAMS;
    private final int HANDLER_NEED_SEND_PHOTO;
    private final int HANDLER_CURRENCY_NAME;
    private final int HANDLER_USE_RUSH_HOUR;
    private final int HANDLER_A_GPS_SETTINGS;
    private final int HANDLER_TARIFFS_VERSIONS;
    private final int HANDLER_GET_TARIFF_INFO;
    private final int HANDLER_CREW_BLOCKED_BY_NO_COORDS;
    private final int HANDLER_MARKETS_2;
    private final int HANDLER_TAXIMETER_STATE;
    private final int HANDLER_USE_MILES_AND_FEET;
    private final int HANDLER_TAXOPHONE_ORDER_TIME_BLOCK;
    private final int HANDLER_CHARSET_NAME;
    private final int HANDLER_SHIFTS_FOR_SELECT;
    private final int HANDLER_SHORT_SOURCE_ADDRESS_BEFORE_ACCEPT;
    private final int HANDLER_FORBID_VIEW_ORDER_DETAILS_BEFORE_ACCEPT;

    /**
     * Each android.os.Handler delivers its messages on the thread of the Looper it is bound to,
     * not on the thread that posts to it. These fields stay null until they are set.
     */
    private Handler crewStateHandler;
    private Handler orderGetedHandler;
    private Handler orderRefuseHandler;
    private Handler alarmDelivHandler;
    private Handler parkingCrewsHandler;
    private Handler regParkingHandler;
    private Handler clientAbsentHandler;
    private Handler priorOrderCancelDrvHandler;
    private Handler handlerDisconnectSound;
    private Handler recvDataHandler;

    private MessageBox mMessageBox; // объект отвечающий за вывод сообщений пользователю.

    private Enums.NetworkStateEnum networkState;

    private int carId;
    private ArrayList<TMDriverClasses.CarListItem> parkingCrews;
    private int lastCrewsParkId;
    private int lastParkingReq;

    private int disconectIncomingDataTime;
    /**
     * This is a long while the timeout above is an int. Comparing them promotes the int to long,
     * so the arithmetic cannot overflow the int range.
     */
    private long lastIncomingDataTime;

    private String lastMinutesTemplatesStr;

    // Параметры подключения.
    private Socket tcp;
    private InputStream inputStream;
    private OutputStream outputStream;
    private int port;
    private int login;
    private int passHash;
    private String address;
    private String charsetName;

    /**
     * These buffers start as null. A fixed-size array cannot grow, so any frame longer than its
     * buffer must be split or given a larger buffer.
     */
    private byte[] outBuffer;
    private byte[] inBuffer;
    /**
     * Only the reference is volatile: swapping in a new list is seen by every thread, but
     * LinkedList is not thread-safe, so adding and removing queued messages from several threads
     * needs its own synchronization.
     */
    private volatile LinkedList<OutMessage> outMessages;
    private int socketDisconnectTimeout;
    /**
     * As an int, this value wraps to Integer.MIN_VALUE if it is incremented past 2147483647.
     */
    private int countMsgId;

    private DelayCounter delayCounterPing;
    private boolean useDelayPingStatistics;
    private boolean extraServerTimeReceived;
    private boolean longReconnectPause;
    private boolean isStopConnected;
    private boolean firstAutoStartShift;

    /**
     * A signed byte, so it holds only values from -128 to 127.
     */
    private byte curOrderState;
    private int curOrderShowDelay;
    private OrderListItem currentOrder;
    private ShiftList shiftsPlanList;
    private ShiftList shiftsHistList;
    private int shiftsHistPage;
    private int shiftsHistPageCount;
    private OrdersHistoryList ordersHistoryList;

    private ArrayList<String> msgTemplatesList;

    /**
     * All list fields start as null until assigned, so null and an empty list are different states
     * here.
     */
    private ArrayList<ClientGroupsAccess> clientNameAccess;
    private ArrayList<CrewState> crewStates;
    private ArrayList<City> citiesList;   // список городов.
    private City marketCity;
    private ArrayList<Market> marketsList;
    private ArrayList<Tariff> tariffsList;      // список тарифов.
    private ArrayList<ParkingOrder> newOrderList;
    private ArrayList<TaxiMarketTariffs> newFullMarketTariffsList;

    private ArrayList<TMDriverClasses.Zone> zones;
    private ArrayList<TMDriverClasses.ZonePath> zonePaths;
    private ArrayList<TMDriverClasses.TariffShift> tariffShiftsList;

    private ArrayList<TMDriverClasses.TermAccount> termAccounts; // счета для терминалов.

    private ArrayList<SoundStorage.Sound> soundList; // список звуков.
    private ArrayList<SoundStorage.SoundPlayRule> soundPlayRuleList; // список правил воспроизведения звуков.
    /**
     * These arrays start as null, and their length is fixed once assigned. Code that reads them
     * before the first assignment gets null.
     */
    private OrderFilter [] orderFilters;
    private int [] zonePathsGroupsId;

    private ArrayList<ParkingItem> parkingList;
    private OrderList parkingOrders;
    private TMDriverClasses.NotifyFreeOrdersOptions notifyFreeOrdersOptions;
    private ParkingItem ordersWOParkParking;
    private ParkingItem freePriorOrdersParking;
    private Enums.MeetOrderExtraInfoForEnum meetOrderExtraInfoFor;
    /**
     * These flags each cover a single incoming message of their kind. They start as false.
     */
    private boolean ignoreNextOrderCancelDispMsg;
    private boolean ignoreNextOrderAnotherDriverMsg;
}
