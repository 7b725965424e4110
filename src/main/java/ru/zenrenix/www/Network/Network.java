/*
 * Keeps one TCP connection from the driver app to the dispatch server and translates between its
 * binary protocol and the app's storages and screens. ReadThread connects and sends the version,
 * protocol, device id and login messages, then runs readThreadProc. That loop reads one code byte
 * per message, lets a recv method read or decode the body, and posts the result to recvDataHandler
 * through sendDataHandler, which applies it on its Looper thread. Send methods build OutMessage
 * objects and queue them with write, or with writeCache, which also keeps a copy under a message
 * id until the server confirms that id. OutThread drains the queue only while connected, and two
 * timer handlers send pings every 3 seconds, drop silent links and report ping statistics once a
 * minute. start must run before any traffic, because it stores the service and launches the
 * threads.
 */
package ru.zenrenix.www.Network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.TimeoutException;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.CrewStates;
import ru.zenrenix.www.DistribOrdersParamsStorage;
import ru.zenrenix.www.DrvMessages;
import ru.zenrenix.www.OrderList;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.PaymentInfoStorage;
import ru.zenrenix.www.PhotoStorage;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.SoundStorage;
import ru.zenrenix.www.Storage.Attributes.Attribute;
import ru.zenrenix.www.Storage.Attributes.Attributes;
import ru.zenrenix.www.Storage.Attributes.AttributesStorage;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.Storage.Market.Market;
import ru.zenrenix.www.Storage.Market.MarketsStorage;
import ru.zenrenix.www.Storage.News.News;
import ru.zenrenix.www.Storage.News.NewsItem;
import ru.zenrenix.www.Storage.OrderFilter.FiltersCollection;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilter;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilterStorage;
import ru.zenrenix.www.Storage.OrderFilter.OrderFiltersEnum;
import ru.zenrenix.www.Storage.Shift.Shift;
import ru.zenrenix.www.Storage.Shift.ShiftList;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.Storage.Tariff.PreservingClassTariffs;
import ru.zenrenix.www.Storage.Tariff.Tariff;
import ru.zenrenix.www.Storage.Tariff.TariffStorage;
import ru.zenrenix.www.TariffShifts;
import ru.zenrenix.www.fcm.FCMManager;
import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.media.SoundsParams;
import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.ClientGroupsAccess;
import ru.zenrenix.www.misc.CrewState;
import ru.zenrenix.www.misc.DelayCounter;
import ru.zenrenix.www.misc.DistribOrdersParamsMisc;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.Enums.GPRSOrderStateEnum;
import ru.zenrenix.www.misc.Enums.MeetOrderExtraInfoForEnum;
import ru.zenrenix.www.misc.Enums.OrderCreationWayEnum;
import ru.zenrenix.www.misc.MarketTariff;
import ru.zenrenix.www.misc.MarketTariffParam;
import ru.zenrenix.www.misc.OrderBox;
import ru.zenrenix.www.misc.OrdersHistoryList;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.ParkingOrder;
import ru.zenrenix.www.misc.PaymentInfo;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.SaveFileParam;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TaxiMarketTariffs;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.service.TMService;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.utils.Base64;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.MessageBox;
import ru.zenrenix.www.utils.OrderStorage;
import ru.zenrenix.www.utils.SaveFileAT;
import ru.zenrenix.www.utils.Utils;

/**
 * Класс сетевого взаимодействия с сервером.
 *
 * Network state of the driver app, plus a main-thread style Handler that applies parsed server
 * messages to storages and screens. One-shot Handler fields are callbacks waiting for one reply.
 * The list fields are data parked until their signal message arrives.
 *
 * Builds client protocol messages from app state and hands each to write or writeCache; the sizes
 * given to OutMessage must match the bytes written after them.
 *
 * Builds outgoing protocol messages and parses incoming ones. Numeric message codes here must
 * match the server's.
 *
 * Each recvOrderExtraInfoListN below decodes one kind of extra-info message from inBuffer,
 * starting at offset 0. The message is a 2-byte record count followed by that many records, and
 * each record starts with a 4-byte order id. meetOrderExtraInfoFor decides whether values go to
 * the matching entry of parkingOrders or to currentOrder. Records for any other order are read and
 * dropped.
 *
 * Decodes incoming message payloads from inBuffer, always starting at offset 0. Integers take 4
 * bytes and are read with ByteaToInt. Strings are a 4-byte length followed by that many bytes,
 * decoded with charsetName. Results go out through sendDataHandler under numeric codes, and
 * replies go out through writeCache.
 *
 * Основной класс для работы с сервером.
 */
public class Network {
    /**
     * Published by getInstance with double-checked locking. volatile makes the fully built
     * instance visible to threads that skip the lock and read the field directly.
     */
    private static volatile Network instance;          // синглтон. экземпляр класса.
    /**
     * A static field, so this reference outlives any single Network instance and is shared by all
     * of them.
     * Static, so all instances and the handler cases share one service.
     */
    private static TMService tmService;                   // ссылка на сервис
    /**
     * A static field, so its value is shared by all instances and is not reset to true when a new
     * Network instance is created. It starts as true.
     * Static, so it is shared by all instances and stays false after the first confirmed
     * connection for the rest of the process.
     */
    private static boolean firstConnected = true;

    /**
     * The HANDLER_* values from here to the handler fields are blank finals assigned in the
     * constructor. Java does not treat them as constant expressions, so recvDataHandler cannot use
     * them as case labels and writes their numbers as literals, with the name in a trailing
     * comment. The fields initialised at their declaration further down are constants, so their
     * cases use the names.
     */
    private final int HANDLER_NEW_ZONE_PATHS;
    private final int HANDLER_DRIVER_RELEASE_PARK_AND_TIME;
    private final int HANDLER_EXRTA_SERVER_TIME;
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
     * One-shot callback. After a current or border crew state has been stored it receives empty
     * message 0, and the handler then clears it, so each registration is woken at most once.
     */
    private Handler crewStateHandler;
    // хендлер для получения сообщения о том что заказ получен от сервера и пора его считать дальше.
    private Handler orderGetedHandler;
    // хендлер уведомлений об отказе от заказа
    private Handler orderRefuseHandler;
    /**
     * One-shot callback, woken with message 0 and then cleared when the server acknowledges an
     * alarm (reader code 26, handler code 48).
     */
    private Handler alarmDelivHandler;
    // добавление/обновление/удаление бригады
    private Handler parkingCrewsHandler;
    /**
     * One-shot callback, woken with message 0 and cleared after the crew's position on a park has
     * been stored (handler code 7).
     */
    private Handler regParkingHandler;
    /**
     * Set by sendClientAbsent right after its request is queued. It is woken with message 0 and
     * cleared when the server confirms the client is absent (reader code 32, handler code 24).
     */
    private Handler clientAbsentHandler;
    // сообщения перехода заказа от одного водителя другому
    private Handler priorOrderCancelDrvHandler;
    // обработчик звука при потере связи
    private Handler handlerDisconnectSound;
    // обработчик приема данных с сервера
    private Handler recvDataHandler;

    /**
     * Cache of sent messages keyed by countMsgId. An entry stays until the server confirms its id
     * with uni message 59, and all entries are sent again after each login in recvProperties, so a
     * message queued while the link was failing still reaches the server.
     */
    private MessageBox mMessageBox; // объект отвечающий за вывод сообщений пользователю.

    // состояние сети
    private Enums.NetworkStateEnum networkState;

    /**
     * When non-zero it is sent as uni message 72 ahead of the login message on every connect. Zero
     * sends only the login.
     */
    private int carId;
    /**
     * Crews of one park. recvParkCarsExtraInfo fills it with priority and state, recvParkCars then
     * writes names into those entries by position, and the HANDLER_PARKING_CREWS case hands it to
     * Core and sets it back to null so the next request starts empty.
     */
    private ArrayList<TMDriverClasses.CarListItem> parkingCrews;
    /**
     * Park id of the last sendParkInfoReq. It goes to Core with the crew list because the crew
     * messages themselves carry no park id.
     */
    private int lastCrewsParkId;
    /**
     * Park id that the next parsed parking order list belongs to. sendParkingOrdersReq sets it
     * only while the extra protocol version is 99 or lower. Above that the server supplies it,
     * either with uni message 144 or as the first field of a subscription change.
     */
    private int lastParkingReq;

    /**
     * Counts consecutive 3-second timer ticks spent disconnected with no order. resetTimer resets
     * the device once the count passes 10 and sets it back to 0 on any tick where the conditions
     * do not all hold.
     */
    private int disconectIncomingDataTime;
    /**
     * This is a long while the timeout above is an int. Comparing them promotes the int to long,
     * so the arithmetic cannot overflow the int range.
     * время когда пришли данные от сервера
     */
    private long lastIncomingDataTime;

    /**
     * Raw text of the last minute templates message. recvMinutesTemplates ignores a message whose
     * text equals it, so the handler only sees real changes.
     */
    private String lastMinutesTemplatesStr;

    // Параметры подключения.
    private Socket tcp;
    // поток на чтение данных с сервера
    private InputStream inputStream;
    /**
     * Written only by OutThread. While it is null, OutThread waits and keeps clearing the queue.
     */
    private OutputStream outputStream;
    /**
     * port, login, passHash, address and carId come from setConnectParams and are read by
     * ReadThread at the start of each connection attempt.
     */
    private int port;
    private int login;
    private int passHash;
    /**
     * An empty address keeps ReadThread idling in 300 ms steps instead of connecting.
     */
    private String address;
    /**
     * Java charset name used for every string read from or written to the server. It starts as
     * Cp1251 and recvCharsetName replaces it with "Cp" followed by the number the server sends.
     */
    private String charsetName;

    /**
     * Scratch buffer of 1024 bytes. Only writeOneByteCache uses it, to hand a one-byte body to the
     * message cache.
     */
    private byte[] outBuffer;
    /**
     * Reused buffer: each recv method reads its fields from offset 0, so a value must be copied
     * out before the next read overwrites it.
     * input data
     */
    private byte[] inBuffer;
    /**
     * Queue of messages waiting for OutThread. Send methods run on other threads than OutThread,
     * so every access synchronizes on the list itself; OutThread empties it whenever the link is
     * down.
     */
    private volatile LinkedList<OutMessage> outMessages;
    /**
     * Milliseconds. It is both the connect timeout in ReadThread and the longest silence
     * SendPingHandler accepts before it calls disconnect. It starts at 15000, and uni message 51
     * replaces it with its value in seconds times 1000.
     */
    private int socketDisconnectTimeout;
    /**
     * Last id given to a cached message. writeCache and writeOneByteCache pre-increment it, so the
     * first id is 1 and 0 is never assigned, which lets removeCacheMessages treat 0 as nothing to
     * remove.
     */
    private int countMsgId;

    // таймер задержки передачи пакета
    private DelayCounter delayCounterPing;
    /**
     * Switched by statistics option type 1. While true, each ping is timed by delayCounterPing and
     * DelayTimerHandler reports the average once a minute.
     */
    private boolean useDelayPingStatistics;
    /**
     * sendGPS drops every fix until the server time delta has arrived, because each fix is stamped
     * with the server-corrected clock.
     */
    private boolean extraServerTimeReceived;
    // для переподключения делать паузу
    private boolean longReconnectPause;
    /**
     * Set by stop and cleared by start. While true, ReadThread does not start a new connection and
     * resetTimer does not count ticks.
     */
    private boolean isStopConnected;
    /**
     * Makes the automatic shift start run only on the first offline notice after the instance is
     * created, not on every reconnect.
     */
    private boolean firstAutoStartShift;

    /**
     * Status byte of the last incoming order. It is held until recvOrderExtraInfoList4 posts it to
     * the handler, possibly replaced by -1.
     */
    private byte curOrderState;
    /**
     * Display timeout of the incoming order, read as an unsigned byte (0 to 255) and posted
     * together with the status.
     */
    private int curOrderShowDelay;
    /**
     * Order being offered or fetched. This class parses it, the handler publishes it with
     * Orders.setCurrentOrder, and extra info for INCOMING_ORDER or CHANGED_ORDER is written into
     * it.
     */
    private OrderListItem currentOrder;
    /**
     * Planned shifts. recvExtraShiftsPlan builds the list and recvExtraShiftsPlanExtraInfo
     * completes and posts it.
     */
    private ShiftList shiftsPlanList;
    /**
     * Shift history collected across pages. Page 0 starts a new list and later pages add or
     * replace entries.
     */
    private ShiftList shiftsHistList;
    /**
     * Number of the last received history page and the page count, used to ask for the next page
     * and to know when to publish.
     */
    private int shiftsHistPage;
    private int shiftsHistPageCount;
    /**
     * Order history built by recvOrdersHistory and enriched by the history 2 and history 3
     * messages, which refer to its order ids.
     */
    private OrdersHistoryList ordersHistoryList;

    /**
     * Message templates parked until the HANDLER_MSG_TEMPLATES case stores them with their
     * version.
     */
    private ArrayList<String> msgTemplatesList;

    /**
     * Access per client group, handed to ServerSettings by handler code 80 and then dropped.
     */
    private ArrayList<ClientGroupsAccess> clientNameAccess;
    /**
     * Crew states parked by recvCrewStates until handler code 10 stores them with their version.
     */
    private ArrayList<CrewState> crewStates;
    private ArrayList<City> citiesList;   // список городов.
    /**
     * Market city of one order, parked by recvOrderMarketCity until handler code 64 clones it into
     * the order with the matching id.
     */
    private City marketCity;
    /**
     * Markets list. Unlike most parked lists it survives the first HANDLER_MARKETS delivery, so
     * recvMarketsExtraInfo can still add flags to it. It is dropped once version -1 comes through.
     */
    private ArrayList<Market> marketsList;
    private ArrayList<Tariff> tariffsList;      // список тарифов.
    /**
     * Orders that produced a new-order notification, collected by recvParksStates and dropped
     * after handler code 66.
     */
    private ArrayList<ParkingOrder> newOrderList;
    /**
     * Market tariffs from recvMarketTariffs. recvMarketTariffsExtraInfo adds cities to these same
     * entries before handler code 63 stores the list.
     */
    private ArrayList<TaxiMarketTariffs> newFullMarketTariffsList;

    /**
     * Zones, zone paths and tariff shifts are parked in these fields until their handler case
     * stores them with the version.
     */
    private ArrayList<TMDriverClasses.Zone> zones;
    private ArrayList<TMDriverClasses.ZonePath> zonePaths;
    private ArrayList<TMDriverClasses.TariffShift> tariffShiftsList;

    private ArrayList<TMDriverClasses.TermAccount> termAccounts; // счета для терминалов.

    private ArrayList<SoundStorage.Sound> soundList; // список звуков.
    private ArrayList<SoundStorage.SoundPlayRule> soundPlayRuleList; // список правил воспроизведения звуков.
    /**
     * Allowed order filters from recvOrderFilters, handed over by handler code 88.
     */
    private OrderFilter [] orderFilters;
    /**
     * Group id for each zone path, by position. recvZonePaths applies it only when its length
     * equals the path count.
     */
    private int [] zonePathsGroupsId;

    // parkings and their orders
    private ArrayList<ParkingItem> parkingList;
    /**
     * Target of extra info while meetOrderExtraInfoFor is PARKING_ORDERS. It is replaced by each
     * parking order list and by each subscription change.
     */
    private OrderList parkingOrders;
    // free orders notification
    private TMDriverClasses.NotifyFreeOrdersOptions notifyFreeOrdersOptions;
    /**
     * Pseudo-park with id -1 for orders without a park. start names it, and recvParksStates fills
     * its orders.
     */
    private ParkingItem ordersWOParkParking;
    /**
     * Pseudo-park with id -2 for free prior orders, filled the same way.
     */
    private ParkingItem freePriorOrdersParking;
    /**
     * Chooses where extra info records go. It becomes PARKING_ORDERS after a parking order list or
     * subscription change, INCOMING_ORDER after an incoming order, and CHANGED_ORDER after a
     * resent changed order.
     */
    private Enums.MeetOrderExtraInfoForEnum meetOrderExtraInfoFor;
    /**
     * Set by recvOrderFinishedByDisp so the dispatcher cancel notice that follows is consumed once
     * without reaching the handler.
     */
    private boolean ignoreNextOrderCancelDispMsg;
    /**
     * Set by sendGetPreOrder and by recvCantGetOrderCrewOnBreak so the next another-driver notice
     * is consumed once.
     */
    private boolean ignoreNextOrderAnotherDriverMsg;

   /**
    * These are the what values of messages posted to recvDataHandler. The recv methods post the
    * same numbers as literals, so a code changed here must also change at its sendDataHandler
    * call.
    */
   private final int HANDLER_AUTH_ERROR = 1;
   private final int HANDLER_EXTRA_DRIVER_INFO = 3;
   private final int HANDLER_PROPERTIES = 4;
   private final int HANDLER_PARKING_LIST = 5;
   private final int HANDLER_PARKING_REGISTER = 6;
   private final int HANDLER_PARK_POSITION = 7;
   private final int HANDLER_PARKING_ORDERS = 8;
   private final int HANDLER_CUR_CREW_STATE = 9;
   private final int HANDLER_CREW_STATES = 10;
   private final int HANDLER_CHECK_CREW_STATES = 11;
   private final int HANDLER_BORDER_CREW_STATE = 12;
   private final int HANDLER_ORDER_ANOTHER_DRIVER = 13;
   private final int HANDLER_ORDER_INCOMING = 14;
   private final int HANDLER_CANCEL_ORDER_DISP = 15;
   private final int HANDLER_ONLINE = 16;
   private final int HANDLER_OFFLINE = 17;
   private final int HANDLER_NO_ORDER_AFTER_AUTH = 19;
   private final int HANDLER_ORDER_CANCEL_DRV = 20;
   private final int HANDLER_ORDER_TERMINATE = 21;
   private final int HANDLER_ATPLACE = 22;
   private final int HANDLER_INSIDE = 23;
   private final int HANDLER_CLIENT_ABSENT = 24;
   private final int HANDLER_ORDER_ACCEPTED = 25;
   private final int HANDLER_MESSAGE = 27;
   private final int HANDLER_MESSAGE_DELIV = 28;
   private final int HANDLER_NEWS_LIST = 29;
   private final int HANDLER_NEWS_ITEM = 30;
   private final int HANDLER_SHIFTS_PLAN_EXTRA_INFO = 31;
   private final int HANDLER_SHIFTS_HIST_EXTRA_INFO = 32;
   private final int HANDLER_BUY_SHIFT = 33;
   private final int HANDLER_SELL_SHIFT = 34;
   private final int HANDLER_USE_SHIFT = 35;
   private final int HANDLER_ALLOW_CANCEL_PRIOR_ORDER = 36;
   private final int HANDLER_ALLOW_ORDERS_HISTORY = 37;
   private final int HANDLER_ORDERS_HISTORY = 38;
   private final int HANDLER_CITY_RANGES = 39;
   private final int HANDLER_TARIFFS = 40;
   private final int HANDLER_AUTH_COLLISION = 43;
   private final int HANDLER_BAD_VERSION = 44;
   private final int HANDLER_PARKING_CREWS = 45;
   private final int HANDLER_MINUTES_TEMPLATES = 46;
   private final int HANDLER_MSG_TEMPLATES = 47;
   private final int HANDLER_ALARM = 48;
   private final int HANDLER_RUSH_HOUR = 49;
   private final int HANDLER_CONNECTIONS_OVERFLOW = 50;
   private final int HANDLER_CUR_ORDER_WAS_CHANGED = 51;
   private final int HANDLER_ORDER_FINISHED_BY_DISP = 52;
   private final int HANDLER_CANT_GET_ORDER_CREW_ON_BREAK = 55;
   private final int HANDLER_BLOCK_TIME = 56;
   private final int HANDLER_MY_PRIOR_ORDERS_UPDATED = 57;
   private final int HANDLER_PROTO_VERSION = 58;
   private final int HANDLER_TERM_ACCOUNTS = 59;
   private final int HANDLER_MY_TARIFF_SHIFT = 61;
   private final int HANDLER_TARIFF_SHIFTS = 62;
   private final int HANDLER_MARKET_TARIFFS_EXTRA_INFO = 63;
   private final int HANDLER_MARKET_CITY = 64;
   private final int HANDLER_PARK_STATES = 65;
   private final int HANDLER_SHOW_NEW_ORDER = 66;
   private final int HANDLER_FREE_ORDERS_NOTIFY = 67;
   private final int HANDLER_MSG_PRE_GET = 68;
   private final int HANDLER_NEW_ZONES = 69;
   private final int HANDLER_DRIVER_INFO = 73;

