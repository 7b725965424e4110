package ru.zenrenix.www.Network;
import android.os.Handler;
import android.os.Message;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;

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
import ru.zenrenix.www.Storage.Attributes.Attributes;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.Storage.Market.Market;
import ru.zenrenix.www.Storage.Market.MarketsStorage;
import ru.zenrenix.www.Storage.News.News;
import ru.zenrenix.www.Storage.News.NewsItem;
import ru.zenrenix.www.Storage.OrderFilter.FiltersCollection;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilterStorage;
import ru.zenrenix.www.Storage.Shift.Shift;
import ru.zenrenix.www.Storage.Shift.ShiftList;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.Storage.Tariff.PreservingClassTariffs;
import ru.zenrenix.www.Storage.Tariff.Tariff;
import ru.zenrenix.www.Storage.Tariff.TariffStorage;
import ru.zenrenix.www.TariffShifts;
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
import ru.zenrenix.www.misc.OrdersHistoryList;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.ParkingOrder;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TaxiMarketTariffs;
import ru.zenrenix.www.service.TMService;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.MessageBox;
import ru.zenrenix.www.utils.OrderStorage;
import ru.zenrenix.www.utils.Utils;

/**
 * Network state of the driver app, plus a main-thread style Handler that applies parsed server
 * messages to storages and screens. One-shot Handler fields are callbacks waiting for one reply.
 * The list fields are data parked until their signal message arrives.
 */
public class Network
{
   /**
    * Static, so all instances and the handler cases share one service.
    */
   private static TMService tmService;

   private Handler alarmDelivHandler;
   private ArrayList<City> citiesList;
   private Handler clientAbsentHandler;
   private ArrayList<ClientGroupsAccess> clientNameAccess;
   private Handler crewStateHandler;
   private ArrayList<CrewState> crewStates;
   private OrderListItem currentOrder;
   private int lastCrewsParkId;
   private City marketCity;
   private ArrayList<Market> marketsList;
   private ArrayList<String> msgTemplatesList;
   private ArrayList<TaxiMarketTariffs> newFullMarketTariffsList;
   private ArrayList<ParkingOrder> newOrderList;
   private Handler orderGetedHandler;
   private Handler orderRefuseHandler;
   private ArrayList<TMDriverClasses.CarListItem> parkingCrews;
   private Handler parkingCrewsHandler;
   private Handler regParkingHandler;
   private ArrayList<SoundStorage.Sound> soundList;
   private ArrayList<SoundStorage.SoundPlayRule> soundPlayRuleList;
   private ArrayList<TMDriverClasses.TariffShift> tariffShiftsList;
   private ArrayList<Tariff> tariffsList;
   private ArrayList<TMDriverClasses.TermAccount> termAccounts;
   private ArrayList<TMDriverClasses.ZonePath> zonePaths;
   private ArrayList<TMDriverClasses.Zone> zones;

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

      // Output buffer 1024 bytes, input buffer 8192 bytes.
      outBuffer = new byte[1024];
      inBuffer = new byte[8192];
      outMessages = new LinkedList<>();
      socketDisconnectTimeout = 15000;
      mMessageBox = new MessageBox();

      address = "";
      // Default charset until the server says otherwise.
      charsetName = "Cp1251";
      countMsgId = 0;
      lastIncomingDataTime = 0;
      disconectIncomingDataTime = 0;
      networkState = Enums.NetworkStateEnum.disconected;
      delayCounterPing = new DelayCounter();
      useDelayPingStatistics = false;
      extraServerTimeReceived = false;
      longReconnectPause = false;
      isStopConnected = false;

      // Allows one auto shift start on the first offline message.
      firstAutoStartShift = true;
      orderFilters = null;

      zonePathsGroupsId = null;
      