   /**
    * Assigns the late handler codes, sizes the buffers and sets the disconnected starting state.
    * Both handlers use the no-argument Handler constructor, which binds them to the Looper of the
    * thread running this constructor. The first getInstance call must therefore come from a thread
    * that has a Looper, and every handler case below runs on that thread.
    */
   public Network()
   {
      HANDLER_NEW_ZONE_PATHS = 70;
      HANDLER_DRIVER_RELEASE_PARK_AND_TIME = 71;
      HANDLER_EXRTA_SERVER_TIME = 72;
      HANDLER_ATTRIBUTES = 74;
      HANDLER_MARKETS = 75;
      HANDLER_DRIVER_ALARM = 76;
      HANDLER_DONT_SHOW_PARKS = 77;
      HANDLER_FAST_GET_ORDER_BUTTON = 78;
      HANDLER_TEMPLATE_FOR_FREE_ORDER = 79;
      HANDLER_CLIENT_GROUPS_ACCESS_SETTINGS = 80;
      HANDLER_AT_PLACE_BUTTON_SETTINGS = 81;
      HANDLER_TAXIMETER_SOUND_PLAY_RULES = 82;
      HANDLER_SOUNDS_ONLY_VERSION = 83;
      HANDLER_SOUNDS_SAVE_VERSION = 84;
      HANDLER_SOUND_PLAY_RULES = 85;
      HANDLER_USE_START_WAITING_ORDER_STATE = 86;
      HANDLER_START_WAITING = 87;
      HANDLER_ORDER_FILTERS = 88;
      HANDLER_PRIORITY = 89;
      HANDLER_SHOW_OTHER_CREWS_PRIORITY_AND_STATE = 90;
      HANDLER_CONFIRM_PAYMENT = 91;
      HANDLER_BALANCE = 92;
      HANDLER_ORDER_TYPE_ACCESS_AND_AUTO_CLOSE_BILL_TIME = 93;
      HANDLER_DRIVER_RELEASE_ADDRESS_AND_COORDS = 94;
      HANDLER_DISTRIBS = 95;
      HANDLER_DRIVER_RELEASE_SETTINGS = 96;
      HANDLER_ALLOW_CANCEL_ORDER_IN_QUEUE = 97;
      HANDLER_CREW_BLOCKED_BY_BALANCE_LIMIT = 98;
      HANDLER_GET_MARKET_ORDER_REQ_SENT = 99;
      HANDLER_REJECT_ORDER_IN_QUEUE_TIME = 100;
      HANDLER_MARKET_ZONES = 101;
      HANDLER_MARKET_ZONES_PATHS_GROUPS = 102;
      HANDLER_SMS_STATUS_AND_CALL_BACK_ACCESS = 103;
      HANDLER_DISTRIB_AND_FILTER_COLLECTION_VERSION = 104;
      HANDLER_DISTRIB_AND_FILTER_COLLECTION = 105;
      HANDLER_DRIVER_RELEASE_SETTINGS_1 = 106;
      HANDLER_CURRENT_CREW_SHIFT = 107;
      HANDLER_ALLOWED_SELECT_BORDER_TYPE = 108;
      HANDLER_AUTO_START_TAXIMETER_1 = 109;
      HANDLER_IDENTIFY_ADDRESS_ON_COORDS = 110;
      HANDLER_REPLACE_NOT_PAID_BY_CALL_DISP = 111;
      HANDLER_CREATOR_TAXI_PHONE = 112;
      HANDLER_DRIVER_BALANCE = 113;
      HANDLER_AUTO_REG_BY_COORDS = 114;
      HANDLER_MARKET_CREW_ID = 115;
      HANDLER_CAN_REPLENISH_BALANCE_ONLINE = 116;
      HANDLER_SEND_ALL_PAYMENTS = 117;
      HANDLER_AUTO_START_TAXIMETER = 119;
      HANDLER_PHONE_ACCESS = 120;
      HANDLER_CANCEL_ORDER_REFUSE = 121;
      HANDLER_CLIENT_NAME_ACCESS = 122;
      HANDLER_TARIFF_ACCESS = 123;
      HANDLER_CAMERA_ANGLES = 124;
      HANDLER_INSPECTION_TASK = 125;
      HANDLER_BANNED_APP_LIST = 126;
      HANDLER_LONG_PRESS_REGISTER_ON_PARK = 127;
      HANDLER_USE_ACCEPT_BUTTON = 128;
      HANDLER_DRIVER_SOUNDS_PARAMS = 129;
      HANDLER_NEED_SEND_PHOTO = 130;
      HANDLER_CURRENCY_NAME = 131;
      HANDLER_USE_RUSH_HOUR = 132;
      HANDLER_A_GPS_SETTINGS = 133;
      HANDLER_TARIFFS_VERSIONS = 134;
      HANDLER_GET_TARIFF_INFO = 135;
      HANDLER_CREW_BLOCKED_BY_NO_COORDS = 136;
      HANDLER_MARKETS_2 = 137;
      HANDLER_TAXIMETER_STATE = 138;
      HANDLER_USE_MILES_AND_FEET = 139;
      HANDLER_TAXOPHONE_ORDER_TIME_BLOCK = 140;
      HANDLER_CHARSET_NAME = 141;
      HANDLER_SHIFTS_FOR_SELECT = 142;
      HANDLER_SHORT_SOURCE_ADDRESS_BEFORE_ACCEPT = 143;
      HANDLER_FORBID_VIEW_ORDER_DETAILS_BEFORE_ACCEPT = 144;

      // outBuffer stays at 1024 bytes. inBuffer starts at 8192 and only adjustInBuffer grows it.
      outBuffer = new byte[1024];
      inBuffer = new byte[8192];
      outMessages = new LinkedList<>();
      // Default timeout until the server sends its own value in uni message 51.
      socketDisconnectTimeout = 15000;
      mMessageBox = new MessageBox();

      address = "";
      // Default until the server sends a charset number.
      charsetName = "Cp1251";
      countMsgId = 0;
      lastIncomingDataTime = 0;
      disconectIncomingDataTime = 0;
      // Starting as disconnected makes the first connect a real state change, so Core is notified
      // of it.
      networkState = Enums.NetworkStateEnum.disconected;
      delayCounterPing = new DelayCounter();
      useDelayPingStatistics = false;
      extraServerTimeReceived = false;
      longReconnectPause = false;
      isStopConnected = false;

      firstAutoStartShift = true;
      orderFilters = null;

      zonePathsGroupsId = null;
      
      parkingList = new ArrayList<>();
      parkingOrders = null;
      notifyFreeOrdersOptions = new TMDriverClasses.NotifyFreeOrdersOptions();
      // Both pseudo-parks get their ids, names and empty order arrays later, in start.
      ordersWOParkParking = new ParkingItem();
      freePriorOrdersParking = new ParkingItem();
      meetOrderExtraInfoFor = Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS;
      ignoreNextOrderCancelDispMsg = false;
      ignoreNextOrderAnotherDriverMsg = false;

//   воспроизведение звука отключения, если связь так и не восстановилась
      handlerDisconnectSound = new Handler()
      {
         public void handleMessage(Message msg)
         {
            if(networkState == Enums.NetworkStateEnum.disconected)
               SoundWrapper.getInstance().playEvent(SoundEvents.Disconnect);
         }
      };

//   обработка входящих сообщений
      recvDataHandler = new Handler()
      {
         @SuppressWarnings({"unchecked"})
         public void handleMessage(Message msg)
         {
            switch (msg.what)
            {
            // code defaults to 0 when the Bundle has none. Every code except 3 also clears the
            // driver block.
            case HANDLER_AUTH_ERROR:
               int code = 0;
               if (msg.getData() != null)
                  code = msg.getData().getInt("code");

               Core.sayAuthError(code);
               if (code != 3)
                  Core.setDriverBlock(false,0);
               break;

            // Needs both the list from recvAllCitiesInfo and the version in the Bundle. The list
            // is dropped after it is stored, so a second version message without a list does
            // nothing.
            case HANDLER_CITY_RANGES:
               if (citiesList != null && msg.getData() != null)
               {
                  tmService.getCityRanges().setCityRanges(citiesList, msg.getData().getInt("version"));
                  citiesList = null;
               }
               break;

            // Same pattern for the tariff list parked by recvTariffs.
            case HANDLER_TARIFFS:
               if (tariffsList != null && msg.getData() != null)
               {
                  TariffStorage.setTariffs(tariffsList, msg.getData().getInt("version"));
                  tariffsList = null;
               }
               break;

            case HANDLER_AUTH_COLLISION:
               Core.sayAuthCollision();
               break;

            case HANDLER_BAD_VERSION:
               Core.sayAuthError(255);
               break;

            // Name and crew code from recvExtraDriverInfo go straight into the driver info of the
            // taximeter data.
            case HANDLER_EXTRA_DRIVER_INFO:
               if (msg.getData() != null)
               {
                  getTaximeterData().getDrvInfo().drvName = msg.getData().getString("name");
                  getTaximeterData().getDrvInfo().drvCrewCode = msg.getData().getString("code");
               }
               break;

            // The server says the crew is off shift. Only the first such notice, and only with
            // automatic begin and end of shift enabled, starts or selects a shift.
            case HANDLER_OFFLINE:
               ShiftManager.setOnShift(false);

               if (firstAutoStartShift && Preferences.getAutoBeginEndShift())
               {
                  firstAutoStartShift = false;
                  ShiftManager.startOrSelectShift();
               }

               break;

            case HANDLER_ONLINE:
               ShiftManager.setOnShift(true);

               break;

            // Posted after login when the server holds no order. A local order other than a border
            // trip is dropped, the taximeter turned off and the driver told the order was
            // cancelled.
            case HANDLER_NO_ORDER_AFTER_AUTH:
               if (!getTaximeterData().getOrderState().isNone() && !getTaximeterData().getOrderState().isBorder())
               {
                  Orders.setCurrentOrder(null);
                  getTaximeterData().off();
                  Core.sayCancelOrderDisp();
               }
               break;

            // Publishes the order parsed in recvIncomingOrder and moves the order state by the
            // status byte from recvOrderExtraInfoList4. Status -1 matches no case, so such an
            // offer is published without a state change; the activity check and taximeter restore
            // after the switch run for every status.
            case HANDLER_ORDER_INCOMING:
               if (msg.getData() == null)
                  break;
               
               Orders.setCurrentOrder(currentOrder);
               byte state = msg.getData().getByte("status");            
               switch (state)
               {
               // 0 is a new offer. During a border trip it is ignored; otherwise the state, the
               // answer timeout and the incoming-order sound are set.
               case 0:
                  if(!Network.this.getTaximeterData().getOrderState().isBorder())
                  {
                     Network.this.getTaximeterData().setOrderState(Enums.OrderState.NewOrder);
                     Orders.setTimeoutNewOrder(msg.getData().getInt("timeout"));
                     SoundWrapper.getInstance().playEvent(SoundEvents.IncomingOrder);
                  }
                  break;
               case 1:
                  Network.this.getTaximeterData().setOrderState(Enums.OrderState.Confirmed);
                  break;
               case 2:
                  // 2 is accepted. The guard keeps a repeated status from moving the state back
                  // from accepted, at place or inside, and only then is the accept time recorded.
                  if(Orders.getCurrentOrder() != null) {
                     if(!Network.this.getTaximeterData().getOrderState().isAccepted() && !Network.this.getTaximeterData().getOrderState().isAtPlace() && !Network.this.getTaximeterData().getOrderState().isInside()) {
                        Network.this.getTaximeterData().setOrderState(Enums.OrderState.Accepted);
                        Orders.setLastAcceptOrderTime(Orders.getCurrentOrder().id);
                     }
                  }
                  break;
               case 3:
                  // 3 is at place, applied unconditionally; an idle taximeter is reset.
                  Network.this.getTaximeterData().setOrderState(Enums.OrderState.AtPlace);

                  if(Network.this.getTaximeterData().getState().isNone())
                  {
                     Network.this.getTaximeterData().reset();
                  }

                  break;
               case 4:
                  // 4 is inside. It applies only when no simple order is stored locally and no
                  // border trip runs, and an idle taximeter is reset and initialised.
                  if(OrderStorage.getInstance().getSimpleOrderCount() == 0 && !Network.this.getTaximeterData().getOrderState().isBorder())
                  {
                     Network.this.getTaximeterData().setOrderState(Enums.OrderState.Inside);

                     if(Network.this.getTaximeterData().getState().isNone())
                     {
                        Network.this.getTaximeterData().reset();
                        Network.this.getTaximeterData().init();
                     }
                  }
                  break;
               }
               Core.checkTaskOnShowActivity(tmService, true);

               Network.this.getTaximeterData().restoreTaximeter();

               break;

            // Posted by recvIncomingOrder or recvOrderExtraInfoList4 when a resent order differs
            // from the one shown; republishes the rebuilt currentOrder.
            case HANDLER_CUR_ORDER_WAS_CHANGED:
               Core.checkTaskOnShowActivity(tmService, true);
               Orders.setCurrentOrder(currentOrder);
               break;

            // Wakes a waiting order request with 1, the failure value; recvGetOrder uses 0 for
            // success.
            case HANDLER_ORDER_ANOTHER_DRIVER:
               if (orderGetedHandler != null)
               {
                  orderGetedHandler.sendEmptyMessage(1);
                  orderGetedHandler = null;
               }
               Core.sayAnotherDriver();
               break;

            // Dispatcher cancelled the order: drop it and clear the state.
            case HANDLER_CANCEL_ORDER_DISP:
               Orders.setCurrentOrder(null);
               getTaximeterData().setOrderState(Enums.OrderState.None);
               Core.sayCancelOrderDisp();

               break;

            // The Bundle always comes from recvOrderFinishedByDisp, which also makes the next
            // cancel notice be ignored.
            case HANDLER_ORDER_FINISHED_BY_DISP:
               Core.closeOrderViewActivity();
               Orders.setCurrentOrder(null);
               getTaximeterData().setOrderState(Enums.OrderState.None);
               Core.sayCurOrderFinishedByDisp(msg.getData().getBoolean("success"));
               break;

            // A waiting refuse callback gets message 0 and is cleared. Without one, the order view
            // is closed here instead.
            case HANDLER_ORDER_CANCEL_DRV:
               getTaximeterData().setOrderState(Enums.OrderState.None);
               Orders.setCurrentOrder(null);
               if (orderRefuseHandler != null)
               {
                  orderRefuseHandler.sendEmptyMessage(0);
                  orderRefuseHandler = null;
               } else
                  Core.closeOrderViewActivity();

               break;

            // A border trip keeps its state and order; the order and taximeter screens close in
            // both cases.
            case HANDLER_ORDER_TERMINATE:
               if(!getTaximeterData().getOrderState().isBorder())
               {
                  getTaximeterData().setOrderState(Enums.OrderState.None);
                  Orders.setCurrentOrder(null);
               }

               Core.closeOrderViewActivity();
               Core.closeTaximeterActivity();

               break;

            // Only an accepted current order moves to at place, and the time is recorded for it.
            case HANDLER_ATPLACE:
               if(Orders.getCurrentOrder() != null && getTaximeterData().getOrderState().isAccepted())
               {
                  Core.showCurrentOrder();
                  getTaximeterData().setOrderState(Enums.OrderState.AtPlace);
                  Orders.setLastAtPlaceOrderTime(Orders.getCurrentOrder().id);
               }
               break;

            // Confirms inside to the server, then starts the taximeter: from scratch when idle, or
            // by ending the waiting period when it is already running.
            case HANDLER_INSIDE:
               if(Orders.getCurrentOrder() != null && (getTaximeterData().getOrderState().isAccepted() || getTaximeterData().getOrderState().isAtPlace()))
               {
                  getInstance().sendInside();
                  getTaximeterData().setOrderState(Enums.OrderState.Inside);

                  if(getTaximeterData().getState().isNone())
                  {
                     getTaximeterData().reset();
                     getTaximeterData().init();
                  }
                  else
                  {
                     getTaximeterData().stopWaiting();
                     getTaximeterData().init();
                  }
                  Core.showTaximeter();
                  Core.closeOrderViewActivity();
               }
               break;

            case HANDLER_CLIENT_ABSENT:
               if (clientAbsentHandler != null)
               {
                  clientAbsentHandler.sendEmptyMessage(0);
                  clientAbsentHandler = null;
               }
               break;

            // Without a published current order the acceptance has nothing to apply to and is
            // ignored.
            case HANDLER_ORDER_ACCEPTED:
               if (Orders.getCurrentOrder() == null)
                  break;
               
               getTaximeterData().setOrderState(Enums.OrderState.Accepted);
               Orders.setLastAcceptOrderTime(Orders.getCurrentOrder().id);
               Orders.showOrderViewAct(Enums.OrderViewActEnum.CurrentOrder);

               break;

            // Messages are sender, colon, text, split at the first colon; text without a colon is
            // dropped. "@:hello" gives sender "@" and text "hello". A message from "@" containing
            // the sign-up string also closes the orders list.
            case HANDLER_MESSAGE:
               if(msg.getData() == null)
                  break;
               
               String message = msg.getData().getString("message");
               int ind = message.indexOf(":");

               if(ind == -1)
                  break;
               
               String sender = message.substring(0, ind);
               String text = message.substring(ind + 1, message.length());
               DrvMessages.addIncomingMessage(sender, text, System.currentTimeMillis());
               if(sender.equals("@") && text.contains(Core.getString(R.string.s_sign_up)))
                  Core.closeOrdersListAct();

               break;

            case HANDLER_MESSAGE_DELIV:
               DrvMessages.messageDelivered();
               break;

            // The list arrives as a Parcelable list under val1, built by recvExtraNewsList.
            case HANDLER_NEWS_LIST:
               if (msg.getData() != null)
               {
                  ArrayList<NewsItem> news = msg.getData().getParcelableArrayList("val1");
                  News.setNewsList(news);
               }
               break;

            // Fields of one news item from recvExtraNewsItem; the create date in the Bundle is not
            // used.
            case HANDLER_NEWS_ITEM:
               if (msg.getData() == null)
                  break;
               News.setNewsItem(msg.getData().getInt("id"), msg.getData().getInt("version"),
                       msg.getData().getInt("changeDate"), msg.getData().getString("head"),
                       msg.getData().getString("body"));
               break;

            // Plan and history shift lists travel as Serializable under val1.
            case HANDLER_SHIFTS_PLAN_EXTRA_INFO:
               if (msg.getData() != null)
               {
                  ShiftList shiftList = (ShiftList) msg.getData().getSerializable("val1");
                  ShiftManager.setPlanShifts(shiftList);
               }
               break;

            case HANDLER_SHIFTS_HIST_EXTRA_INFO:
               if (msg.getData() != null)
               {
                  ShiftList shiftList = (ShiftList) msg.getData().getSerializable("val1");
                  ShiftManager.setHistList(shiftList);
               }
               break;

            // shiftId is -1 unless shifts are chosen from a list; see recvExtraBuyShift.
            case HANDLER_BUY_SHIFT:
               if (msg.getData() != null)
                  ShiftManager.showBuyResult(msg.getData().getInt("result"), msg.getData().getInt("shiftId"));
               break;

            case HANDLER_SELL_SHIFT:
               if (msg.getData() != null)
                  ShiftManager.showSellResult(msg.getData().getInt("result"));
               break;

            case HANDLER_USE_SHIFT:
               if (msg.getData() != null)
                  ServerSettings.setUseShift(msg.getData().getBoolean("val1"));
               break;

            case HANDLER_ALLOW_CANCEL_PRIOR_ORDER:
               if (msg.getData() != null)
                  ServerSettings.setAllowCancelPriorOrder(msg.getData().getBoolean("allow"));
               break;

            case HANDLER_ALLOW_ORDERS_HISTORY:
               if (msg.getData() != null)
                  ServerSettings.setUseOrdersHistory(msg.getData().getBoolean("allow"));
               break;

            case HANDLER_ORDERS_HISTORY:
               if (msg.getData() != null)
                  Orders.setOrdersHistoryList((OrdersHistoryList) msg.getData().getSerializable("val1"));
               break;

            // Literal labels from here on stand for the constructor-assigned codes named in the
            // trailing comments.
            case 78: // HANDLER_FAST_GET_ORDER_BUTTON
               if (msg.getData() == null)
                  break;

               // Defaults false and -1 apply when a key is missing.
               ServerSettings.setUseFastGetOrderButton(msg.getData().getBoolean("useFastGetOrderButton", false));
               ServerSettings.setFastGetOrderButtonMinute(msg.getData().getByte("fastGetOrderButtonMinute", (byte)-1));
               break;

            case 79: // HANDLER_TEMPLATE_FOR_FREE_ORDER
               if(msg.getData() == null)
                  break;
               ServerSettings.setTemplateNormalOrder(msg.getData().getString("templateNormalOrder"));
               ServerSettings.setTemplatePriorOrder(msg.getData().getString("templatePriorOrder"));
               break;

            // No Bundle check is needed: the data is the clientNameAccess field filled by
            // recvClientGroupsAccessSettings just before posting.
            case 80: // HANDLER_CLIENT_GROUPS_ACCESS_SETTINGS
               ServerSettings.setClientGroupsAccess(clientNameAccess);
               clientNameAccess = null;
               break;

            case 81: // HANDLER_AT_PLACE_BUTTON_SETTINGS
               if(msg.getData() == null)
                  break;
               ServerSettings.setUseEnableButtonAtPlaceInTime(msg.getData().getBoolean("useEnableButtonAtPlaceInTime", false));
               ServerSettings.setEnableButtonAtPlaceInTime(msg.getData().getInt("enableButtonAtPlaceInTime", 0));
               ServerSettings.setUseEnableButtonAtPlaceInRadius(msg.getData().getBoolean("useEnableButtonAtPlaceInRadius", false));
               ServerSettings.setEnableButtonAtPlaceInRadius(msg.getData().getInt("enableButtonAtPlaceInRadius", 0));
               break;

            case 82: // HANDLER_TAXIMETER_SOUND_PLAY_RULES
               if(msg.getData() == null)
                  break;
               getTaximeterData().setStartTaximeterSoundPlayRule(msg.getData().getInt("startSoundPlayRules", -1));
               getTaximeterData().setFinishTaximeterSoundPlayRule(msg.getData().getInt("finishSoundPlayRules", -1));
               break;

            // Version-only sounds list. It is checked against the stored sounds only when the
            // version differs; with the same version the case leaves early and soundList stays set
            // until the next sounds message replaces it.
            case 83: // HANDLER_SOUNDS_ONLY_VERSION
               if(msg.getData() == null || soundList == null || msg.getData().getInt("version", 0) == SoundStorage.getVersionSound())
                  break;
               SoundStorage.checkSoundsList(soundList);
               soundList = null;
               break;

            // After full sound bodies have been queued for saving, records the version, which
            // recvSounds may have set to -1 or 0, and drops the list.
            case 84: // HANDLER_SOUNDS_SAVE_VERSION
               if(msg.getData() != null)
                  SoundStorage.setVersionSound(msg.getData().getInt("version", 0));
               soundList = null;
               break;

            // Stores the rules parked by recvSoundPlayRules with their version.
            case 85: // HANDLER_SOUND_PLAY_RULES
               if(soundPlayRuleList == null || msg.getData() == null)
                  break;
               SoundStorage.setSoundPlayRuleList(msg.getData().getInt("version", 0), soundPlayRuleList);
               soundPlayRuleList = null;
               break;

            // Receiving this message at all switches the setting on; there is no off value.
            case 86: // HANDLER_USE_START_WAITING_ORDER_STATE
               ServerSettings.setUseStartWaitingOrderState(true);
               break;

            // The id (0 when absent) may match either the current order or the order the taximeter
            // holds. The flag is then written to the current order, when there is one.
            case 87: // HANDLER_START_WAITING
               if (msg.getData() != null)
               {
                  int orderId = msg.getData().getInt("orderId", 0);
                  OrderListItem order = Orders.getCurrentOrder();
                  TaximeterData taximeterData= getTaximeterData();
                  if ((order != null && orderId == order.id)
                          || (taximeterData != null && taximeterData.getOrderData() != null && orderId == taximeterData.getOrderData().getId()))
                  {
                     if (order != null)
                        order.needStartWaiting = ServerSettings.isUseStartWaitingOrderState();
                  }
               }
               break;

            // Hands over the array built by recvOrderFilters and drops it.
            case 88: // HANDLER_ORDER_FILTERS
               OrderFilterStorage.setAllowedOrderFilters(orderFilters);
               orderFilters = null;
               break;

            // Any priority message turns priority use on; setDefautData turns it off again on each
            // connect.
            case 89: // HANDLER_PRIORITY
               if(msg.getData() == null)
                  break;
               ServerSettings.setUsePriority(true);
               getTaximeterData().getDrvInfo().setPriority(msg.getData().getInt("staticPriority", 0), msg.getData().getInt("dynPriority", 0),msg.getData().getInt("commonPriority", 0));
               break;

            case 90: // HANDLER_SHOW_OTHER_CREWS_PRIORITY_AND_STATE
               if(msg.getData() == null)
                  break;
               ServerSettings.setShowOtherCrewsPriority(msg.getData().getBoolean("showOtherCrewsPriority", false));
               ServerSettings.setShowOtherCrewsState(msg.getData().getBoolean("showOtherCrewsState", false));
               break;

            // Removes the stored payment whose text the server confirmed.
            case 91: // HANDLER_CONFIRM_PAYMENT
               if(msg.getData() != null)
                  PaymentInfoStorage.removePaymentInfo(msg.getData().getString("payment"));
               break;

            // The balance arrives as a float here and as a double under code 113; both go to the
            // same setter.
            case 92: // HANDLER_BALANCE
               if(msg.getData() != null)
                  Core.setDriverBalanceSum(msg.getData().getFloat("balance"));
               break;

            // The access enum is parsed from a byte that defaults to 0 when missing.
            case 93: // HANDLER_ORDER_TYPE_ACCESS_AND_AUTO_CLOSE_BILL_TIME
               if(msg.getData() == null)
                  break;
               ServerSettings.setOrderTypeAccess(Enums.CommonAccessEnum.parseOf(msg.getData().getByte("orderTypeAccess", (byte) 0).byteValue()));
               ServerSettings.setAutoCloseBillTime(msg.getData().getInt("autoCloseBillTime", -1));
               ServerSettings.setAutoCloseBillEnabled(msg.getData().getBoolean("autoCloseBillEnabled", false));
               break;

            case 94: // HANDLER_DRIVER_RELEASE_ADDRESS_AND_COORDS
               if(msg.getData() == null)
                  break;
               // RoutePoint built by recvDriverReleaseAddressAndCoords.
               RoutePoint routePoint = (RoutePoint) msg.getData().getSerializable("routePoint");
               Core.getDriverRelease().setRoutePoint(routePoint);
               break;

            // canTurnOffDistrib is worked out in recvDistribOrdersParams from the message size and
            // a trailing flag.
            case 95: // HANDLER_DISTRIBS
               if (msg.getData() == null)
                  break;
               DistribOrdersParamsMisc.DistribOrdersParam[] distribOrdersParams = (DistribOrdersParamsMisc.DistribOrdersParam[]) msg.getData().getSerializable("distribs");
               DistribOrdersParamsStorage.setAllowedArray(distribOrdersParams);
               DistribOrdersParamsStorage.canTurnOffDistrib = msg.getData().getBoolean("canTurnOffDistrib");
               break;

            // Minute templates are sorted with Utils.sortInt before they are stored.
            case 96: // HANDLER_DRIVER_RELEASE_SETTINGS
               if (msg.getData() == null)
                  break;
               ServerSettings.setUseDriverReleasePark(msg.getData().getBoolean("useDriverReleasePark", false));
               int[] intArray = msg.getData().getIntArray("driverReleaseMinutesTemplates");
               ServerSettings.setDriverReleaseMinutesTemplates(Utils.sortInt(intArray));
               break;

            case 97: // HANDLER_ALLOW_CANCEL_ORDER_IN_QUEUE
               if(msg.getData() != null)
                  ServerSettings.setAllowCancelOrderInQueue(msg.getData().getBoolean("allow"));
               break;

            case 136: // HANDLER_CREW_BLOCKED_BY_NO_COORDS
               if (msg.getData() != null)
                  Core.setСrewBlockedByNoCoords(msg.getData().getBoolean("blocked"));
               break;

            case 98: // HANDLER_CREW_BLOCKED_BY_BALANCE_LIMIT
               if(msg.getData() != null)
                  Core.setСrewBlockedByBalanceLimit(msg.getData().getBoolean("blocked"));
               break;

            // Stores the default driver release time, or -1 when the key is absent.
            case 106: // HANDLER_DRIVER_RELEASE_SETTINGS_1
               if (msg.getData() == null)
                  break;
               DistribOrdersParamsStorage.setDriverReleaseTimeDefault(msg.getData().getInt("val1", -1));
               break;

            case 107: // HANDLER_CURRENT_CREW_SHIFT
               if (msg.getData() == null)
                  break;
               Shift shift = (Shift) msg.getData().getSerializable("val1");
               ShiftManager.setCurrentShift(shift);
               break;

            case 108: // HANDLER_ALLOWED_SELECT_BORDER_TYPE
               if (msg.getData() == null)
                  break;
               ServerSettings.setAllowedSelectBorderType(msg.getData().getBoolean("val1", true));
               break;

            // Answer to a market status request. recvGetMarketOrderReqSent has already cleared
            // currentOrder before posting.
            case 99: // HANDLER_GET_MARKET_ORDER_REQ_SENT
               Core.showWaitDialog(true);
               getTaximeterData().setOrderState(Enums.OrderState.None);
               break;

            case 100: // HANDLER_REJECT_ORDER_IN_QUEUE_TIME
               if(msg.getData() == null)
                  break;
               ServerSettings.setRejectOrderInQueueTimeSec(msg.getData().getInt("value"));
               break;

            // Deserialization or cast problems are logged instead of breaking the handler.
            case 101: // HANDLER_MARKET_ZONES
               if(msg.getData() == null)
                  break;
               try {
                  MarketsStorage.MarketZonesCollection mzc = (MarketsStorage.MarketZonesCollection) msg.getData().getSerializable("value");
                  if(mzc != null)
                     MarketsStorage.setMarketZonesList(mzc.list);
               } catch (Exception e) {
                  Logger.error(e);
               }
               break;

            case 102: // HANDLER_MARKET_ZONES_PATHS_GROUPS
               if(msg.getData() == null)
                  break;
               try {
                  MarketsStorage.MarketZonesPathsGroupsCollection mzpgc = (MarketsStorage.MarketZonesPathsGroupsCollection) msg.getData().getSerializable("value");
                  if(mzpgc != null)
                     MarketsStorage.setMarketZonesPathsGroupsList(mzpgc.list);
               } catch (Exception e) {
                  Logger.error(e);
               }
               break;

            // Both access values default to 4 when absent.
            case 103: // HANDLER_SMS_STATUS_AND_CALL_BACK_ACCESS
               if(msg.getData() == null)
                  break;
               ServerSettings.setClientSmsStatusAccess(Enums.CommonAccessEnum.parseOf(msg.getData().getByte("val1", (byte)4).byteValue()));
               ServerSettings.setClientCallBackStateAccess(Enums.CommonAccessEnum.parseOf(msg.getData().getByte("val2", (byte)4).byteValue()));
               break;

            // Full collections are requested (uni 163) only when either version differs from the
            // stored default.
            case 104: // HANDLER_DISTRIB_AND_FILTER_COLLECTION_VERSION
               if(msg.getData() == null)
                  break;
               int distribOrdersParamsCollectionsVersion = msg.getData().getInt("val1", -1);
               int ordersFiltersCollectionsVersion = msg.getData().getInt("val2", -1);

               if (distribOrdersParamsCollectionsVersion == DistribOrdersParamsStorage.getDefaultDistribCollectionsVersion()
                       && ordersFiltersCollectionsVersion == OrderFilterStorage.getDefaultOrdersFiltersCollectionsVersion())
                  break;

               Network.getInstance().sendDistribAndFilterCollection();
               break;

            // Both default collections are replaced with their versions, then the parking screen
            // is refreshed.
            case 105: // HANDLER_DISTRIB_AND_FILTER_COLLECTION
               if(msg.getData() == null)
                  break;
               int val1 = msg.getData().getInt("val1", -1);
               ArrayList<DistribOrdersParamsMisc.DistribCollection> val2 = (ArrayList<DistribOrdersParamsMisc.DistribCollection>) msg.getData().getSerializable("val2");
               DistribOrdersParamsStorage.setDefaultDistribCollections(val2, val1);

               int val3 = msg.getData().getInt("val3", -1);
               ArrayList<FiltersCollection> val4 = (ArrayList<FiltersCollection>) msg.getData().getSerializable("val4");
               OrderFilterStorage.setDefaultOrdersFiltersCollections(val4, val3);

               Core.updateRefreshParkingHandler();

               break;

            // Missing keys fall back to 5, 0, false, 1 and 0 in order.
            case 109: // HANDLER_AUTO_START_TAXIMETER_1
               if(msg.getData() == null)
                  break;
               getTaximeterData().setAutoStartTaximeterSpeed(msg.getData().getInt("val1", 5));
               getTaximeterData().setAutoStartTaximeterTime(msg.getData().getInt("val2", 0));
               getTaximeterData().setAutoStartTaximeterAfterAtPlace(msg.getData().getBoolean("val3", false));
               getTaximeterData().setAutoStartTaximeterAfterAtPlaceSpeed(msg.getData().getInt("val4", 1));
               getTaximeterData().setAutoStartTaximeterAfterAtPlaceTime(msg.getData().getInt("val5", 0));
               break;

            case 119: // HANDLER_AUTO_START_TAXIMETER
               if (msg.getData() == null)
                  break;
               getTaximeterData().setAutoStartTaximeter(msg.getData().getBoolean("val1"));
               break;

            case 110: // HANDLER_IDENTIFY_ADDRESS_ON_COORDS
               if(msg.getData() == null)
                  break;
               ServerSettings.setIdentifyDestOnCoords(msg.getData().getBoolean("val1", false));
               ServerSettings.setIdentifyAddressOnCoordsForBorder(msg.getData().getBoolean("val2", false));
               break;

            case 111: // HANDLER_REPLACE_NOT_PAID_BY_CALL_DISP
               if(msg.getData() == null)
                  break;
               ServerSettings.setReplaceNotPaidByCallDisp(msg.getData().getBoolean("val1", false));
               break;

            case 112: // HANDLER_CREATOR_TAXI_PHONE
               if(msg.getData() == null)
                  break;
               tmService.getTaximeterData().setCreatorTaxiPhone(msg.getData().getString("val1"));
               break;

            case 113: // HANDLER_DRIVER_BALANCE
               if(msg.getData() == null)
                  break;
               Core.setDriverBalanceSum(msg.getData().getDouble("val1"));
               break;

            case 114: // HANDLER_AUTO_REG_BY_COORDS
               if(msg.getData() == null)
                  break;
               ServerSettings.setUseAutoRegByCoords(msg.getData().getBoolean("val1", false));
               break;

            case 115: // HANDLER_MARKET_CREW_ID
               if (msg.getData() == null)
                  break;
               Core.setMarketCrewId(msg.getData().getString("val1"));
               break;

            // When online top-up is allowed, the bank cards are requested right away.
            case 116: // HANDLER_CAN_REPLENISH_BALANCE_ONLINE
               if (msg.getData() == null)
                  break;
               ServerSettings.setCanReplenishBalanceOnline(msg.getData().getBoolean("val1"));
               if (ServerSettings.isCanReplenishBalanceOnline())
                  BankCardStorage.getInstance().requestBankCards();
               break;

            case 117: // HANDLER_SEND_ALL_PAYMENTS
               PaymentInfoStorage.sendAllPaymentInfo();

               break;

            // Access arrives as a sign-extended int taken from the byte in uni message 11.
            case 120: // HANDLER_PHONE_ACCESS
               if (msg.getData() == null)
                  break;
               ServerSettings.setPhoneAccess(Enums.CommonAccessEnum.parseOf(msg.getData().getInt("phoneAccess")));
               break;

            case 121: // HANDLER_CANCEL_ORDER_REFUSE
               if (msg.getData() == null)
                  break;
               Orders.setEnableRefuseAfterConfirm(msg.getData().getBoolean("val1"));
               break;

            case 122: // HANDLER_CLIENT_NAME_ACCESS
               if (msg.getData() == null)
                  break;
               ServerSettings.setClientNameAccess(Enums.CommonAccessEnum.parseOf(msg.getData().getInt("val1")));
               break;

            case 123: // HANDLER_TARIFF_ACCESS
               if (msg.getData() == null)
                  break;
               ServerSettings.setTariffAccess(Enums.CommonAccessEnum.parseOf(msg.getData().getInt("val1")));
               break;
            case 124: // HANDLER_CAMERA_ANGLES
               if (msg.getData() == null)
                  break;
               PhotoStorage.getInstance().setCameraAngleList((PhotoStorage.CameraAngleStorage) msg.getData().getSerializable("cameraAngleStorage"));
               break;
            case 125: // HANDLER_INSPECTION_TASK
               if (msg.getData() == null)
                  break;
               PhotoStorage.InspData data = (PhotoStorage.InspData) msg.getData().getSerializable("data");
               PhotoStorage.getInstance().setInspData(data);
               break;

            case 126: // HANDLER_BANNED_APP_LIST
               if (msg.getData() == null)
                  break;
               ServerSettings.setBannedAppList(msg.getData().getStringArrayList("val1"));

               break;

            case 127: // HANDLER_LONG_PRESS_REGISTER_ON_PARK
               if (msg.getData() == null)
                  break;
               ServerSettings.setLongPressRegisterOnPark(msg.getData().getBoolean("val1"));
               break;

            case 128: // HANDLER_USE_ACCEPT_BUTTON
               if (msg.getData() == null)
                  break;
               ServerSettings.setUseAcceptButton(msg.getData().getBoolean("val1"));
               break;

            case 129: // HANDLER_DRIVER_SOUNDS_PARAMS
               if (msg.getData() == null)
                  break;
               SoundWrapper.getInstance().setSoundsParams((SoundsParams)msg.getData().getSerializable("val1"));
               break;

            case 130: // HANDLER_NEED_SEND_PHOTO
               PhotoStorage.getInstance().checkNeedSendTask(Core.getMainActivity());
               break;

            case 131: // HANDLER_CURRENCY_NAME
               if (msg.getData() == null)
                  break;
               SoundWrapper.getInstance().setCurrencyName(msg.getData().getString("val1"));
               break;

            case 132: // HANDLER_USE_RUSH_HOUR
               if (msg.getData() == null)
                  break;
               ServerSettings.setUseRushHour(msg.getData().getBoolean("val1"));
               break;

            case 133: // HANDLER_A_GPS_SETTINGS
               if (msg.getData() == null)
                  break;
               ServerSettings.setUseAGPS(msg.getData().getBoolean("val1"));
               ServerSettings.setUseAGPSInTaximeter(msg.getData().getBoolean("val2"));
               break;

            // Only tariff ids and versions arrive here; TariffStorage decides which tariffs to
            // fetch.
            case 134: // HANDLER_TARIFFS_VERSIONS
               if(msg.getData() == null)
                  break;
               PreservingClassTariffs pct = (PreservingClassTariffs) msg.getData().getSerializable("val1");
               if(pct != null)
                  TariffStorage.checkTariffVersion(pct.tariffsList);
               break;

            case 135: // HANDLER_GET_TARIFF_INFO
               if(msg.getData() == null)
                  break;
               TariffStorage.addTariffInList((Tariff) msg.getData().getSerializable("val1"));
               break;

            // Stores the states from recvCrewStates and clears the list even without a Bundle.
            // Parkings are refreshed only while on shift.
            case HANDLER_CREW_STATES:
               if (crewStates == null)
                  break;

               if(msg.getData() != null)
               {
                  int version = (msg.getData().getInt("version"));
                  CrewStates.setCrewStatesAndVersion(crewStates, version);
                  if (ShiftManager.getOnShift())
                     Core.refreshParkingsAct();
               }
               crewStates = null;
               break;

            // Both codes carry only the state id and share the one-shot callback.
            case HANDLER_BORDER_CREW_STATE:
            case HANDLER_CUR_CREW_STATE:
               if (msg.getData() == null)
                  break;
               CrewStates.setCurCrewState(msg.getData().getInt("stateid"));
               if (crewStateHandler != null)
               {
                  crewStateHandler.sendEmptyMessage(0);
                  crewStateHandler = null;
               }
               break;

            // Posted when the server sent a version with no states; a different stored version
            // triggers a full request (uni 30).
            case HANDLER_CHECK_CREW_STATES:
               if (msg.getData() == null)
                  break;

               if (CrewStates.getVersion() != msg.getData().getInt("version"))
                  getInstance().sendCrewStatesReq();

               break;

            case HANDLER_PROPERTIES:
               if (msg.getData() != null)
                  TariffStorage.setMyTariffId(msg.getData().getInt("tariffId"));

               break;

            // The field itself is passed and kept, because recvParksList builds on its previous
            // entries and recvParksStates keeps updating them.
            case HANDLER_PARKING_LIST:
               if (parkingList == null)
                  break;
               Core.setParkingList(parkingList);

               break;

            case HANDLER_PARKING_REGISTER:
               if(msg.getData() != null)
                  Core.getInstance().setMyParking(msg.getData().getInt("parking"));

               break;

            case HANDLER_PARK_POSITION:
               if (msg.getData() != null)
                   Core.getInstance().setMyParkingPosition(msg.getData().getInt("position"));

               if (regParkingHandler != null)
               {
                  regParkingHandler.sendEmptyMessage(0);
                  regParkingHandler = null;
               }
               break;

            // Order list from recvParkingOrders, recvSubscribedOrdersChanges or
            // recvOrderExtraInfoList4.
            case HANDLER_PARKING_ORDERS:
               if (msg.getData() == null)
                  break;
               OrderList ll = (OrderList) msg.getData().getSerializable("orders");

               if (ll != null)
                  Orders.setParkingOrderList(ll);

               break;

            // Delivers the crews with the park id of the last request, wakes the one-shot callback
            // and drops the list.
            case HANDLER_PARKING_CREWS:
               if (parkingCrews == null)
                  break;

               Core.setParkingCrews(parkingCrews, lastCrewsParkId);
               if (parkingCrewsHandler != null)
               {
                  parkingCrewsHandler.sendEmptyMessage(0);
                  parkingCrewsHandler = null;
               }
               parkingCrews = null;

               break;

            case HANDLER_MINUTES_TEMPLATES:
               if (msg.getData() != null)
                  Orders.setMinutesTemplates(msg.getData().getIntArray("minutes"));

               break;

            // Needs both the list and the version; the list is kept when no Bundle came.
            case HANDLER_MSG_TEMPLATES:
               if (msgTemplatesList == null )
                  break;
               if (msg.getData() != null)
               {
                  DrvMessages.setTemplates(msgTemplatesList, msg.getData().getInt("version"));
                  msgTemplatesList = null;
               }
               break;

            case HANDLER_ALARM:
               if (alarmDelivHandler != null)
               {
                  alarmDelivHandler.sendEmptyMessage(0);
                  alarmDelivHandler = null;
               }
               break;

            // The Bundle always comes from recvRushHour.
            case HANDLER_RUSH_HOUR:
               Core.sayRushHour(msg.getData().getBoolean("on"));
               break;

            case HANDLER_CONNECTIONS_OVERFLOW:
               Core.sayAuthError(10);
               break;

            case HANDLER_CANT_GET_ORDER_CREW_ON_BREAK:
               if (orderGetedHandler != null)
               {
                  orderGetedHandler.sendEmptyMessage(1);
                  orderGetedHandler = null;
               }
               Core.sayCantGetOrderOnBreak();
               break;

            // The Bundle always comes from recvBlockTime.
            case HANDLER_BLOCK_TIME:
               Core.setDriverBlock(true, msg.getData().getInt("blockPeriodSeconds"));
               break;

            // Asks for the crew's own prior orders through pseudo-park -3.
            case HANDLER_MY_PRIOR_ORDERS_UPDATED:
               Network.getInstance().sendParkingOrdersReq(-3);
               break;

            // A server protocol version below 68 shows a notice and drops the connection.
            case HANDLER_PROTO_VERSION:
               if (msg.getData() != null)
                  if (msg.getData().getInt("version") < 68)
                  {
                     Core.showToast(R.string.netw_alert_proto_msg);
                     disconnect();
                  }
               break;

            // Terminal accounts replace those in the driver info and the field is cleared.
            case HANDLER_TERM_ACCOUNTS:
               if (termAccounts != null)
               {
                  getTaximeterData().getDrvInfo().termAccounts = termAccounts;
                  termAccounts = null;
               }
               break;

            case HANDLER_MY_TARIFF_SHIFT:
               if (msg.getData() != null)
               {
                  TariffStorage.setMyTariffShiftId(msg.getData().getInt("id"));
               }

               break;

            // Tariff shifts are stored only with a version; the list is dropped either way.
            case HANDLER_TARIFF_SHIFTS:
               if (tariffShiftsList != null)
               {
                  if (msg.getData() != null)
                     TariffShifts.setShifts(tariffShiftsList, msg.getData().getInt("version"));
                  tariffShiftsList = null;
               }
               break;

            // Hands over the list completed by recvMarketTariffsExtraInfo.
            case HANDLER_MARKET_TARIFFS_EXTRA_INFO:
               if(newFullMarketTariffsList != null)
               {
                  MarketsStorage.setFullMarketTariffsList(newFullMarketTariffsList);
                  newFullMarketTariffsList = null;
               }
               break;

            // Clones the parked city into the published current order when the ids match, else
            // into the pending currentOrder. The city is dropped in all cases.
            case HANDLER_MARKET_CITY:
               if(marketCity != null && msg.getData() != null)
               {
                  try
                  {
                     if(Orders.getCurrentOrder() != null && msg.getData().getInt("orderId") == Orders.getCurrentOrder().id) {
                        Orders.getCurrentOrder().marketCity = marketCity.clone();
                     } else if(currentOrder != null && msg.getData().getInt("orderId") == currentOrder.id) {
                        currentOrder.marketCity = marketCity.clone();
                     }
                  }
                  catch (CloneNotSupportedException e)
                  {
                     Logger.error(e);
                  }
               }
               marketCity = null;
               break;

            // Publishes the free-order options, both pseudo-parks and the updated park list.
            case HANDLER_PARK_STATES:
               if (parkingList == null)
                  break;
               Core.setParkingInfo(notifyFreeOrdersOptions, ordersWOParkParking, freePriorOrdersParking);
               Core.setParkingList(parkingList);

               break;

            // return here leaves handleMessage just as break would, since nothing follows the
            // switch.
            case HANDLER_SHOW_NEW_ORDER:
               if(msg.getData() == null)
                  return;

               Core.setParkingInfo(notifyFreeOrdersOptions, ordersWOParkParking, freePriorOrdersParking);
               Core.sayNewOrders(msg.getData().getString("val1"), newOrderList);

               newOrderList = null;

               break;

            case HANDLER_FREE_ORDERS_NOTIFY:
               Core.setParkingInfo(notifyFreeOrdersOptions, ordersWOParkParking, freePriorOrdersParking);
               Core.updateFreeOrdersNotifyOptionsChanged();

               break;

            case HANDLER_MSG_PRE_GET:
               Core.sayOrderPreGet();

               break;

            // Zones and zone paths are stored with their version in the service's zones storage.
            case HANDLER_NEW_ZONES:
               if(zones == null || msg.getData() == null)
                  break;
               tmService.getZonesStorage().setZones(msg.getData().getInt("version"), zones);
               zones = null;
               break;

            case 70: // HANDLER_NEW_ZONE_PATHS
               if(msg.getData() == null || zonePaths == null)
                  break;
               tmService.getZonesStorage().setZonePaths(msg.getData().getInt("version"), zonePaths);

               zonePaths = null;
               break;

            // Park id and release time from recvDriverReleaseParkAndTime; a missing object changes
            // nothing.
            case 71: // HANDLER_DRIVER_RELEASE_PARK_AND_TIME
               if(msg.getData() == null)
                  break;

               TMDriverClasses.DriverRelease dr = (TMDriverClasses.DriverRelease) msg.getData().getSerializable("driverRelease");

               if(dr != null)
                  Core.getDriverRelease().setParkIdAndTime(dr.parkId, dr.time);

               break;

            case 72: // HANDLER_EXRTA_SERVER_TIME
               if(msg.getData() != null)
                  Core.setServerTimeDelta( msg.getData().getLong("serverTimeDelta"));
               break;

            case HANDLER_DRIVER_INFO:
               if(msg.getData() == null)
                  break;
               DriverInfo driverInfo = (DriverInfo)msg.getData().getSerializable("driverInfo");
               getTaximeterData().setDrvInfo(driverInfo);
               break;

            case 74: // HANDLER_ATTRIBUTES
               if(msg.getData() == null)
                  break;
               Attributes attributes = (Attributes) msg.getData().getSerializable("val1");
               tmService.getAttributesStorage().setAttributes(attributes);
               break;

            // Stores the markets with the version. The list is dropped only for version -1, which
            // recvMarketsExtraInfo posts after adding its flags.
            case 75: // HANDLER_MARKETS
               if(msg.getData() == null)
                  break;
               MarketsStorage.setMarkets(marketsList, msg.getData().getInt("version"));
               if (msg.getData().getInt("version") == -1)
                  marketsList = null;
               break;

            case 76: // HANDLER_DRIVER_ALARM
               if(msg.getData() != null && Core.getMainActivity() != null)
               {
                  Core.showDriverAlarm(msg.getData());
               }
               break;

            case 77: // HANDLER_DONT_SHOW_PARKS
               if(msg.getData() != null)
               {
                  ServerSettings.setDontShowParks(msg.getData().getBoolean("dontShowParks", false));
               }
               break;

            // Unchecked cast: the Bundle holds the list of Market built by recvMarketsExtraInfo2.
            case 137: // HANDLER_MARKETS_2
               if (msg.getData() != null)
               {
                  Serializable callbacks = msg.getData().getSerializable("val1");
                  MarketsStorage.setMarketCallbacks((ArrayList) callbacks);
               }
               break;

            // The pay-type status applies only when the id matches the order held by the
            // taximeter.
            case 138: // HANDLER_TAXIMETER_STATE
               if (msg.getData() != null)
               {
                  TaximeterData taximeterData = getTaximeterData();
                  int orderId = msg.getData().getInt("id", 0);
                  if (taximeterData != null && taximeterData.getOrderData() != null && taximeterData.getOrderData().getId() == orderId)
                     taximeterData.setIsPayTypeDefinedTPOrder(msg.getData().getInt("status", 0));
               }
               break;

            case 139: // HANDLER_USE_MILES_AND_FEET
               if (msg.getData() == null)
                  break;
               ServerSettings.setUseMilesAndFeet(msg.getData().getBoolean("val1"));
               break;

            case 140: // HANDLER_TAXOPHONE_ORDER_TIME_BLOCK
               if (msg.getData() == null)
                  break;
               ServerSettings.setTaxophoneOrderTimeBlock(msg.getData().getInt("time", 0));
               break;

            // The charset is already in use by this class; this only stores it in settings.
            case 141: // HANDLER_CHARSET_NAME
               if (msg.getData() == null)
                  break;
               ServerSettings.setCharsetName(msg.getData().getString("val1"));
               break;

            case 142: // HANDLER_SHIFTS_FOR_SELECT
               if (msg.getData() != null)
               {
                  ShiftList shiftList = (ShiftList) msg.getData().getSerializable("val1");
                  ShiftManager.showSelectShiftDialog(shiftList);
               }
               break;

            case 143: // HANDLER_SHORT_SOURCE_ADDRESS_BEFORE_ACCEPT
               if (msg.getData() == null)
                  break;
               ServerSettings.setUseShortSourceAddressBeforeAccept(msg.getData().getBoolean("val1"));
               break;

            case 144: // HANDLER_FORBID_VIEW_ORDER_DETAILS_BEFORE_ACCEPT
               if (msg.getData() == null)
                  break;
               ServerSettings.setForbidViewOrderDetailsBeforeAccept(msg.getData().getBoolean("val1"));
               break;
         }
         }
      };
   }

	// потокобезопасное получение единственного экземпляра
	public static Network getInstance(){ 	
		// Reads the volatile once into a local. Only when it is null does the method lock and
		// check again, so one instance is created even when threads race.
		Network localInstance = instance;
		if (localInstance == null){
			synchronized (Network.class){
				localInstance = instance;
				if (localInstance == null){
					localInstance = new Network();
					instance = localInstance;
				}
			}
		}	
		return localInstance;
	}
	
	public Enums.NetworkStateEnum getConnectionServerState(){
		return networkState;
	}
	
	public boolean isConnectionServer(){
		return networkState == Enums.NetworkStateEnum.connected;
	}
	
	/**
	 * Acts only on a real change. Clearing lastIncomingDataTime turns the silence check off until
	 * the first byte of the new link arrives. With a disconnect sound delay of 5, the sound is
	 * posted 5000 ms ahead; a negative delay disables it.
	 */
	private void setConnectionServerState(Enums.NetworkStateEnum state){
		if (networkState != state){
			lastIncomingDataTime = 0;				
			networkState = state; // меняю состояние
			Core.networkStateUpdateHandler.sendEmptyMessage(state.getNumber()); 
			if (Preferences.getDisconnectSoundDelay() >= 0) {
				if (state == Enums.NetworkStateEnum.disconected ){
					int delay = Preferences.getDisconnectSoundDelay() * 1000;
					handlerDisconnectSound.sendEmptyMessageDelayed(0, delay);	
				}			
			}
		}
		
	}

	public void setLongReconnectPause(boolean b) {
		longReconnectPause = b;
	}
	
	/**
	 * Callback for the pending order request. It is woken with 0 on success or 1 when the order
	 * went elsewhere, then cleared.
	 */
	public void setOrderGetedHandler(Handler h){
		orderGetedHandler = h;
	}
	
	/**
	 * Notified on every prior order cancel confirmation and never cleared here.
	 */
	public void setPriorOrderCancelDrvHandler(Handler h) {
		priorOrderCancelDrvHandler = h;
	}	
	
	public void setOrderRefuseHandler(Handler h) {
		orderRefuseHandler = h;
	}	
	
	public void setParkingCrewsHandler(Handler h) {
		parkingCrewsHandler = h;
	}

	/**
	 * Runs after the login messages on each connection, before reading starts.
	 */
	private void setDefautData(){
		ServerSettings.setUsePriority(false);
		PhotoStorage.getInstance().resetWaitingConfirmPhoto();
		Orders.clearRequestOrderParkId();
		Core.updateRefreshParkingHandler(); 
	}
	
	/**
	 * Null until start has stored the service.
	 */
	private TaximeterData getTaximeterData(){
		return (tmService != null)
				? tmService.getTaximeterData()
				: null;
	}
	
	/**
	 * Blocks until a byte arrives. End of stream becomes an IOException, which ends
	 * readThreadProc, and each byte refreshes lastIncomingDataTime.
	 */
	private int readOneByte() throws IOException {
		if (inputStream == null) throw new IOException("readOneByte " + tmService.getString(R.string.log_io_n));
		int r = inputStream.read();
		if (r == -1) throw new IOException("readOneByte " + Core.getString(R.string.log_io_r1)); 
		lastIncomingDataTime = SystemClock.uptimeMillis();
		return r;		 
	}	
	
	// читаю после чего продолжаю чтение если не все прочитал...
	private void readBuffer(byte buffer[], int aSize) throws IOException {
		if (inputStream == null) throw new IOException("readBuffer " + tmService.getString(R.string.log_io_n));
		int bytesLess = aSize;
		int bytesRead = 0;
		bytesRead = inputStream.read(buffer, 0, aSize); 
		if (bytesRead == -1) throw new IOException("readBuffer " + tmService.getString(R.string.log_io_r1));
		lastIncomingDataTime = SystemClock.uptimeMillis();
		bytesLess -= bytesRead;
		
		while (bytesLess > 0) {
			int b = inputStream.read(buffer, bytesRead, bytesLess);
			if (b == -1) throw new IOException(tmService.getString(R.string.log_io_r1));
			lastIncomingDataTime = SystemClock.uptimeMillis();
			bytesRead += b;
			bytesLess = aSize - bytesRead;
		}
	}	
	
	// задание адреса подключения
	public void setConnectParams(String address, int aPort, int login, int passHash, int carId) {
		this.address = address;
		this.port = aPort;
		this.login = login;
		this.passHash = passHash;
		this.carId = carId;
	}
	
	//
	// Работа с сообщениями с сервера
	//
	
	// Обработка сообщений с сервера. Принимаем и генерируем сообщения обработчикам
	private void readThreadProc() { 
		try {          
			while (true) { 
				int msgAnswer = readOneByte();
				switch (msgAnswer) {				
				// выбираю что делать с пакетом
				
				case 0:
				// Reader codes are translated into handler codes here; both 0 and 5 report a bad
				// version (44).
				case 5:
					sendDataHandler(44);
					break;
					
				case 1:
					// A ping echo; it is timed only while ping statistics are on.
					if (useDelayPingStatistics) delayCounterPing.confirmMsg(1); //  используется ли для отображения (обновление таймеров в другой нитке)
					break;
					
				// These codes are consumed without reading any body.
				case 4:
				case 21:
				case 41:
					// игнорирую
					break;
				
				case 6:
					recvParksList(); 
					break;
				
				case 8:
					recvParkCars();
					break;
				
				case 9:
					recvParkingRegister();
					break;
				
				case 10:
					recvParkingOrders();
					break;
				
				case 11: // пришло сообщение от сервера, что заказ получен
					recvGetOrder(); 
					break; 
				
				// 12 is a confirmed driver cancel (20), 14 a terminated order (21).
				case 12:
					sendDataHandler(20);
					break;
				
				case 13:
					recvOrderAccepted(); 
					break;
					
				case 14:
					sendDataHandler(21);
					break;
					
				case 15:
					recvMessage();
					break;
					
				// 16 and 17 keep their value as handler codes for online and offline.
				case 16:
					sendDataHandler(16);
					break;
					
				case 17:
					sendDataHandler(17);
					break;
					
				// 18 is a message delivered (28), 24 a pre-get notice (68), 26 an alarm answer
				// (48).
				case 18:
					sendDataHandler(28);
					break;
	
				case 19:
					recvOrderCancelDisp();
					break;		
					
				case 20:
					recvIncomingOrder();    
					break;
				
				case 22:
					recvParkPosition(); 
					break;
					
				case 24:
					sendDataHandler(68);
					break;
					
				case 25:
					recvBalance();
					break;
					
				case 26:
					sendDataHandler(48);
					break;
                    
				case 27:
					recvProperties();
					break;
					
				// 28 and 29 are at place and inside requested by the server (22, 23).
				case 28:
					sendDataHandler(22);
					break;
					
				case 29:
					sendDataHandler(23);
					break;

				// 30 is an auth collision (43), 32 client absent (24), 33 connections overflow
				// (50).
				case 30:
					sendDataHandler(43);
					break;			
					
				case 32:
					sendDataHandler(24);
					break;
					
				case 33:
					sendDataHandler(50);
					break;
					
				case 34: // заказ пришел на другого водителя
					recvOrderAnotherDriver();
					break;
					
				case 35:  // список тарифов
					recvOrderTariffs();
					break;
					
				case 36:
					recvOldCityRanges();
					break;	

				case 39:
					recvOrderRoute();    
					break;	

				case 42:
					recvRushHour();
					break;
					
				case 43:
					recvUniMessage();    
					break;		
					
				// 44 means no order after login (19).
				case 44:
					sendDataHandler(19);
					break;
					
				default: 
					Logger.error("readThreadProc unknown message: " + msgAnswer );
					disconnect();
					break;
					
				}
			}
		} 
		catch (IOException e) {  // при ошибке чтения выходим из цикла
			Logger.error(e);
			e.printStackTrace();
		}  
	} 

    private void sendDataHandler(int what){
    	sendDataHandler(what, null);
    }
	
	/**
	 * Message.obtain takes a pooled message addressed to recvDataHandler. It runs later on that
	 * handler's thread, so a Bundle must not be changed after posting.
	 */
	private void sendDataHandler(int what, Bundle b){
		Message m = Message.obtain(recvDataHandler, what);
		if (b != null) m.setData(b);
		recvDataHandler.sendMessage(m);
	}  

    /**
     * Reads a 6-byte header (2-byte id, 4-byte size), grows inBuffer if needed and reads the whole
     * body before dispatch. Handlers therefore read from offset 0, and an unknown id just consumes
     * its body. A negative size ends the connection through the IOException.
     */
    private void recvUniMessage() throws IOException {
		int size;
		readBuffer(inBuffer, 6);// читаем заголовок пакета (2b - MessageID, 4b - message size)
		int ind = 0;
		int ID = Utils.ByteaToShort(inBuffer, ind); ind += 2;
		size = Utils.ByteaToInt(inBuffer, ind);
		if(size < 0)
			throw new IOException("Invalid packet size: " + size);
		adjustInBuffer(size);
		readBuffer(inBuffer, size);
		ind = 0;
		switch(ID) {
			// Stored as the extra protocol version, which several send methods check; handler 58
			// drops the link below 68.
			case 1:
				short protoVersion = Utils.ByteaToShort(inBuffer, ind);
				Bundle b = new Bundle();
				b.putInt("version", protoVersion);
				sendDataHandler(58, b);
				ServerSettings.setExtraProtoVersion(protoVersion);
				break;
			case 2:
				recvTariffShiftsVersion();
				break;
			case 4:
				recvOrderExtraInfoList1();
				break;
			case 5:
				recvExtraDriverInfo();
				break;
			case 9:// статус такси
				recvTaximeterState();
				break;
			case 11:
				// доступ к номерам телефонов
				b = new Bundle();
				// The signed byte is widened to int, so values above 127 arrive negative.
				b.putInt("phoneAccess", (int)inBuffer[0]);
				sendDataHandler(120, b);
				break;
			case 12:
				recvResendChangedOrder();
				break;
			case 13:
				recvExtraShiftsPlan();
				break;
			case 14:
				recvExtraBuyShift();
				break;
			case 15:
				recvExtraShiftHistory();
				break;
			case 16:
				recvExtraSellShift();
				break;
			case 19:
				recvAutoStartTaimeter();
				break;
			case 20:
				recvOrderExtraInfoList2();
				break;
			case 22:
				recvTaximeterOptions();
				break;
			case 23:
			    // получаем данные о сменах
				recvUseShifts();
				break;
			case 24:
				recvOrderExtraInfoList3();
				break;
			// The first byte is the answer code for login, registration or password recovery.
			case 26:// ответ на вход/регистрацию/восстановление пароля
				b = new Bundle();
				b.putInt("code", (int)inBuffer[0]);
				sendDataHandler(1, b);
				break;
			case 27:
				recvExtraShiftsPlanExtraInfo();
				break;
			case 28:
				recvExtraShiftsHistoryExtraInfo();
				break;
			case 29:// реагирование на неотвеченные сообщения
				b = new Bundle();
				b.putInt("val1", (int)inBuffer[0]);
				sendDataHandler(122, b);
				break;
			case 30: // список экипажей заказа и их позиции
				recvCrewStates();
				break;
			case 31:// получение статуса экипажа
				recvCurCrewState();
				break;
			case 32:
				recvOrderExtraInfoList4();
				break;
			case 33:
				recvExtraBorderCrewState();
				break;
			case 36: {
				recvTermAccounts();
				break;
			}
			case 37: {
				recvOrderExtraInfoList5();
				break;
			}
			case 41:
				recvOrdersHistory();
				break;
			case 42:
				recvAllowCancelPriorOrder();
				break;
			case 43:
				recvPriorOrderCancelDrv();
				break;
			case 44:
				recvCantGetOrderCrewOnBreak();
				break;
			case 45:
				recvMessageTemplates();
				break;
			case 46:
				recvOrderExtraInfoList6();
				break;
			case 48:
				recvAllowOrdersHistory();
				break;
			case 50:
				recvAllCitiesInfo();// информация о городах
				break;
			// Seconds to milliseconds: a body of 30 makes the timeout 30000.
			case 51:// таймаут сокета
				socketDisconnectTimeout = Utils.ByteaToInt(inBuffer, 0) * 1000;
				break;
			case 52:
				recvExtraNewsList();
				break;
			case 53:
				recvExtraNewsItem();
				break;
			case 56:
				recvBlockTime(); // получить время блокировки из пакета
				break;
			case 57:
				recvOrderFinishedByDisp();
				break;
            case 58:
                recvMinutesTemplates();
                break;
			case 59:
			    // пришло сообщение об удалении сообщения из кеша.
				// сообщение о котором идет речь содержится в первых 4 байтах
				removeCacheMessages(Utils.ByteaToInt(inBuffer, ind));
				break;
			case 60:
			    // отслеживание ограничений рук. ввода
				b = new Bundle();
				// Inverted: a zero byte posts true, any other value false.
				b.putBoolean("val1", inBuffer[0] != 0 ? false : true);
				sendDataHandler(121, b);
				break;
			case 61:
				recvOrderExtraInfoList7();
				break;
			case 62:
				// ответ на запрос наличия обновлений
				sendDataHandler(57);
				break;
			case 63:
				recvOrderExtraInfoList8();
				break;
			case 66: {
				recvExtraServerTime();
				break;
			}
			case 68:
			    // получение тарифов
				recvTariffs();
				break;
			case 69: {
				recvOrderExtraInfoList9();
				break;
			}
			case 70:// история заказов 2
				recvOrdersHistory2();
				break;
			case 71:
				b = new Bundle();
				b.putInt("val1", (int)inBuffer[0]);
				sendDataHandler(123, b);
				break;
			case 73: // настройка доступа к безналу
			    // The first body byte is the payment type access, set here on the reader thread.
			    ServerSettings.setPaymentTypeAccess(Enums.CommonAccessEnum.parseOf(inBuffer[ind]));
				break;
			case 80: {
				/* настройки таксометра
				 * первый байт - вкл/выкл таксометр
				 * второй байт - ограничение ручной суммы 0/1
				 */
				getTaximeterData().setUseTaximeter(inBuffer[ind++] == 1);
				getTaximeterData().setHandSumLessRestrict(inBuffer[ind++] == 1);
                break;
			}
			case 81:
			    // получение данных по сменам
			    recvTariffShifts();
                break;
			case 82: // тип интерфейса (с кнопкой останова (GO))
			    if(getTaximeterData() != null)
				    getTaximeterData().setVisibilityStopingBtn(inBuffer[ind++] == 1);
			    break;
			case 83:
				recvOrderExtraInfoList10();
				break;
			// Values other than 0 and 1 leave the sort type unchanged.
			case 84:// сортировка заказов
				switch(inBuffer[ind]) {
					case 0: ServerSettings.setOrdersSortType(Enums.OrdersSortType.BySourceTime); break;
					case 1: ServerSettings.setOrdersSortType(Enums.OrdersSortType.ByDistance); break;
				}
			break;
			case 85:
			    // количество заказов в очереди
				ServerSettings.setQueueOrdersCount(Utils.ByteaToInt(inBuffer, ind));
				break;
			// The int code is forwarded as the what value of the queue handler's message.
			case 86: // ответ на запрос попадания в очередь
				if(Core.ordersQueueHandler != null) {
					int code = Utils.ByteaToInt(inBuffer, ind);
					Core.ordersQueueHandler.sendEmptyMessage(code);
				}
				break;
			case 87: // ответ на изменение статуса на рынке
				recvGetMarketOrderReqSent();
				break;
			case 88:
				recvOrderExtraInfoList11();
				break;
			case 89: // тарифная сетка для определения цены на рынке
				recvMarketTariffs();
                break;
            case 90:
                recvOrderExtraInfoList12();
                break;
            case 91: // Получаем зоны города
                recvZones();
                break;
            case 92: // Получаем координаты зон
                recvZonePaths();
                break;
			case 93: // тип интерфейса (с кнопкой останова (Pausing))
                if(getTaximeterData() != null)
                    getTaximeterData().setVisibilityPausingBtn(inBuffer[ind++] == 1);
                break;

			case 94: // driver release on/off
				ServerSettings.setUseDriverRelease(inBuffer[ind++] == 1);
				break;

			case 95: // driver release park and time
				recvDriverReleaseParkAndTime();
				break;

			case 96:
			    // получаем данные для поиска тарифов на рынке
				recvMarketTariffsExtraInfo();
				break;

            case 97:
                recvOrderMarketCity();
                break;

            case 98: // состояние заказов стоянок
                recvParksStates();
                break;

			case 99: // сет настроек для оповещения о свободных заказах
				recvFreeOrdersNotifyOptions();
				break;

			case 100: // информация по экипажу
                recvCrewInfo();
                break;

            case 101: // атрибуты
                // The body size is passed so recvAttributes can detect the optional trailing
                // section.
                recvAttributes(size);
                break;

            case 102:
                recvOrderExtraInfoList13();
                break;

            case 104:
                recvOrderExtraInfoList14();
                break;

            case 106: // информация по рынкам
                recvMarkets();
                break;

            case 107: // отправка и получение значения тревожной кнопки
                recvDriverAlarm();
                break;

			case 108:
				recvOrderExtraInfoList15();
				break;
			case 110: //dont show parks
				recvDontShowParks();
				break;

			case 111: // настройка "кнопка быстрого получения заказа"
				recvFastGetOrderButton();
				break;

			case 112: // шаблон для свободного заказа
				recvTemplateForFreeOrder();
				break;

			case 113: // client groups access
				recvClientGroupsAccessSettings();
				break;

			case 114:
				recvOrderExtraInfoList16();
				break;

			case 115: // информация по рынкам по экипажу
				recvMarketsExtraInfo();
				break;

			case 117: // настройка "кнопка Я на месте"
				recvAtPlaceButtonSetting();
				break;

			case 118: //настройки звука по событиям таксометра
				recvTaximetrSoundPlayRules();
				break;

			case 119: //настройки звука
				recvSounds();
				break;

			case 120: // настройки звука по событиям
				recvSoundPlayRules();
				break;

			case 121:
				sendDataHandler(86);
				break;
			case 122:
				int orderId = Utils.ByteaToInt(inBuffer, ind);
				b = new Bundle();
				b.putInt("orderId", orderId);
				sendDataHandler(87, b);
				break;
			case 123: // статистика на дисплее
				recvStatisticsOptions();
				break;

			case 125:
				recvOrderFilters();
				break;

            case 126:
                recvZonePathsGroups();
                break;

            case 128: // приоритет машины
                recvPriority();
                break;

            case 129: // информация об экипаже для стоянки
                recvParkCarsExtraInfo();
                break;

            case 130: // показ приоритета и состояния других экипажей
                recvShowOtherCrewsPriorityAndState();
                break;

            case 131:
                ServerSettings.setCommentAccess(Enums.CommonAccessEnum.parseOf(inBuffer[ind]));
                break;

            case 132:
                ServerSettings.setCanConnectClientAndDriver(inBuffer[ind++] == 1);
                break;

			case 133:
				recvConfirmPayment();
				break;

            case 134:
                ServerSettings.setCanReplenishBalanceMPos(inBuffer[ind++] == 1);
                break;

			case 135:
				recvOrderExtraInfoList17();
				break;

			case 137:// доступ к полю и премиям
				ServerSettings.setUdsNameAccess(Enums.CommonAccessEnum.parseOf(inBuffer[ind++]));
				ServerSettings.setPrizeAccess(Enums.CommonAccessEnum.parseOf(inBuffer[ind++]));
				break;

			case 138:// доступ к заказчику
				ServerSettings.setCustomerAccess(Enums.CommonAccessEnum.parseOf(inBuffer[ind++]));
				break;

			case 139:// доступ к типу заказа и время автозакрытия счёта
				recvOrderTypeAccessAndAutoCloseBillTime();
				break;

			case 141: // driver release timer/address
				recvDriverReleaseAddressAndCoords();
				break;

            case 142: // driver release settings
                recvDriverReleaseSettings();
                break;

            case 143:
                // The body size is passed so recvDistribOrdersParams can tell whether a trailing
                // flag was sent.
                recvDistribOrdersParams(size);
                break;

			case 144: // идентификатор последней стоянки
				lastParkingReq = Utils.ByteaToInt(inBuffer, ind);
				break;

			case 145:
				recvAllowCancelOrderInQueue();
				break;

			case 146: // border on/off
				ServerSettings.setUseBorder(inBuffer[ind++] == 1);
				break;

			case 147: // charset id
				recvCharsetName();
				break;

			case 148:
				recvOrderExtraInfoList18();
				break;

			case 149: // время на "Отказаться от заказа" в секундах
				ServerSettings.setAllowOrderRefuseAfterConfirmSec(Utils.ByteaToInt(inBuffer, ind));
				break;

			case 150: // кнопки тревоги
				ServerSettings.setAccessAlarmButton(inBuffer[ind++] == 1);
				ServerSettings.setUseWaitAlarmTimer(inBuffer[ind++] == 1);
				ServerSettings.setUseLongPressAlarm(inBuffer[ind++] == 1);
				break;

			case 151: // информация по заблокированным по лимиту баланса экипажам
				recvCrewBlockedByBalanceLimit();
				break;

			case 155:
				recvOrderExtraInfoList19();
				break;

			case 156: // к-во суток для отображения ошибок в сменах
				b = new Bundle();
				b.putInt("value", Utils.ByteaToInt(inBuffer, ind));
				sendDataHandler(100, b);
				break;

			case 157:
				recvOrderExtraInfoList20();
				break;

			case 159:
				recvMarketZones();
				break;

			case 160:
				recvMarketZonesPathsGroups();
				break;

			case 161:
				recvOrderExtraInfoList21();
				break;

			case 162: // настройка регистратора
				b = new Bundle();
				b.putByte("val1", inBuffer[ind++]);
				b.putByte("val2", inBuffer[ind++]);
				sendDataHandler(103, b);
				break;
            case 163: // доступ к фильтрам и предварительным  и остальным
                recvDistribAndFilterCollection();
                break;
            case 164: // real screen color
                b = new Bundle();
                b.putInt("val1", Utils.ByteaToInt(inBuffer, ind));
                sendDataHandler(106, b);
                break;

            case 165: // настройки экипажа из смены
                recvCurrentCrewShift();
                break;
            case 166: // настройка тахографа
                b = new Bundle();
                b.putBoolean("val1", inBuffer[ind++] == 1);
                sendDataHandler(108, b);
                break;
            case 167: // настройка автоматического запуска МФ таксометра ч/з время
                recvAutoStartTaimeter1();
                break;
            case 168:
                recvOrderExtraInfoList22();
                break;
            case 169: // extra params
                b = new Bundle();
                b.putBoolean("val1", inBuffer[ind++] == 1);
                b.putBoolean("val2", inBuffer[ind++] == 1);
                sendDataHandler(110, b);
                break;
            case 171: // настройка показывания серого рынка
                b = new Bundle();
                b.putBoolean("val1", inBuffer[ind++] == 1);
                sendDataHandler(111, b);
                break;
            case 172: // dispatcher phone
                recvCreatorTaxiPhone();
                break;
            case 173: // параметры коррекции геолокации
                b = new Bundle();
                // The float is widened to double because handler 113 reads it with getDouble.
                b.putDouble("val1", Utils.ByteaToFloat(inBuffer, ind));
                sendDataHandler(113, b);
                break;
            case 174:
                recvMarketCrewId();
                break;
			case 176:
				recvOrderExtraInfoList23();
				break;
            case 177: // возможность пополнения баланса онлайн
                recvCanReplenishBalanceOnline();
                break;
            case 178:
                recvOrderExtraInfoList24();
                break;
            case 179: // настройка автоостановки таж по интернету
                b = new Bundle();
                b.putBoolean("val1", inBuffer[ind++] == 1);
                sendDataHandler(114, b);
                break;
            case 180: // memory cam angles
                recvCameraAngleStorage();
                break;
            case 181: // фото задания
                recvPhotoInspTasks();
                break;
            case 183: // запрещенные приложения
                recvBannedAppList();
                break;
            case 184: // запретить доступ к Гугл маркету
                b = new Bundle();
                b.putBoolean("val1", inBuffer[ind++] == 1);
                sendDataHandler(127, b);
                break;
            case 185: // Проверить Power Control
                b = new Bundle();
                b.putBoolean("val1", inBuffer[ind++] == 1);
                sendDataHandler(128, b);
                break;
            case 186: // Настройки звука 2
                recvDriverSoundsParams();
                break;
            case 187:
                recvOrderExtraInfoList25();
                break;
            case 188: // история заказов 3
                recvOrdersHistory3();
                break;
            case 189: // валюта
                recvCurrencyName();
                break;
			case 190: // Запрет использования приложения со сменой подключения к интернету
				b = new Bundle();
				b.putBoolean("val1", inBuffer[ind++] == 1);
				sendDataHandler(132, b);
			    break;
			case 192: // смены на выбор
				recvShiftsForSelect();
				break;
			case 193: // возможность списывать/начислять бонусы на/с карты
				ServerSettings.setBonusAccess(Enums.CommonAccessEnum.parseOf(inBuffer[ind++]));
				ServerSettings.setBankCardAccess(Enums.CommonAccessEnum.parseOf(inBuffer[ind++]));
				break;
            case 196: // изменения заказов по подпискам
                recvSubscribedOrdersChanges();
				break;
			case 197:
				recvOrderExtraInfoList26();
				break;
            case 198: // запрет погашения операций только на отрицательные суммы
                b = new Bundle();
                b.putBoolean("val1", inBuffer[ind++] == 1);
                b.putBoolean("val2", inBuffer[ind++] == 1);
                sendDataHandler(133, b);
                break;
            case 199: // информация по заблокированным по отсутствию координат экипажам
                recvCrewBlockedByNoCoords();
                break;
            case 200: // crew tariffs versions
                recvTariffsVersions();
                break;
            case 201: // get tariff info
                recvGetTariffInfo();
                break;
            case 202: // информация по рынкам по экипажу. версия 2
                recvMarketsExtraInfo2();
                break;
            case 203:
                recvOrderExtraInfoList27();
				break;
			case 204: // галочки в AppConfig
				b = new Bundle();
				b.putBoolean("val1", inBuffer[ind++] == 1);
				sendDataHandler(139, b);
				break;
			case 205: // блок по-времени при приеме заказа с таксофона
				recvTaxophoneOrderTimeBlock();
				break;
            case 207:
                recvShortSourceAddressBeforeAccept();
                break;
            case 208:
                recvOrderExtraInfoList28();
                break;
			case 209: // запрет просмотра деталей заказа до принятия
				recvForbidViewOrderDetailsBeforeAccept();
				break;
		}
	}

	/**
	 * Stores the service for all instances and clears the stop flag on every call. Threads and
	 * timers are created only while Core.getSecondStart() is true, and that flag is cleared first,
	 * so they start once per process. The timer handlers bind to the Looper of the calling thread;
	 * the first ping tick comes after 5 s and the first statistics tick after 60 s.
	 */
	public void start(TMService tmService) {
        Network.tmService = tmService;
		Preferences.connect();
        isStopConnected = false;
		if (Core.getSecondStart()) {
			Core.setSecondStart(false);
            ReadThread readThread = new ReadThread();
            readThread.setName("networkInThread");
            readThread.start();
            OutThread outThread = new OutThread();
            outThread.setName("networkOutThread");
            outThread.start();
			new SendPingHandler().sendEmptyMessageDelayed(0, 5000);
            new DelayTimerHandler().sendEmptyMessageDelayed(0, 60000);
            // Pseudo-parks get fixed ids -1 and -2, localized names and no orders.
            if(ordersWOParkParking != null) {
                ordersWOParkParking.id = -1;
                ordersWOParkParking.name = Core.getString(R.string.s_no_parks);
                ordersWOParkParking.orders = new ParkingOrder[0];
            }
            if(freePriorOrdersParking != null)
            {
                freePriorOrdersParking.id = -2;
                freePriorOrdersParking.name = Core.getString(R.string.s_free_prior);
                freePriorOrdersParking.orders = new ParkingOrder[0];
            }
		}
	}

    /**
     * Only keeps ReadThread from connecting again; an open connection stays until it fails or
     * disconnect is called.
     */
    public void stop() {
        isStopConnected = true;
    }

	/**
	 * Shutting down input makes the blocked read in readThreadProc see end of stream, so the
	 * reader thread closes and reconnects by itself. Without a socket the exception is swallowed.
	 */
	public void disconnect() {
        Logger.error("disconnect");
		try {
			tcp.shutdownInput();
		} catch (Exception e) {
		}
    }

	/**
	 * Called every 3 s by SendPingHandler. The counter grows only while disconnected, with no
	 * order, device reset enabled and not stopped. The 11th such tick in a row, about 33 s, resets
	 * the device, and any other tick sets the counter back to 0.
	 */
	private void resetTimer() {
        if(getConnectionServerState() == Enums.NetworkStateEnum.disconected &&
                tmService.getTaximeterData().getOrderState() == Enums.OrderState.None &&
                Preferences.getIsResetDevice() && !isStopConnected) {
            disconectIncomingDataTime++;
            
            // после 10 проверок подряд без связи ресетаем устройство
            if (disconectIncomingDataTime > 10) {
                Core.resetDevice();
            }
        } else {
            disconectIncomingDataTime = 0;
        }
	}

    /**
     * Grows to exactly newsize and keeps the old bytes; smaller requests change nothing, so the
     * buffer only grows.
     */
    private void adjustInBuffer(int newsize) {
        if(inBuffer.length < newsize) {
            byte[] newBuf = new byte[newsize];
            System.arraycopy(inBuffer, 0, newBuf, 0, inBuffer.length);
            inBuffer = newBuf;
        }
    }

	/**
	 * Records the send time for the delay statistics, then queues the single byte 1. Failures are
	 * ignored.
	 */
	private void sendPing() {
        try {
            if (useDelayPingStatistics && delayCounterPing != null)
                delayCounterPing.addMsg(1);
            writeOneByte((byte)1);
        } catch (Exception ex) {}
    }

    /**
     * Resends orders saved locally whose message id is no longer in the cache, with new cached
     * ids. A border order needs its start message before the terminate message.
     */
    private void sendSavedOrders() {
        ArrayList<OrderBox> tmOrders = OrderStorage.getInstance().loadOrderBoxes();
        if (tmOrders != null && tmOrders.size() > 0) {
            for (int i = 0; i< tmOrders.size(); i++) {
                if (!OrderStorage.getInstance().msgIdExists(tmOrders.get(i).getOrderMsgId())) {
                    if (tmOrders.get(i).isBorder()) {
                        Network.getInstance().sendStartBorderOrder(tmOrders.get(i).getBorderTariffType(),
                                tmOrders.get(i).getTariffId(),
                                tmOrders.get(i).getStartTime());
                        Network.getInstance().sendTerminateBorder(tmOrders.get(i));
                    } else
                        getInstance().sendTerminateOrder(tmOrders.get(i));
                }
            }
        }
    }

    /**
     * Uni message 59 carrying countMsgId. It goes right after each cached message so the server
     * can confirm that id later.
     */
    private void sendMsgId() {
        OutMessage om = new OutMessage((short) 59, 4);
        om.writeInt(countMsgId);
        write(om);
    }

    /**
     * Size 7: three fixed bytes, then the app version string turned into an int by
     * Utils.stringVersionToHex.
     */
    private void sendVersion() {
        OutMessage msgOut = new OutMessage(7);
        msgOut.writeByte((byte) 0);
        msgOut.writeByte((byte) 3);
        msgOut.writeByte((byte) 0);
        msgOut.writeInt(Utils.stringVersionToHex(tmService.getString(R.string.app_version)));
        write(msgOut);
    }

    /**
     * Size 3: one byte and one short.
     */
    private void sendProtoVersion() {
        OutMessage msgOut = new OutMessage(3);
        msgOut.writeByte((byte) 5);
        msgOut.writeShort(768);
        write(msgOut);
    }

    private void sendExtraProtoVersion() {
        OutMessage msgOut = new OutMessage((short) 1, 4);
        msgOut.writeInt(150);
        write(msgOut);
    }

    /**
     * The car id message goes first when set. The login itself is a 9-byte classic message: code
     * 4, login and pass hash.
     */
    private void sendAuth() {
        if (carId != 0) {
            // Отсылаем сначала CarID, если он задан
            OutMessage om = new OutMessage((short) 72, 4);
            om.writeInt(carId);
            write(om);
        }

        OutMessage msgOut = new OutMessage(9);
        msgOut.writeByte((byte) 4);
        msgOut.writeInt(login);
        msgOut.writeInt(passHash);
        write(msgOut);
    }

    /**
     * Empty-body requests go through the cache, so they are repeated after a reconnect until
     * confirmed.
     */
    private void sendMarketsReq() {
        writeCache(new OutMessage((short) 106, 0));
    }

    private void sendMarketTariffsReq() {
        writeCache(new OutMessage((short) 89, 0));
    }

    private void sendZonesReq() {
        writeCache(new OutMessage((short) 91, 0));
    }

    private void sendZonePathsReq() {
        writeCache(new OutMessage((short) 92, 0));
    }

    private void sendOrderParamsReq() {
        writeCache(new OutMessage((short) 101, 0));
    }

    /**
     * Uncached: it is lost if the link drops before OutThread sends it.
     */
    private void sendCrewStatesReq() {
        write(new OutMessage((short) 30, 0));
    }

    public void sendGetOrderInQueue(int orderID) {
        OutMessage msgOut = new OutMessage((short) 86, 4);
        msgOut.writeInt(orderID);
        writeCache(msgOut);
    }

    public void sendBalanceReq() {
        writeOneByteCache((byte) 25);
    }

    /**
     * The position becomes -1 until the server reports the new one.
     */
    public void sendParkingRegister(int parkingID) {
        OutMessage msgOut = new OutMessage(5);
        msgOut.writeByte((byte) 9);
        msgOut.writeInt(parkingID);
        Core.getInstance().myParkingPosition = -1;
        writeCache(msgOut);
    }

    /**
     * The park id is remembered because the crew answer does not repeat it.
     */
    public void sendParkInfoReq(int parkingID) {
        OutMessage msgOut = new OutMessage(5);
        msgOut.writeByte((byte) 8);
        msgOut.writeInt(parkingID);
        lastCrewsParkId = parkingID;
        writeCache(msgOut);
    }

    /**
     * Classic 5-byte message: code 10 and park id. Negative ids such as -3 and -4 name pseudo
     * lists. It is sent uncached.
     */
    public void sendParkingOrdersReq(int parkingID) {
        OutMessage msgOut = new OutMessage(5);
        msgOut.writeByte((byte) 10);
        msgOut.writeInt(parkingID);
        if (ServerSettings.getExtraProtoVersion() <= 99) {
            lastParkingReq = parkingID;
        }
        write(msgOut);
    }

    public void sendSetCrewState(int stateID) {
        OutMessage msgOut = new OutMessage((short) 31, 4);
        msgOut.writeInt(stateID);
        writeCache(msgOut);
    }

    /**
     * Classic 6-byte request: code 11, order id, distance byte. The order is kept as currentOrder
     * so the reply and extra info attach to it.
     */
    public void sendGetOrder(OrderListItem order, byte distance) {
        OutMessage msgOut = new OutMessage(6);
        msgOut.writeByte((byte) 11);
        msgOut.writeInt(order.id);
        msgOut.writeByte(distance);
        writeCache(msgOut);
        currentOrder = order;
    }