      parkingList = new ArrayList<>();
      parkingOrders = null;
      notifyFreeOrdersOptions = new TMDriverClasses.NotifyFreeOrdersOptions();
      ordersWOParkParking = new ParkingItem();
      freePriorOrdersParking = new ParkingItem();
      meetOrderExtraInfoFor = Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS;
      // Both ignore flags start off, so the first cancel and another-driver messages are handled.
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
         // Each case reads the Bundle the network side attached to the Message and hands it to
         // storage or UI. The unchecked casts of the Serializable lists below are why the warning
         // is suppressed. Bundle-less messages are skipped in most cases, so the stored value
         // stays as it was.
         @SuppressWarnings({"unchecked"})
         public void handleMessage(Message msg)
         {
            switch (msg.what)
            {
            // With no Bundle the code stays 0. Every code except 3 lifts the driver block, and
            // code 3 leaves the current block in place.
            case HANDLER_AUTH_ERROR:
               int code = 0;
               if (msg.getData() != null)
                  code = msg.getData().getInt("code");

               Core.sayAuthError(code);
               if (code != 3)
                  Core.setDriverBlock(false,0);
               break;

            // List-plus-signal pattern: the receiving side fills the field and then posts the
            // message. The handler consumes the list and nulls it, so a repeated message without a
            // fresh list does nothing.
            case HANDLER_CITY_RANGES:
               if (citiesList != null && msg.getData() != null)
               {
                  tmService.getCityRanges().setCityRanges(citiesList, msg.getData().getInt("version"));
                  citiesList = null;
               }
               break;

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

            // A bad version is reported through the auth error path with the fixed code 255.
            case HANDLER_BAD_VERSION:
               Core.sayAuthError(255);
               break;

            case HANDLER_EXTRA_DRIVER_INFO:
               if (msg.getData() != null)
               {
                  getTaximeterData().getDrvInfo().drvName = msg.getData().getString("name");
                  getTaximeterData().getDrvInfo().drvCrewCode = msg.getData().getString("code");
               }
               break;

            // Going offline can auto-start a shift only once per Network instance: the flag is
            // cleared before the call, so later offline messages only clear the on-shift flag.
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

            // Only an active, non-border order is dropped, together with the taximeter and a
            // dispatcher-cancel notice. With no order or a border order nothing happens.
            case HANDLER_NO_ORDER_AFTER_AUTH:
               if (!getTaximeterData().getOrderState().isNone() && !getTaximeterData().getOrderState().isBorder())
               {
                  Orders.setCurrentOrder(null);
                  getTaximeterData().off();
                  Core.sayCancelOrderDisp();
               }
               break;

            // Status byte to order state: 0 new, 1 confirmed, 2 accepted, 3 at place, 4 inside.
            // Any other value changes no state, but the current order is still replaced and the
            // taximeter restored.
            case HANDLER_ORDER_INCOMING:
               if (msg.getData() == null)
                  break;
               
               // The pending order is installed before the state switch, so case 2 below sees it
               // through Orders.getCurrentOrder().
               Orders.setCurrentOrder(currentOrder);
               byte state = msg.getData().getByte("status");            
               switch (state)
               {
               // A new order is ignored while a border order is active, so neither the state, the
               // timeout nor the incoming sound is touched.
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
               // Never moves the state back: an order already accepted, at place or inside keeps
               // its state, and the accept time is recorded only on the first move into Accepted.
               case 2:
                  if(Orders.getCurrentOrder() != null) {
                     if(!Network.this.getTaximeterData().getOrderState().isAccepted() && !Network.this.getTaximeterData().getOrderState().isAtPlace() && !Network.this.getTaximeterData().getOrderState().isInside()) {
                        Network.this.getTaximeterData().setOrderState(Enums.OrderState.Accepted);
                        Orders.setLastAcceptOrderTime(Orders.getCurrentOrder().id);
                     }
                  }
                  break;
               case 3:
                  Network.this.getTaximeterData().setOrderState(Enums.OrderState.AtPlace);

                  // The taximeter is reset only when it is idle, so one already running for this
                  // order keeps its readings.
                  if(Network.this.getTaximeterData().getState().isNone())
                  {
                     Network.this.getTaximeterData().reset();
                  }

                  break;
               case 4:
                  // Inside is applied only when no simple orders are held and no border order is
                  // active. Reset plus init starts the taximeter only from idle.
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

            case HANDLER_CUR_ORDER_WAS_CHANGED:
               Core.checkTaskOnShowActivity(tmService, true);
               Orders.setCurrentOrder(currentOrder);
               break;

            // One-shot callbacks are signalled and then nulled, so a repeated server message
            // cannot notify the same waiter twice. Code 1 here and in the crew-on-break case both
            // report that the order was not obtained.
            case HANDLER_ORDER_ANOTHER_DRIVER:
               if (orderGetedHandler != null)
               {
                  orderGetedHandler.sendEmptyMessage(1);
                  orderGetedHandler = null;
               }
               Core.sayAnotherDriver();
               break;

            case HANDLER_CANCEL_ORDER_DISP:
               Orders.setCurrentOrder(null);
               getTaximeterData().setOrderState(Enums.OrderState.None);
               Core.sayCancelOrderDisp();

               break;

            case HANDLER_ORDER_FINISHED_BY_DISP:
               Core.closeOrderViewActivity();
               Orders.setCurrentOrder(null);
               getTaximeterData().setOrderState(Enums.OrderState.None);
               Core.sayCurOrderFinishedByDisp(msg.getData().getBoolean("success"));
               break;

            // The refuse callback, when one is waiting, takes over closing the order view.
            // Otherwise the view is closed here.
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

            // A border order keeps its state and current order, but both activities are closed in
            // every case.
            case HANDLER_ORDER_TERMINATE:
               if(!getTaximeterData().getOrderState().isBorder())
               {
                  getTaximeterData().setOrderState(Enums.OrderState.None);
                  Orders.setCurrentOrder(null);
               }

               Core.closeOrderViewActivity();
               Core.closeTaximeterActivity();

               break;

            // Applies only to an accepted order that still exists, so a late or repeated at-place
            // message cannot move an order back from Inside.
            case HANDLER_ATPLACE:
               if(Orders.getCurrentOrder() != null && getTaximeterData().getOrderState().isAccepted())
               {
                  Core.showCurrentOrder();
                  getTaximeterData().setOrderState(Enums.OrderState.AtPlace);
                  Orders.setLastAtPlaceOrderTime(Orders.getCurrentOrder().id);
               }
               break;

            // sendInside goes out before the local state changes. An idle taximeter is reset and
            // started. A running one only has its waiting stopped before init, so the fare so far
            // is kept.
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

            // Without a current order there is nothing to accept, so neither state nor view is
            // changed.
            case HANDLER_ORDER_ACCEPTED:
               if (Orders.getCurrentOrder() == null)
                  break;
               
               getTaximeterData().setOrderState(Enums.OrderState.Accepted);
               Orders.setLastAcceptOrderTime(Orders.getCurrentOrder().id);
               Orders.showOrderViewAct(Enums.OrderViewActEnum.CurrentOrder);

               break;

            // Messages come as "sender:text" and are split at the first colon, so the text may
            // itself hold colons. For example "@:a:b" gives sender "@" and text "a:b". A message
            // without a colon is dropped and never stored.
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
               // Only a message from "@" whose text holds the localized sign-up string closes the
               // order list.
               if(sender.equals("@") && text.contains(Core.getString(R.string.s_sign_up)))
                  Core.closeOrdersListAct();

               break;

            case HANDLER_MESSAGE_DELIV:
               DrvMessages.messageDelivered();
               break;

            case HANDLER_NEWS_LIST:
               if (msg.getData() != null)
               {
                  ArrayList<NewsItem> news = msg.getData().getParcelableArrayList("val1");
                  News.setNewsList(news);
               }
               break;

            case HANDLER_NEWS_ITEM:
               if (msg.getData() == null)
                  break;
               News.setNewsItem(msg.getData().getInt("id"), msg.getData().getInt("version"),
                       msg.getData().getInt("changeDate"), msg.getData().getString("head"),
                       msg.getData().getString("body"));
               break;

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

            // Codes from 70 up are set in the constructor and so are not compile-time constants.
            // The switch uses the literal, which must equal the value assigned there.
            case 78: // HANDLER_FAST_GET_ORDER_BUTTON
               if (msg.getData() == null)
                  break;

               ServerSettings.setUseFastGetOrderButton(msg.getData().getBoolean("useFastGetOrderButton", false));
               // Defaults when absent: the button is off and the minute is -1.
               ServerSettings.setFastGetOrderButtonMinute(msg.getData().getByte("fastGetOrderButtonMinute", (byte)-1));
               break;

            case 79: // HANDLER_TEMPLATE_FOR_FREE_ORDER
               if(msg.getData() == null)
                  break;
               ServerSettings.setTemplateNormalOrder(msg.getData().getString("templateNormalOrder"));
               ServerSettings.setTemplatePriorOrder(msg.getData().getString("templatePriorOrder"));
               break;

            // Runs with whatever list is pending, null included, and then clears it.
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

            // A matching version keeps the local sounds and leaves soundList set, and code 84
            // drops it later. A different version has the list checked and then cleared.
            case 83: // HANDLER_SOUNDS_ONLY_VERSION
               if(msg.getData() == null || soundList == null || msg.getData().getInt("version", 0) == SoundStorage.getVersionSound())
                  break;
               SoundStorage.checkSoundsList(soundList);
               soundList = null;
               break;

            // Stores the new version (0 when absent) and always drops the pending list, whether or
            // not a Bundle came.
            case 84: // HANDLER_SOUNDS_SAVE_VERSION
               if(msg.getData() != null)
                  SoundStorage.setVersionSound(msg.getData().getInt("version", 0));
               soundList = null;
               break;

            case 85: // HANDLER_SOUND_PLAY_RULES
               if(soundPlayRuleList == null || msg.getData() == null)
                  break;
               SoundStorage.setSoundPlayRuleList(msg.getData().getInt("version", 0), soundPlayRuleList);
               soundPlayRuleList = null;
               break;

            case 86: // HANDLER_USE_START_WAITING_ORDER_STATE
               ServerSettings.setUseStartWaitingOrderState(true);
               break;

            // The id (0 when absent) may match either the current order or the order the taximeter
            // holds. The flag is then written to the current order.
            case 87: // HANDLER_START_WAITING
               if (msg.getData() != null)
               {
                  int orderId = msg.getData().getInt("orderId", 0);
                  OrderListItem order = Orders.getCurrentOrder();
                  TaximeterData taximeterData= getTaximeterData();
                  if ((order != null && orderId == order.id)
                          || (taximeterData != null && taximeterData.getOrderData() != null && orderId == taximeterData.getOrderData().getId()))
                  {
                     Orders.getCurrentOrder().needStartWaiting = ServerSettings.isUseStartWaitingOrderState();
                  }
               }
               break;

            // Runs with whatever filters are pending, null included, and then clears them.
            case 88: // HANDLER_ORDER_FILTERS
               OrderFilterStorage.setAllowedOrderFilters(orderFilters);
               orderFilters = null;
               break;

            // Any priority message turns priority use on. Each missing value is 0.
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

            case 91: // HANDLER_CONFIRM_PAYMENT
               if(msg.getData() != null)
                  PaymentInfoStorage.removePaymentInfo(msg.getData().getString("payment"));
               break;

            case 92: // HANDLER_BALANCE
               if(msg.getData() != null)
                  Core.setDriverBalanceSum(msg.getData().getFloat("balance"));
               break;

            case 93: // HANDLER_ORDER_TYPE_ACCESS_AND_AUTO_CLOSE_BILL_TIME
               if(msg.getData() == null)
                  break;
               // A missing access byte is parsed as 0.
               ServerSettings.setOrderTypeAccess(Enums.CommonAccessEnum.parseOf(msg.getData().getByte("orderTypeAccess", (byte) 0).byteValue()));
               ServerSettings.setAutoCloseBillTime(msg.getData().getInt("autoCloseBillTime", -1));
               ServerSettings.setAutoCloseBillEnabled(msg.getData().getBoolean("autoCloseBillEnabled", false));
               break;

            case 94: // HANDLER_DRIVER_RELEASE_ADDRESS_AND_COORDS
               if(msg.getData() == null)
                  break;
               RoutePoint routePoint = (RoutePoint) msg.getData().getSerializable("routePoint");
               Core.getDriverRelease().setRoutePoint(routePoint);
               break;

            case 95: // HANDLER_DISTRIBS
               if (msg.getData() == null)
                  break;
               DistribOrdersParamsMisc.DistribOrdersParam[] distribOrdersParams = (DistribOrdersParamsMisc.DistribOrdersParam[]) msg.getData().getSerializable("distribs");
               DistribOrdersParamsStorage.setAllowedArray(distribOrdersParams);
               DistribOrdersParamsStorage.canTurnOffDistrib = msg.getData().getBoolean("canTurnOffDistrib");
               break;

            case 96: // HANDLER_DRIVER_RELEASE_SETTINGS
               if (msg.getData() == null)
                  break;
               ServerSettings.setUseDriverReleasePark(msg.getData().getBoolean("useDriverReleasePark", false));
               // The templates are stored as returned by Utils.sortInt.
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

            // The wait dialog opens and any order state is cleared while the market order request
            // is pending.
            case 99: // HANDLER_GET_MARKET_ORDER_REQ_SENT
               Core.showWaitDialog(true);
               getTaximeterData().setOrderState(Enums.OrderState.None);
               break;

            case 100: // HANDLER_REJECT_ORDER_IN_QUEUE_TIME
               if(msg.getData() == null)
                  break;
               ServerSettings.setRejectOrderInQueueTimeSec(msg.getData().getInt("value"));
               break;

            // A failed cast or read is logged and leaves the stored zones unchanged.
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

            case 103: // HANDLER_SMS_STATUS_AND_CALL_BACK_ACCESS
               if(msg.getData() == null)
                  break;
               // Missing values are parsed as 4.
               ServerSettings.setClientSmsStatusAccess(Enums.CommonAccessEnum.parseOf(msg.getData().getByte("val1", (byte)4).byteValue()));
               ServerSettings.setClientCallBackStateAccess(Enums.CommonAccessEnum.parseOf(msg.getData().getByte("val2", (byte)4).byteValue()));
               break;

            // Both versions default to -1 when absent. A new collection request is sent unless
            // both match the stored defaults.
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

            // Both collections are stored before the parking refresh, so the refresh sees the new
            // defaults. Missing versions arrive as -1.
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

            // Defaults when absent: speed 5, time 0, off after at place, at-place speed 1,
            // at-place time 0.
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

            // Bank cards are requested only when online replenishment is allowed.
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

            // Only the version list is passed on here, and a null holder is ignored.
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

            // crewStates is dropped even when no Bundle came. Parkings are redrawn only while on
            // shift.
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

            // The waiting callback is signalled only after the new state is stored, so it can read
            // that state.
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

            // The full crew state list is requested only when the server version differs from the
            // local one.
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

            // parkingList is reused, not nulled, and starts as an empty list from the constructor.
            // Repeated messages therefore re-publish the same list.
            case HANDLER_PARKING_LIST:
               if (parkingList == null)
                  break;
               Core.setParkingList(parkingList);

               break;

            case HANDLER_PARKING_REGISTER:
               if(msg.getData() != null)
                  Core.getInstance().setMyParking(msg.getData().getInt("parking"));

               break;

            // The registration callback is signalled even without a Bundle, so its waiter is
            // released in either case.
            case HANDLER_PARK_POSITION:
               if (msg.getData() != null)
                   Core.getInstance().setMyParkingPosition(msg.getData().getInt("position"));

               if (regParkingHandler != null)
               {
                  regParkingHandler.sendEmptyMessage(0);
                  regParkingHandler = null;
               }
               break;

            case HANDLER_PARKING_ORDERS:
               if (msg.getData() == null)
                  break;
               OrderList ll = (OrderList) msg.getData().getSerializable("orders");

               if (ll != null)
                  Orders.setParkingOrderList(ll);

               break;

            // Crews are published with the park id of the last request. The waiter is signalled
            // after that, and the list is then dropped.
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

            // Templates are stored only with a version, and the list stays pending when no Bundle
            // came.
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

            case HANDLER_RUSH_HOUR:
               Core.sayRushHour(msg.getData().getBoolean("on"));
               break;

            // Connection overflow is reported through the auth error path with the fixed code 10.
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

            case HANDLER_BLOCK_TIME:
               Core.setDriverBlock(true, msg.getData().getInt("blockPeriodSeconds"));
               break;

            // The update of prior orders triggers a fresh request for parking orders with the id
            // -3.
            case HANDLER_MY_PRIOR_ORDERS_UPDATED:
               Network.getInstance().sendParkingOrdersReq(-3);
               break;

            // Protocol versions below 68 are refused: the driver is told and the connection is
            // closed.
            case HANDLER_PROTO_VERSION:
               if (msg.getData() != null)
                  if (msg.getData().getInt("version") < 68)
                  {
                     Core.showToast(R.string.netw_alert_proto_msg);
                     disconnect();
                  }
               break;

            // The accounts are handed to the driver info object as they are, and the field is then
            // cleared.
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

            // The shift list is dropped even when no Bundle came, so a bare message discards it.
            case HANDLER_TARIFF_SHIFTS:
               if (tariffShiftsList != null)
               {
                  if (msg.getData() != null)
                     TariffShifts.setShifts(tariffShiftsList, msg.getData().getInt("version"));
                  tariffShiftsList = null;
               }
               break;

            // The tariffs are handed to the market storage and then released.
            case HANDLER_MARKET_TARIFFS_EXTRA_INFO:
               if(newFullMarketTariffsList != null)
               {
                  MarketsStorage.setFullMarketTariffsList(newFullMarketTariffsList);
                  newFullMarketTariffsList = null;
               }
               break;

            // The city is cloned into whichever order the id names, the current order first and
            // then the pending one. The pending city is cleared in every case, so it never carries
            // over to the next message.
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

            // Parking info is set before the parking list, here and in the two cases below.
            case HANDLER_PARK_STATES:
               if (parkingList == null)
                  break;
               Core.setParkingInfo(notifyFreeOrdersOptions, ordersWOParkParking, freePriorOrdersParking);
               Core.setParkingList(parkingList);

               break;

            // Nothing follows the switch, so this return behaves like a break.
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

            // The zones are stored only when both the version and the pending list are present,
            // and the list is then dropped.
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

            // The list is passed along with any version, but it is released only when the version
            // is -1. Otherwise it is kept for a later message.
            case 75: // HANDLER_MARKETS
               if(msg.getData() == null)
                  break;
               MarketsStorage.setMarkets(marketsList, msg.getData().getInt("version"));
               if (msg.getData().getInt("version") == -1)
                  marketsList = null;
               break;

            // The alarm is shown only while a main activity exists. Otherwise the alarm is
            // skipped.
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

            case 137: // HANDLER_MARKETS_2
               if (msg.getData() != null)
               {
                  Serializable callbacks = msg.getData().getSerializable("val1");
                  MarketsStorage.setMarketCallbacks((ArrayList) callbacks);
               }
               break;

            // The pay type status (0 when absent) is applied only when the id matches the
            // taximeter's order.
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
}