    /**
     * Classic 5-byte request: code 24 and order id. The flag set after queueing makes the next
     * another-driver notice be ignored.
     */
    public void sendGetPreOrder(int orderID) {
        OutMessage msgOut = new OutMessage(5);
        msgOut.writeByte((byte) 24);
        msgOut.writeInt(orderID);
        writeCache(msgOut);

        ignoreNextOrderAnotherDriverMsg = true;
    }

    /**
     * Same size as sendGetOrder, but the distance byte comes before the id.
     */
    public void sendConfirmIncomingOrder(OrderListItem order, byte distance) {
        OutMessage msgOut = new OutMessage(6);
        msgOut.writeByte((byte) 21);
        msgOut.writeByte(distance);
        msgOut.writeInt(order.id);
        writeCache(msgOut);
        currentOrder = order;
    }

    public void sendAtPlace() {
        writeOneByteCache((byte) 28);
    }

    public void sendCancelOrder(int reasonID) {
        OutMessage msgOut = new OutMessage(5);
        msgOut.writeByte((byte) 12);
        msgOut.writeInt(reasonID);
        writeCache(msgOut);
    }

    /**
     * The callback is stored after queueing. The reply is read on the reader thread and handled
     * later on the handler thread, after this method has returned.
     */
    public void sendClientAbsent(Handler respHandler) {
        writeOneByteCache((byte) 32);
        clientAbsentHandler = respHandler;
    }

    public void sendInside() {
        writeOneByteCache((byte) 29);
    }

    public void sendTaximeterState(TaximeterState taximeterState) {
        OutMessage msgOut = new OutMessage((short) 9, 1);
        msgOut.writeByte(taximeterState.isStarted() ? (byte) 1 : (byte) 0);
        writeCache(msgOut);
    }

    /**
     * Packs several messages into one buffer and caches it with the order box: sums (uni 109),
     * tariff (uni 136), finish time (uni 103), a classic code 14 record with total and success,
     * bill extras (uni 65) and distance and time (uni 6). From extra protocol 91 on, cashless
     * payments go as separate messages; below that they lead this buffer.
     */
    public void sendTerminateOrder(OrderBox box) {
        if (ServerSettings.isIdentifyDestOnCoords())
            sendOrderAddress(box);

        OutMessage om = new OutMessage(0);

        if (ServerSettings.getExtraProtoVersion() >= 91) {
            ArrayList<PaymentInfo> piList = box.getCashlessPayment();
            for (PaymentInfo p: piList) {
                sendPaymentInfo(box.getOrderId(), p);
            }
        } else
            sendCashlessPayment(om, box.getOrderId(), box.getCashlessPayment());


        // 137 bytes plus the bill-extra length make room for the parts below, on top of any
        // cashless part already written.
        int len = 31 + 11 + 15 + 10 + 15 + box.getOrderBillExtra().length() + 55;
        om.adjustOutBuffer(len);

        om.prepareUniMsgHead((short) 109, 24);
        om.writeInt(box.getOrderId());
        om.writeFloat(box.getCashSum());
        om.writeFloat(box.getCashlessSum());
        om.writeFloat(box.getBonusSum());
        om.writeFloat(box.getBankCardSum());
        om.writeFloat(box.getSum());

        om.prepareUniMsgHead((short) 136, 4);
        om.writeInt(box.getTariffId());

        om.prepareUniMsgHead((short) 103, 8);
        om.writeInt(0);
        om.writeInt(Utils.date2UnixTime(new Date(box.getFinishTime())));

        // A total of -1 tells the server to use only the operation sum.
        om.writeByte((byte) 14);
        om.writeFloat(box.getUseOnlyOperSum()
                        ? -1
                        : box.getTotalSum());

        om.writeByte((byte)(box.getOrderSuccess() ? 1 : 0));
        om.writeInt(box.getOrderId());
        om.prepareUniMsgHead((short) 65, 8 + box.getOrderBillExtra().length());
        om.writeInt(box.getOrderId());
        om.writeInt(box.getOrderBillExtra().length());
        om.writeString(box.getOrderBillExtra(), charsetName);

        // Body of 48 bytes: id 4, distance 4, 20 zero bytes, time 4 and 16 zero bytes.
        om.prepareUniMsgHead((short) 6, 48);
        om.writeInt(box.getOrderId());
        om.writeFloat((float) box.getOrderTripDistance());
        for (int i = 0; i < 80 / 4; i++)
            om.writeByte((byte) 0); // reserve

        om.writeInt((int) box.getOrderTripTime());

        for (int i = 0; i < 64 / 4; i++)
            om.writeByte((byte) 0); // reserve

        // Caching with the box saves it in OrderStorage under the new id until the server confirms
        // it.
        writeCache(om, box);
    }

    /**
     * Announces a started border trip: start time with finish 0 (uni 103), tariff (uni 136), then
     * classic code 41 with flag 0, border type and sum 0.
     */
    public void sendStartBorderOrder(int typeOfBorder, int tariffId, long startTime) {
        OutMessage om = new OutMessage(36);
        om.prepareUniMsgHead((short) 103, 8);
        Date dd = new Date();
        dd.setTime(startTime);      // время запуска текущего межгорода
        om.writeInt(Utils.date2UnixTime(dd));
        om.writeInt(0); // время закрытия и остановки поднимем в конце
        om.prepareUniMsgHead((short) 136, 4);
        om.writeInt(tariffId);

        om.writeByte((byte) 41);
        om.writeByte((byte) 0);
        om.writeInt(typeOfBorder);
        om.writeFloat(0); // sum
        writeCache(om);
    }

    /**
     * Like sendTerminateOrder but for a border trip: order id -1 (0 for payments), a success flag
     * (uni 17), start and finish times and classic code 41 with flag 1, border type and total.
     */
    public void sendTerminateBorder(OrderBox box) {
        if (ServerSettings.isIdentifyAddressOnCoordsForBorder()) sendOrderAddress(box);
        OutMessage om = new OutMessage(0);

        if (ServerSettings.getExtraProtoVersion() >= 91) {
            ArrayList<PaymentInfo> piList = box.getCashlessPayment();
            for (PaymentInfo p: piList)
                sendPaymentInfo(-1, p);
        } else
            sendCashlessPayment(om, -1, box.getCashlessPayment());

        int len = 31 + 11 + 8 + 15 + 10 + 15 + box.getOrderBillExtra().length() + 55;
        om.adjustOutBuffer(len);

        om.prepareUniMsgHead((short) 109, 24);
        om.writeInt(box.getOrderId());
        om.writeFloat(box.getCashSum());
        om.writeFloat(box.getCashlessSum());
        om.writeFloat(box.getBonusSum());
        om.writeFloat(box.getBankCardSum());
        om.writeFloat(box.getSum());
        om.prepareUniMsgHead((short) 136, 4);
        om.writeInt(box.getTariffId());
        om.prepareUniMsgHead((short) 17, 1);
        om.writeByte((byte) (box.getOrderSuccess() ? 1 : 0));

        om.prepareUniMsgHead((short) 103, 8);
        Date d1 = new Date(box.getStartTime());
        om.writeInt(Utils.date2UnixTime(d1));       // время запуска межгорода
        Date d2 = new Date(box.getFinishTime());
        om.writeInt(Utils.date2UnixTime(d2));

        om.writeByte((byte) 41);
        om.writeByte((byte) 1);

        om.writeInt(box.getBorderTariffType());
        om.writeFloat(box.getTotalSum());

        om.prepareUniMsgHead((short) 65, 8 + box.getOrderBillExtra().length());
        om.writeInt(-1); // вместо orderId ставим -1
        om.writeInt(box.getOrderBillExtra().length());
        om.writeString(box.getOrderBillExtra(), charsetName);

        om.prepareUniMsgHead((short) 6, 48);
        om.writeInt(-1);
        om.writeFloat((float) box.getOrderTripDistance());
        for (int i = 0; i < 80 / 4; i++)
            om.writeByte((byte) 0); // reserve

        om.writeInt((int) box.getOrderTripTime());

        for (int i = 0; i < 64 / 4; i++)
            om.writeByte((byte) 0); // reserve

        writeCache(om, box);
    }

    /**
     * Size is 24 fixed bytes (two length ints and four floats) plus both names; names "A" and "BC"
     * give 27.
     */
    private void sendOrderAddress(OrderBox box) {
        RoutePoint rp1 = box.getSource();
        RoutePoint rp2 = box.getDestination();

        int sz = 4 + 4 + 4 + 4 + rp2.name.length() + 4 + 4;
        sz += rp1.name.length();

        OutMessage om = new OutMessage((short) 170, sz);
        om.writeInt(rp1.name.length());
        om.writeString(rp1.name, charsetName);
        om.writeFloat((float) rp1.lat);
        om.writeFloat((float) rp1.lon);
        om.writeInt(rp2.name.length());
        om.writeString(rp2.name, charsetName);
        om.writeFloat((float) rp2.lat);
        om.writeFloat((float) rp2.lon);
        writeCache(om);
    }

    /**
     * Classic code 15 with a 2-byte length and recipient:text measured in encoded bytes, so the
     * size is 3 plus that length.
     */
    public void sendMessage(String recipient, String text) {
        String recipientAndMessage = recipient + ":" + text;
        OutMessage msgOut = new OutMessage(3 + Utils.getStringLength(recipientAndMessage, charsetName));
        msgOut.writeByte((byte) 15);
        msgOut.writeShort((short) Utils.getStringLength(recipientAndMessage, charsetName));
        msgOut.writeString(recipientAndMessage, charsetName);
        writeCache(msgOut);
    }

    private void sendNewsListReq() {
        write(new OutMessage((short) 52, 0));
    }

    public void sendNewsItemReq(int id) {
        OutMessage msgOut = new OutMessage((short) 53, 4);
        msgOut.writeInt(id);
        writeCache(msgOut);
    }

    public void sendShiftPlanReq(int day) {
        OutMessage msgOut = new OutMessage((short) 13, 4);
        msgOut.writeInt(day);
        writeCache(msgOut);
    }

    public void sendBuyShift(int shiftID) {
        OutMessage msgOut = new OutMessage((short) 14, 4);
        msgOut.writeInt(shiftID);
        writeCache(msgOut);
    }

    /**
     * The page number is sent as one byte.
     */
    public void sendShiftHistReq(int tail) {
        OutMessage msgOut = new OutMessage((short) 15, 1);
        msgOut.writeByte((byte) tail);
        writeCache(msgOut);
    }

    public void sendSellShift(int shiftID) {
        OutMessage msgOut = new OutMessage((short) 16, 4);
        msgOut.writeInt(shiftID);
        writeCache(msgOut);
    }

    public void sendPriorOrderCancelDrv(int priorID) {
        OutMessage msgOut = new OutMessage((short) 43, 4);
        msgOut.writeInt(priorID);
        writeCache(msgOut);
    }

    /**
     * Either asks for shifts to choose from (uni 192) or goes online at once.
     */
    public void startOrSelectShift() {
        if (ServerSettings.isUseShiftsForSelect()) {
            sendShiftForSelect();
        } else
            sendOnLine();
    }

    public void sendStartShift(int shiftID) {
		OutMessage msgOut = new OutMessage((short) 191, 4);
		msgOut.writeInt(shiftID);
		writeCache(msgOut);
    }

    private void sendShiftForSelect() {
        writeCache(new OutMessage((short) 192, 0));
    }

    /**
     * Online and offline are the single bytes 16 and 17, uncached.
     */
    private void sendOnLine() {
        writeOneByte((byte) 16);
    }

    public void sendOffLine() {
		writeOneByte((byte) 17);
    }

    public void sendOrdersHistoryReq(int startOrderTime) {
        OutMessage msgOut = new OutMessage((short) 41, 4);
        msgOut.writeInt(startOrderTime);
        writeCache(msgOut);
    }

    private void sendMsgTemplateReq() {
        write(new OutMessage((short) 45, 0));
    }

    public void sendServerTimeReq() {
        write(new OutMessage((short) 66, 0));
    }

    public void sendAlarm() {
        writeOneByteCache((byte) 26);
    }

    private void sendDriverReleasePlaceAndTime(TMDriverClasses.DriverRelease rel) {
        OutMessage om;
        try {
            om = new OutMessage((short) 95, 8);
            om.writeInt(rel.parkId);
            Date dd = new Date(rel.time);
            om.writeInt(Utils.date2UnixTime(dd));

            writeCache(om);

        } catch (Exception e) {
            Logger.error(e);
            disconnect();
        }
    }

    public void sendConnectClientAndDriver(int orderId) {
        OutMessage msgOut = new OutMessage((short) 116, 4);
        msgOut.writeInt(orderId);
        write(msgOut);
    }

    /**
     * Runs only for a non-empty list. Each payment takes 16 fixed bytes (amount, two lengths,
     * date) plus its pan and payment text, on top of 8 for id and count. Two payments with pan
     * "1234" and payment "ab" need 8 + 32 + 12 = 52.
     */
    private void sendCashlessPayment(OutMessage om, int orderId, ArrayList<PaymentInfo> piList) {
        if (piList!= null && !piList.isEmpty()) {
            try {
                if (orderId == -1)
                    orderId = 0;            // distantOrder
                int n = piList.size();
                int len = 8 + 16 * piList.size();
                for (int i = 0; i < n; i++) {
                    len += piList.get(i).pan.length() + piList.get(i).payment.length();
                }

                om.adjustOutBuffer(7 + len);
                om.prepareUniMsgHead((short) 105, len);
                om.writeInt(orderId);
                om.writeInt(n);
                for (int i = 0; i < n; i++) {
                    om.writeFloat(piList.get(i).amount);
                    om.writeInt(piList.get(i).pan.length());
                    om.writeString(piList.get(i).pan, charsetName);
                    om.writeInt(piList.get(i).payment.length());
                    om.writeString(piList.get(i).payment, charsetName);

                    Date dd = new Date();
                    // Date.getTimezoneOffset returns minutes as UTC minus local, so subtracting it
                    // times 60 shifts the stamp to local time; at UTC+3 it adds 10800 s.
                    om.writeInt(piList.get(i).date - dd.getTimezoneOffset() * 60);
                }

            } catch (Exception e) {
                Logger.error(e);
                disconnect();
            }
        }
    }

    // Одна команда на один платёжный документ
    public void sendPaymentInfo(int orderId, PaymentInfo pi) {
        if (pi != null) {
            try {
                if (orderId == -1)
                    orderId = 0;            // distantOrder
                String xml = "";
                int len = 4 + 1 + 4 * 8 + pi.pan.length() + pi.payment.length() +
                        pi.phone.length() + xml.length();

                OutMessage msgOut = new OutMessage((short) 133, len);

                msgOut.writeInt(orderId);
                msgOut.writeByte(pi.kind);
                msgOut.writeFloat(pi.amount);
                msgOut.writeInt(pi.pan.length());
                msgOut.writeString(pi.pan, charsetName);
                msgOut.writeInt(pi.payment.length());
                msgOut.writeString(pi.payment, charsetName);
                Date dd = new Date();
                msgOut.writeInt(pi.date - dd.getTimezoneOffset() * 60);
                msgOut.writeInt(pi.phone.length());
                msgOut.writeString(pi.phone, charsetName);
                msgOut.writeInt(pi.currency);
                msgOut.writeInt(xml.length());
                msgOut.writeString(xml, charsetName);
                msgOut.writeInt(pi.paySystemType);

                write(msgOut);
            } catch (Exception e) {
                Logger.error(e);
                disconnect();
            }
        }
    }

    /**
     * Count, then one id per sound: 4 + 4n bytes.
     */
    public void sendReqSounds(ArrayList<SoundStorage.Sound> unknownSounds) {
        try {
			int len = 4 + unknownSounds.size() * 4;
			OutMessage msgOut = new OutMessage((short) 119, len);
			msgOut.writeInt(unknownSounds.size());
			for (int i = 0; i < unknownSounds.size(); i++) {
                msgOut.writeInt(unknownSounds.get(i).id);
            }

			write(msgOut);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void sendSoundPlayRuleListReq() {
        write(new OutMessage((short) 120, 0));
    }

    /**
     * Only type 1 exists: average delay and count of timed pings.
     */
    private void sendStatistic(int code) {
        OutMessage om;
        switch (code) {
            case 1:
                om = new OutMessage((short) 124, 3 * 4);
                om.writeInt(1);
                om.writeInt(delayCounterPing.getTotalAVG());
                om.writeInt(delayCounterPing.getTotalCount());
                write(om);
                break;
            default:
                break;
        }
    }

    public void sendOrderFilters(ArrayList<OrderFilter> orderFilters) {
        if (orderFilters != null) {
            // Body is a 4-byte count, then per filter: type int, use byte, 4-byte length and the
            // ';'-joined values. For values "a","bc" that is 5 + 4 + "a;bc".length() 4 = 13
            // bytes.
            int bodySize = 4;
            int useOrderFilterCount = 0;
            for (OrderFilter orderFilter : orderFilters) {
                if (orderFilter.use) {
                    useOrderFilterCount++;
                    bodySize += 5;
                    int valuesLength = 0;
                    for (String s : orderFilter.values) {
                        valuesLength = valuesLength + ((valuesLength > 0) ? 1 : 0) + s.length();
                    }
                    bodySize += valuesLength + 4;
                }
            }
            // Only filters with use set are counted and written, so the count and the body size
            // match.
            OutMessage outMessage = new OutMessage((short) 125, bodySize);
            outMessage.writeInt(useOrderFilterCount);
            for (OrderFilter orderFilter : orderFilters) {
                if (orderFilter.use) {
                    outMessage.writeInt(orderFilter.type);
                    outMessage.writeByte((byte) (orderFilter.use ? 1 : 0));
                    StringBuilder values = new StringBuilder();
                    for (String s : orderFilter.values) {
                        values.append((values.length() > 0) ? ";" : "").append(s);
                    }
                    outMessage.writeInt(values.toString().length());
                    outMessage.writeString(values.toString(), charsetName);
                }
            }
            write(outMessage);
        }
    }

    /**
     * Unlike filters, every param is written, used or not.
     */
    public void sendDistribOrdersParams(ArrayList<DistribOrdersParamsMisc.DistribOrdersParam> distribOrdersParams) {
        if (distribOrdersParams != null) {
            int bodySize = 4;
            for (DistribOrdersParamsMisc.DistribOrdersParam distrib : distribOrdersParams) {
                bodySize += 5;
                int valuesLength = 0;
                for (String s : distrib.values) {
                    valuesLength = valuesLength + ((valuesLength > 0) ? 1 : 0) + s.length();
                }
                bodySize += valuesLength + 4;
            }

            OutMessage outMessage = new OutMessage((short) 143, bodySize);
            outMessage.writeInt(distribOrdersParams.size());

            for (DistribOrdersParamsMisc.DistribOrdersParam distrib : distribOrdersParams) {
                outMessage.writeInt(distrib.type);
                outMessage.writeByte((byte) (distrib.use ? 1 : 0));
                StringBuilder values = new StringBuilder();
                for (String s : distrib.values) {
                    values.append((values.length() > 0) ? ";" : "").append(s);
                }
                outMessage.writeInt(values.toString().length());
                outMessage.writeString(values.toString(), charsetName);
            }
            write(outMessage);
        }
    }

    public void sendUseDistribOrdersParams(boolean useDistribOrdersParams, boolean useDriverDistribOrdersParams) {
        int bodySize = 2;
        OutMessage outMessage = new OutMessage((short) 153, bodySize);
        outMessage.writeByte((byte) (useDistribOrdersParams ? 1 : 0));
        outMessage.writeByte((byte) (useDriverDistribOrdersParams ? 1 : 0));
        write(outMessage);
    }

    /**
     * Fixes are dropped until the server time is known; the timestamp uses the server-corrected
     * clock.
     */
    public void sendGPS(float lon, float lat, float speed, byte provider) {
        if (!extraServerTimeReceived) {
            return;
        }
        Date date = new Date(Core.getServerCurrentTimeMillis());
        int bodySize = 25;
        OutMessage outMessage = new OutMessage(bodySize);
        outMessage.prepareUniMsgHead((short) 127, bodySize - 16);
        outMessage.writeFloat(speed);
        outMessage.writeInt(Utils.date2UnixTime(date));
        outMessage.writeByte(provider);
        outMessage.writeByte((byte) 31);
        outMessage.writeFloat(lat);
        outMessage.writeFloat(lon);
        writeCache(outMessage);
    }

    /**
     * Address and coordinates go first, then park and time; both are cached.
     */
    public void sendDriverRelease(TMDriverClasses.DriverRelease driverRelease) {
        sendDriverReleaseAddressCoordsAndTime(driverRelease);
        sendDriverReleasePlaceAndTime(driverRelease);
    }

    private void sendDriverReleaseAddressCoordsAndTime(TMDriverClasses.DriverRelease driverRelease) {
        try {
            int bodySize = 4 + driverRelease.routePoint.name.length() + 4 + 4;
            OutMessage outMessage = new OutMessage((short) 141, bodySize);
            outMessage.writeInt(driverRelease.routePoint.name.length());
            outMessage.writeString(driverRelease.routePoint.name, charsetName);
            outMessage.writeFloat((float) driverRelease.routePoint.lat);
            outMessage.writeFloat((float) driverRelease.routePoint.lon);
            writeCache(outMessage);
        } catch (Exception e) {
            Logger.error(e);
            disconnect();
        }
    }

    /**
     * Caches the sums, the tariff and a uni 154 block with total, bill extras, distance and trip
     * time, together with the order box.
     */
    public void sendCalcCompleted(OrderBox ob) {
        try {
            // three packed sub-messages: sums, tariff id, bill extras
            int bodySize = ob.getOrderBillExtra().length() + 19 + 4 + 4 + 42;
            OutMessage outMessage = new OutMessage(bodySize);
            outMessage.prepareUniMsgHead((short) 109, 24);
            outMessage.writeInt(ob.getOrderId());
            outMessage.writeFloat(ob.getCashSum());
            outMessage.writeFloat(ob.getCashlessSum());
            outMessage.writeFloat(ob.getBonusSum());
            outMessage.writeFloat(ob.getBankCardSum());
            outMessage.writeFloat(ob.getSum());
            outMessage.prepareUniMsgHead((short) 136, 4);
            outMessage.writeInt(ob.getTariffId());

            outMessage.prepareUniMsgHead((short) 154, ob.getOrderBillExtra().length() + 12 + 4 + 4);
            outMessage.writeFloat(ob.getUseOnlyOperSum() ? -1F : ob.getTotalSum());
            outMessage.writeInt(ob.getOrderId());
            outMessage.writeInt(ob.getOrderBillExtra().length());
            outMessage.writeString(ob.getOrderBillExtra(), charsetName);
            outMessage.writeFloat((float) ob.getOrderTripDistance());
            outMessage.writeInt(((int) ob.getOrderTripTime()));

            writeCache(outMessage, ob);
        } catch (Exception e) {
            Logger.error(e);
            disconnect();
        }
    }

    public void sendConfirmOrderInQueue(int orderId) {
        OutMessage outMessage = new OutMessage((short) 158, 4);
        outMessage.writeInt(orderId);
        writeCache(outMessage);
    }

    private void sendMarketZonesReq() {
        OutMessage outMessage = new OutMessage((short) 159, 0);
        write(outMessage);
    }

    private void sendMarketZonesPathsGroupsReq() {
        OutMessage outMessage = new OutMessage((short) 160, 0);
        write(outMessage);
    }

    private void sendDistribAndFilterCollection() {
        OutMessage outMessage = new OutMessage((short) 163, 0);
        write(outMessage);
    }

    /**
     * 4 bytes plus 4 per order; an empty or null list sends nothing.
     */
    public void sendRequestOrderById(ArrayList<ParkingOrder> orders) {
        try {
            if ((orders != null) && (orders.size() > 0)) {
                int bodySize = 4 + orders.size() * 4;
                OutMessage outMessage = new OutMessage((short) 175, bodySize);
                outMessage.writeInt(orders.size());
                for (ParkingOrder parkingOrder : orders) {
                    outMessage.writeInt(parkingOrder.id);
                }
                writeCache(outMessage);
            }
        } catch (Exception e) {
            Logger.error(e);
            disconnect();
        }
    }

    public void sendCurrentCrewShiftReq() {
        writeCache(new OutMessage((short) 165, 0));
    }

    private void sendCameraAngleListReq() {
        writeCache(new OutMessage((short) 180, 0));
    }

    /**
     * Uncached, so a photo is not kept in the message cache.
     */
    public void sendPhotoUploadReq(byte[] photo, String guid, int id, byte type) {
        int guidLength = Utils.getStringLength(guid, charsetName);
        int bodySize = 1 + 4 + 4 + guidLength + 4 + photo.length;
        OutMessage outMessage = new OutMessage((short) 182, bodySize);

        outMessage.writeByte(type);
        outMessage.writeInt(id);
        outMessage.writeInt(guidLength);
        outMessage.writeString(guid, charsetName);
        outMessage.writeInt(photo.length);
        outMessage.writeByte(photo);
        write(outMessage);
    }

    public void sendSubscribeOrdersReq(int parkId) {
        OutMessage outMessage = new OutMessage((short) 194, 4);
        outMessage.writeInt(parkId);
        writeCache(outMessage);
    }

    public void sendUnSubscribeOrdersReq(int parkId) {
        OutMessage outMessage = new OutMessage((short) 195, 4);
        outMessage.writeInt(parkId);
        writeCache(outMessage);
    }

    public void sendGetTariffInfoReq(int tariffId) {
        OutMessage outMessage = new OutMessage((short) 201, 4);
        outMessage.writeInt(tariffId);
        writeCache(outMessage);
    }

    /**
     * Sent only when FCMManager returns a non-empty id.
     */
    private void sendDeviceId() {
        FCMManager fcmManager = FCMManager.getInstance();
        String deviceId = fcmManager.getDeviceId(tmService);
        if (!Utils.isEmpty(deviceId)) {
            OutMessage outMessage = new OutMessage((short) 206, 4 + deviceId.length());
            outMessage.writeInt(deviceId.length());
            outMessage.writeString(deviceId, charsetName);
            writeCache(outMessage);
        }
    }

    /**
     * Resends each cached body followed by a uni 59 with its original id, so a later confirmation
     * still matches the cache entry.
     */
    private void sendCacheMessages() {
        if (!mMessageBox.isEmpty()) {
            for (int i = 0; i < mMessageBox.getSize(); i++) {
                MessageBox.CacheMessage cmsg = mMessageBox.pull(i);

                byte[] msgBuf = cmsg.body;
                OutMessage outMessage = new OutMessage(msgBuf);
                write(outMessage);
                OutMessage idOutMessage = new OutMessage((short) 59, 4);
                idOutMessage.writeInt(cmsg.id);
                write(idOutMessage);
            }
        }
    }

    /**
     * Id 0 is never assigned and is ignored. A confirmed id that has an order box saved under it
     * removes the box from OrderStorage before the message leaves the cache.
     */
    private void removeCacheMessages(int pMsgId) {
        if (pMsgId == 0) {
            return;
        }
        if ((mMessageBox != null) && !mMessageBox.isEmpty()) {
            if (OrderStorage.getInstance().msgIdExists(pMsgId)) {
                ArrayList<OrderBox> obArray = OrderStorage.getInstance().loadOrderBoxes();
                if (obArray != null) {
                    OrderBox ob;
                    for (int i = 0; i < obArray.size(); i++) {
                        ob = obArray.get(i);
                        if (ob.getOrderMsgId() == pMsgId) {
                            OrderStorage.getInstance().removeOrder(pMsgId, ob.getOrderId(), ob.isBorder());
                        }
                    }
                }
            }
            mMessageBox.removeMsg(pMsgId);
        }
    }

    /**
     * The order offer is dropped when the market request is acknowledged.
     */
    private void recvGetMarketOrderReqSent() {
        currentOrder = null;
        sendDataHandler(99);
    }

    /**
     * Two 2-byte lengths come first, then the name and crew code back to back.
     */
    private void recvExtraDriverInfo() {
        int offset = 0;
        short nameStrSize = Utils.ByteaToShort(inBuffer, offset);
        offset += 2;
        short callidStrSize = Utils.ByteaToShort(inBuffer, offset);
        offset += 2;

        String driverName = Utils.ByteaToString(inBuffer, offset, nameStrSize, charsetName);
        offset += nameStrSize;

        String driverCrewCode = Utils.ByteaToString(inBuffer, offset, callidStrSize, charsetName);

        Bundle b = new Bundle();
        b.putString("name", driverName);
        b.putString("code", driverCrewCode);
        sendDataHandler(3, b);
    }

    /**
     * A count of 0 means only the version was sent, which handler 11 compares. Otherwise each
     * record is id, state byte, 4-byte name length, name and can-set byte. Capacity is capped at
     * the remaining bytes divided by 10.
     */
    private void recvCrewStates() {
        int offset = 0;

        int version = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        int count = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        if (count == 0) {
            Bundle b = new Bundle();
            b.putInt("version", version);
            sendDataHandler(11, b);
        } else {
            // each crew state takes at least 10 bytes: id, system state, name length, can-set flag
            crewStates = new ArrayList<CrewState>(Math.max(0, Math.min(count, (inBuffer.length - offset) / 10)));

            CrewState cs;
            int nameLen;
            for (int i = 0; i < count; ++i) {
                cs = new CrewState();

                cs.id = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;

                cs.systemState = inBuffer[offset];
                offset++;

                nameLen = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;

                cs.name = Utils.ByteaToString(inBuffer, offset, nameLen, charsetName);
                offset += nameLen;

                cs.canSet = inBuffer[offset] != 0;
                offset++;

                crewStates.add(cs);
            }

            Bundle b = new Bundle();
            b.putInt("version", version);
            sendDataHandler(10, b);
        }
    }

    private void recvCurCrewState() {
        int stateId = Utils.ByteaToInt(inBuffer, 0);

        Bundle b = new Bundle();
        b.putInt("stateid", stateId);
        sendDataHandler(9, b);
    }

    private void recvExtraBorderCrewState() {
        int stateId = Utils.ByteaToInt(inBuffer, 0);

        Bundle b = new Bundle();
        b.putInt("stateid", stateId);
        sendDataHandler(12, b);
    }

    /**
     * Layout: order id, city id, name, point count, then 8 bytes per point. Capacity is capped by
     * the remaining bytes.
     */
    private void recvOrderMarketCity() {
        int offset = 0;

        int orderId = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        marketCity = new City();

        marketCity.id = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        int strLen = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        marketCity.name = Utils.ByteaToString(inBuffer, offset, strLen, charsetName);
        offset += strLen;

        int rangesCount = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        // each point takes 8 bytes: lat and lon
        marketCity.points = new java.util.ArrayList<TMDriverClasses.MapPoint>(Math.max(0, Math.min(rangesCount, (inBuffer.length - offset) / 8)));
        for (int i = 0; i < rangesCount; ++i) {
            TMDriverClasses.MapPoint mp = new TMDriverClasses.MapPoint();
            mp.lat = Utils.ByteaToFloat(inBuffer, offset);
            offset += 4;

            mp.lon = Utils.ByteaToFloat(inBuffer, offset);
            offset += 4;

            marketCity.points.add(mp);
        }

        Bundle b = new Bundle();
        b.putInt("orderId", orderId);
        sendDataHandler(64, b);
    }

    /**
     * Fixed 13-byte layout: three flags, two 4-byte periods, two flags. The shared options object
     * is changed in place on the reader thread, and handler 67 then publishes it.
     */
    private void recvFreeOrdersNotifyOptions() {
        int offset = 0;
        notifyFreeOrdersOptions.use = inBuffer[offset++] == 1;
        notifyFreeOrdersOptions.useFreeOrders = inBuffer[offset++] == 1;
        notifyFreeOrdersOptions.useFreePriorOrders = inBuffer[offset++] == 1;
        notifyFreeOrdersOptions.freeOrdersPeriod = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        notifyFreeOrdersOptions.freePriorOrdersPeriod = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        notifyFreeOrdersOptions.notifyFreeOrdersIfOnOrder = inBuffer[offset++] == 1;
        notifyFreeOrdersOptions.notifyFreePriorOrdersIfOnOrder = inBuffer[offset] == 1;
        sendDataHandler(67);
    }

    /**
     * Classic login answer, read straight from the stream field by field: driver states, one
     * skipped byte, tariff and city range versions, amount-modify and two access bytes, tariff id
     * and a length-prefixed dispatcher phone. It then acknowledges, resends cached messages and
     * requests the crew's order lists.
     */
    private void recvProperties() throws IOException {
        if (getTaximeterData() == null) {
            throw new IOException("not TMServices, need reload");
        }

        readBuffer(inBuffer, 4);
        ServerSettings.setDriverStates(Enums.DriverStates.parseOf(Utils.ByteaToInt(inBuffer, 0)));

        // skipped byte
        readOneByte();

        readBuffer(inBuffer, 4);
        int tariffVersion = Utils.ByteaToInt(inBuffer, 0);
        // Tariffs are requested this way only below extra protocol 141.
        if (tariffVersion != TariffStorage.getVersion()) {
            if (ServerSettings.getExtraProtoVersion() < 141) {
                write(new OutMessage((short) 68, 0));
            }
        }

        readBuffer(inBuffer, 4);
        int cityRangeVersion = Utils.ByteaToInt(inBuffer, 0);
        // A stale city range version requests the ranges with the single byte 36.
        if (cityRangeVersion != tmService.getCityRanges().getVersion()) {
            writeOneByte((byte) 36);
        }

        getTaximeterData().setAmountModify(Enums.AmountModify.parseOf(readOneByte()));
        ServerSettings.setDestAdrAccess(Enums.CommonAccessEnum.parseOf(readOneByte()));
        ServerSettings.setAmountAccess(Enums.CommonAccessEnum.parseOf(readOneByte()));


        readBuffer(inBuffer, 4);
        int tariffId = Utils.ByteaToInt(inBuffer, 0);

        int phonesize = readOneByte();
        readBuffer(inBuffer, phonesize);
        Core.setDispPhone(Utils.ByteaToString(inBuffer, 0, phonesize, charsetName));

        // Acknowledges the login data with byte 27.
        writeOneByte((byte) 27);

        if (mMessageBox != null) {
            getInstance().sendCacheMessages();
        }

        Core.resetLastAuthErrorCode();

        Bundle b = new Bundle();
        b.putInt("tariffId", tariffId);
        sendDataHandler(4, b);

        if (!Core.connectionConfirmed) {
            Core.connectionConfirmed = true;
        }

        // Saved orders are resent once per login. writeCache with an order box sets firstConnected
        // again.
        if (firstConnected && getConnectionServerState() == Enums.NetworkStateEnum.connected) {
            getInstance().sendSavedOrders();
            firstConnected = false;
        }
        // Asks the handler to send all payments (117) and to check photo tasks (130).
        sendDataHandler(117);
        sendDataHandler(130);
        // Pseudo-park -3 is always requested, -4 only above extra protocol 99.
        getInstance().sendParkingOrdersReq(-3);
        if (ServerSettings.getExtraProtoVersion() > 99) {
            getInstance().sendParkingOrdersReq(-4);
        }
    }

    private void recvBalance() throws IOException {
        readBuffer(inBuffer, 4);

        Bundle b = new Bundle();
        b.putFloat("balance", Utils.ByteaToFloat(inBuffer, 0));
        sendDataHandler(92, b);
    }

    private void recvRushHour() throws IOException {
        readBuffer(inBuffer, 1);
        Bundle b = new Bundle();
        b.putBoolean("on", inBuffer[0] == 1);
        sendDataHandler(49, b);
    }

    private void recvParkingRegister() throws IOException {
        readBuffer(inBuffer, 4);
        Bundle b = new Bundle();
        b.putInt("parking", Utils.ByteaToInt(inBuffer, 0));
        sendDataHandler(6, b);
    }

    /**
     * The position is a 2-byte value; byte 22 acknowledges it.
     */
    private void recvParkPosition() throws IOException {
        readBuffer(inBuffer, 2);
        writeOneByte((byte) 22);
        Bundle b = new Bundle();
        b.putInt("position", Utils.ByteaToShort(inBuffer, 0));
        sendDataHandler(7, b);
    }

	/**
	 * Classic parks list: 2-byte count and 2-byte names size, then 4-byte ids and names separated
	 * by 0x04. Cars count and orders carry over from the previous entry with the same id. Names
	 * "A", 0x04, "B" give "A" and "B".
	 */
	private void recvParksList() throws IOException {
		String parkingNames;
		ArrayList<ParkingItem> newParkingList;
		int l, prevl, sz, sz2;
		readBuffer(inBuffer, 2);
		sz = Utils.ByteaToShort(inBuffer, 0);
		readBuffer(inBuffer, 2);
		sz2 = Utils.ByteaToShort(inBuffer, 0);
		adjustInBuffer(sz * 4);
		readBuffer(inBuffer, sz * 4);
		newParkingList = new ArrayList<ParkingItem>(sz);
		for (int i=0; i<sz; ++i) {
			ParkingItem pi = new ParkingItem();
			pi.id = Utils.ByteaToInt(inBuffer, i*4);
			pi.carsCount = 0;
			pi.orders = new ParkingOrder[0];

			for (int j=0; j<parkingList.size(); ++j)
				if (parkingList.get(j).id == pi.id) {
					pi.carsCount = parkingList.get(j).carsCount;
					pi.orders = parkingList.get(j).orders;
				}

			newParkingList.add(pi);
		}
		adjustInBuffer(sz2);
		readBuffer(inBuffer, sz2);
		parkingNames = Utils.ByteaToString(inBuffer, 0, sz2, charsetName);
		for (int i=l=0; i<newParkingList.size(); ++i) {
			prevl = l;
			while (l < parkingNames.length() && parkingNames.charAt(l) != 0x04)
				++l;
			newParkingList.get(i).name = parkingNames.substring(prevl, l);
			++l;
		}
		parkingList = newParkingList;
		sendDataHandler(5);
	}

	/**
	 * Each record is state (park id, -1 or -2), cars count, order count, then id and can-get byte
	 * per order. Notifications follow the free-order options. The text goes out (66) only when
	 * some order was new, while 65 always follows.
	 */
	private void recvParksStates() throws IOException {
		int i, j, sz, sz2;
		int state;
		StringBuilder newOrders = new StringBuilder();

		i = 0;
		sz = Utils.ByteaToInt(inBuffer, i); i += 4;
		ParkingItem p;
		ParkingOrder oi;
		ParkingOrder orders[];

		newOrderList = new ArrayList<ParkingOrder>(sz);

		for (int k=0; k<sz; ++k) {
			state = Utils.ByteaToInt(inBuffer, i); i+= 4;
			int carsCount = Utils.ByteaToInt(inBuffer, i); i += 4;
			sz2 = Utils.ByteaToInt(inBuffer, i); i += 4;
			orders = new ParkingOrder[sz2];
			for (j=0; j<sz2; ++j) {
				oi = new ParkingOrder();

				oi.id = Utils.ByteaToInt(inBuffer, i);
				i += 4;
				oi.canGet = inBuffer[i] == 0x01;
				i += 1;
				orders[j] = oi;
			}
			if (state == -2) {
				if (notifyFreeOrdersOptions.use &&
						notifyFreeOrdersOptions.useFreePriorOrders &&
						(notifyFreeOrdersOptions.notifyFreePriorOrdersIfOnOrder ||
								Core.isNotOnOrder()))
					freePriorOrdersParking.configureNewOrdersNotification(newOrders,
							orders, newOrderList);
				freePriorOrdersParking.orders = orders;
				continue;
			}
			if (state == -1) {
				if (notifyFreeOrdersOptions.use &&
						notifyFreeOrdersOptions.useFreeOrders &&
						(notifyFreeOrdersOptions.notifyFreeOrdersIfOnOrder ||
						Core.isNotOnOrder()))
					ordersWOParkParking.configureNewOrdersNotification(newOrders,
							orders, newOrderList);
				ordersWOParkParking.orders = orders;
				continue;
			}

			for (j=0; j<parkingList.size(); ++j)
				if (parkingList.get(j).id == state) {
					p = parkingList.get(j);

					if (notifyFreeOrdersOptions.use &&
							notifyFreeOrdersOptions.useFreeOrders &&
							(notifyFreeOrdersOptions.notifyFreeOrdersIfOnOrder ||
									Core.isNotOnOrder()))
						p.configureNewOrdersNotification(newOrders,
								orders, newOrderList);

					p.carsCount = carsCount;
					p.orders = orders;
					break;
				}
		}
		if (newOrders.length() > 0) {
			Bundle b = new Bundle();
			b.putString("val1",
					Core.getString(R.string.new_order) +
							newOrders.toString());
			sendDataHandler(66, b);
		}
		sendDataHandler(65);
	}

	/**
	 * Body: park id, refresh flag, change count, then id and change type per change. With refresh
	 * a new list is built, otherwise the stored list is edited. Each delete lowers n; when n
	 * reaches 0 the list is published now, otherwise recvOrderExtraInfoList4 publishes it after
	 * the details. Three changes with one delete leave n at 2.
	 */
	private void recvSubscribedOrdersChanges() {
		meetOrderExtraInfoFor = Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS;

		int i, j, sz;
		boolean needRefresh;
		int parID;
		int orderID;
		OrderListItem oi;

		i = 0;
		parID = Utils.ByteaToInt(inBuffer, i); i += 4;
		lastParkingReq = parID;
		needRefresh = (inBuffer[i++] == 0x01);
		if (needRefresh)
			parkingOrders = new OrderList(lastParkingReq);
		else
			parkingOrders = Orders.getParkingOrderList(lastParkingReq);
		sz = Utils.ByteaToInt(inBuffer, i);
		i += 4;
		int n = sz;
		for (j=0; j<sz; ++j) {
			orderID = Utils.ByteaToInt(inBuffer, i);
			i += 4;
			byte newList = inBuffer[i++];
			OrderListItem.ChangeType changeType =
					OrderListItem.ChangeType.value(newList);
			switch (changeType) {
				case Add:
					oi = new OrderListItem();
					oi.id = orderID;
					oi.changeType = changeType;
					parkingOrders.add(oi);
					break;
				case Delete:
					parkingOrders.remove(orderID);
					--n;
					break;
				case Diff:
					oi = parkingOrders.getByID(orderID);
					if (oi != null)
						oi.changeType = changeType;
					break;
				default:
					break;
			}
		}

		if (n == 0) {
			Bundle b = new Bundle();
			b.putSerializable("orders", parkingOrders);
			sendDataHandler(8, b);
		}
	}

	/**
	 * Header: 2-byte count and 4-byte text size, then count ids and the order texts separated by
	 * 0x04, each parsed by parseOrder. An empty list is published at once; otherwise
	 * recvOrderExtraInfoList4 publishes it.
	 */
	private void recvParkingOrders() throws IOException {
		Logger.debug("recvParkingOrders");

		String parkOrders;
		meetOrderExtraInfoFor = Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS;

		parkingOrders = new OrderList(lastParkingReq);
		readBuffer(inBuffer, 6);
		int count = Utils.ByteaToShort(inBuffer, 0);
		int strsize = Utils.ByteaToInt(inBuffer, 2);
		int fullInfoSize = strsize + count * 4;
		adjustInBuffer(fullInfoSize);
		readBuffer(inBuffer, fullInfoSize);
		int tmp = 0;
		for (int i=0; i<count; ++i) {
			OrderListItem oi = new OrderListItem();
			oi.id = Utils.ByteaToInt(inBuffer, i*4);
			parkingOrders.add(oi);
			tmp += 4;
		}
		parkOrders = Utils.ByteaToString(inBuffer, tmp, strsize, charsetName);
		int i,l;
		String str;
		for (i=l=0; i<count; ++i) {
			str = "";
			while (l < parkOrders.length() && parkOrders.charAt(l) != 0x04)
				str += parkOrders.charAt(l++);
			++l;
			OrderListItem oi = (OrderListItem) parkingOrders.getList().get(i);
			parseOrder(str, oi);
			parkingOrders.getList().set(i, oi);
		}
		if (count == 0) {
			Bundle b = new Bundle();
			b.putSerializable("orders", parkingOrders);
			sendDataHandler(8, b);
		}
	}

	private void parseOrder(String s, OrderListItem oi) {
		// parse s
		char c;
		int l = 0;
		int i = 0;
		String sourceTimeStr, tmpAddr1, tmpAddr2, chqName, tariff, comment, amount;
		char type;
		String customer, clientPhone;

		tmpAddr1 = tmpAddr2 = sourceTimeStr = "";
		chqName = tariff = comment = amount = "";
		type ='O';
		customer = "";
		clientPhone = "";
		while (l < s.length()) {
			c = s.charAt(l);
			if (c < 0x20) {
				switch (c) {
					case 0x01: i = 1; ++l; continue;
					case 0x02: i = 2; ++l; continue;
					case 0x03: i = 3; ++l; continue;
					case 0x05: i = 4; ++l; continue;
					case 0x06: i = 5; ++l; continue;
					case 0x07: i = 6; ++l; continue;
					case 0x08: i = 7; ++l; continue;
					case 0x09: i = 8; ++l; continue;
					case 0x0A: i = 9; ++l; continue;
					case 0x0B: i = 10; ++l; continue;
					// 0x0D becomes 0x0A and breaks only the inner switch, so it is appended as a
					// line break to the current field; other control characters are skipped.
					case 0x0D: c = 0x0A; ++l; break;
					default: ++l; continue;
				}
			}
			switch (i) {
				case 1: tmpAddr1 += c; break;
				case 2: customer += c; break;
				case 3: tmpAddr2 += c; break;
				case 4: sourceTimeStr += c; break;
				case 5: chqName += c; break;
				case 6: tariff += c; break;
				case 7: comment += c; break;
				case 8: amount += c; break;
				case 9: type = c; break;
				case 10: clientPhone += c; break;
			}
			++l;
		}

		oi.sourceAddress = tmpAddr1;

		oi.name = tmpAddr1;

		// destination address
		oi.destAddress = tmpAddr2;
		
		// source time
		oi.preTimeMsec = 0;
		oi.sourceTime = 0;
		// Format dd.MM.yy HH:mm. An empty or bad time leaves both times at 0 and the show flag
		// unchanged.
		SimpleDateFormat formatter= new SimpleDateFormat("dd.MM.yy HH:mm");
		try {
			Date d = formatter.parse(sourceTimeStr);
			oi.preTimeMsec = d.getTime();
			oi.sourceTime = Utils.date2UnixTime(d);
			oi.isShowSourceTime = true;
		}
		catch (Exception e) {
		}
				
		// counter
		oi.counterName = chqName;

		// tariff
		oi.counterTariff = tariff;
		
		// comments
		oi.comments = comment;
		oi.customer = customer;
		
		oi.clientPhone = clientPhone;
		
		float f;
		// A decimal comma is accepted; empty or bad amounts become 0.
		amount = amount.replace(",", ".");
		try {
			if (!amount.equals(""))
				f = Float.parseFloat(amount);
			else
				f = 0;
		}
		catch (Exception e) {
			f = 0;
		}
		oi.amount = f;

		// The type defaults to 'O', so an order without a type field counts as country.
		oi.isCountry = false;
		oi.isHourly = false;
		if (type == 'O') {
			oi.isCountry = true;
			oi.isHourly = false;
		}
		else if (type == 'H') {
			oi.isHourly = true;
			oi.isCountry = false;
		}
		else {
			oi.isCountry = false;
			oi.isHourly = false;
		}
	}

	/**
	 * Names are separated by 0x04; a name ending in 0x01 is online and loses that byte. A car's id
	 * is its position. An empty list is filled, and a non-empty one from recvParkCarsExtraInfo is
	 * overwritten by position.
	 */
	private void recvParkCars() throws IOException {
		int j, k;
		int sz, cnt;
		int carID;
		String str, name;
		boolean online, needCreate;

		readBuffer(inBuffer, 2);
		sz = Utils.ByteaToShort(inBuffer, 0);
		adjustInBuffer(sz);
		readBuffer(inBuffer, sz);

		str = Utils.ByteaToString(inBuffer, 0, sz, charsetName);

		if (parkingCrews == null) parkingCrews = new ArrayList<TMDriverClasses.CarListItem>();
		needCreate = parkingCrews.isEmpty();
		for (j=cnt=0,carID=0; j<str.length(); ++j) {
			k = j;
			while (j < str.length() && str.charAt(j) != 0x04)
				++j;
			online = (str.charAt(j-1) == 0x01);
			name = str.substring(k, (online) ? j-1 : j);
			if (needCreate)
				parkingCrews.add(new TMDriverClasses.CarListItem(carID, name, online));
			else {
				parkingCrews.get(cnt).id = carID;
				parkingCrews.get(cnt).name = name;
				parkingCrews.get(cnt).online = online;
				++cnt;
			}
			++carID;
		}
		sendDataHandler(45);
	}

	/**
	 * Header of 10 bytes: order id, text size, status byte and unsigned delay byte. During a
	 * border trip the offer is declined with uni 21. A resend of the current order while idle is
	 * reparsed and reported as changed when a visible field differs; otherwise a new order not
	 * already stored is parsed and acknowledged with byte 20. The status reaches the handler later
	 * through recvOrderExtraInfoList4.
	 */
	private void recvIncomingOrder() throws IOException {
		Logger.debug("recvIncomingOrder");
		meetOrderExtraInfoFor = Enums.MeetOrderExtraInfoForEnum.INCOMING_ORDER;

		int i = 0;
		readBuffer(inBuffer, 10);
		int orderID = Utils.ByteaToInt(inBuffer, i);
		i += 4;
		int strsize = Utils.ByteaToInt(inBuffer, i);
		i += 4;
		curOrderState = inBuffer[i++];
		curOrderShowDelay = inBuffer[i++] & 0xff;
		adjustInBuffer(strsize);
		readBuffer(inBuffer, strsize);
		String s = Utils.ByteaToString(inBuffer, 0, strsize, charsetName);

		if (tmService.getTaximeterData().getOrderState() == Enums.OrderState.Border)
			// Не показываем заказ, если авто за бордюром
			writeCache(new OutMessage((short) 21, 0));
		else {
			// The old values are copied before parseOrder overwrites currentOrder, so a change can
			// be detected.
			boolean currentOrderReCall = currentOrder != null &&
					currentOrder.id == orderID && tmService.getTaximeterData()
					.getOrderState().isNone();
			if (currentOrderReCall) {
				String sourceAddress;
				String destAddress;
				int sourceTime;
				String counterName;
				String counterTariff;
				String comments;
				String customer;
				String clientPhone;
				sourceAddress = currentOrder.sourceAddress;
				destAddress = currentOrder.destAddress;
				sourceTime = currentOrder.sourceTime;
				counterName = currentOrder.counterName;
				counterTariff = currentOrder.counterTariff;
				comments = currentOrder.comments;
				customer = currentOrder.customer;
				clientPhone = currentOrder.clientPhone;

				parseOrder(s, currentOrder);

				if (!sourceAddress.equals(currentOrder.sourceAddress) ||
						!destAddress.equals(currentOrder.destAddress) ||
						sourceTime != currentOrder.sourceTime ||
						!counterName.equals(currentOrder.counterName) ||
						!counterTariff.equals(currentOrder.counterTariff) ||
						!comments.equals(currentOrder.comments) ||
						!customer.equals(currentOrder.customer) ||
						!clientPhone.equals(currentOrder.clientPhone))
					sendDataHandler(51);
			}
			// Не показываем заказ, если он уже предложен
			if (!currentOrderReCall) {
				if (!OrderStorage.getInstance().orderExists(orderID)) {
					currentOrder = new OrderListItem();
					currentOrder.id = orderID;

					parseOrder(s, currentOrder);

					// Подтверждаем получение заказа
					writeOneByte((byte) 20);
				}
			}
		}
	}

	/**
	 * Reads and discards: route id, point count, then 8 bytes per point.
	 */
	private void recvOrderRoute() throws IOException {
		int i;
		int sz;
		readBuffer(inBuffer, 8);
		i = 0;
		// skip route id
		i += 4;
		sz = Utils.ByteaToInt(inBuffer, i);
		adjustInBuffer(2 * sz * 4);
		readBuffer(inBuffer, 2 * sz * 4);
	}

	/**
	 * Acknowledges with byte 19 before deciding whether to forward the notice.
	 */
	private void recvOrderCancelDisp() throws IOException {
		readBuffer(inBuffer, 4);
		writeOneByte((byte) 19);
		if (!ignoreNextOrderCancelDispMsg)
			sendDataHandler(15);
		else
			ignoreNextOrderCancelDispMsg = false;
	}

	/**
	 * Code 11 carries no body; the waiting callback gets 0 for success.
	 */
	private void recvGetOrder() {
		if (orderGetedHandler != null) {
			orderGetedHandler.sendEmptyMessage(0);
			orderGetedHandler = null;
		}
	}

	/**
	 * The 4-byte body is read and ignored; byte 13 acknowledges it.
	 */
	private void recvOrderAccepted() throws IOException {
		readBuffer(inBuffer, 4);
		sendDataHandler(25);
		writeOneByte((byte) 13);
	}

	/**
	 * 2-byte length and text, then byte 18 acknowledges it.
	 */
	private void recvMessage() throws IOException {
		String message;
		int mesSize;
		Bundle b;

		readBuffer(inBuffer, 2);
		mesSize = Utils.ByteaToShort(inBuffer, 0);
		adjustInBuffer(mesSize);
		readBuffer(inBuffer, mesSize);
		message = Utils.ByteaToString(inBuffer, 0, mesSize, charsetName);
		b = new Bundle();
		b.putString("message", message);
		sendDataHandler(27, b);
		writeOneByte((byte) 18);
	}

	/**
	 * The first 4 bytes are skipped. A version-only answer triggers a full request (uni 52).
	 */
	private void recvExtraNewsList() throws IOException {
		int i, j, count;
		boolean notOnlyVersion;

		// skip the first 4 bytes
		i = 4;
		notOnlyVersion = (inBuffer[i++] == 0x01);

		if (notOnlyVersion) {
			count = Utils.ByteaToInt(inBuffer, i); i += 4;
			ArrayList<NewsItem> newsList = new ArrayList<NewsItem>(count);
			NewsItem nvi;
			int nameLen;
			for (j=0; j<count; ++j) {
				nvi = new NewsItem();
				nvi.id = Utils.ByteaToInt(inBuffer, i); i += 4;
				nvi.version = Utils.ByteaToInt(inBuffer, i); i += 4;
				nameLen = Utils.ByteaToInt(inBuffer, i); i += 4;
				nvi.header = Utils.ByteaToString(inBuffer, i, nameLen, charsetName);
				i += nameLen;
				newsList.add(nvi);
			}
			Bundle b = new Bundle();
			b.putParcelableArrayList("val1", newsList);
			sendDataHandler(29, b);
		}
		else
			getInstance().sendNewsListReq();
	}

	/**
	 * The create date goes into the Bundle, but the handler uses only id, version, change date,
	 * head and body.
	 */
	private void recvExtraNewsItem() {
		int i = 0, id, changeVersion, createDate, changeDate,
				headLen, bodyLen;
		String headStr, bodyStr;

		id = Utils.ByteaToInt(inBuffer, i);
		i += 4;
		changeVersion = Utils.ByteaToInt(inBuffer, i);
		i += 4;
		createDate = Utils.ByteaToInt(inBuffer, i);
		i += 4;
		changeDate = Utils.ByteaToInt(inBuffer, i);
		i += 4;
		headLen = Utils.ByteaToInt(inBuffer, i);
		i += 4;
		headStr = Utils.ByteaToString(inBuffer, i, headLen, charsetName);
		i += headLen;
		bodyLen = Utils.ByteaToInt(inBuffer, i);
		i += 4;
		bodyStr = Utils.ByteaToString(inBuffer, i, bodyLen, charsetName);

		Bundle b = new Bundle();
		b.putInt("id", id);
		b.putInt("version", changeVersion);
		b.putInt("createDate", createDate);
		b.putInt("changeDate", changeDate);
		b.putString("head", headStr);
		b.putString("body", bodyStr);
		sendDataHandler(30, b);
	}

	/**
	 * Count and name length are unsigned bytes, and status is -1 for plan entries. The list is
	 * posted later by recvExtraShiftsPlanExtraInfo.
	 */
	private void recvExtraShiftsPlan() {
		int i, sz, nameLen, shiftsPlanTime;
		Shift shift;

		i = 0;
		shiftsPlanTime = Utils.ByteaToInt(inBuffer, i); i += 4;
		sz = (int) inBuffer[i++] & 0xff;

		shiftsPlanList = new ShiftList(shiftsPlanTime, sz);
		for (int j=0; j<sz; ++j) {
			shift = new Shift();
			shift.shiftID = Utils.ByteaToInt(inBuffer, i); i += 4;
			nameLen = inBuffer[i] & 0xff; ++i;
			shift.name = Utils.ByteaToString(inBuffer, i, nameLen, charsetName);
			i += nameLen;
			shift.startTime = Utils.ByteaToInt(inBuffer, i); i += 4;
			shift.finishTime = Utils.ByteaToInt(inBuffer, i); i += 4;
			shift.cost = Utils.ByteaToFloat(inBuffer, i); i += 4;
			shift.type = inBuffer[i]; ++i;
			shift.status = -1;
			shiftsPlanList.add(shift);
		}
	}

	// ###############################################
	// #####          Дополнительные функции       #####
	// ###############################################

	private void recvExtraShiftsPlanExtraInfo() {
		int offset = 0;
		int shiftCount = inBuffer[offset];
		offset++;
		for (int i = 0; i < shiftCount; i++) {
			int shiftID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			Shift shift = shiftsPlanList.getById(shiftID);
			if (shift != null) {
				shift.smenType = inBuffer[offset];
				offset++;
				shift.smenLength = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
			} else {
				// skip the record of an unknown shift
				offset += 5;
			}
		}

		Bundle b = new Bundle();
		b.putSerializable("val1", shiftsPlanList);
		sendDataHandler(31, b);
	}

	/**
	 * A result byte, then a shift id only when shifts are chosen from a list; otherwise -1.
	 */
	private void recvExtraBuyShift() {
		int offset = 0;
		int result = inBuffer[offset++];
		int shiftId = -1;
		if (ServerSettings.isUseShiftsForSelect()) {
			shiftId = Utils.ByteaToInt(inBuffer, offset);
		}

		Bundle b = new Bundle();
		b.putInt("result", result);
		b.putInt("shiftId", shiftId);
		sendDataHandler(33, b);
	}

	/**
	 * Page 0 starts a new list. With 3 pages, page 0 asks for page 1, page 1 for page 2, and page
	 * 2 stops.
	 */
	private void recvExtraShiftHistory() {
		int offset = 0;
		shiftsHistPage = inBuffer[offset++];
		shiftsHistPageCount = inBuffer[offset++];
		int shiftCount = inBuffer[offset++];

		if (shiftsHistPage == 0 || shiftsHistList == null) {
			shiftsHistList = new ShiftList(shiftCount);
		}

		for (int i = 0; i < shiftCount; i++) {
			Shift shift = new Shift();

			shift.shiftID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			int nameLen = (int) inBuffer[offset++] & 0xFF;
			shift.name = Utils.ByteaToString(inBuffer, offset, nameLen, charsetName);
			offset += nameLen;

			shift.startTime = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			shift.finishTime = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			shift.cost = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;

			shift.status = inBuffer[offset++];

			shiftsHistList.addOrReplace(shift);
		}

		if (shiftsHistPage < shiftsHistPageCount - 1) {
			getInstance().sendShiftHistReq(shiftsHistPage + 1);
		}
	}

	/**
	 * Published only after the last page's extra info, or when there are no pages.
	 */
	private void recvExtraShiftsHistoryExtraInfo() {
		int offset = 0;

		int shiftCount = inBuffer[offset++];
		for (int i = 0; i < shiftCount; i++) {
			int shiftID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			Shift shift = shiftsHistList.getById(shiftID);
			if (shift != null) {
				shift.smenType = inBuffer[offset];
				offset++;
				shift.smenLength = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
			} else {
				// skip the record of an unknown shift
				offset += 5;
			}
		}

		if (shiftsHistPage == shiftsHistPageCount - 1 || shiftsHistPageCount == 0) {
			Bundle b = new Bundle();
			b.putSerializable("val1", shiftsHistList);
			sendDataHandler(32, b);
		}
	}

	private void recvExtraSellShift() {
		Bundle b = new Bundle();
		b.putInt("result", inBuffer[0]);
		sendDataHandler(34, b);
	}

	private void recvUseShifts() {
		Bundle b = new Bundle();
		b.putBoolean("val1", inBuffer[0] == 1);
		sendDataHandler(35, b);
	}

	private void recvAllowCancelPriorOrder() {
		Bundle b = new Bundle();
		b.putBoolean("allow", inBuffer[0] == 1);
		sendDataHandler(36, b);
	}

	/**
	 * The callback is kept, so every such notice reaches it.
	 */
	private void recvPriorOrderCancelDrv() {
		if (priorOrderCancelDrvHandler != null) {
			priorOrderCancelDrvHandler.sendEmptyMessage(0);
		}
	}

	private void recvOrderAnotherDriver() throws IOException {
		readBuffer(inBuffer, 4);

		if (!ignoreNextOrderAnotherDriverMsg) {
			sendDataHandler(13);
		} else {
			ignoreNextOrderAnotherDriverMsg = false;
		}
	}

	private void recvAllowOrdersHistory() {
		Bundle b = new Bundle();
		b.putBoolean("allow", inBuffer[0] == 1);
		sendDataHandler(37, b);
	}

	/**
	 * Rows with one-byte string lengths and fixed fields. The total sums only rows with system
	 * state 2. The list is kept for recvOrdersHistory2, which posts it.
	 */
	private void recvOrdersHistory() {
		int offset = 0;
		int unixTime;
		float totalAmount = 0.0f;

		unixTime = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;

		int ordersHistoryCount = (int) inBuffer[offset] & 0xFF;
		offset++;

		ArrayList<OrderListItem> ordersHistoryList = new ArrayList<OrderListItem>(ordersHistoryCount);

		for (int i = 0; i < ordersHistoryCount; i++) {
			OrderListItem oli = new OrderListItem();
			oli.id = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			oli.systemState = inBuffer[offset];
			offset++;
			int sourceLen = (int) inBuffer[offset] & 0xFF;
			offset++;
			oli.sourceAddress = Utils.ByteaToString(inBuffer, offset, sourceLen, charsetName);
			offset += sourceLen;
			int destLen = (int) inBuffer[offset] & 0xFF;
			offset++;
			oli.destAddress = Utils.ByteaToString(inBuffer, offset, destLen, charsetName);
			offset += destLen;

			oli.sourceTime = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			oli.finishTime = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			int customerLen = (int) inBuffer[offset] & 0xFF;
			offset++;
			oli.customer = Utils.ByteaToString(inBuffer, offset, customerLen, charsetName);
			offset += customerLen;
			int counterNameLen = (int) inBuffer[offset] & 0xFF;
			offset++;
			oli.counterName = Utils.ByteaToString(inBuffer, offset, counterNameLen, charsetName);
			offset += counterNameLen;
			int clientPhoneLen = (int) inBuffer[offset] & 0xFF;
			offset++;
			oli.clientPhone = Utils.ByteaToString(inBuffer, offset, clientPhoneLen, charsetName);
			offset += clientPhoneLen;
			int tariffLen = (int) inBuffer[offset] & 0xFF;
			offset++;
			oli.counterTariff = Utils.ByteaToString(inBuffer, offset, tariffLen, charsetName);
			offset += tariffLen;
			oli.tariffID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			oli.clientTariff = (inBuffer[offset] == 1);
			offset++;

			// skipped byte
			offset++;

			int orderParamNameLen = (int) inBuffer[offset] & 0xFF;
			offset++;
			oli.orderParamName = Utils.ByteaToString(inBuffer, offset, orderParamNameLen, charsetName);
			offset += orderParamNameLen;

			oli.amount = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;

			oli.isBorderOrder = inBuffer[offset] == 1;
			offset++;
			oli.isPrizeOrder = inBuffer[offset] == 1;
			offset++;

			oli.isPrior = inBuffer[offset] == 1;
			offset++;

			oli.isPersonalOrder = inBuffer[offset] == 1;
			offset++;

			int commentsLen = (int) inBuffer[offset] & 0xFF;
			offset++;
			String comment = Utils.ByteaToString(inBuffer, offset, commentsLen, charsetName);
			offset += commentsLen;
			oli.comments = comment;

			ordersHistoryList.add(oli);
			if (oli.systemState == 2) {
				totalAmount += oli.amount;
			}
		}

		this.ordersHistoryList = new OrdersHistoryList(ordersHistoryList, unixTime, totalAmount);
	}

	/**
	 * Adds the client type and cashless flag (a zero byte means allowed) per order, then posts the
	 * list.
	 */
	private void recvOrdersHistory2() {
		int offset = 0;
		int orderID;
		byte clientType;
		boolean allowCashlessPayment;

		int ordersCount = inBuffer[offset++];
		for (int i = 0; i < ordersCount; i++) {
			orderID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			clientType = inBuffer[offset++];
			allowCashlessPayment = inBuffer[offset++] == 0;
			ordersHistoryList.setClientTypeAndCashless(orderID, clientType, allowCashlessPayment);
		}

		Bundle b = new Bundle();
		b.putSerializable("val1", ordersHistoryList);
		sendDataHandler(38, b);
	}

	/**
	 * Adds the balance change and payment sums to the kept list; nothing is posted.
	 */
	private void recvOrdersHistory3() {
		int offset = 0;
		int orderID;
		float balanceChangeSum, sumCash, sumCashless, sumBonus, sumBankCard;

		int ordersCount = inBuffer[offset++];
		for (int i = 0; i < ordersCount; i++) {
			orderID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			balanceChangeSum = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;
			sumCash = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;
			sumCashless = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;
			sumBonus = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;
			sumBankCard = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;

			ordersHistoryList.setBalanceChangeAndPaymentSum(orderID, balanceChangeSum, sumCash, sumCashless,
					sumBonus, sumBankCard);
		}
	}

	/**
	 * Reads and discards: 4 skipped bytes, point count, then 8 bytes per point. Counts above
	 * Integer.MAX_VALUE / 8 are rejected because count times 8 would overflow.
	 */
	private void recvOldCityRanges() throws IOException {
		int offset = 0;
		int pointsCount;
		int fullInfoSize;

		readBuffer(inBuffer, 8);

		offset += 4;
		pointsCount = Utils.ByteaToInt(inBuffer, offset);
		if (pointsCount < 0 || pointsCount > Integer.MAX_VALUE / (4 * 2)) {
			throw new IOException("Invalid city ranges points count: " + pointsCount);
		}

		fullInfoSize = pointsCount * 4 * 2;
		adjustInBuffer(fullInfoSize);
		readBuffer(inBuffer, fullInfoSize);
	}

	/**
	 * Cities with fewer than three points are left out of the list.
	 */
	private void recvAllCitiesInfo() {
		int offset = 0;
		int version = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		int citiesCount = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		citiesList = new ArrayList<City>();
		for (int i = 0; i < citiesCount; i++) {
			City city = new City();
			city.id = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			int cityNameLen = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			city.name = Utils.ByteaToString(inBuffer, offset, cityNameLen, charsetName);
			offset += cityNameLen;
			int cityRangesCount = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			for (int j = 0; j < cityRangesCount; j++) {
				TMDriverClasses.MapPoint m = new TMDriverClasses.MapPoint();
				m.lat = Utils.ByteaToFloat(inBuffer, offset);
				offset += 4;
				m.lon = Utils.ByteaToFloat(inBuffer, offset);
				offset += 4;
				city.points.add(m);
			}
			if (cityRangesCount > 2) {
				citiesList.add(city);
			}
		}
		Bundle b = new Bundle();
		b.putInt("version", version);
		sendDataHandler(39, b);

	}

	/**
	 * Reads and discards: count and 4 more bytes, 47 bytes per tariff, then a length-prefixed
	 * block per tariff. Negative sizes end the connection.
	 */
	private void recvOrderTariffs() throws IOException {
		int fullInfoSize;

		readBuffer(inBuffer, 8);

		int tariffCount = Utils.ByteaToInt(inBuffer, 0);
		if (tariffCount < 0 || tariffCount > Integer.MAX_VALUE / (15 + 32)) {
			throw new IOException("Invalid tariff count: " + tariffCount);
		}

		fullInfoSize = tariffCount * (15 + 32);
		adjustInBuffer(fullInfoSize);
		readBuffer(inBuffer, fullInfoSize);

		for (int i = 0; i < tariffCount; i++) {
			readBuffer(inBuffer, 4);
			fullInfoSize = Utils.ByteaToInt(inBuffer, 0);
			if (fullInfoSize < 0) {
				throw new IOException("Invalid tariff info size: " + fullInfoSize);
			}
			adjustInBuffer(fullInfoSize);
			readBuffer(inBuffer, fullInfoSize);
		}

	}

	/**
	 * Record: id, personal flag, tariff id, one skipped byte.
	 */
	private void recvOrderExtraInfoList1() {
		Logger.debug("recvOrderExtraInfoList1");

		int offset = 0;
		int count = Utils.ByteaToShort(inBuffer, offset);
		offset += 2;
		for (int i = 0; i < count; i++) {
			int orderID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			boolean personalOrder = false;
			if (inBuffer[offset++] == 1) {
				personalOrder = true;
			}

			int orderTariffID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			// skipped byte
			offset++;

			if (meetOrderExtraInfoFor == Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
				OrderListItem oi = parkingOrders.getByID(orderID);
				if (oi != null) {
					oi.isPersonalOrder = personalOrder;
					oi.tariffID = orderTariffID;
				}
			} else {
				if (currentOrder != null) {
					if (currentOrder.id == orderID) {
						currentOrder.isPersonalOrder = personalOrder;
						currentOrder.tariffID = orderTariffID;
					}
				}
			}

		}

	}

	/**
	 * Record: id, client-tariff flag, prize flag.
	 */
	private void recvOrderExtraInfoList2() {
		Logger.debug("recvOrderExtraInfoList2");

		int offset = 0;
		int count = Utils.ByteaToShort(inBuffer, offset);
		offset += 2;
		for (int i = 0; i < count; i++) {
			int orderID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			boolean clientTariff = false;
			if (inBuffer[offset++] == 1) {
				clientTariff = true;
			}
			boolean isPrizeOrder = inBuffer[offset++] == 1;

			if (meetOrderExtraInfoFor == Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
				OrderListItem oi = parkingOrders.getByID(orderID);
				if (oi != null) {
					oi.clientTariff = clientTariff;
					oi.isPrizeOrder = isPrizeOrder;
				}
			} else {
				if (currentOrder != null) {
					if (currentOrder.id == orderID) {
						currentOrder.clientTariff = clientTariff;
						currentOrder.isPrizeOrder = isPrizeOrder;
					}
				}
			}
		}
	}

	/**
	 * Record: id, zones sum.
	 */
	private void recvOrderExtraInfoList3() {
		Logger.debug("recvOrderExtraInfoList3");

		int offset = 0;
		int count = Utils.ByteaToShort(inBuffer, offset);
		offset += 2;
		for (int i = 0; i < count; i++) {
			int orderID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			float taximeterZonesSum = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;

			if (meetOrderExtraInfoFor == Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
				OrderListItem oi = parkingOrders.getByID(orderID);
				if (oi != null) {
					oi.taximeterZonesSum = taximeterZonesSum;
				}
			} else {
				if (currentOrder != null) {
					if (currentOrder.id == orderID) {
						currentOrder.taximeterZonesSum = taximeterZonesSum;
					}
				}
			}
		}
	}

	/**
	 * Record: id, prior flag and two discounts; matching orders recompute their prior time. This
	 * list also closes the set: it posts the result for whichever target the extra info is for.
	 */
	private void recvOrderExtraInfoList4() {
		Logger.debug("recvOrderExtraInfoList4");

		int offset = 0;
		int count = Utils.ByteaToShort(inBuffer, offset);
		offset += 2;
		for (int i = 0; i < count; i++) {
			int orderID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			boolean isPrior = inBuffer[offset++] == 1;

			float totalAbsDisc = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;

			float totalRelDisc = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;

			if (meetOrderExtraInfoFor == Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
				OrderListItem oi = parkingOrders.getByID(orderID);
				if (oi != null) {
					oi.isPrior = isPrior;
					oi.totalAbsDisc = totalAbsDisc;
					oi.totalRelDisc = totalRelDisc;
					oi.configurePreTime();
				}
			} else {
				if (currentOrder != null) {
					if (currentOrder.id == orderID) {
						currentOrder.isPrior = isPrior;
						currentOrder.totalAbsDisc = totalAbsDisc;
						currentOrder.totalRelDisc = totalRelDisc;
						currentOrder.configurePreTime();
					}
				}
			}
		}

		Bundle b = new Bundle();

		switch (meetOrderExtraInfoFor) {

		// Status -1 hides the offer when it is the current order in a state other than Confirmed
		// or None, during a border trip, or when the current order is already stored locally.
		// Otherwise the saved status goes out with the delay.
		case INCOMING_ORDER:
			if (currentOrder != null && Orders.getCurrentOrder() != null
					&& currentOrder.id == Orders.getCurrentOrder().id
					&& tmService.getTaximeterData().getOrderState() != Enums.OrderState.Confirmed
					&& tmService.getTaximeterData().getOrderState() != Enums.OrderState.None
					|| tmService.getTaximeterData().getOrderState() == Enums.OrderState.Border
					|| Orders.getCurrentOrder() != null
					&& OrderStorage.getInstance().orderExists(Orders.getCurrentOrder().id)) {
				b.putByte("status", (byte) -1);
			} else {
				b.putByte("status", curOrderState);
			}

			b.putInt("timeout", curOrderShowDelay);
			sendDataHandler(14, b);
			break;
		case CHANGED_ORDER:
			sendDataHandler(51);
			break;

		case PARKING_ORDERS:
			b.putSerializable("orders", parkingOrders);
			sendDataHandler(8, b);
			break;
		}
	}

	/**
	 * Record: id, length-prefixed param name, sum and percent.
	 */
	private void recvOrderExtraInfoList5() {
		Logger.debug("recvOrderExtraInfoList5");

		int offset = 0;
		int count = Utils.ByteaToShort(inBuffer, offset);
		offset += 2;

		for (int i = 0; i < count; i++) {
			int orderID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			int orderParamNameLen = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			String orderParamNameStr = Utils.ByteaToString(inBuffer, offset, orderParamNameLen, charsetName);
			offset += orderParamNameLen;

			float orderParamSum = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;

			float orderParamPercent = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;
			if (meetOrderExtraInfoFor == Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
				OrderListItem oi = parkingOrders.getByID(orderID);
				if (oi != null) {
					oi.orderParamName = orderParamNameStr;
					oi.orderParamSum = orderParamSum;
					oi.orderParamPercent = orderParamPercent;
				}
			} else {
				if (currentOrder != null) {
					if (currentOrder.id == orderID) {
						currentOrder.orderParamName = orderParamNameStr;
						currentOrder.orderParamSum = orderParamSum;
						currentOrder.orderParamPercent = orderParamPercent;
					}
				}
			}
		}
	}

    /**
     * Record: id, back-way flag.
     */
    private void recvOrderExtraInfoList6() {
        Logger.debug("recvOrderExtraInfoList6");

        int index = 0;
        int count = Utils.ByteaToShort(inBuffer, index);
        index += 2;

        for (int i = 0; i < count; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            boolean backWay = inBuffer[index] == 1;
            index++;
            if (meetOrderExtraInfoFor ==
                    Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null)
                    oi.backWay = backWay;
            } else {
                if (currentOrder != null) {
                    if (currentOrder.id == orderID)
                        currentOrder.backWay = backWay;
                }
            }
        }
    }

    /**
     * Record: id, then source and destination descriptions, each length-prefixed.
     */
    private void recvOrderExtraInfoList7() {
        Logger.debug("recvOrderExtraInfoList7");

        int index = 0;
        int count = Utils.ByteaToShort(inBuffer, index);
        index += 2;

        for (int i = 0; i < count; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            int sourcePointDescriptionLen;
            sourcePointDescriptionLen = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            String sourcePointDescription = Utils.ByteaToString(inBuffer, index, sourcePointDescriptionLen, charsetName);
            index += sourcePointDescriptionLen;

            int destPointDescriptionLen;
            destPointDescriptionLen = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            String destPointDescription = Utils.ByteaToString(inBuffer, index, destPointDescriptionLen, charsetName);
            index += destPointDescriptionLen;

            if (meetOrderExtraInfoFor ==
                    Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                OrderListItem oi = parkingOrders.getByID(orderID);

                if (oi != null) {
                    oi.sourcePointDescription = sourcePointDescription;
                    oi.destPointDescription = destPointDescription;
                }
            } else {
                if (currentOrder != null) {
                    if (currentOrder.id == orderID) {
                        currentOrder.sourcePointDescription = sourcePointDescription;
                        currentOrder.destPointDescription = destPointDescription;
                    }
                }
            }
        }
    }

    /**
     * Record: id, out-of-city value.
     */
    private void recvOrderExtraInfoList8() {
        Logger.debug("recvOrderExtraInfoList8");

        int index = 0;
        int count = Utils.ByteaToShort(inBuffer, index);
        index += 2;

        for (int i = 0; i < count; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            float sourceOutOfCity;
            sourceOutOfCity = Utils.ByteaToFloat(inBuffer, index);
            index += 4;

            if (meetOrderExtraInfoFor ==
                    Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                OrderListItem oi = parkingOrders.getByID(orderID);

                if (oi != null)
                    oi.sourceOutOfCity = sourceOutOfCity;
            } else {
                if (currentOrder != null) {
                    if (currentOrder.id == orderID)
                        currentOrder.sourceOutOfCity = sourceOutOfCity;
                }
            }
        }
    }

    /**
     * Record: id, client type byte, cash byte.
     */
    private void recvOrderExtraInfoList9() {
        Logger.debug("recvOrderExtraInfoList9");

        int index = 0;
        int count = Utils.ByteaToShort(inBuffer, index);
        index += 2;


        for (int i = 0; i < count; i++) {

            // id заказа
            int orderID = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            // Тип клиента
            byte clientType = inBuffer[index];
            index++;

            // безналичный / наличный
            boolean cashless = inBuffer[index] == 0;
            index++;

            if (meetOrderExtraInfoFor ==
                    Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                OrderListItem oi = parkingOrders.getByID(orderID);

                if (oi != null) {
                    oi.clientType = clientType;
                    oi.cashless = cashless;
                }
            } else {
                if (currentOrder != null) {
                    if (currentOrder.id == orderID) {
                        currentOrder.clientType = clientType;
                        currentOrder.cashless = cashless;
                    }
                }
            }
        }
    }

    /**
     * Record: id, country and hourly flags, distance.
     */
    private void recvOrderExtraInfoList10() {
        Logger.debug("recvOrderExtraInfoList10");

        int index = 0;

        int count = Utils.ByteaToShort(inBuffer, index);
        index += 2;

        for (int i = 0; i < count; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            boolean isCountry = inBuffer[index++] == 1;
            boolean isHourly = inBuffer[index++] == 1;
            float distFromCrew = Utils.ByteaToFloat(inBuffer, index);
            index += 4;

            // the distance from the crew is stored only for parking orders
            if (meetOrderExtraInfoFor !=
                    Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null) {
                    if (currentOrder.id == orderID) {
                        currentOrder.isCountry = isCountry;
                        currentOrder.isHourly = isHourly;
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);

                if (oi != null) {
                    oi.isCountry = isCountry;
                    oi.isHourly = isHourly;
                    oi.distFromCrew = distFromCrew;
                }
            }

        }

    }

    /**
     * Record: id, virtual flag, creator market id, name and type, creator taxi id and name.
     */
    private void recvOrderExtraInfoList11() {

        Logger.debug("recvOrderExtraInfoList11");

        int index = 0;

        int count = Utils.ByteaToShort(inBuffer, index);
        index += 2;

        for (int i = 0; i < count; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            boolean virtualMarketOrder = inBuffer[index] == 1;
            index += 1;

            int creatorTaxiMarketId;
            creatorTaxiMarketId = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            int creatorTaxiMarketNameLen;
            creatorTaxiMarketNameLen = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            String creatorTaxiMarketName;
            creatorTaxiMarketName = Utils.ByteaToString(inBuffer, index, creatorTaxiMarketNameLen, charsetName);
            index += creatorTaxiMarketNameLen;

            int creatorTaxiMarketType;
            creatorTaxiMarketType = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            int creatorTaxiId;
            creatorTaxiId = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            int creatorTaxiNameLen;
            creatorTaxiNameLen = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            String creatorTaxiName;
            creatorTaxiName = Utils.ByteaToString(inBuffer, index, creatorTaxiNameLen, charsetName);
            index += creatorTaxiNameLen;


            if (meetOrderExtraInfoFor !=
                    Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null) {
                    if (currentOrder.id == orderID) {
                        if (currentOrder.virtualMarketOrder != virtualMarketOrder ||
                                currentOrder.creatorTaxiMarketId != creatorTaxiMarketId ||
                                !currentOrder.creatorTaxiMarketName.equals(creatorTaxiMarketName) ||
                                currentOrder.creatorTaxiMarketType != creatorTaxiMarketType ||
                                currentOrder.creatorTaxiId != creatorTaxiId ||
                                !currentOrder.creatorTaxiName.equals(creatorTaxiName)) {

                            currentOrder.virtualMarketOrder = virtualMarketOrder;
                            currentOrder.creatorTaxiMarketId = creatorTaxiMarketId;
                            currentOrder.creatorTaxiMarketName = creatorTaxiMarketName;
                            currentOrder.creatorTaxiMarketType = creatorTaxiMarketType;
                            currentOrder.creatorTaxiId = creatorTaxiId;
                            currentOrder.creatorTaxiName = creatorTaxiName;
                        }
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);

                if (oi != null) {
                    oi.virtualMarketOrder = virtualMarketOrder;
                    oi.creatorTaxiMarketId = creatorTaxiMarketId;
                    oi.creatorTaxiMarketName = creatorTaxiMarketName;
                    oi.creatorTaxiMarketType = creatorTaxiMarketType;
                    oi.creatorTaxiId = creatorTaxiId;
                    oi.creatorTaxiName = creatorTaxiName;
                }
            }
        }

    }

    /**
     * Record: id, market order id, fixed sum, tariff id and tariff params.
     */
    private void recvOrderExtraInfoList12() {
        Logger.debug("recvOrderExtraInfoList12");

        int index = 0;

        int count = Utils.ByteaToShort(inBuffer, index);
        index += 2;

        for (int i = 0; i < count; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            int marketOrderIdLen;
            marketOrderIdLen = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            String marketOrderId = Utils.ByteaToString(inBuffer, index, marketOrderIdLen, charsetName);
            index += marketOrderIdLen;

            float marketFixedSum;
            marketFixedSum = Utils.ByteaToFloat(inBuffer, index);
            index += 4;

            int marketTariffId;
            marketTariffId = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            int marketTariffParamsLen;
            marketTariffParamsLen = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            String marketTariffParams = Utils.ByteaToString(inBuffer, index, marketTariffParamsLen, charsetName);
            index += marketTariffParamsLen;


            if (meetOrderExtraInfoFor !=
                    Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null) {
                    if (currentOrder.id == orderID) {
                        if (!currentOrder.marketOrderId.equals(marketOrderId) ||
                                currentOrder.marketFixedSum != marketFixedSum ||
                                currentOrder.marketTariffId != marketTariffId ||
                                !currentOrder.marketTariffParams.equals(marketTariffParams)) {

                            currentOrder.marketOrderId = marketOrderId;
                            currentOrder.marketFixedSum = marketFixedSum;
                            currentOrder.marketTariffId = marketTariffId;
                            currentOrder.marketTariffParams = marketTariffParams;
                        }
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);

                if (oi != null) {
                    oi.marketOrderId = marketOrderId;
                    oi.marketFixedSum = marketFixedSum;
                    oi.marketTariffId = marketTariffId;
                    oi.marketTariffParams = marketTariffParams;
                }
            }
        }

    }

    /**
     * Record: id, client id, client name and number, passenger, uds id and name, card name, then
     * lists of order params, stops and coordinates. A list count that cannot fit in the buffer
     * stops the whole message and leaves later records unread.
     */
    private void recvOrderExtraInfoList13() {
        Logger.debug("recvOrderExtraInfoList13");

        int index = 0;

        int count = Utils.ByteaToShort(inBuffer, index);
        index += 2;

        for (int i = 0; i < count; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            int clientId;
            clientId = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            int len;
            len = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            String clientName = Utils.ByteaToString(inBuffer, index, len, charsetName);
            index += len;

            len = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            String clientNumber = Utils.ByteaToString(inBuffer, index, len, charsetName);
            index += len;

            len = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            String passenger = Utils.ByteaToString(inBuffer, index, len, charsetName);
            index += len;

            int udsId;
            udsId = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            len = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            String udsName = Utils.ByteaToString(inBuffer, index, len, charsetName);
            index += len;

            len = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            String discountCardName = Utils.ByteaToString(inBuffer, index, len, charsetName);
            index += len;

            int cnt = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            if (!hasItems(index, cnt, 4))
                return;
            int[] orderParams = new int[cnt];

            for (int j = 0; j < cnt; j++) {
                orderParams[j] = Utils.ByteaToInt(inBuffer, index);
                index += 4;
            }

            cnt = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            if (!hasItems(index, cnt, 4))
                return;
            String[] stops = new String[cnt];

            for (int j = 0; j < cnt; j++) {
                len = Utils.ByteaToInt(inBuffer, index);
                index += 4;
                stops[j] = Utils.ByteaToString(inBuffer, index, len, charsetName);
                index += len;
            }

            cnt = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            if (!hasItems(index, cnt, 8))
                return;
            TMDriverClasses.MapPoint[] coords = new TMDriverClasses.MapPoint[cnt];

            for (int j = 0; j < cnt; j++) {
                TMDriverClasses.MapPoint mp = new TMDriverClasses.MapPoint();
                mp.lat = Utils.ByteaToFloat(inBuffer, index);
                index += 4;
                mp.lon = Utils.ByteaToFloat(inBuffer, index);
                index += 4;
                coords[j] = mp;
           }


            if (meetOrderExtraInfoFor !=
                    Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null) {
                    if (currentOrder.id == orderID) {

                        boolean orderParamsChanged;

                        // Arrays are compared element by element. Any change there or in the
                        // client fields replaces all of them and rebuilds the route when a source
                        // address exists.
                        if (currentOrder.attributes.length != orderParams.length) orderParamsChanged = true;
                        else orderParamsChanged = false;

                        if (!orderParamsChanged) {
                            for (int j = 0; j < orderParams.length; j++) {
                                if (currentOrder.attributes[j] != orderParams[j]) {
                                    orderParamsChanged = true;
                                    break;
                                }
                            }
                        }


                        boolean stopsChanged;

                        if (currentOrder.stops.length != stops.length) stopsChanged = true;
                        else stopsChanged = false;

                        if (!stopsChanged) {
                            for (int j = 0; j < stops.length; j++) {
                                if (!currentOrder.stops[j].equals(stops[j])) {
                                    stopsChanged = true;
                                    break;
                                }
                            }
                        }


                        boolean coordsChanged;

                        if (currentOrder.coords.length != coords.length) coordsChanged = true;
                        else coordsChanged = false;

                        if (!coordsChanged) {
                            for (int j = 0; j < coords.length; j++) {
                                if (currentOrder.coords[j].lat != coords[j].lat ||
                                        currentOrder.coords[j].lon != coords[j].lon) {
                                    coordsChanged = true;
                                    break;
                                }
                            }
                        }


                        if (currentOrder.clientId != clientId ||
                                currentOrder.clientName.equals(clientName) == false ||
                                currentOrder.clientNumber.equals(clientNumber) == false ||
                                currentOrder.passenger.equals(passenger) == false ||
                                currentOrder.udsId != udsId ||
                                currentOrder.udsName.equals(udsName) == false ||
                                currentOrder.discountCardName.equals(discountCardName) == false ||
                                orderParamsChanged ||
                                stopsChanged ||
                                coordsChanged) {

                            currentOrder.clientId = clientId;
                            currentOrder.clientName = clientName;
                            currentOrder.clientNumber = clientNumber;
                            currentOrder.passenger = passenger;
                            currentOrder.udsId = udsId;
                            currentOrder.udsName = udsName;
                            currentOrder.discountCardName = discountCardName;
                            currentOrder.attributes = orderParams;
                            currentOrder.coords = coords;
                            currentOrder.stops = stops;

                            if (currentOrder.sourceAddress != null)
                                currentOrder.configureRoute();
                        }
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);

                if (oi != null) {
                    oi.clientId = clientId;
                    oi.clientName = clientName;
                    oi.clientNumber = clientNumber;
                    oi.passenger = passenger;
                    oi.udsId = udsId;
                    oi.udsName = udsName;
                    oi.discountCardName = discountCardName;
                    oi.attributes = orderParams;
                    oi.coords = coords;
                    oi.stops = stops;

                    if (oi.sourceAddress != null)
                        oi.configureRoute();
                }
            }

        }

    }

    /**
     * True when count items of itemSize fit between index and the end of inBuffer. With 8192
     * bytes, index 8000 and size 4, at most 48 fit.
     */
    private boolean hasItems(int index, int count, int itemSize) {
        return count >= 0 && index >= 0 && index <= inBuffer.length
                && count <= (inBuffer.length - index) / itemSize;
    }

    /**
     * Record: id, market discount sum and percent.
     */
    private void recvOrderExtraInfoList14() {

        Logger.debug("recvOrderExtraInfoList14");

        int index = 0;

        int count = Utils.ByteaToShort(inBuffer, index);
        index += 2;

        for (int i = 0; i < count; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            float marketDiscountSum;
            marketDiscountSum = Utils.ByteaToFloat(inBuffer, index);
            index += 4;

            float marketDiscountPercent;
            marketDiscountPercent = Utils.ByteaToFloat(inBuffer, index);
            index += 4;


            if (meetOrderExtraInfoFor !=
                    Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null) {
                    if (currentOrder.id == orderID) {
                        if (currentOrder.marketDiscountSum != marketDiscountSum ||
                                currentOrder.marketDiscountPercent != marketDiscountPercent) {

                            currentOrder.marketDiscountSum = marketDiscountSum;
                            currentOrder.marketDiscountPercent = marketDiscountPercent;
                        }
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);

                if (oi != null) {
                    oi.marketDiscountSum = marketDiscountSum;
                    oi.marketDiscountPercent = marketDiscountPercent;
                }
            }
        }

    }

    /**
     * Record: id, bonus flag, four sums, client bonus flag, bonus balance, balance, minimum
     * balance, minimum-balance flag.
     */
    private void recvOrderExtraInfoList15() {
        Logger.debug("recvOrderExtraInfoList15");
        int pos = 0;
        int cnt = Utils.ByteaToShort(inBuffer, pos);
        pos += 2;

        for(int i = 0; i < cnt; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            boolean canUseBonus = inBuffer[pos] == 1;
            pos++;
            float bankCardSum = Utils.ByteaToFloat(inBuffer, pos);
            pos += 4;
            float cashSum = Utils.ByteaToFloat(inBuffer, pos);
            pos += 4;
            float cashlessSum = Utils.ByteaToFloat(inBuffer, pos);
            pos += 4;
            float bonusSum = Utils.ByteaToFloat(inBuffer, pos);
            pos += 4;
            boolean clientUseBonus = inBuffer[pos++] == 1;
            float clientBonusBalance = Utils.ByteaToFloat(inBuffer, pos);
            pos += 4;
            float clientBalance = Utils.ByteaToFloat(inBuffer, pos);
            pos += 4;
            float clientMinBalance = Utils.ByteaToFloat(inBuffer, pos);
            pos += 4;
            boolean clientUseMinBalance = inBuffer[pos++] == 1;

            if (meetOrderExtraInfoFor != MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == orderID) {
                    if (currentOrder.canUseBonus != canUseBonus || currentOrder.bankCardSum != bankCardSum || currentOrder.cashSum != cashSum || currentOrder.cashlessSum != cashlessSum || currentOrder.bonusSum != bonusSum || currentOrder.clientUseBonus != clientUseBonus || currentOrder.clientBonusBalance != clientBonusBalance || currentOrder.clientBalance != clientBalance || currentOrder.clientMinBalance != clientMinBalance || currentOrder.clientUseMinBalance != clientUseMinBalance) {
                        currentOrder.canUseBonus = canUseBonus;
                        currentOrder.cashSum = cashSum;
                        currentOrder.bankCardSum = bankCardSum;
                        currentOrder.cashlessSum = cashlessSum;
                        currentOrder.bonusSum = bonusSum;
                        currentOrder.clientUseBonus = clientUseBonus;
                        currentOrder.clientBonusBalance = clientBonusBalance;
                        currentOrder.clientBalance = clientBalance;
                        currentOrder.clientMinBalance = clientMinBalance;
                        currentOrder.clientUseMinBalance = clientUseMinBalance;
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null) {
                    oi.canUseBonus = canUseBonus;
                    oi.cashSum = cashSum;
                    oi.bankCardSum = bankCardSum;
                    oi.cashlessSum = cashlessSum;
                    oi.bonusSum = bonusSum;
                    oi.clientUseBonus = clientUseBonus;
                    oi.clientBonusBalance = clientBonusBalance;
                    oi.clientBalance = clientBalance;
                    oi.clientMinBalance = clientMinBalance;
                    oi.clientUseMinBalance = clientUseMinBalance;
                }
            }
        }
    }

    /**
     * Record: id, group id, group name, creation way.
     */
    private void recvOrderExtraInfoList16() {
        Logger.debug("recvOrderExtraInfoList16");

        int pos = 0;
        int cnt = Utils.ByteaToShort(inBuffer, pos);
        pos += 2;

        for (int i = 0; i < cnt; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            int clientGroupId  = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            int strLen = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            String clientGroupName = Utils.ByteaToString(inBuffer, pos, strLen, charsetName);
            pos += strLen;
            int creationWayInt = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;

            OrderCreationWayEnum creationWay = OrderCreationWayEnum.parseOf(creationWayInt);
            if (meetOrderExtraInfoFor != MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == orderID) {
                    if (currentOrder.clientGroupId != clientGroupId || !currentOrder.clientGroupName.equals(clientGroupName) || currentOrder.creationWay != creationWay) {
                        currentOrder.clientGroupId = clientGroupId;
                        currentOrder.clientGroupName = clientGroupName;
                        currentOrder.creationWay = creationWay;
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null) {
                    oi.clientGroupId = clientGroupId;
                    oi.clientGroupName = clientGroupName;
                    oi.creationWay = creationWay;
                }
            }
        }
    }

    /**
     * Record: id, zones, stop zones list, discount id and name. A stop count that cannot fit stops
     * the message.
     */
    private void recvOrderExtraInfoList17() {
        Logger.debug("recvOrderExtraInfoList17");

        int pos = 0;
        int cnt = Utils.ByteaToShort(inBuffer, pos);
        pos += 2;

        for (int i = 0; i < cnt; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            int sourceZoneId = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            int destZoneId = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            int stopZonesCount = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            if (stopZonesCount < 0 || stopZonesCount > (inBuffer.length - pos) / 4) {
                Logger.debug("recvOrderExtraInfoList17: invalid stop zones count " + stopZonesCount);
                return;
            }
            int[] stopZones = new int[stopZonesCount];
            for (int j = 0; j < stopZonesCount; j++) {
                stopZones[j] = Utils.ByteaToInt(inBuffer, pos);
                pos += 4;
            }
            int discountId = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            int len = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            String discountName = Utils.ByteaToString(inBuffer, pos, len, charsetName);
            pos += len;

            if (meetOrderExtraInfoFor != MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == orderID) {
                    if (currentOrder.sourceZoneId != sourceZoneId || currentOrder.destZoneId != destZoneId
                            || currentOrder.discountId != discountId || !currentOrder.discountName.equals(discountName)
                            || !Arrays.equals(currentOrder.stopZones, stopZones)) {
                        currentOrder.sourceZoneId = sourceZoneId;
                        currentOrder.destZoneId = destZoneId;
                        currentOrder.stopZones = stopZones;
                        currentOrder.discountId = discountId;
                        currentOrder.discountName = discountName;
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null) {
                    oi.sourceZoneId = sourceZoneId;
                    oi.destZoneId = destZoneId;
                    oi.stopZones = stopZones;
                    oi.discountId = discountId;
                    oi.discountName = discountName;
                }
            }
        }
    }

    /**
     * Record: id, a flag byte and four more bytes that are skipped.
     */
    private void recvOrderExtraInfoList18() {
        Logger.debug("recvOrderExtraInfoList18");
        int pos = 0;
        int cnt = Utils.ByteaToShort(inBuffer, pos);
        pos += 2;

        for (int i = 0; i < cnt; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            boolean yandexCreditCardPayment = inBuffer[pos++] == 1;;
            pos += 4;

            if (meetOrderExtraInfoFor != MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == orderID) {
                    if (currentOrder.yandexCreditCardPayment != yandexCreditCardPayment) {
                        currentOrder.yandexCreditCardPayment = yandexCreditCardPayment;
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null) {
                    oi.yandexCreditCardPayment = yandexCreditCardPayment;
                }
            }
        }
    }

    /**
     * Record: id, flag.
     */
    private void recvOrderExtraInfoList19() {
        Logger.debug("recvOrderExtraInfoList19");
        int pos = 0;
        int cnt = Utils.ByteaToShort(inBuffer, pos);
        pos += 2;

        for (int i = 0; i < cnt; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            boolean isDistanceFromReleaseCoord = inBuffer[pos++] == 1;

            if (meetOrderExtraInfoFor != MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == orderID) {
                    if (currentOrder.isDistanceFromReleaseCoord != isDistanceFromReleaseCoord) {
                        currentOrder.isDistanceFromReleaseCoord = isDistanceFromReleaseCoord;
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null) {
                    oi.isDistanceFromReleaseCoord = isDistanceFromReleaseCoord;
                }
            }
        }
    }

    /**
     * Record: id, GPRS state, and the state time turned into milliseconds.
     */
    private void recvOrderExtraInfoList20() {
        Logger.debug("recvOrderExtraInfoList20");
        int pos = 0;
        int cnt = Utils.ByteaToShort(inBuffer, pos);
        pos += 2;

        for (int i = 0; i < cnt; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            GPRSOrderStateEnum gprsState = GPRSOrderStateEnum.value(Utils.ByteaToInt(inBuffer, pos));
            pos += 4;
            long gprsStateTime = Utils.unixTime2Date(Utils.ByteaToInt(inBuffer, pos)).getTime();
            pos += 4;

            if (meetOrderExtraInfoFor != MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == orderID) {
                    if (currentOrder.gprsState != gprsState || currentOrder.gprsStateTime != gprsStateTime) {
                        currentOrder.gprsState = gprsState;
                        currentOrder.gprsStateTime =  gprsStateTime;
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null) {
                    oi.gprsState = gprsState;
                    oi.gprsStateTime = gprsStateTime;
                }
            }
        }
    }

    /**
     * Record: id, sms status, callback state.
     */
    private void recvOrderExtraInfoList21() {
        Logger.debug("recvOrderExtraInfoList21");
        int pos = 0;
        int cnt = Utils.ByteaToShort(inBuffer, pos);
        pos += 2;

        for (int i = 0; i < cnt; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            int clientSmsStatus = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            int callBackToClientState = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;

            if (meetOrderExtraInfoFor != MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == orderID) {
                    if (currentOrder.clientSmsStatus != clientSmsStatus || currentOrder.callBackToClientState != callBackToClientState) {
                        currentOrder.clientSmsStatus = clientSmsStatus;
                        currentOrder.callBackToClientState =  callBackToClientState;
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null) {
                    oi.clientSmsStatus = clientSmsStatus;
                    oi.callBackToClientState = callBackToClientState;
                }
            }
        }
    }

    /**
     * Record: id, source time.
     */
    private void recvOrderExtraInfoList22() {
        Logger.debug("recvOrderExtraInfoList22");
        int pos = 0;
        int cnt = Utils.ByteaToShort(inBuffer, pos);
        pos += 2;

        for (int i = 0; i < cnt; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            int sourceTime = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;

            if (meetOrderExtraInfoFor != MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == orderID) {
                    if (currentOrder.sourceTime != sourceTime) {
                        currentOrder.sourceTime = sourceTime;
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null) {
                    oi.sourceTime = sourceTime;
                }
            }
        }
    }

    /**
     * Record: id, real-prior flag.
     */
    private void recvOrderExtraInfoList23() {
        Logger.debug("recvOrderExtraInfoList23");
        int pos = 0;
        int cnt = Utils.ByteaToShort(inBuffer, pos);
        pos += 2;

        for (int i = 0; i < cnt; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            boolean isRealPrior = inBuffer[pos++] == 1;

            if (meetOrderExtraInfoFor != MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == orderID) {
                    if (currentOrder.isRealPrior != isRealPrior) {
                        currentOrder.isRealPrior = isRealPrior;
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null) {
                    oi.isRealPrior = isRealPrior;
                }
            }
        }
    }

    /**
     * Record: id, flag, maximum bonus sum.
     */
    private void recvOrderExtraInfoList24() {
        Logger.debug("recvOrderExtraInfoList24");
        int pos = 0;
        int cnt = Utils.ByteaToShort(inBuffer, pos);
        pos += 2;

        for (int i = 0; i < cnt; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            boolean useMaxBonusSum = inBuffer[pos++] == 1;
            float maxBonusSum = Utils.ByteaToFloat(inBuffer, pos);
            pos += 4;

            if (meetOrderExtraInfoFor != MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == orderID) {
                    if (currentOrder.useMaxBonusSum != useMaxBonusSum || currentOrder.maxBonusSum != maxBonusSum) {
                        currentOrder.useMaxBonusSum = useMaxBonusSum;
                        currentOrder.maxBonusSum = maxBonusSum;
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null) {
                    oi.useMaxBonusSum = useMaxBonusSum;
                    oi.maxBonusSum = maxBonusSum;
                }
            }
        }
    }

    /**
     * Record: id, bank card flag.
     */
    private void recvOrderExtraInfoList25() {
        Logger.debug("recvOrderExtraInfoList25");
        int pos = 0;
        int cnt = Utils.ByteaToShort(inBuffer, pos);
        pos += 2;

        for (int i = 0; i < cnt; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            boolean clientUseBankCard = inBuffer[pos++] == 1;

            if (meetOrderExtraInfoFor != MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == orderID) {
                    if (currentOrder.clientUseBankCard != clientUseBankCard) {
                        currentOrder.clientUseBankCard = clientUseBankCard;
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null) {
                    oi.clientUseBankCard = clientUseBankCard;
                }
            }
        }
    }

    /**
     * Record: id, source, destination, counter, amount, phone, comments, customer, then two flags.
     * The name also takes the source, and the route is rebuilt.
     */
    private void recvOrderExtraInfoList26() {
        Logger.debug("recvOrderExtraInfoList26");
        int pos = 0;
        int cnt = Utils.ByteaToShort(inBuffer, pos);
        pos += 2;

        for (int i = 0; i < cnt; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            int len = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            String source = Utils.ByteaToString(inBuffer, pos, len, charsetName);
            pos += len;

            len = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            String dest = Utils.ByteaToString(inBuffer, pos, len, charsetName);
            pos += len;

            len = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            String counterName = Utils.ByteaToString(inBuffer, pos, len, charsetName);
            pos += len;

            float amount = Utils.ByteaToFloat(inBuffer, pos);
            pos += 4;

            len = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            String clientPhone = Utils.ByteaToString(inBuffer, pos, len, charsetName);
            pos += len;

            len = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            String comments = Utils.ByteaToString(inBuffer, pos, len, charsetName);
            pos += len;

            len = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            String customer = Utils.ByteaToString(inBuffer, pos, len, charsetName);
            pos += len;

            boolean crewCanGetOrder = inBuffer[pos++] == 1;
            boolean isShowSourceTime = inBuffer[pos++] == 1;

            if (meetOrderExtraInfoFor != MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == orderID) {
                    if (!currentOrder.sourceAddress.equals(source) || !currentOrder.name.equals(source)
                            || !currentOrder.destAddress.equals(dest) || !currentOrder.counterName.equals(counterName)
                            || !currentOrder.clientPhone.equals(clientPhone) || !currentOrder.comments.equals(comments)
                            || !currentOrder.customer.equals(customer) || currentOrder.isShowSourceTime != isShowSourceTime
                            || currentOrder.crewCanGetOrder != crewCanGetOrder || currentOrder.amount != amount) {
                        currentOrder.sourceAddress = source;
                        currentOrder.name = source;
                        currentOrder.destAddress = dest;
                        currentOrder.counterName = counterName;
                        currentOrder.clientPhone = clientPhone;
                        currentOrder.comments = comments;
                        currentOrder.customer = customer;
                        currentOrder.isShowSourceTime = isShowSourceTime;
                        currentOrder.crewCanGetOrder = crewCanGetOrder;
                        currentOrder.amount = amount;

                        currentOrder.configureRoute();
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null) {
                    oi.sourceAddress = source;
                    oi.name = source;
                    oi.destAddress = dest;
                    oi.counterName = counterName;
                    oi.clientPhone = clientPhone;
                    oi.comments = comments;
                    oi.customer = customer;
                    oi.isShowSourceTime = isShowSourceTime;
                    oi.crewCanGetOrder = crewCanGetOrder;
                    oi.amount = amount;

                    oi.configureRoute();
                }
            }
        }
    }

    /**
     * Record: id, market channel, market bonus sum.
     */
    private void recvOrderExtraInfoList27(){
    	
    	Logger.debug("recvOrderExtraInfoList27");

    	int i;

    	int offset=0;
		//========= параметры рассылки
    	int count=Utils.ByteaToShort(inBuffer,offset);
	    offset+=2;
	    
	    for(i=0; i<count; i++){
	    	int	orderID=Utils.ByteaToInt(inBuffer,offset);
	    	offset+=4;
	    	int	marketChannel=Utils.ByteaToInt(inBuffer,offset);
	    	offset+=4;
	    	float	marketBonusSum=Utils.ByteaToFloat(inBuffer,offset);
	    	offset+=4;
	    	
	    	if(meetOrderExtraInfoFor != Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS ){
		    	if(currentOrder!=null){
		    		if(currentOrder.id==orderID){
		    			if((currentOrder.marketChannel!=marketChannel) || (currentOrder.marketBonusSum!=marketBonusSum)){
		    				currentOrder.marketChannel=marketChannel;
		    				currentOrder.marketBonusSum=marketBonusSum;
		    			}
		    		}
		    	}
	    	}else{
	    		OrderListItem oi=parkingOrders.getByID(orderID);
	    		if(oi!=null){
	    			oi.marketChannel=marketChannel;
	    			oi.marketBonusSum=marketBonusSum;
	    		}
	    	}

	    }
	    
	    
    }

    /**
     * Record: id, length-prefixed short source address; the comparison ignores case.
     */
    private void recvOrderExtraInfoList28(){
    	
    	Logger.debug("recvOrderExtraInfoList28");

    	int i;

    	int offset=0;
		//========= параметры рассылки
    	int count=Utils.ByteaToShort(inBuffer,offset);
	    offset+=2;
	    
	    for(i=0; i<count; i++){
	    	int	orderID=Utils.ByteaToInt(inBuffer,offset);
	    	offset+=4;
	    	int	len = Utils.ByteaToInt(inBuffer,offset);
	    	offset += 4;
	    	String shortSourceAddress = Utils.ByteaToString(inBuffer,offset,len,charsetName);
	    	offset += len;
	    	
	    	if(meetOrderExtraInfoFor != Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS ){
		    	if(currentOrder!=null){
		    		if(currentOrder.id==orderID){
		    			if(!currentOrder.shortSourceAddress.equalsIgnoreCase(shortSourceAddress)){
		    				currentOrder.shortSourceAddress=shortSourceAddress;
		    			}
		    		}
		    	}
	    	}else{
	    		OrderListItem oi=parkingOrders.getByID(orderID);
	    		if(oi!=null){
	    			oi.shortSourceAddress=shortSourceAddress;
	    		}
	    	}

	    }
	    
	    
    }
    
    /**
     * Initial list capacity only: count capped by how many items of itemSize fit after offset,
     * never negative. With 8192 bytes, offset 5 and size 8, a count of one million gives 1023.
     */
    private int listCapacity(int count, int offset, int itemSize){
    	int available=(inBuffer.length-offset)/itemSize;
    	return Math.max(0, Math.min(count, available));
    }
    
    /**
     * A flag selects full tariffs or versions only. Full: per market id, version and tariffs, each
     * with name, base64 exec and params. Versions only: one request (uni 89) goes out when any
     * market is missing from the stored list or has another version.
     */
    private void recvMarketTariffs(){
    	int offset=0;
    	boolean notOnlyVersions;
    	
    	if(inBuffer[offset]==1){
    		notOnlyVersions=true;
    	}else{
    		notOnlyVersions=false;
    	}
    	offset++;
    	
       	int taxiMarketsCount;
       	taxiMarketsCount=Utils.ByteaToInt(inBuffer,offset);
    	offset+=4;
    	
    	newFullMarketTariffsList=new ArrayList<TaxiMarketTariffs>(listCapacity(taxiMarketsCount, offset, 8));
    	for(int i=0; i<taxiMarketsCount; i++){
    		TaxiMarketTariffs tmt=new TaxiMarketTariffs();
    		tmt.taxiMarketId=Utils.ByteaToInt(inBuffer,offset);
	    	offset+=4;
	    	tmt.marketTariffsVersion=Utils.ByteaToInt(inBuffer,offset);
	    	offset+=4;
    		
	    	if(notOnlyVersions){
	    		int marketTariffsCount;
	    		marketTariffsCount=Utils.ByteaToInt(inBuffer,offset);
	        	offset+=4;
	        	
	        	tmt.marketTariffs.clear();
	        	for(int j=0; j<marketTariffsCount; j++){
	        		MarketTariff mt=new MarketTariff();
	        		mt.id=Utils.ByteaToInt(inBuffer,offset);
	    	    	offset+=4;
	    	    	
	    	    	int len;
	    	    	len=Utils.ByteaToInt(inBuffer,offset);
	    	    	offset+=4;
	    	    	mt.name=Utils.ByteaToString(inBuffer, offset, len, charsetName);
	    	    	offset+=len;
	    	    	
	    	    	len=Utils.ByteaToInt(inBuffer,offset);
	    	    	offset+=4;
	    	    	String execBase64=Utils.ByteaToString(inBuffer, offset, len, charsetName);
	    	    	offset+=len;
	    	    	// The allocated array is replaced by the decode result, or by null when
	    	    	// decoding fails.
	    	    	mt.exec=new byte[execBase64.length()/2];
	    			try {
						mt.exec=Base64.decode(execBase64);
					} catch (IOException e) {
						Logger.error(e);
						mt.exec=null;
					}
	    			
	    			int paramsCount=Utils.ByteaToInt(inBuffer,offset);
	    			offset+=4;
	    			mt.tariffParams.clear();
	    			
	    			for(int k=0; k<paramsCount; k++){
	    				MarketTariffParam mtp=new MarketTariffParam();
	    				
	    				len=Utils.ByteaToInt(inBuffer,offset);
		    	    	offset+=4;
		    	    	mtp.сode=Utils.ByteaToString(inBuffer, offset, len, charsetName);
		    	    	offset+=len;

		    	    	len=Utils.ByteaToInt(inBuffer,offset);
		    	    	offset+=4;
		    	    	mtp.descr=Utils.ByteaToString(inBuffer, offset, len, charsetName);
		    	    	offset+=len;
		    	    	
		    	    	mtp.type=inBuffer[offset];
		    	    	offset++;
		    	    	
		    	    	len=Utils.ByteaToInt(inBuffer,offset);
		    	    	offset+=4;
		    	    	mtp.defaultValue=Utils.ByteaToString(inBuffer, offset, len, charsetName);
		    	    	offset+=len;
		    	    	
		    	    	mt.tariffParams.add(mtp);
	    			}
	        		
	    			
	    			tmt.marketTariffs.add(mt);
	        	}
	    	}
	    	
	    	newFullMarketTariffsList.add(tmt);
	    	
    	}
    	
    	// The flag is overwritten for each market, and the loop stops at the first market that
    	// needs a request.
    	if(!notOnlyVersions){
    		boolean getNewMarketTariffs=false;
	    	for(int i=0; i<newFullMarketTariffsList.size(); i++){
	    		boolean marketExistInOldList=false;
	    		
	    		if(MarketsStorage.getMarketTariffs()!=null)
	    			for(int j=0; j<MarketsStorage.getMarketTariffs().size(); j++){
		    			if(newFullMarketTariffsList.get(i).taxiMarketId==((TaxiMarketTariffs) MarketsStorage.getMarketTariffs().get(j)).taxiMarketId){
		    				marketExistInOldList=true;
		    				if(newFullMarketTariffsList.get(i).marketTariffsVersion!=((TaxiMarketTariffs) MarketsStorage.getMarketTariffs().get(j)).marketTariffsVersion){
		    					getNewMarketTariffs=true;
		    				}else{
		    					getNewMarketTariffs=false;
		    				}
		    				break;
		    			}
		    		}
	    		
	    		if(!marketExistInOldList){
	    			getNewMarketTariffs=true;
	    		}
	    		
	    		if(getNewMarketTariffs){
	    			break;
	    		}
	    	}
	    	
	    	
	    	if(getNewMarketTariffs){
	    		getInstance().sendMarketTariffsReq();
	    	}
    	}
    	
    }

    /**
     * Per market and tariff, a list of cities with points. Cities go into the matching tariff of
     * newFullMarketTariffsList, which must come from an earlier recvMarketTariffs. Records for
     * unknown tariffs are still read so the offset stays aligned.
     */
    private void recvMarketTariffsExtraInfo(){
    	int offset=0;
    	
    	int taxiMarketsCount;
    	taxiMarketsCount=Utils.ByteaToInt(inBuffer,offset);
    	offset+=4;
    	
    	for(int i=0; i<taxiMarketsCount; i++){
    		int taxiMarketId;
    		taxiMarketId=Utils.ByteaToInt(inBuffer,offset);
	    	offset+=4;
        		    			
    		int marketTariffsCount;
        	marketTariffsCount=Utils.ByteaToInt(inBuffer,offset);
        	offset+=4;
        	
        	for(int j=0; j<marketTariffsCount; j++){
        		int marketTariffid;
        		marketTariffid=Utils.ByteaToInt(inBuffer,offset);
    	    	offset+=4;
    	    	
    	    	MarketTariff mt=null;
    	    	
    	    	for(int k=0; k<newFullMarketTariffsList.size(); k++){
    	    		if(newFullMarketTariffsList.get(k).taxiMarketId==taxiMarketId){
    	    			for(int m=0; m<newFullMarketTariffsList.get(k).marketTariffs.size(); m++){
    	    				if(newFullMarketTariffsList.get(k).marketTariffs.get(m).id==marketTariffid){
    	    					mt=newFullMarketTariffsList.get(k).marketTariffs.get(m);
    	    					break;
    	    				}
    	    			}
    	    			break;
    	    		}
    	    	}
    	    	
    	    	int citiesCount;
    	    	citiesCount=Utils.ByteaToInt(inBuffer,offset);
    	    	offset+=4;
    	    	
    	    	if(mt!=null)
    	    		mt.cities.clear();
    	    	for(int k=0; k<citiesCount; k++){
    	    		City city=new City();
    	    		city.id=Utils.ByteaToInt(inBuffer, offset);
    	    		offset+=4;
    	    		
    	    		int len;
    	    		len=Utils.ByteaToInt(inBuffer,offset);
        	    	offset+=4;
        	    	city.name=Utils.ByteaToString(inBuffer, offset, len, charsetName);
        	    	offset+=len;
        	    	
        	    	int rangesCount;
        	    	rangesCount=Utils.ByteaToInt(inBuffer,offset);
            	    offset+=4;
            	    
            	    city.points.clear();
        	    	for(int m=0; m<rangesCount; m++){
        	    		TMDriverClasses.MapPoint mp=new TMDriverClasses.MapPoint();
        	    		
        	    		mp.lat=Utils.ByteaToFloat(inBuffer, offset);
        	    		offset+=4;
        	    		mp.lon=Utils.ByteaToFloat(inBuffer, offset);
        	    		offset+=4;
        	    		
	        	    	city.points.add(mp);
        	    	}
        	    	
        	    	if(mt!=null)
        	    		mt.cities.add(city);
    	    	}
    	    	
        	}
        	
    	}
    	
    	
    	sendDataHandler(63);
    	
    }
    /**
     * Same version pattern: a full list is parked and posted (69); a version alone triggers a
     * request (uni 91) when no storage exists or its version differs.
     */
    @SuppressWarnings("unchecked")
	private void recvZones(){

    	int offset=0;
    	
    	int version=Utils.ByteaToInt(inBuffer,offset);
    	offset+=4;
    	boolean notOnlyVersion;
    	boolean getZones;
    	
    	if(inBuffer[offset]==1){
    		notOnlyVersion=true;
    	}else{
    		notOnlyVersion=false;
    	}
    	offset++;

    	if(notOnlyVersion){
    		int count;
        	
        	count=Utils.ByteaToInt(inBuffer,offset);
        	offset+=4;
        	
        	zones=new ArrayList<TMDriverClasses.Zone>(listCapacity(count, offset, 24));
	        for(int i=0; i<count; i++){
	        	TMDriverClasses.Zone z=new TMDriverClasses.Zone();
	        	
	        	z.id=Utils.ByteaToInt(inBuffer,offset);
	    		offset+=4;
	    		int nameLen=Utils.ByteaToInt(inBuffer,offset);
	    		offset+=4;
	    		z.name=Utils.ByteaToString(inBuffer, offset, nameLen, charsetName);
	    		offset+=nameLen;
	    		z.inCost=Utils.ByteaToFloat(inBuffer,offset);
	    		offset+=4;
	    		z.outCost=Utils.ByteaToFloat(inBuffer,offset);
	    		offset+=4;
	    		z.stopCost=Utils.ByteaToFloat(inBuffer,offset);
	    		offset+=4;
	    		
	    		int coordsCount=Utils.ByteaToInt(inBuffer,offset);
	        	offset+=4;
	        	z.coords.clear();
	        	for(int j=0; j<coordsCount; j++){
	        		TMDriverClasses.MapPoint mp=new TMDriverClasses.MapPoint();
	        		
	        		mp.lat=Utils.ByteaToFloat(inBuffer,offset);
	        		offset+=4;
	        		mp.lon=Utils.ByteaToFloat(inBuffer,offset);
	        		offset+=4;
	        		
	        		z.coords.add(mp);
	        	}
	    		
	    		zones.add(z);
	        }

	        Bundle b=new Bundle();
	        b.putInt("version", version);
			sendDataHandler(69,b);

    	}else{
    		getZones=false;
    		if(tmService==null || tmService.getZonesStorage()==null || version!=tmService.getZonesStorage().getZonesVersion()){
    			getZones=true;
    		}
    		
    		if(getZones){
    			getInstance().sendZonesReq();
    		}
    	}
    	
    }
    /**
     * Zone paths: a full list parked and posted (70), or a request (uni 92) on a version mismatch.
     */
    @SuppressWarnings("unchecked")
	private void recvZonePaths(){

    	int offset=0;
    	
    	int version;
    	int count;
    	
    	version=Utils.ByteaToInt(inBuffer,offset);
    	offset+=4;
    	boolean notOnlyVersion;
    	boolean getZonePaths;
    	if(inBuffer[offset]==1){
    		notOnlyVersion=true;
    	}else{
    		notOnlyVersion=false;
    	}
    	offset++;
    	
    	if(notOnlyVersion){
        	count=Utils.ByteaToInt(inBuffer,offset);
        	offset+=4;
        	
        	zonePaths=new ArrayList<TMDriverClasses.ZonePath>(listCapacity(count, offset, 16));
	        for(int i=0; i<count; i++){
	        	TMDriverClasses.ZonePath zp=new TMDriverClasses.ZonePath();
	        	
	        	zp.id=Utils.ByteaToInt(inBuffer,offset);
	    		offset+=4;
	    		zp.fromZone=Utils.ByteaToInt(inBuffer,offset);
	    		offset+=4;
	    		zp.toZone=Utils.ByteaToInt(inBuffer,offset);
	    		offset+=4;
	    		zp.cost=Utils.ByteaToFloat(inBuffer,offset);
	    		offset+=4;
	    		
	    		// Group ids come from recvZonePathsGroups and are used by position only when the
	    		// counts agree.
	    		if(zonePathsGroupsId!=null)
		    		if(zonePathsGroupsId.length==count){
		    			zp.groupId=zonePathsGroupsId[i];
		    		}
	    		
	    		zonePaths.add(zp);
	        }
	        
	        Bundle b=new Bundle();
	        b.putInt("version", version);
	        
			sendDataHandler(70,b);

    	}else{
    		getZonePaths=false;
    		if(tmService==null || tmService.getZonesStorage()==null || version!=tmService.getZonesStorage().getZonePathsVersion()){
    			getZonePaths=true;
    		}
    		
    		if(getZonePaths){
    			getInstance().sendZonePathsReq();
    		}
    	}
    }
    /**
     * Markets: a full list with flags, or a request (uni 106) on a version mismatch.
     */
    @SuppressWarnings("unchecked")
	private void recvMarkets(){
    	int offset=0;
    	
    	int version=Utils.ByteaToInt(inBuffer,offset);
    	offset+=4;
    	boolean notOnlyVersion;
    	
    	if(inBuffer[offset]==1){
    		notOnlyVersion=true;
    	}else{
    		notOnlyVersion=false;
    	}
    	offset++;
    	
    	if(notOnlyVersion){
        	int count;
        	
        	count=Utils.ByteaToInt(inBuffer,offset);
        	offset+=4;
        	
        	marketsList=new ArrayList<Market>(listCapacity(count, offset, 14));
	        for(int i=0; i<count; i++){
	    		Market m=new Market();
	    		
	    		m.id=Utils.ByteaToInt(inBuffer,offset);
	    		offset+=4;
	    		int nameLen=Utils.ByteaToInt(inBuffer,offset);
	    		offset+=4;
	    		m.name=Utils.ByteaToString(inBuffer, offset, nameLen, charsetName);
	    		offset+=nameLen;
	    		m.type=Utils.ByteaToInt(inBuffer,offset);
	    		offset+=4;
	    		
	    		m.showCreatorTaxiName=(inBuffer[offset]==1);
	    		offset++;
	    		
	    		m.canPutOrdersInQueue=(inBuffer[offset]==1);
	    		offset++;
	    		
	    		marketsList.add(m);
	        }
	        
	        Bundle b=new Bundle();
	        b.putInt("version", version);
			sendDataHandler(75,b);
			
    	}else{
    		if(version!=MarketsStorage.getMarketVersion()){
				getInstance().sendMarketsReq();
    		}
    	}
    	
    }
    /**
     * Adds the connect flag to markets already in marketsList and posts version -1, which makes
     * the handler store and then drop the list. Without a list nothing is read.
     */
    private void recvMarketsExtraInfo(){
    	if(marketsList==null || marketsList.isEmpty()){
    		return;
    	}
    	
    	int offset=0;
    	
	    int count=Utils.ByteaToInt(inBuffer,offset);
	    offset+=4;
	    
	    for(int i=0; i<count; i++){
	    	int marketId=Utils.ByteaToInt(inBuffer, offset);
	    	offset+=4;
	    	boolean canConnectClientAndDriver=(inBuffer[offset]==1);
	    	offset++;
	    	
	    	for(int j=0; j<marketsList.size(); j++){
	    		if(marketId==marketsList.get(j).id){
	    			marketsList.get(j).canConnectClientAndDriver=canConnectClientAndDriver;
	    			break;
	    		}
	    	}

	    }
    	
	    Bundle b=new Bundle();
        b.putInt("version", -1);
    	sendDataHandler(75,b);
    }
    /**
     * Markets with the callback flag; posted only when non-empty.
     */
    private void recvMarketsExtraInfo2(){
    	int offset=0;
    	
    	int count=Utils.ByteaToInt(inBuffer,offset);
	    offset+=4;
	    
	    @SuppressWarnings("unchecked")
		ArrayList<Market> markets=new ArrayList<Market>(listCapacity(count, offset, 5));
	    for(int i=0; i<count; i++){
	    	Market market=new Market();

	    	market.id=Utils.ByteaToInt(inBuffer, offset);
	    	offset+=4;
	    	market.useMarketCallback=(inBuffer[offset]==1);
	    	offset++;

	    	markets.add(market);
	    }
	    
	    if(count>0){
	    	Bundle b=new Bundle();
	    	b.putSerializable("val1", markets);
			sendDataHandler(137,b);
	    }
	    
    }

    /**
     * Name, phone and crew code, each length-prefixed, then coordinates.
     */
    private void recvDriverAlarm(){
    	int offset=0;
    	
    	TMDriverClasses.DriverAlarmInfo driverAlarmInfo;
    	int len;
    	
    	driverAlarmInfo=new TMDriverClasses.DriverAlarmInfo();
    	
    	len=Utils.ByteaToInt(inBuffer, offset);
    	offset+=4;
    	driverAlarmInfo.driverName=Utils.ByteaToString(inBuffer, offset, len, charsetName);
    	offset+=len;
    	
    	len=Utils.ByteaToInt(inBuffer, offset);
    	offset+=4;
    	driverAlarmInfo.driverPhone=Utils.ByteaToString(inBuffer, offset, len, charsetName);
    	offset+=len;
    	
    	len=Utils.ByteaToInt(inBuffer, offset);
    	offset+=4;
    	driverAlarmInfo.crewCode=Utils.ByteaToString(inBuffer, offset, len, charsetName);
    	offset+=len;
    	
    	driverAlarmInfo.lat=Utils.ByteaToFloat(inBuffer, offset);
    	offset+=4;
    	
    	driverAlarmInfo.lon=Utils.ByteaToFloat(inBuffer, offset);
    	
    	sendDataHandler(76, driverAlarmInfo.getBundle());
    }
    
    /**
     * Only the second byte is used.
     */
    private void recvTaximeterOptions(){
    	int offset=0;
    	
    	// the first option byte is skipped
    	offset++;
    	
    	// display bill settings
    	ServerSettings.setShowBill(inBuffer[offset]==1);
    }
    
    /**
     * Full list or version only (a request, uni 101, on a mismatch). A second pass with short
     * names and colors runs only when bytes remain: with dataLen 100 and offset 80 after the first
     * pass, it runs.
     */
    @SuppressWarnings("unchecked")
	private void recvAttributes(int dataLen){
    	int offset=0;
    	
    	int version=Utils.ByteaToInt(inBuffer,offset);
    	offset+=4;
    	
    	boolean notOnlyVersion;
    	
    	if(inBuffer[offset]==1){
    		notOnlyVersion=true;
    	}else{
    		notOnlyVersion=false;
    	}
    	offset++;
    	
    	if(notOnlyVersion){
        	int count;
        	
        	count=Utils.ByteaToInt(inBuffer,offset);
        	offset+=4;
        	
        	Attributes attributes = new Attributes(listCapacity(count, offset, 20));
        	attributes.setVersion(version);
        	
        	for(int i=0; i<count; i++){
        		Attribute attribute = new Attribute();
        		
        		attribute.id = Utils.ByteaToInt(inBuffer,offset);
        		offset+=4;
        		int nameLen=Utils.ByteaToInt(inBuffer,offset);
        		offset+=4;
        		attribute.name = Utils.ByteaToString(inBuffer, offset, nameLen, charsetName);
        		offset+=nameLen;
        		attribute.sum=Utils.ByteaToFloat(inBuffer,offset);
        		offset+=4;
        		attribute.percent=Utils.ByteaToFloat(inBuffer,offset);
        		offset+=4;
        		
        		attributes.add(attribute);
        	}
	        
	        //to support attributes short name and color
        	if(offset < dataLen){
		        for(int i=0; i<count; i++){
		    		Attribute attribute = attributes.get(i);
		    		
		    		int shortNameLen=Utils.ByteaToInt(inBuffer,offset);
		    		offset+=4;
		    		attribute.shortName = Utils.ByteaToString(inBuffer, offset, shortNameLen, charsetName);
		    		offset+=shortNameLen;
					
		    		attribute.rgbColor=Utils.ByteaToInt(inBuffer,offset);
		    		offset+=4;
		        }
        	}
	        
	        Bundle b=new Bundle();
	        b.putSerializable("val1", attributes);
			sendDataHandler(74,b);
			
    	}else{
    		if(AttributesStorage.getInstance().getVersion() != version){
        		getInstance().sendOrderParamsReq();
    		}
    	}
    	
    }
    
    /**
     * Car mark, model, color, number, group id and group name, each string length-prefixed.
     */
    private void recvCrewInfo(){
    	DriverInfo driverInfo;
    	int len;
    	int offset=0;
    	
    	driverInfo=new DriverInfo();
    	
    	len=Utils.ByteaToInt(inBuffer, offset);
    	offset+=4;
    	driverInfo.drvCarMark=Utils.ByteaToString(inBuffer, offset, len, charsetName);
    	offset+=len;
    	
    	len=Utils.ByteaToInt(inBuffer, offset);
    	offset+=4;
    	driverInfo.drvCarModel=Utils.ByteaToString(inBuffer, offset, len, charsetName);
    	offset+=len;
    	
    	len=Utils.ByteaToInt(inBuffer, offset);
    	offset+=4;
    	driverInfo.drvCarColor=Utils.ByteaToString(inBuffer, offset, len, charsetName);
    	offset+=len;
    	
    	len=Utils.ByteaToInt(inBuffer, offset);
    	offset+=4;
    	driverInfo.drvCarGosnumber=Utils.ByteaToString(inBuffer, offset, len, charsetName);
    	offset+=len;
    	
    	driverInfo.drvGroupId=Utils.ByteaToInt(inBuffer, offset);
    	offset+=4;
    	
    	len=Utils.ByteaToInt(inBuffer, offset);
    	offset+=4;
    	driverInfo.drvGroupName=Utils.ByteaToString(inBuffer, offset, len, charsetName);
    	
        Bundle b=new Bundle();
        b.putSerializable("driverInfo", driverInfo);
		sendDataHandler(73,b);
    }

    /**
     * Throws when size items of itemSize do not fit after offset. The product is computed as long,
     * so a large size cannot wrap.
     */
    private int checkSize(int size, int offset, int itemSize) {
        if (size < 0 || (long) size * itemSize > inBuffer.length - offset)
            throw new IndexOutOfBoundsException("size " + size + " at offset " + offset);
        return size;
    }

	/**
	 * Comma-separated minutes: non-digits are skipped, zeros dropped and at most 8 kept. "5,
	 * 10,x,0,15" gives 5, 10 and 15.
	 */
	private void recvMinutesTemplates() {
		int offset = 0;		
		int len = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		
		String str;
		str =  Utils.ByteaToString(inBuffer, offset, len, charsetName);
		
		if (str.equals(lastMinutesTemplatesStr) == false) {
			int[] minutes;
			if (len > 0) {
				int j = 0;
				String value = "";
				int[] min = new int[8];
				for (int i = 0; i < len; i++) {
					if (str.charAt(i) >= '0' && str.charAt(i) <= '9')
						value += str.charAt(i);
					
					if (str.charAt(i) == ',' || i == len - 1) {
						if (value.equals("") == false) {
							int v = 0;
							try {
								v = Integer.parseInt(value);
							} catch (NumberFormatException e) {
							}
							if (v != 0) {
								if (j < min.length) {
									min[j] = v;
									j++;
								}
							}
						}
						value = "";
					}
				}
				minutes = new int[j];
				System.arraycopy(min, 0, minutes, 0, j);
			} else
				minutes = new int[0];
	
			Bundle b = new Bundle();
			b.putIntArray("minutes", minutes);
			sendDataHandler(46, b);
			
			lastMinutesTemplatesStr = str;
		}
	}

	/**
	 * Empty names are dropped. A version-only answer with a stale version requests the list (uni
	 * 45).
	 */
	private void recvMessageTemplates() {
		int offset = 0;		
		
		int version = Utils.ByteaToInt(inBuffer, offset);  	offset += 4;
		boolean notOnlyVersion = inBuffer[offset++] == 1;		
		if (notOnlyVersion) {
			int count = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			msgTemplatesList = new ArrayList<String>(checkSize(count, offset, 4));
			for (int i = 0; i < count; i++) {						
				int len = Utils.ByteaToInt(inBuffer, offset); 	offset += 4;
				
				String name = Utils.ByteaToString(inBuffer, offset, len, charsetName); offset += len;

				if (name.equals("") == false) {
					msgTemplatesList.add(name);
				}
			}
			Bundle b = new Bundle();
			b.putInt("version", version);
			sendDataHandler(47, b);
		} else {		
			if (version != DrvMessages.getVersionTemplates())
				getInstance().sendMsgTemplateReq();					
		}
	}

	/**
	 * Only when the changed order is the published one: a fresh currentOrder is parsed and the
	 * change acknowledged (uni 12). recvOrderExtraInfoList4 then posts 51.
	 */
	private void recvResendChangedOrder() {
        meetOrderExtraInfoFor = Enums.MeetOrderExtraInfoForEnum.CHANGED_ORDER;

        int offset = 0;

        int orderId = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        int strsize = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        String order = Utils.ByteaToString(inBuffer, offset, strsize, charsetName);

        if (Orders.getCurrentOrder() != null) {
            if (Orders.getCurrentOrder().id == orderId) {
                currentOrder = new OrderListItem();
                currentOrder.id = orderId;
                parseOrder(order, currentOrder);

                writeCache(new OutMessage((short) 12, 0));
            }
        }
	}

	/**
	 * Acknowledged with uni 57.
	 */
	private void recvOrderFinishedByDisp() {
		ignoreNextOrderCancelDispMsg = true;

		int offset = 0;
		boolean success = inBuffer[offset] != 0;

		Bundle b = new Bundle();
		b.putBoolean("success", success);

		sendDataHandler(52, b);

		// confirm
		writeCache(new OutMessage((short) 57, 0));
	}

    /**
     * Acknowledged with uni 44.
     */
    private void recvCantGetOrderCrewOnBreak() {
        ignoreNextOrderAnotherDriverMsg = true;
        sendDataHandler(55, null);
        writeCache(new OutMessage((short) 44, 0));
    }

    private void recvBlockTime() {
        int offset = 0;
        int blockPeriodSeconds = Utils.ByteaToInt(inBuffer, offset);

        Bundle b = new Bundle();
        b.putInt("blockPeriodSeconds", blockPeriodSeconds);
        sendDataHandler(56, b);
    }

    /**
     * Per tariff: id, name, and exec bytes copied out of inBuffer, since the buffer is reused.
     */
    private void recvTariffs() {
        int offset = 0;
        int count = Utils.ByteaToInt(inBuffer, offset); offset += 4;
        int version = Utils.ByteaToInt(inBuffer, offset); offset += 4;
        tariffsList = new ArrayList<>(checkSize(count, offset, 12));
        for (int i = 0; i < count; i++) {
            Tariff t = new Tariff();
            t.id = Utils.ByteaToInt(inBuffer, offset); offset += 4;
            int len = Utils.ByteaToInt(inBuffer, offset); offset += 4;
            t.name = Utils.ByteaToString(inBuffer, offset, len, charsetName); offset += len;
            len = Utils.ByteaToInt(inBuffer, offset); offset += 4;
            t.exec = new byte[checkSize(len, offset, 1)];
            System.arraycopy(inBuffer, offset, t.exec, 0, len);
            offset += len;
            tariffsList.add(t);
        }
        Bundle b = new Bundle();
        b.putInt("version", version);
        sendDataHandler(40, b);
    }

    private void recvTermAccounts() {
        int offset = 0;

        int count = Utils.ByteaToInt(inBuffer, offset); offset += 4;
        termAccounts = new ArrayList<>(checkSize(count, offset, 8));
        for (int i = 0; i < count; i++) {
            TMDriverClasses.TermAccount ta = new TMDriverClasses.TermAccount();
            int len = Utils.ByteaToInt(inBuffer, offset); offset += 4;
            ta.paySystem = Utils.ByteaToString(inBuffer, offset, len, charsetName); offset += len;
            len = Utils.ByteaToInt(inBuffer, offset); offset += 4;
            ta.account = Utils.ByteaToString(inBuffer, offset, len, charsetName); offset += len;
            termAccounts.add(ta);
        }
        sendDataHandler(59);
    }

    /**
     * A different version requests the tariff shifts (uni 81); the second int is the crew's own
     * shift id.
     */
    private void recvTariffShiftsVersion() {
        int offset = 0;
        int version = Utils.ByteaToInt(inBuffer, offset); offset += 4;
        if (version != TariffShifts.getVersion()) {
            writeCache(new OutMessage((short) 81, 0));
        }

        Bundle b = new Bundle();
        b.putInt("id", Utils.ByteaToInt(inBuffer, offset));

        sendDataHandler(61, b);
    }

    private void recvTariffShifts() {
        int offset = 0;
        int count = Utils.ByteaToInt(inBuffer, offset); offset += 4;
        int version = Utils.ByteaToInt(inBuffer, offset); offset += 4;
        tariffShiftsList = new ArrayList<>(checkSize(count, offset, 12));
        for (int i = 0; i < count; i++) {
            TMDriverClasses.TariffShift ts = new TMDriverClasses.TariffShift();
            ts.id = Utils.ByteaToInt(inBuffer, offset); offset += 4;
            int len = Utils.ByteaToInt(inBuffer, offset); offset += 4;
            ts.name = Utils.ByteaToString(inBuffer, offset, len, charsetName); offset += len;
            len = Utils.ByteaToInt(inBuffer, offset); offset += 4;
            ts.exec = new byte[checkSize(len, offset, 1)];
            System.arraycopy(inBuffer, offset, ts.exec, 0, len);
            offset += len;
            tariffShiftsList.add(ts);
        }
        Bundle b = new Bundle();
        b.putInt("version", version);
        sendDataHandler(62, b);
    }

    private void recvDriverReleaseParkAndTime() {
        int offset = 0;

        try {
            TMDriverClasses.DriverRelease driverRelease = new TMDriverClasses.DriverRelease();

            driverRelease.parkId = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            int releaseTime = Utils.ByteaToInt(inBuffer, offset);
            driverRelease.time = Utils.unixTime2Date(releaseTime).getTime();

            Bundle b = new Bundle();
            b.putSerializable("driverRelease", driverRelease);
            sendDataHandler(71, b);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Delta is server time minus device time; a server 90 s ahead gives 90000. This also sets the
     * flag that lets sendGPS run.
     */
    private void recvExtraServerTime() {
        int offset = 0;

        try {
            int serverTime = Utils.ByteaToInt(inBuffer, offset);
            long serverTimeDelta =  Utils.unixTime2Date(serverTime).getTime() - System.currentTimeMillis();

            Bundle b = new Bundle();
            b.putLong("serverTimeDelta", serverTimeDelta);
            sendDataHandler(72, b);
            extraServerTimeReceived = true;
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void recvDontShowParks() {
        try {
            Bundle b = new Bundle();
            b.putBoolean("dontShowParks", inBuffer[0] == 1);
            sendDataHandler(77, b);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void recvFastGetOrderButton() {
        int offset = 0;

        try {
            Bundle b = new Bundle();
            b.putBoolean("useFastGetOrderButton", inBuffer[offset++] == 1);
            b.putByte("fastGetOrderButtonMinute", inBuffer[offset]);
            sendDataHandler(78, b);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void recvTemplateForFreeOrder() {
        int offset = 0;

        try {
            int len = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            String templateNormalOrder = Utils.ByteaToString(inBuffer, offset, len, charsetName);
            offset += len;

            len = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            String templatePriorOrder = Utils.ByteaToString(inBuffer, offset, len, charsetName);

            Bundle b = new Bundle();
            b.putString("templateNormalOrder", templateNormalOrder);
            b.putString("templatePriorOrder", templatePriorOrder);
            sendDataHandler(79, b);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void recvClientGroupsAccessSettings() {
        int offset = 0;

        try {
            int count = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            clientNameAccess = new ArrayList<>(checkSize(count, offset, 8));

            for (int i = 0; i < count; i++) {
                ClientGroupsAccess cga = new ClientGroupsAccess();
                cga.clientGroupId = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                int access = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                cga.access = Enums.CommonAccessEnum.parseOf(access);
                clientNameAccess.add(cga);
            }

            sendDataHandler(80);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void recvAtPlaceButtonSetting() {
        int offset = 0;

        try {
            boolean useEnableButtonAtPlaceInTime = inBuffer[offset++] == 1;

            int enableButtonAtPlaceInTime = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            boolean useEnableButtonAtPlaceInRadius = inBuffer[offset++] == 1;

            int enableButtonAtPlaceInRadius = Utils.ByteaToInt(inBuffer, offset);

            Bundle b = new Bundle();
            b.putBoolean("useEnableButtonAtPlaceInTime", useEnableButtonAtPlaceInTime);
            b.putInt("enableButtonAtPlaceInTime", enableButtonAtPlaceInTime);
            b.putBoolean("useEnableButtonAtPlaceInRadius", useEnableButtonAtPlaceInRadius);
            b.putInt("enableButtonAtPlaceInRadius", enableButtonAtPlaceInRadius);
            sendDataHandler(81, b);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void recvTaximetrSoundPlayRules() {
        int offset = 0;

        try {
            int startSoundPlayRules = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            int finishSoundPlayRules = Utils.ByteaToInt(inBuffer, offset);

            Bundle b = new Bundle();
            b.putInt("startSoundPlayRules", startSoundPlayRules);
            b.putInt("finishSoundPlayRules", finishSoundPlayRules);
            sendDataHandler(82, b);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Versions only: ids and hashes are posted with 83 for checking. Full: each body is saved as
     * "<id>.s" through the UI thread, and 84 posts the version, set to -1 when no main activity
     * exists.
     */
    private void recvSounds() {
        int offset = 0;

        try {
            int version = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            boolean notOnlyVersion = inBuffer[offset++] == 1;
            int count = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            soundList = new ArrayList<>(checkSize(count, offset, 8));
            for (int i = 0; i < count; i++) {
                int id = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                int len = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                String hash = Utils.ByteaToString(inBuffer, offset, len, charsetName);
                offset += len;
                if (notOnlyVersion) {
                    int execLen = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    final byte[] body = new byte[checkSize(execLen, offset, 1)];
                    System.arraycopy(inBuffer, offset, body, 0, execLen);
                    offset += execLen;
                    try {
                        if (Core.getMainActivity() != null) {
                            final int theId = id;
                            Core.getMainActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new SaveFileAT().execute(new SaveFileParam(theId, String.valueOf(theId) + ".s", SoundStorage.getHandler(), body));
                                }
                            });
                        } else {
                            version = -1;
                        }
                    } catch (ExceptionInInitializerError e) {
                        version = 0;
                    }
                } else {
                    SoundStorage.Sound s = new SoundStorage.Sound();
                    s.id = id;
                    s.hash = hash;
                    soundList.add(s);
                }
            }
            if (notOnlyVersion == false) {
                Bundle b = new Bundle();
                b.putInt("version", version);
                sendDataHandler(83, b);
            } else {
                Bundle b = new Bundle();
                b.putInt("version", version);
                sendDataHandler(84, b);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Full rules with exec bytes are posted (85), or a request (uni 120) goes out on a version
     * mismatch.
     */
    private void recvSoundPlayRules() {
        int offset = 0;

        try {
            int version = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            boolean notOnlyVersion = inBuffer[offset++] == 1;
            if (notOnlyVersion) {
                int count = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                soundPlayRuleList = new ArrayList<>(checkSize(count, offset, 12));
                for (int i = 0; i < count; i++) {
                    SoundStorage.SoundPlayRule spr = new SoundStorage.SoundPlayRule();
                    spr.id = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    int len = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    spr.name = Utils.ByteaToString(inBuffer, offset, len, charsetName);
                    offset += len;
                    int execLen = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    spr.exec = new byte[checkSize(execLen, offset, 1)];
                    System.arraycopy(inBuffer, offset, spr.exec, 0, execLen);
                    offset += execLen;
                    soundPlayRuleList.add(spr);
                }
                Bundle b = new Bundle();
                b.putInt("version", version);
                sendDataHandler(85, b);
            } else {
                if (version != SoundStorage.getVersionSoundPlayRule()) {
                    getInstance().sendSoundPlayRuleListReq();
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Only type 1 is known: it switches ping statistics and clears the counter.
     */
    private void recvStatisticsOptions() {
        try {
            int offset = 0;
            int type = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            switch (type) {
                case 1:
                    useDelayPingStatistics = inBuffer[offset] == 1;
                    delayCounterPing.clearList();
                    break;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * The smallest record is 9 bytes. Values are kept only for distance filters, split on ';' and
     * sorted; other types keep just type and use.
     */
    private void recvOrderFilters() {
        try {
            int offset = 0;
            int count = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            orderFilters = new OrderFilter[checkSize(count, offset, 9)];
            for (int i = 0; i < count; i++) {
                OrderFilter orderFilter = new OrderFilter();
                orderFilter.type = Utils.ByteaToInt(inBuffer, offset); offset += 4;
                orderFilter.use = inBuffer[offset++] == 1;
                int len = Utils.ByteaToInt(inBuffer, offset); offset += 4;
                String value = Utils.ByteaToString(inBuffer, offset, len, charsetName); offset += len;
                switch (OrderFiltersEnum.value(orderFilter.type)) {
                    case OrderDistances:
                        String[] values = value.split(";"); // divide values by split char
                        for (String v : values) {
                            orderFilter.values.add(v.replaceAll(";", "")); // clear remained split chars
                        }
                        orderFilter.values = Utils.sortDistance(orderFilter.values);
                        break;
                }
                orderFilters[i] = orderFilter;
            }

            sendDataHandler(88);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Stored for recvZonePaths; an invalid count leaves the field null.
     */
    private void recvZonePathsGroups() {
        try {
            int offset = 0;
            int cnt = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            zonePathsGroupsId = null;
            zonePathsGroupsId = new int[checkSize(cnt, offset, 4)];
            for (int i = 0; i < cnt; i++) {
                zonePathsGroupsId[i] = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void recvPriority() {
        int offset = 0;

        int staticPriority = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        int dynPriority = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        int commonPriority = Utils.ByteaToInt(inBuffer, offset);

        Bundle b = new Bundle();
        b.putInt("staticPriority", staticPriority);
        b.putInt("dynPriority", dynPriority);
        b.putInt("commonPriority", commonPriority);

        sendDataHandler(89, b);
    }

    /**
     * Items get priority and state only; recvParkCars later fills names into these entries by
     * position.
     */
    private void recvParkCarsExtraInfo() {
        try {
            int offset = 0;
            int count = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            parkingCrews = new ArrayList<>(checkSize(count, offset, 8));
            for (int i = 0; i < count; i++) {
                int state = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                int priority = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                parkingCrews.add(new TMDriverClasses.CarListItem(priority, state));
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void recvShowOtherCrewsPriorityAndState() {
        try {
            int offset = 0;
            Bundle b = new Bundle();
            b.putBoolean("showOtherCrewsPriority", inBuffer[offset++] == 1);
            b.putBoolean("showOtherCrewsState", inBuffer[offset] == 1);
            sendDataHandler(90, b);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Проверяет количество элементов, пришедшее в посылке, по оставшемуся размеру буфера
     */
    private int checkCount(int count, int offset, int itemSize) {
        // Example: at offset 8 in 8192 bytes with 4-byte items, up to 2046 pass.
        if (count < 0 || count > (inBuffer.length - offset) / itemSize)
            throw new IllegalArgumentException("Invalid count: " + count);
        return count;
    }

    /**
     * Пришли данные по оплате
     */
    private void recvConfirmPayment() {
        int offset = 0;

        try {
            int stringSize = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            String payment = Utils.ByteaToString(inBuffer, offset, stringSize, charsetName);

            Bundle b = new Bundle();
            b.putString("payment", payment);
            sendDataHandler(91, b);

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Читаем тип доступа к заказам и таймаут автоматического закрытия счета
     */
    private void recvOrderTypeAccessAndAutoCloseBillTime() {
        int offset = 0;

        byte orderTypeAccess = inBuffer[offset++];
        int autoCloseBillTime = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        boolean autoCloseBillEnabled = inBuffer[offset++] == 1;

        Bundle b = new Bundle();
        b.putByte("orderTypeAccess", orderTypeAccess);
        b.putInt("autoCloseBillTime", autoCloseBillTime);
        b.putBoolean("autoCloseBillEnabled", autoCloseBillEnabled);
        sendDataHandler(93, b);
    }

    /**
     * Пришел адрес для освобождения и его координаты
     */
    private void recvDriverReleaseAddressAndCoords() {
        int offset = 0;

        try {
            int addressSize = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            RoutePoint routePoint = new RoutePoint();
            routePoint.name = Utils.ByteaToString(inBuffer, offset, addressSize, charsetName);
            offset += addressSize;

            routePoint.lat = Utils.ByteaToFloat(inBuffer, offset);
            offset += 4;
            routePoint.lon = Utils.ByteaToFloat(inBuffer, offset);

            Bundle b = new Bundle();
            b.putSerializable("routePoint", routePoint);
            sendDataHandler(94, b);

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Настройки освобождения от заказа
     */
    private void recvDriverReleaseSettings() {

        int offset = 0;

        try {

            boolean useDriverReleasePark = inBuffer[offset++] == 1;

            int count = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            checkCount(count, offset, 4);

            int[] driverReleaseMinutesTemplates = new int[count];

            for (int i = 0; i < count; i++) {
                driverReleaseMinutesTemplates[i] = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
            }

            Bundle b = new Bundle();
            b.putBoolean("useDriverReleasePark", useDriverReleasePark);
            b.putIntArray("driverReleaseMinutesTemplates", driverReleaseMinutesTemplates);
            sendDataHandler(96, b);

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Пришли параметры для распределения заказов
     */
    private void recvDistribOrdersParams(int readSize) {
        try {
            int offset = 0;

            int count = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            checkCount(count, offset, 9);

            DistribOrdersParamsMisc.DistribOrdersParam[] distribs = new DistribOrdersParamsMisc.DistribOrdersParam[count];

            for (int i = 0; i < count; i++) {
                DistribOrdersParamsMisc.DistribOrdersParam distrib = new DistribOrdersParamsMisc.DistribOrdersParam();

                distrib.type = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                distrib.use = inBuffer[offset++] == 1;

                int stringSize = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                String values = Utils.ByteaToString(inBuffer, offset, stringSize, charsetName);
                offset += stringSize;

                switch (DistribOrdersParamsStorage.DistribOrdersParamsEnum.value(distrib.type)) {
                    case SourceAddressRadius: {
                        String[] splitted = values.split(";");
                        for (String splittedValue : splitted) {
                            distrib.values.add(splittedValue.replaceAll(";", ""));
                        }

                        distrib.values = Utils.sortDistance(distrib.values);

                        break;
                    }
                    case SourceTimeLimit: {
                        String[] splitted = values.split(";");
                        for (String splittedValue : splitted) {
                            distrib.values.add(splittedValue.replaceAll(";", ""));
                        }

                        distrib.values = Utils.sortDistance(distrib.values);
                        break;
                    }
                    default:

                        break;
                }

                // Заносим параметр в массив
                distribs[i] = distrib;
            }

            // Признак показывать или нет настройку на распределение
            // если посылка закончилась и пришло хоть одно значение, то всегда показываем
            // нет - смотрим по последнему признаку
            boolean canTurnOffDistrib = ((offset == readSize) && (distribs.length > 0)) || (inBuffer[offset++] == 1);

            Bundle b = new Bundle();
            b.putSerializable("distribs", distribs);
            b.putBoolean("canTurnOffDistrib", canTurnOffDistrib);
            sendDataHandler(95, b);

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Пришла информация о возможности самостоятельно отменить заказ
     */
    private void recvAllowCancelOrderInQueue() {
        Bundle b = new Bundle();
        b.putBoolean("allow", inBuffer[0] == 1);
        sendDataHandler(97, b);
    }


    // приходит кодировка, в которой будет работать протокол
    private void recvCharsetName() {
        int charsetNumber = Utils.ByteaToInt(inBuffer, 0);
        charsetName = String.format("Cp%d", charsetNumber);

        Bundle b = new Bundle();
        b.putString("val1", charsetName);
        sendDataHandler(141, b);
    }

    // приходит признак блокировки экипажа по лимиту баланса
    private void recvCrewBlockedByBalanceLimit() {
        Bundle b = new Bundle();
        b.putBoolean("blocked", inBuffer[0] == 1);
        sendDataHandler(98, b);
    }

    // приходит признак блокировки экипажа из-за отсутствия координат
    private void recvCrewBlockedByNoCoords() {
        Bundle b = new Bundle();
        b.putBoolean("blocked", inBuffer[0] == 1);
        sendDataHandler(136, b);
    }

    // приходит список зон по маркетам
    // получен формат от сервера, список зон маркета
    private void recvMarketZones() {
        int offset = 0;

        boolean isOnline = inBuffer[offset++] == 1;

        // кол-во маркетов - кол-во версий
        int size = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        checkCount(size, offset, 8);

        ArrayList<MarketsStorage.MarketZones> marketZonesList = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {

            MarketsStorage.MarketZones marketZones = new MarketsStorage.MarketZones();

            marketZones.taxiMarketId = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            marketZones.version = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            if (isOnline) {
                // количество зон маркета
                int zonesSize = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                checkCount(zonesSize, offset, 16);
                marketZones.zones = new ArrayList<>(zonesSize);
                // зоны маркета
                for (int j = 0; j < zonesSize; j++) {
                    TMDriverClasses.Zone zone = new TMDriverClasses.Zone();

                    zone.id = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    int stringSize = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    zone.name = Utils.ByteaToString(inBuffer, offset, stringSize, charsetName);
                    offset += stringSize;
                    zone.cityId = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    // количество точек многоугольника
                    int pointsSize = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;

                    zone.coords.clear();
                    // точки многоугольника
                    for (int k = 0; k < pointsSize; k++) {
                        TMDriverClasses.MapPoint point = new TMDriverClasses.MapPoint();

                        point.lat = Utils.ByteaToFloat(inBuffer, offset);
                        offset += 4;
                        point.lon = Utils.ByteaToFloat(inBuffer, offset);
                        offset += 4;

                        zone.coords.add(point);
                    }

                    // добавили зону
                    marketZones.zones.add(zone);
                }
            }
            marketZonesList.add(marketZones);
        }

        if (!isOnline) {
            // Версии зон - получаем список зон и проверяем версии
            boolean needGetCitiesFromServer = false;
            // проверяем список маркетов, по которым пришли версии
            for (int i = 0; i < marketZonesList.size(); i++) {
                // The flag is overwritten for each market, and the loop stops at the first market
                // that needs a request.
                boolean markedZonesVersionsFound = false;

                if (MarketsStorage.getMarketZonesList() != null) {
                    for (int j = 0; j < MarketsStorage.getMarketZonesList().size(); j++) {
                        // если нашли такой маркет в списке сохраненных на устройстве
                        if (marketZonesList.get(i).taxiMarketId == MarketsStorage.getMarketZonesList().get(j).taxiMarketId) {
                            markedZonesVersionsFound = true;
                            needGetCitiesFromServer = (marketZonesList.get(i).version != MarketsStorage.getMarketZonesList().get(j).version);
                            break;
                        }
                    }
                }

                if (!markedZonesVersionsFound)
                    // если не нашли маркет, тогда надо получить информацию
                    needGetCitiesFromServer = true;

                if (needGetCitiesFromServer)
                    break;
            }
            // query all zones in one request
            if (needGetCitiesFromServer) getInstance().sendMarketZonesReq();
        } else {
            Bundle b = new Bundle();
            b.putSerializable("value", new MarketsStorage.MarketZonesCollection(marketZonesList));
            sendDataHandler(101, b);
        }
    }

    // приходит список путей между зонами
    // получен формат от сервера, список путей маркета
    private void recvMarketZonesPathsGroups() {
        // Same layout and version check as recvMarketZones, with paths grouped per market.
        int offset = 0;

        boolean isOnline = inBuffer[offset++] == 1;

        // кол-во маркетов - кол-во версий
        int size = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        checkCount(size, offset, 8);

        ArrayList<MarketsStorage.MarketZonesPathsGroups> marketZonesPathsGroupsList = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {

            MarketsStorage.MarketZonesPathsGroups carPlaces = new MarketsStorage.MarketZonesPathsGroups();

            carPlaces.taxiMarketId = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            carPlaces.version = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            if (isOnline) {
                // количество групп путей маркета
                int zonesSize = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                checkCount(zonesSize, offset, 12);
                carPlaces.marketZonesPathsGroupList = new ArrayList<>(zonesSize);
                // группы путей маркета
                for (int j = 0; j < zonesSize; j++) {
                    MarketsStorage.MarketZonesPathsGroup zone = new MarketsStorage.MarketZonesPathsGroup();

                    zone.id = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    int stringSize = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    zone.name = Utils.ByteaToString(inBuffer, offset, stringSize, charsetName);
                    offset += stringSize;

                    // количество путей в группе
                    int pathsSize = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    checkCount(pathsSize, offset, 12);

                    zone.zonesPaths = new ArrayList<>(pathsSize);
                    // пути
                    for (int k = 0; k < pathsSize; k++) {
                        TMDriverClasses.ZonePath path = new TMDriverClasses.ZonePath();

                        path.fromZone = Utils.ByteaToInt(inBuffer, offset);
                        offset += 4;
                        path.toZone = Utils.ByteaToInt(inBuffer, offset);
                        offset += 4;
                        path.cost = Utils.ByteaToFloat(inBuffer, offset);
                        offset += 4;

                        // добавили путь
                        zone.zonesPaths.add(path);
                    }

                    // добавили группу
                    carPlaces.marketZonesPathsGroupList.add(zone);
                }
            } // isOnline
            marketZonesPathsGroupsList.add(carPlaces);
        } // for

        if (!isOnline) {
            // Версии групп путей - проверяем версии
            boolean needGetCitiesFromServer = false;
            // проверяем список маркетов, по которым пришли версии
            for (int i = 0; i < marketZonesPathsGroupsList.size(); i++) {
                boolean markedZonesVersionsFound = false;

                if (MarketsStorage.getMarketZonesPathsGroupsList() != null) {
                    for (int j = 0; j < MarketsStorage.getMarketZonesPathsGroupsList().size(); j++) {
                        // если нашли такой маркет в списке сохраненных на устройстве
                        if (marketZonesPathsGroupsList.get(i).taxiMarketId == MarketsStorage.getMarketZonesPathsGroupsList().get(j).taxiMarketId) {
                            markedZonesVersionsFound = true;
                            needGetCitiesFromServer = (marketZonesPathsGroupsList.get(i).version != MarketsStorage.getMarketZonesPathsGroupsList().get(j).version);
                            break;
                        }
                    }
                }

                if (!markedZonesVersionsFound)
                    // если не нашли маркет, тогда надо получить информацию
                    needGetCitiesFromServer = true;

                if (needGetCitiesFromServer)
                    break;
            }

            // query all zones paths groups in one request
            if (needGetCitiesFromServer) getInstance().sendMarketZonesPathsGroupsReq();
        } else {
            Bundle b = new Bundle();
            b.putSerializable("value", new MarketsStorage.MarketZonesPathsGroupsCollection(marketZonesPathsGroupsList));
            sendDataHandler(102, b);
        }
    }

    // приходят коллекции параметров распределения и фильтров заказов либо только их версии
    private void recvDistribAndFilterCollection() {
        int offset = 0;

        boolean isOnlineRequest = inBuffer[offset++] == 1;

        int distribOrdersParamsCollectionsVersion = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        int ordersFiltersCollectionsVersion = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        if (isOnlineRequest) {
            int distribOrdersParamsCollectionsCount = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            checkCount(distribOrdersParamsCollectionsCount, offset, 12);

            ArrayList<DistribOrdersParamsMisc.DistribCollection> distribCollection = new ArrayList<>(distribOrdersParamsCollectionsCount);
            for (int i = 0; i < distribOrdersParamsCollectionsCount; i++) {
                int stringSize = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                String collectionName = Utils.ByteaToString(inBuffer, offset, stringSize, charsetName);
                offset += stringSize;

                DistribOrdersParamsMisc.DistribCollection distribOrdersParamsCollection = new DistribOrdersParamsMisc.DistribCollection(collectionName);

                int DefaultDriverReleaseTime = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;

                distribOrdersParamsCollection.systemType = Enums.CollectionType.Default.getNumber();
                distribOrdersParamsCollection.getDistribOrdersParams(DistribOrdersParamsStorage.DistribOrdersParamsEnum.DefaultDriverReleaseTime.getNumber()).values.add(DefaultDriverReleaseTime + "");

                // кол-во настроек распределения в коллекции
                int distribOrdersParamsCount = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;

                for (int k = 0; k < distribOrdersParamsCount; k++) {
                    int distribOrdersParamsType = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    distribOrdersParamsCollection.getDistribOrdersParams(distribOrdersParamsType).use = inBuffer[offset++] == 1;

                    int valueSize = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    String value = Utils.ByteaToString(inBuffer, offset, valueSize, charsetName);
                    offset += valueSize;
                    String[] values = value.split(";");
                    for (String s : values) {
                        distribOrdersParamsCollection.getDistribOrdersParams(distribOrdersParamsType).values.add(s.replaceAll(";", ""));
                    }
                }

                distribCollection.add(distribOrdersParamsCollection);
            }

            // парсим коллекцию фильтров
            int ordersFiltersCollectionsCount = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            checkCount(ordersFiltersCollectionsCount, offset, 8);

            ArrayList<FiltersCollection> orderFiltersCollections = new ArrayList<>(ordersFiltersCollectionsCount);

            for (int i = 0; i < ordersFiltersCollectionsCount; i++) {
                int stringSize = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                String ordersFiltersCollectionName = Utils.ByteaToString(inBuffer, offset, stringSize, charsetName);
                offset += stringSize;

                FiltersCollection orderFiltersCollection = new FiltersCollection(ordersFiltersCollectionName);

                orderFiltersCollection.systemType = Enums.CollectionType.Default.getNumber();

                // кол-во настроек фильтров в коллекции
                int filtersCount = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;

                for (int k = 0; k < filtersCount; k++) {
                    int filterType = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    orderFiltersCollection.getOrderFilter(filterType).use = inBuffer[offset++] == 1;
                    int valueSize = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    String value = Utils.ByteaToString(inBuffer, offset, valueSize, charsetName);
                    offset += valueSize;
                    String[] values = value.split(";");
                    for (String s : values) {
                        orderFiltersCollection.getOrderFilter(filterType).values.add(s.replaceAll(";", ""));
                    }
                }

                orderFiltersCollections.add(orderFiltersCollection);
            }

            Bundle b = new Bundle();
            b.putInt("val1", distribOrdersParamsCollectionsVersion);
            b.putSerializable("val2", distribCollection);
            b.putInt("val3", ordersFiltersCollectionsVersion);
            b.putSerializable("val4", orderFiltersCollections);
            sendDataHandler(105, b);
        } else {
            // только версии
            Bundle b = new Bundle();
            b.putInt("val1", distribOrdersParamsCollectionsVersion);
            b.putInt("val2", ordersFiltersCollectionsVersion);
            sendDataHandler(104, b);
        }
    }

    // пришла смена
    private void recvCurrentCrewShift() {
        // Name, times, cost, type, shift type and length of the current shift.
        int offset = 0;

        Shift shift = new Shift();

        int stringSize = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        shift.name = Utils.ByteaToString(inBuffer, offset, stringSize, charsetName);
        offset += stringSize;

        shift.startTime = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        shift.finishTime = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        shift.cost = Utils.ByteaToFloat(inBuffer, offset);
        offset += 4;

        shift.type = inBuffer[offset++];
        shift.smenType = inBuffer[offset++];
        shift.smenLength = Utils.ByteaToInt(inBuffer, offset);

        Bundle b = new Bundle();
        b.putSerializable("val1", shift);
        sendDataHandler(107, b);
    }

    // признак автоматического запуска таксометра
    private void recvAutoStartTaimeter() {
        Bundle b = new Bundle();
        b.putBoolean("val1", inBuffer[0] != 0);
        sendDataHandler(119, b);
    }

    // параметры автоматического запуска таксометра
    private void recvAutoStartTaimeter1() {
        int offset = 0;
        Bundle b = new Bundle();

        b.putInt("val1", Utils.ByteaToInt(inBuffer, offset));
        offset += 4;

        b.putInt("val2", Utils.ByteaToInt(inBuffer, offset));
        offset += 4;

        b.putBoolean("val3", inBuffer[offset++] == 1);

        b.putInt("val4", Utils.ByteaToInt(inBuffer, offset));
        offset += 4;

        b.putInt("val5", Utils.ByteaToInt(inBuffer, offset));
        sendDataHandler(109, b);
    }

    // приходит телефон службы-создателя
    private void recvCreatorTaxiPhone() {
        int offset = 0;

        int stringSize = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        String phone = Utils.ByteaToString(inBuffer, offset, stringSize, charsetName);

        Bundle b = new Bundle();
        b.putString("val1", phone);
        sendDataHandler(112, b);
    }

    // приходит идентификатор экипажа на маркете
    private void recvMarketCrewId() {
        int offset = 0;
        int stringSize = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        String marketCrewId = Utils.ByteaToString(inBuffer, offset, stringSize, charsetName);

        Bundle b = new Bundle();
        b.putString("val1", marketCrewId);
        sendDataHandler(115, b);
    }

    // пришло, разрешено ли пополнять баланс онлайн
    private void recvCanReplenishBalanceOnline() {
        Bundle b = new Bundle();
        b.putBoolean("val1", this.inBuffer[0] == 1);
        sendDataHandler(116, b);
    }

    /**
     * A full list is posted (124), or a request (uni 180) goes out on a version mismatch.
     */
    private void recvCameraAngleStorage() {
        int offset = 0;
        int version = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        boolean isFullList = inBuffer[offset++] == 1;
        if (isFullList) {
            int camRecCount = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            ArrayList<PhotoStorage.CameraAngle> cameraAngleList = new ArrayList<PhotoStorage.CameraAngle>(camRecCount);
            for (int i = 0; i < camRecCount; i++) {
                int viewId = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;

                int cameraAngleNameLen = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;

                String cameraAngleName = Utils.ByteaToString(inBuffer, offset, cameraAngleNameLen, charsetName);
                offset += cameraAngleNameLen;

                PhotoStorage.CameraAngle camAngle = new PhotoStorage.CameraAngle(viewId);
                camAngle.name = cameraAngleName;
                cameraAngleList.add(camAngle);
            }

            PhotoStorage.CameraAngleStorage cameraAngleStorage = new PhotoStorage.CameraAngleStorage(version, cameraAngleList);
            Bundle b = new Bundle();
            b.putSerializable("cameraAngleStorage", cameraAngleStorage);
            sendDataHandler(124, b);
        }
        else { // только версия списка
            if (version != PhotoStorage.getInstance().getVersion()) {
                sendCameraAngleListReq();
            }
        }
    }

    /** Приём заданий на фото проверки */
    private void recvPhotoInspTasks() {
        int offset = 0;
        boolean usePlan = inBuffer[offset++] == 1;
        int nextPlanTimeDelta = Utils.ByteaToInt(inBuffer, offset); offset += 4;// в часах
        float maxPhotoSize = Utils.ByteaToFloat(inBuffer, offset); offset += 4;
        int startTimeNextPlanPassage = Utils.ByteaToInt(inBuffer, offset); offset += 4;

        boolean needPlan = inBuffer[offset++] == 1 ? true : false;
        boolean needExpress = inBuffer[offset++] == 1;
        int planState = (int) inBuffer[offset++];

        int planCount = Utils.ByteaToInt(inBuffer, offset); offset += 4;
        ArrayList<PhotoStorage.CameraAngle> planInspectionTasks = new ArrayList<>(planCount);

        for (int i = 0; i < planCount; i++) {
            int viewId = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            PhotoStorage.CameraAngle viewAngle = new PhotoStorage.CameraAngle(viewId);
            planInspectionTasks.add(viewAngle);
        }

        int planConfirmedCount = Utils.ByteaToInt(inBuffer, offset); offset += 4;
        ArrayList<PhotoStorage.CameraAngle> planPhotoInspectionTaskConfirmed = new ArrayList<>(planConfirmedCount);
        for (int i = 0; i < planConfirmedCount; i++) {
            int viewId = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            PhotoStorage.CameraAngle viewAngle = new PhotoStorage.CameraAngle(viewId);
            planPhotoInspectionTaskConfirmed.add(viewAngle);
        }

        byte cancelIsAllow = inBuffer[offset++];
        int expressCount = Utils.ByteaToInt(inBuffer, offset); offset += 4;
        ArrayList<PhotoStorage.CameraAngle> expressInspectionTasks = new ArrayList<>(expressCount);
        for (int i = 0; i < expressCount; i++) {
            int viewId = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            PhotoStorage.CameraAngle viewAngle = new PhotoStorage.CameraAngle(viewId);
            expressInspectionTasks.add(viewAngle);
        }

        int expressConfirmedCount = Utils.ByteaToInt(inBuffer, offset); offset += 4;
        ArrayList<PhotoStorage.CameraAngle> expressInspectionTaskConfirmed = new ArrayList<>(expressConfirmedCount);
        for (int i = 0; i < expressConfirmedCount; i++) {
            int viewId = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            PhotoStorage.CameraAngle viewAngle = new PhotoStorage.CameraAngle(viewId);
            expressInspectionTaskConfirmed.add(viewAngle);
        }

        // Удаляем уже подтверждённые задания
        ArrayList<PhotoStorage.CameraAngle> planTasksList = PhotoStorage.removeCheckedTasks(planInspectionTasks, planPhotoInspectionTaskConfirmed);
        ArrayList<PhotoStorage.CameraAngle> expressTasksList = PhotoStorage.removeCheckedTasks(expressInspectionTasks, expressInspectionTaskConfirmed);

        PhotoStorage.InspData data = new PhotoStorage.InspData();
        data.usePlan = usePlan;
        data.maxPhotoSize = maxPhotoSize;
        data.nextPlanTime = nextPlanTimeDelta * 3600 + startTimeNextPlanPassage;
        data.needPlan = needPlan;
        data.needExpress = needExpress;
        data.planState = planState;
        data.planTasksList = planTasksList;
        data.expressTasksList = expressTasksList;

        Bundle b = new Bundle();
        b.putSerializable("data", data);
        sendDataHandler(125, b);
    }

    /**
     * Count, then a length-prefixed app name for each entry.
     */
    private void recvBannedAppList() {
        int offset = 0;
        int count = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        ArrayList<String> lst = new ArrayList<String>(count);
        for (int i = 0; i < count; i++) {
            int namelen = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            String val = Utils.ByteaToString(inBuffer, offset, namelen, charsetName);
            offset += namelen;
            lst.add(val);
        }
        Bundle b = new Bundle();
        b.putStringArrayList("val1", lst);
        sendDataHandler(126, b);
    }

    /**
     * Count, then id and value pairs.
     */
    private void recvDriverSoundsParams() {
        int offset = 0;
        int count = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        SoundsParams lst = new SoundsParams(count);
        for (int i = 0; i < count; i++)
        {
            int id = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            int value = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            lst.add(id, value);
        }

        Bundle b = new Bundle();
        b.putSerializable("val1", lst);
        sendDataHandler(129, b);
    }

    private void recvCurrencyName() {
        int offset = 0;
        int cnt = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        String currencyName = Utils.ByteaToString(inBuffer, offset, cnt, charsetName);
        Bundle b = new Bundle();
        b.putString("val1", currencyName);
        sendDataHandler(131, b);
    }

    private void recvShiftsForSelect() {
        int offset = 0;
        int cnt = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        ShiftList lst = new ShiftList(cnt);
        for (int i = 0; i < cnt; i++) {
            Shift sh = new Shift();
            sh.shiftID = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            int len = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            sh.name = Utils.ByteaToString(inBuffer, offset, len, charsetName);
            offset += len;
            sh.startTime = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            sh.finishTime = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            sh.cost = Utils.ByteaToFloat(inBuffer, offset);
            offset += 4;
            sh.type = inBuffer[offset++];
            sh.smenType = inBuffer[offset++];
            sh.smenLength = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            sh.count = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            sh.status = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            lst.add(sh);
        }
        Bundle b = new Bundle();
        b.putSerializable("val1", lst);
        sendDataHandler(142, b);
    }

    /**
     * Only ids and versions are filled.
     */
    private void recvTariffsVersions() {
        int offset = 0;
        int cnt = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        ArrayList<Tariff> lst = new ArrayList<Tariff>(cnt);
        for (int i = 0; i < cnt; i++) {
            Tariff t = new Tariff();
            t.id = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            t.version = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            lst.add(t);
        }
        PreservingClassTariffs ph = new PreservingClassTariffs(0, lst);
        Bundle b = new Bundle();
        b.putSerializable("val1", ph);

        sendDataHandler(134, b);
    }

    /**
     * Id, version, name and exec bytes of one tariff.
     */
    private void recvGetTariffInfo() {
        int offset = 0;
        Tariff tariff = new Tariff();
        tariff.id = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        tariff.version = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        int cnt = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        tariff.name = Utils.ByteaToString(inBuffer, offset, cnt, charsetName);
        offset += cnt;
        cnt = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        tariff.exec = new byte[cnt];
        System.arraycopy(inBuffer, offset, tariff.exec, 0, cnt);

        Bundle b = new Bundle();
        b.putSerializable("val1", tariff);
        sendDataHandler(135, b);
    }

    private void recvTaximeterState() {
        int offset = 0;
        Bundle b = new Bundle();
        int t = Utils.ByteaToInt(inBuffer, offset);
        b.putInt("status", t);
        offset += 4;
        t = Utils.ByteaToInt(inBuffer, offset);
        b.putInt("id", t);
        sendDataHandler(138, b);
    }

    private void recvTaxophoneOrderTimeBlock() {
        Bundle b = new Bundle();
        int t = Utils.ByteaToInt(inBuffer, 0);
        b.putInt("time", t);
        sendDataHandler(140, b);
    }

    private void recvShortSourceAddressBeforeAccept() {
        Bundle b = new Bundle();
        boolean val = inBuffer[0] == 1;
        b.putBoolean("val1", val);
        sendDataHandler(143, b);
    }

    private void recvForbidViewOrderDetailsBeforeAccept() {
        Bundle b = new Bundle();
        boolean val = inBuffer[0] == 1;
        b.putBoolean("val1", val);
        sendDataHandler(144, b);
    }

    /**
     * Copies the byte into outBuffer for the cache, sends it, then sends its id.
     */
    private void writeOneByteCache(byte val) {
        if (mMessageBox == null) {
            mMessageBox = new MessageBox();
        }
        outBuffer[0] = val;
        mMessageBox.push(outBuffer, ++countMsgId, 1);
        writeOneByte(val);
        getInstance().sendMsgId();
    }

    private void writeOneByte(byte val) {
        write(new OutMessage(val));
    }

    private void writeCache(OutMessage outMessage) {
        writeCache(outMessage, null);
    }

    /**
     * Caches under a new id, saves the order box under that id, and queues the message followed by
     * its id. Saving a box sets firstConnected, so the next login resends saved orders.
     */
    private void writeCache(OutMessage outMessage, OrderBox ob) {
        if (mMessageBox == null) {
            mMessageBox = new MessageBox();
        }
        countMsgId++;
        mMessageBox.push(outMessage.getBuffer(), countMsgId, outMessage.getSize());
        if(ob != null) {
            OrderStorage.getInstance().saveOrderBox(countMsgId, ob);
            firstConnected = true;
        }
        write(outMessage);
        getInstance().sendMsgId();
    }

    /**
     * Only enqueues; OutThread does the writing.
     */
    private void write(OutMessage outMessage) {
        synchronized (outMessages) {
            outMessages.add(outMessage);
        }
    }

    /**
     * Sends the head of the queue and removes it only after writing; any error clears the whole
     * queue. While disconnected it clears the queue every 500 ms, so uncached messages are lost.
     */
    private class OutThread extends Thread implements Runnable {
        private void writeOutMessage(OutMessage outMessage) throws IOException {
            outputStream.write(outMessage.getBuffer(), 0, outMessage.getSize());
        }

        private void sleep(int time) {
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) { }
        }

        @Override
        public void run() {
            while (true) {
                try {
                    while (outputStream == null || !isConnectionServer()) {
                        synchronized (outMessages) {
                            outMessages.clear();
                        }
                        sleep(500);
                    }

                    OutMessage out;
                    synchronized (outMessages) {
                        out = outMessages.peekFirst();
                    }
                    if (out == null) {
                        sleep(100);
                    } else {
                        writeOutMessage(out);
                        synchronized (outMessages) {
                            outMessages.remove(out);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e);
                    synchronized (outMessages) {
                        outMessages.clear();
                    }
                }
            }
        }
    }

    /**
     * Loops forever: it idles while there is no address or it is stopped; otherwise it waits 500
     * ms (longer with longReconnectPause), connects, sends the handshake in order, reads until
     * failure, closes, resets the state and sleeps 4 s.
     */
    private class ReadThread extends Thread implements Runnable {
        @Override
        public void run() {
            int i = 0;

            while (true) {
                if ("".equals(address) || isStopConnected) {
                    try {
                        sleep(300);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }

                // An address that cannot be used is logged, and the loop goes on to the
                // disconnected cleanup.
                SocketAddress sockaddr = null;
                try {
                    sockaddr = new InetSocketAddress(address, port);
                } catch (IllegalArgumentException e) {
                    Logger.error(e);
                }
                if (sockaddr != null) {
                    try {
                        sleep(500);
                        if (longReconnectPause) {
                            i = 0;
                            while (longReconnectPause && i < 20) {
                                sleep(500);
                                i++;
                            }
                        }
                        tcp = new Socket();
                        tcp.connect(sockaddr, socketDisconnectTimeout);
                        // Connected is set before the streams; OutThread also waits for a non-null
                        // outputStream.
                        setConnectionServerState(Enums.NetworkStateEnum.connected);
                        inputStream = tcp.getInputStream();
                        outputStream = tcp.getOutputStream();
                        try {
                            getInstance().sendVersion();
                            getInstance().sendProtoVersion();
                            getInstance().sendExtraProtoVersion();
                            getInstance().sendDeviceId();
                            getInstance().sendAuth();
                            setDefautData();
                            readThreadProc();
                        } catch (Exception ignored) {
                        }
                        tcp.close();
                    } catch (Exception ignored) {
                    }
                }
                setConnectionServerState(Enums.NetworkStateEnum.disconected);
                tcp = null;
                inputStream = null;
                outputStream = null;
                delayCounterPing.clearList();
                try {
                    sleep(4000);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /// Таймер для отправки данных по ping-ам обмена
    private class DelayTimerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (useDelayPingStatistics && delayCounterPing.getTotalCount() > 0) {
                getInstance().sendStatistic(1);
                delayCounterPing.clearCounters();
            }
            removeMessages(0);
            sendEmptyMessageDelayed(0, 60000);
        }
    }

    /// Таймер для отправки ping-ов
    private class SendPingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(isConnectionServer()) {
                getInstance().sendPing();
                long timeFromLastIncomingDataTime = SystemClock.uptimeMillis() - lastIncomingDataTime;
                if(lastIncomingDataTime != 0 && timeFromLastIncomingDataTime > socketDisconnectTimeout) {
                    disconnect();
                    Logger.error(new TimeoutException("Disconnect: socket timeout " + timeFromLastIncomingDataTime));
                }
            }
            resetTimer();
            removeMessages(0);
            sendEmptyMessageDelayed(0, 3000);
        }
    }
}
