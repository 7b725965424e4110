package ru.zenrenix.www;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.util.SparseArray;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Storage.Market.Market;
import ru.zenrenix.www.Storage.Market.MarketsStorage;
import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.misc.ClientGroupsAccess;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrdersHistoryList;
import ru.zenrenix.www.ui.OrderHistAct;
import ru.zenrenix.www.ui.OrderViewAct;
import ru.zenrenix.www.ui.OrdersListAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

/**
 * Static holder of order lists keyed by park id, plus the timing state of the current order. Real
 * parks use ids above -3, while -3 holds my prior orders, -4 the queue and -5 the request orders.
 * One shared countdown timer serves the new, accepted and at-place states, so only one of them
 * runs at a time.
 */
public class Orders {
	private static final int UN_SUBSCRIBE_ORDERS_TIME = 60 * 1000; // 60 секунд

	private static EverySecTimer timer = null;
	
	private static OrderListItem 	 currentOrder = null;
	private static int				 timeoutNewOrder; // (в секундах) - таймаут времени когда в статусе Новый заказ. Обратный отсчет. Если 0 - то нет
	private static int 				 lastConfirmOrderId;
	private static long				 lastConfirmOrderMinutes;
	private static int 				 lastAcceptOrderId;
	private static long 			 lastAcceptOrderTime = 0;
	private static int 				 lastAtPlaceOrderId;
	private static long 			 lastAtPlaceOrderTime;
	private static int 				 usedAcceptButtonOrderId;
	static int					 	 currentParkId; // текущая парковка, для которой получен список заказов
	private static SparseArray<OrderList> orderListMap = new SparseArray<>();
	private static SparseArray<Handler> parkOrdersHandlerMap = new SparseArray<>();

	
	private static long				 newOrderTime; // Время когда получили заказ
	private static int[] 			 minutesTemplates = new int[]{}; // время прибытия на подачу
    private static boolean           enableRefuseAfterConfirm = true;
    private static ArrayList<OrderListItem> rejectOrderListItems = new ArrayList<>();
	private static OrdersHistoryList ordersHistoryList;
	private static Handler 			 ordersHistoryHandler;
	private static int requestOrderParkId = 0;
	private static EverySecTimer requestOrdersTimer = null;
	/**
	 * Acts as a one-shot delayed unsubscribe. On its first tick it sends the unsubscribe for the
	 * pending park, resets the id to 0 so a repeat call sends nothing, and stops itself. The
	 * request methods also call onTick directly to unsubscribe at once.
	 */
	private static EverySecTimer unSubscribeOrdersTimer = new EverySecTimer(UN_SUBSCRIBE_ORDERS_TIME) {

		@Override
		public void onTick() {
			if (requestOrderParkId != 0) {
				Network.getInstance().sendUnSubscribeOrdersReq(requestOrderParkId);
				requestOrderParkId = 0;
			}
			stop();
		}
	};

	private static void addParkOrdersHandler(int parkId, @NotNull Handler h) {
		parkOrdersHandlerMap.put(parkId,h);
	}

	public static void deletParkOrdersHandler(int parkId) { parkOrdersHandlerMap.delete(parkId);	}

	static void deletAllParkOrdersHandler() {
		parkOrdersHandlerMap.clear();
	}

	@Nullable
	public static OrderListItem getOrderByTypeAndIndex(Enums.OrderViewActEnum viewType, int index) {
		OrderListItem order;
		switch (viewType) {
			case CurrentOrder: case InsideOrder:
				order = getCurrentOrder();
				break;
			case OrderHistory:
				order = ordersHistoryList.getByIndex(index);
				break;
			case MyPreOrder:
				order = Orders.getMyPriorOrdersList().getByIndex(index);
				break;
			case InQueueOrder:
				order = Orders.getQueueOrderList().getByIndex(index);
				break;
			case RequestOrder:
				order = Orders.getParkingOrderList(-5).getByIndex(index);
				break;
			default: // заказ из текущей парковки
				order = Orders.getParkingOrderList(currentParkId).getByIndex(index);
				break;
		}

		return order;
	}

	/**
	 * Creates an empty list on first access, so this never returns null. getOrderByParkIdAndIndex
	 * below does not create one and returns null instead.
	 */
	public static OrderList getParkingOrderList(int parkId) {
		if (orderListMap.get(parkId) == null) {
			orderListMap.put(parkId, new OrderList(parkId));
		}
		return orderListMap.get(parkId);
	}

	public static OrderListItem getOrderByParkIdAndIndex(int parkId, int index) {
		final OrderList orderList = orderListMap.get(parkId);
		return orderList != null ? orderList.getByIndex(index) : null;
	}

	public static OrderList getQueueOrderList() {
		return getParkingOrderList(-4);
	}

	public static OrderList getMyPriorOrdersList() {
		return getParkingOrderList(-3);
	}

	/**
	 * The prior-order (-3) and queue (-4) lists are never emptied here. Every other park, -5
	 * included, gets an empty list, and that also makes it the current park.
	 */
	private static void clearParkingOrderList(int parkId) {
		if (parkId != -3 && parkId != -4) {
			setParkingOrderList(new OrderList(parkId)); // удаляем заказы
		}
	}
	
	/**
	 * Sorting happens before anything reads the list. For the queue (-4), the change check and the
	 * new-order sound must run before setList, because both compare against the old queue list
	 * still stored in the map.
	 */
	public static void setParkingOrderList(@NotNull OrderList orders) {
		final int parkId = orders.getParkId();
		orders.sort();
		final ArrayList<OrderListItem> orderListItems = orders.getList();
		if (parkId == -4) {
			checkQueueOrderList(orderListItems);
			final OrderList queueOrders = getQueueOrderList();
			if (queueOrders.isHasNewUnConfirmed(orderListItems)) // если появились новые заказы в очереди
				SoundWrapper.getInstance().playEvent(SoundEvents.IncomingOrder);
		}
		// Only -3 and -4 leave currentParkId untouched. Every other id, including -5, becomes the
		// current park.
		getParkingOrderList(parkId).setList(orderListItems);
		if (parkId != -4 && parkId != -3) { // служебные id парковки не трогаем
			currentParkId = parkId;
		}
		if (parkId == -4) { // парковка очереди
			Core.checkAndShowNextNotConfirmOrderInQueue();
		}
		final Handler ordersHandler = parkOrdersHandlerMap.get(parkId);
		// The message code carries the park id, so one handler can serve several parks.
		if (ordersHandler != null) ordersHandler.sendEmptyMessage(parkId);
		// This runs last, so the check sees the list that was just stored.
		checkNeedCloseOrderViewAct(orders); // проверяем не требуется ли ОрдерВьюАкт закрыть
	}

	/**
	 * Closes an open order view whose order has vanished from a fresh list of the same park. It
	 * skips order ids of 0 or below and the orders the driver last confirmed, arrived at or took
	 * with the accept button. The toast is shown only for parks -2 and above, not for the service
	 * lists.
	 */
	private static void checkNeedCloseOrderViewAct(@NotNull OrderList orders) {
		final int openOrderId = Core.getOrderIdFromOrderViewAct();
		final int openParkId = Core.getParkIdFromOrderViewAct();
		if (lastConfirmOrderId != openOrderId && lastAtPlaceOrderId != openOrderId && usedAcceptButtonOrderId != openOrderId && // не последний подтвержденный заказ
			orders.getParkId() == openParkId && openOrderId > 0 && // из парковки открытого заказа
			!orders.isExist(openOrderId)) { // и заказ с отображенным вью не существует в ордерлисте
				Core.closeOrderViewActivity();
				if (openParkId >= -2) {
					Core.showToast(R.string.you_no_time);
				}
			}
	}

	/**
	 * Проверка на изменение списка заказов в очереди.
	 * старый список пуст и новый не пуст - список создан
	 * иначе, если список изменился - сообщаем об изменении
	 *
	 * @param newOrders список заказов с сервера
	 */
	private static void checkQueueOrderList(@NotNull ArrayList<OrderListItem> newOrders) {
		final OrderList oldOrders = getQueueOrderList();

		// The first non-empty list is reported as created. After that, changes are judged against
		// the new list together with the orders the driver rejected.
		if (oldOrders.isEmpty() && !newOrders.isEmpty()) {
			Core.showToastLong(R.string.s_create_in_queue_order_list, -1);
		} else if (oldOrders.isChanged(newOrders, rejectOrderListItems)) {
			Core.showToastLong(R.string.s_change_in_queue_order_list, -1);
			final OrderListItem order = Core.getThisOrderFromOrderViewAct(Enums.OrderViewActEnum.InQueueOrder);
			// A confirmed queue order that is still in the new list gets its view closed.
			if (order != null && order.isConfirmed() && newOrders.contains(order)) {
				Core.closeOrderViewActivity();
			}
		}
	}

	@Nullable
	public static OrderListItem getOrderById(int id) {
		// Searches only the current park's list, not the queue or prior-order lists.
		return getParkingOrderList(currentParkId).getByID(id);
	}

	static void addRejectOrderListItem(@NotNull OrderListItem order) {
		rejectOrderListItems.add(order);
	}

	/** 
	* Получение текущего заказа
	* @return OrderListItem
	*/
	public static OrderListItem getCurrentOrder() 
	{ 
		return currentOrder; 
	}
	
	/** 
	 * Задание текущего заказа
	 * @param o - текущий заказ
	 */
	public static void setCurrentOrder(OrderListItem o) {
		// With no previous order, any new order counts as a route change. Otherwise the new order
		// takes over the clientAbsent flag, and the route is compared.
		boolean changeOrder, changeRoute;
		changeRoute = (currentOrder == null);
		changeOrder = false;
		if (currentOrder != null && o!= null) {// сохраняем флаг отсутствия клиента
			o.clientAbsent = currentOrder.clientAbsent;
			changeOrder = !currentOrder.equals(o);
			changeRoute = currentOrder.route == null ? o.route != null : !currentOrder.route.equals(o.route);
		}

		// The route is exported only when it changed and is present.
		if (changeRoute && o != null  && o.route != null){
            Core.exportRoute(o.route, o.id);
        }

		currentOrder = o;
		if (currentOrder != null) {
			Core.setOrderChangedDataInTaximeter(currentOrder, changeOrder);
		}
		// Clearing the current order also clears the accept-button mark. Views stay open while the
		// taximeter is in the border state.
		if (currentOrder == null) {
			usedAcceptButtonOrderId = -1;
			if (!Core.isTaximeterNotNull() || !(Core.getTaximeterData().getOrderState().isBorder())) { // не закрываем, если мы в порожке
			    Core.closeOrderViewActivity();
			    Core.closeTaximeterActivity();
			}
		}
	}

	/**
	 * Each timer setter stops the shared timer first, so the countdowns never overlap.
	 */
	public static void setConfirmTimerSettings(final IOnTick iOnTick) {
		if(timer != null) {
			timer.stop();
		}

		timer = new EverySecTimer() {

			@Override
			public void onTick() {
				final int timeSec = calcConfirmTimer();
				if (iOnTick != null && getCurrentOrder() != null) {
					iOnTick.onTick(getCurrentOrder().id, timeSec);
				}
				// When the reply time runs out, the new order is dropped. The timer stops before
				// the order is cleared, so no further tick reads it.
				if(timeSec <= 0 && getCurrentOrder() != null) {
					Core.closeOrderViewActivity();
					stop();
					setCurrentOrder(null);
					Core.getTaximeterData().setOrderState(Enums.OrderState.None);
				}
			}
		};
		timer.startNow();
	}

	public static void setAcceptTimerSettings(final IOnTick iOnTick) {
		if(timer != null) {
			timer.stop();
		}
		
		timer = new EverySecTimer() {
			
			@Override
			public void onTick() {
				if (iOnTick != null && getCurrentOrder() != null) {
					iOnTick.onTick(getCurrentOrder().id, calcAcceptTimer(getCurrentOrder()));
				}
			}
		};
		timer.startNow();
	}
	
	/** Таймер обратного отсчета до автоматического перехода в состояние Ожидание
	 * @param iOnTick - получатель оставшегося времени, может быть null
	 */
	public static void setAtPlaceTimerSettings(final IOnTick iOnTick) {
		if(timer != null) {
			timer.stop();
		}
		
		timer = new EverySecTimer() {
			
			@Override
			public void onTick() {
				int timeSec = calcAtPlaceTimer(getCurrentOrder());
				if (iOnTick != null && getCurrentOrder() != null) {
					iOnTick.onTick(getCurrentOrder().id, timeSec);
				}
				// Если еще не в ожидании
				if (!(Core.getTaximeterData().getState().isWaiting()) && Orders.currentOrder != null) {
					// With automatic waiting on, a prior order waits for its countdown to pass
					// zero. A regular order starts waiting as soon as its needStartWaiting flag is
					// set, whatever the timer shows. With the setting off, any order starts
					// waiting once the countdown is negative.
					if (ServerSettings.isUseStartWaitingOrderState()) { // если включено "Автоматически переходить в состояние Ожидание по заказу"
						if (Orders.currentOrder.isPrior == true ) {// для предварительного заказа
							if (timeSec < 0) {
								startWaiting(Orders.currentOrder);
							}
						} else if (Orders.currentOrder.needStartWaiting == true) {
							startWaiting(Orders.currentOrder);
						}
					}
					else if (timeSec < 0) {
						startWaiting(Orders.currentOrder);
					}
				}
			}
		};
		timer.startNow();
	}

	public static int getTimeoutNewOrder() {
		return timeoutNewOrder;
	}
	
	/** Задание таймаута ответа на новый заказ. Ненулевое значение уменьшается на 3 секунды
	 * @param t - таймаут в секундах
	 */
	public static void setTimeoutNewOrder(int t)
	{
		timeoutNewOrder = t;
		// Zero means no timeout and is kept as is. Example: 30 becomes 27, so the local countdown
		// ends 3 seconds before 30.
		if(t != 0) {
			timeoutNewOrder -= 3; 
		}
		// Start point for calcConfirmTimer.
		newOrderTime = System.currentTimeMillis();
	}
	
	private static long getNewOrderTime()
	{
		return newOrderTime;
	}

	/** Задание Истории заказов
	 * @param pOrdersHistoryList
	 */
	public static void setOrdersHistoryList(OrdersHistoryList pOrdersHistoryList)
	{
		// The history handler fires once per request and is then dropped. A newer request replaces
		// a pending handler.
		ordersHistoryList = pOrdersHistoryList;
		if (ordersHistoryHandler != null) {
			ordersHistoryHandler.sendEmptyMessage(0);
			ordersHistoryHandler = null;
		}
	}

	public static OrdersHistoryList getOrdersHistoryList()
	{
		return ordersHistoryList;
	}

	public static void sendOrdersHistoryReqNextDay(Handler handler) {
		Network.getInstance().sendOrdersHistoryReq(ordersHistoryList.getNextDayTime()); // Запрашиваем заказы за следующий день
		ordersHistoryHandler = handler;
	}

	public static void sendOrdersHistoryReqToday(final Context context) {
		Network.getInstance().sendOrdersHistoryReq(0); // Запрашиваем заказы за текущий день
		ordersHistoryHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				OrderHistAct.show(context); // открываем список заказов истории
			}
		};
	}

	public static void sendOrdersHistoryReqDate(int unixTime, Handler handler) {
		Network.getInstance().sendOrdersHistoryReq(unixTime); // Запрашиваем заказы за указанную дату
		ordersHistoryHandler = handler;
	}
	
	public static void sendOrdersHistoryReqPrevDay(Handler handler) {
		Network.getInstance().sendOrdersHistoryReq(ordersHistoryList.getPrevDayTime()); // Запрашиваем заказы за предыдущий день
		ordersHistoryHandler = handler;
	}

	/** Задание заказа, который подтвердили для мониторинга времени подачи в минутах
	 * @param orderId - ид заказа
	 * @param minutes - время подачи в минутах
	 */
	public static void setLastConfirmOrder(int orderId, long minutes) 
	{
		lastConfirmOrderId = orderId;
		lastConfirmOrderMinutes = minutes;
		saveOrderTimes();
	}
	
	/** Получение минут в подтвержденном заказе
	 * @param orderId - ид заказа для проверки правильного id
	 * @return - минуты
	 */
	public static long getLastConfirmOrderMinutes(int orderId)
	{
		// -1 means the minutes belong to another order.
		long minutes = -1;
		if (orderId == lastConfirmOrderId)
		minutes = lastConfirmOrderMinutes;

		return minutes;
	}
	
	/** Задание заказа, для которого использована кнопка Я в пути
	 * @param orderId - ид заказа
	 */
	private static void setUsedAcceptButton(int orderId) { usedAcceptButtonOrderId = orderId; saveOrderTimes(); }

	/**
	 * Проверка использования кнопки Я в пути
	 * Используется в настройке "Использование кнопки 'Я в пути' для учета/отметки времени подачи"
	 *
	 * @param orderId - ид заказа
	 */
	private static boolean isUsedAcceptButton(int orderId) { return ServerSettings.isUseAcceptButton() && orderId == usedAcceptButtonOrderId; }

	/** Получение момента подтверждения заказа
	 * @param orderId - ид заказа для проверки правильного id
	 * @return - время в миллисекундах, 0 - если заказ другой
	 */
	public static long getLastAcceptOrderTime(int orderId)
	{
		// Returns 0 for any other order. For the matching order an unset time (0) is filled with
		// now on first read, without being saved.
		long ms = 0;
		if (orderId == lastAcceptOrderId) {
			if (lastAcceptOrderTime == 0)
				lastAcceptOrderTime = System.currentTimeMillis();
			ms = lastAcceptOrderTime;
		}
		return ms;
	}

    public static void setLastAcceptOrderTime(int orderId)
    {
    	lastAcceptOrderId = orderId;
		lastAcceptOrderTime = System.currentTimeMillis();
		saveOrderTimes();
	}

    public static void setLastAtPlaceOrderTime(int orderId)
    {
    	lastAtPlaceOrderId = orderId;
		lastAtPlaceOrderTime = System.currentTimeMillis();
		saveOrderTimes();
	}
			
	public static void setMinutesTemplates(int []mt) { 
		minutesTemplates = mt; 
	}

	public static int getMinutesTemplatesSize() { 
		return minutesTemplates.length; 
	}

	public static String getMinutesTemplates(int index) { 
		return "" + minutesTemplates[index]; 
	}

	public static void setEnableRefuseAfterConfirm(boolean b) {
		enableRefuseAfterConfirm = b;
	}
	
	/**
	 * A setting of 0 means refusal is always allowed, and a negative setting forbids it. Example:
	 * with 30 and an order accepted 12 s ago, diff is 12 and refusal is allowed, until 30 s have
	 * passed. The global flag must also be true.
	 */
	public static boolean getEnableRefuseAfterConfirm(OrderListItem order) {
		int diff = 0;
		if (order != null)
			diff = (int)((System.currentTimeMillis() - Orders.getLastAcceptOrderTime(order.id)) / 1000);
		return enableRefuseAfterConfirm &&
		/* Разрешить отказ от заказа после подтверждения в течение n секунд */
			(ServerSettings.getAllowOrderRefuseAfterConfirmSec() == 0 ||
			(ServerSettings.getAllowOrderRefuseAfterConfirmSec() > 0 && ServerSettings.getAllowOrderRefuseAfterConfirmSec() > diff));
	}
	
	/** Получение текста заказа в зависимости от состояния заказа с учетом сокрытия полей
	 * @param order			- заказ
	 * @param context 		- контекст для доступа к ресурсам приложения
	 * @param os - состояния заказа
	 * @param incomingContext - входящий ли заказ
	 * @return - строка итогового заказа с раскраской
	 */
	public static Spannable getText(OrderListItem order, Context context, Enums.OrderState os, boolean incomingContext) 
	{
		// The order of the blocks below is the display order. OEC orders bypass every visibility
		// setting.
		TwoTypesText ttt = new TwoTypesText(context);
		
	    if (os.equals(Enums.OrderState.Confirmed))
	    	ttt.addWarning(context.getString(R.string.order_wait_accepted));
		
	    if (order.isPersonalOrder)
	    	ttt.addWarning(context.getString(R.string.order_personal_from_customer));

	    if (!(order.crewCanGetOrder) && os.isNone()) {
			ttt.addWarning(context.getString(R.string.order_crew_cant_get_order));
		}
		final String clientSmsStatus = getClientSmsStatus(context, order, os, incomingContext);
		if (clientSmsStatus != null) {
			ttt.addFirst(context.getString(R.string.order_str_client_sms_status) + ":\n");
			ttt.addSecond(clientSmsStatus + "\n\n");
		}
		
		final String callBackToClientState = getCallBackToClientState(context, order, os, incomingContext);
		if (callBackToClientState != null) {
			ttt.addFirst(context.getString(R.string.order_str_call_back_to_client_state) + ":\n");
			ttt.addSecond(callBackToClientState + "\n\n");
		}
		
		ttt.addFirst(context.getString(R.string.order_str_feed) + ":\n");
		ttt.addSecond(order.getSourceAddress(os));

		if(!order.sourcePointDescription.equals(""))
			ttt.addSecond("\n" + order.sourcePointDescription);

		if ((order.isOECOrder() || ServerSettings.isVisibleCustomer(os, incomingContext)) && !Utils.isEmpty(order.customer)) {
			ttt.addFirstWithCarryСolon(R.string.order_str_customer);
			ttt.addSecond(order.customer);
		}

		if (!Utils.isEmpty(order.destAddress) && (order.isOECOrder() || ServerSettings.isVisibleDestAdr(os, incomingContext))) {
			ttt.addFirstWithCarryСolon(R.string.order_str_destination);
			ttt.addSecond(order.destAddress);

			if(!order.destPointDescription.equals(""))
				ttt.addSecond("\n" + order.destPointDescription);
		}

		if (order.isShowSourceTime) {
			ttt.addFirstWithCarryСolon(R.string.order_str_source_time);
			ttt.addSecond(order.getSourceTimeStr());
		}

		if (!Utils.isEmpty(order.counterName) && (order.isOECOrder() || isClientNameVisible(os, order.clientGroupId, incomingContext))) {
			int nid;
			nid = order.isJurPerson() ? R.string.order_str_jur_person : R.string.order_str_fiz_person;
			ttt.addFirstWithCarryСolon(nid);
			ttt.addSecond(order.counterName);
		}

		boolean isCars = Core.isCarsInParkingByParkId(currentParkId);
		if ((order.isOECOrder() || ServerSettings.isVisiblePaymentType(os, isCars)) && !order.isCashless()) { // не безнал
			ttt.addFirstWithCarryСolon(R.string.btn_calc);
			ttt.addSecond(R.string.order_str_not_cashless);
		}

		// Market orders with a fixed sum or a market tariff hide the local tariff name.
		if ((order.isOECOrder() || ServerSettings.isVisibleTariff(os, incomingContext)) &&
				(order.creatorTaxiMarketId <= 0 ||
				(order.marketFixedSum <= 0 && order.marketTariffId <= 0)) && // не тариф с тарифом маркета
				!Utils.isEmpty(order.getTariffName())) {
			ttt.addFirstWithCarryСolon(R.string.order_str_tariff);
			ttt.addSecond(order.getTariffName());
		}

		// The parameter line shows only when the order has no attributes. Its label depends on the
		// extra protocol version.
		if (!Utils.isEmpty(order.orderParamName) && (order.attributes == null || order.attributes.length == 0)) {
			if(ServerSettings.getExtraProtoVersion() > 94) {
				ttt.addFirstWithCarryСolon(R.string.order_str_parameters);
			} else {
				ttt.addFirstWithCarryСolon(R.string.order_str_services);
			}
			ttt.addSecond(order.orderParamName);
		}

		// The uds, stops and passenger lines need extra protocol 85 or later.
		if (!Utils.isEmpty(order.udsName) && (order.isOECOrder() || ServerSettings.isVisibleUdsName(os, incomingContext)) && ServerSettings.getExtraProtoVersion() > 84) { // эпрото 85
			ttt.addFirstWithCarryСolon(R.string.order_str_uds);
			ttt.addSecond(order.udsName);
		}

		if ((order.isOECOrder() || ServerSettings.isVisibleComment(os, incomingContext)) && !Utils.isEmpty(order.comments)) {
			ttt.addFirstWithCarryСolon(R.string.order_str_comment);
			ttt.addSecond(order.comments);
		}

		if (ServerSettings.getExtraProtoVersion() > 84 && order.stops != null && order.stops.length > 0 && (order.isOECOrder() || ServerSettings.isVisibleDestAdr(os, incomingContext))) {
			ttt.addFirstWithCarryСolon(R.string.order_str_stops);
			ttt.addSecond(order.getStopString());
		}

		if (!Utils.isEmpty(order.passenger) && ServerSettings.getExtraProtoVersion() > 84) { // эпрото 85
			ttt.addFirstWithCarryСolon(R.string.order_str_passenger);
			ttt.addSecond(order.passenger);

		}

		if (order.amount > 0 && (order.isOECOrder() || ServerSettings.isVisibleAmount(os, incomingContext))) {
			ttt.addFirstWithCarryСolon(R.string.s_stat_text_summ);
			ttt.addSecond(Utils.amnt2Str(order.amount));

		}

		if ((order.isOECOrder() || ServerSettings.isVisibleOrderType(os, incomingContext)) && order.isHourly == true) { // Почасовой
			ttt.addFirstWithCarryСolon(R.string.order_str_type);
			ttt.addSecond(context.getString(R.string.order_str_hourly));
		}

		if (!Utils.isEmpty(order.clientPhone) && (order.isOECOrder() || ServerSettings.isVisiblePhone(os, incomingContext, order.clientAbsent))) {
			ttt.addFirstWithCarryСolon(R.string.order_str_phone);
			ttt.addSecond(order.clientPhone);
		}

		if (order.creatorTaxiMarketId > 0 && !Utils.isEmpty(order.creatorTaxiName)) {
			Market m = MarketsStorage.getMarketById(order.creatorTaxiMarketId);
			if (m != null && m.showCreatorTaxiName) { // только если маркет разрешает показ службы-создателя
				ttt.addFirstWithCarryСolon(R.string.order_str_service_creator);
				ttt.addSecond(order.creatorTaxiName);
			}
		}

		return ttt.getSpannable();
	}

	/**
	 * Сборщик Тарифной строки тарифа ОЕК заказа в ордерлисте и ордервью
	 * @param order - заказ
	 * @param context - контекст
	 * @return строка с символами раскраски
	 */
	public static Spannable getOECTariffText(OrderListItem order, Context context) {
		final TwoTypesText ttt = new TwoTypesText(context);
		final Spannable s;
		if (order == null) {
			ttt.addSecond(context.getString(R.string.order_str_info_not_found));
			s = ttt.getSpannable();
		} else {
			s = order.getOECTariffText(context);
		}
		return s;
    }

	public static Spannable getTextForHist(OrderListItem order, Context context) 
	{
		TwoTypesText ttt = new TwoTypesText(context);
		
		// State 3 adds a discontinued line in red at the top.
		if (order.systemState == 3) { // не завершен
			ttt.addFirst(context.getString(R.string.order_str_state_completed) + ":\n");
			ttt.addSecond(context.getString(R.string.order_str_discontinued) + "\n\n", context.getResources().getColor(R.color.red));
		}
		
		ttt.addFirst(context.getString(R.string.order_str_feed) + ":\n");
		ttt.addSecond(order.sourceAddress);

		if(!order.sourcePointDescription.equals(""))
			ttt.addSecond("\n" + order.sourcePointDescription);

		if (!Utils.isEmpty(order.orderParamName)) {
			ttt.addFirstWithCarryСolon(R.string.order_str_services);
			ttt.addSecond(order.orderParamName);
		}
		
		// History uses the Inside state in a non-incoming context for every visibility check.
		if (!Utils.isEmpty(order.customer) && ServerSettings.isVisibleCustomer(Enums.OrderState.Inside, false)) {
			ttt.addFirstWithCarryСolon(R.string.order_str_customer);
			ttt.addSecond(order.customer);
		}
		
		if (!Utils.isEmpty(order.destAddress) && ServerSettings.isVisibleDestAdr(Enums.OrderState.Inside, false)) {
			ttt.addFirstWithCarryСolon(R.string.order_str_destination);
			ttt.addSecond(order.destAddress);

			if(!order.destPointDescription.equals(""))
				ttt.addSecond("\n" + order.destPointDescription);
		}

		if (order.isShowSourceTime) {
			ttt.addFirstWithCarryСolon(R.string.order_str_source_time);
			ttt.addSecond(order.getSourceTimeStr());
		}

		if (order.finishTime > 0) {
			ttt.addFirstWithCarryСolon(R.string.order_str_finish_time);
			ttt.addSecond(order.getFinishTimeStr());
		}

		if (!Utils.isEmpty(order.counterName) && isClientNameVisible(Enums.OrderState.Inside, order.clientGroupId, false)) {
			int nid;
			nid = order.isJurPerson() ? R.string.order_str_jur_person : R.string.order_str_fiz_person;
			ttt.addFirstWithCarryСolon(nid);
			ttt.addSecond(order.counterName);
		}

		if (order.cashless && ServerSettings.isVisiblePaymentType(Enums.OrderState.Inside, false)) { // безнал
			ttt.addFirstWithCarryСolon(R.string.btn_calc);
			ttt.addSecond(R.string.order_str_cashless);
		}

		if (!Utils.isEmpty(order.counterTariff) && ServerSettings.isVisibleTariff(Enums.OrderState.Inside, false)) {
			ttt.addFirstWithCarryСolon(R.string.order_str_tariff);
			ttt.addSecond(order.counterTariff);
		}


		if (!Utils.isEmpty(order.comments) && ServerSettings.isVisibleComment(Enums.OrderState.Inside, false)) {
			ttt.addFirstWithCarryСolon(R.string.order_str_comment);
			ttt.addSecond(order.comments);
		}

		if (order.amount > 0) {
			ttt.addFirstWithCarryСolon(R.string.s_stat_text_summ);
			ttt.addSecond(Utils.amnt2Str(order.amount));
		}

		if (order.useBalanceChange) {
			ttt.addFirstWithOneCarry(R.string.s_cash);
			ttt.addSecond(Utils.amnt2Str(order.cashSum), true);
			if (order.cashlessSum > 0) {
				ttt.addFirstWithOneCarry(R.string.s_cashless);
				ttt.addSecond(Utils.amnt2Str(order.cashlessSum), true);
			}

			if (order.bonusSum > 0) {
				ttt.addFirstWithOneCarry(R.string.s_bonus);
				ttt.addSecond(Utils.amnt2Str(order.bonusSum), true);
			}

			if (order.bankCardSum > 0) {
				ttt.addFirstWithOneCarry(R.string.s_bank_card);
				ttt.addSecond(Utils.amnt2Str(order.bankCardSum), true);
			}

			if (order.useBalanceChange) {
				ttt.addFirstWithCarryСolon(R.string.s_balance_change);
				int color = context.getResources().getColor(order.balanceChangeSum < 0 ? R.color.c_red_text : R.color.c_green_price);
				ttt.addSecond(Utils.amnt2Str(order.balanceChangeSum), color);
			}
		}

		if ((order.isCountry || order.isHourly) && ServerSettings.isVisibleOrderType(Enums.OrderState.Inside, false)) { // Почасовой, Межгород
			ttt.addFirstWithCarryСolon(R.string.order_str_type);
			ttt.addSecond(order.isCountry ? R.string.order_str_country : R.string.order_str_hourly);
		}

		// The phone check is made as if the client were absent.
		if(!Utils.isEmpty(order.clientPhone) && ServerSettings.isVisiblePhone(Enums.OrderState.Inside, false, true)) {
			ttt.addFirstWithCarryСolon(R.string.order_str_phone);
			ttt.addSecond(order.clientPhone);
		}
		
		return ttt.getSpannable();
	}
	
	@Nullable
	private static String getCallBackToClientState(Context context, OrderListItem order, Enums.OrderState os, boolean incoming) {
        String notifyText = null;
        if (order.callBackToClientState > 0 && (order.isOECOrder() || ServerSettings.isVisibleClientCallBackState(os, incoming, order.clientAbsent))) {
            switch (order.callBackToClientState) {
                case 1:
                    notifyText = context.getString(R.string.order_str_call_back_state_outgoing);
                    break;
                case 2:
                    notifyText = context.getString(R.string.order_str_call_back_state_success);
                    break;
                case 3:
                    notifyText = context.getString(R.string.order_str_call_back_state_busy);
                    break;
                case 4:
                    notifyText = context.getString(R.string.order_str_call_back_state_no_answer);
                    break;
                default:
                    notifyText = context.getString(R.string.order_str_call_back_state_error);
                    break;
            }
        }
			
		return notifyText;
	}
	
	@Nullable
	private static String getClientSmsStatus(Context context,OrderListItem order, Enums.OrderState os, boolean incoming) {
		String notifyText = null;

		if (order.clientSmsStatus > -1 && (order.isOECOrder() || ServerSettings.isVisibleClientSmsStatus(os, incoming, order.clientAbsent))) {
			switch (order.clientSmsStatus) {
				case 0: 
				case 1: 
						notifyText = context.getString(R.string.order_str_sms_status_work);
					break;
				case 2: 
						notifyText = context.getString(R.string.order_str_sms_status_send);
					break;
				case 3: 
						notifyText = context.getString(R.string.order_str_sms_status_success);
					break;
				default:
						notifyText = context.getString(R.string.order_str_sms_status_error);
					break;
			}
		}
			
		return notifyText;
	}

	/**
	 * A client-group rule, when one exists, overrides the general client-name setting.
	 */
	private static boolean isClientNameVisible(Enums.OrderState state, int groupId, boolean drivContext) {
		ClientGroupsAccess clientGroupsAccess = ServerSettings.getClientNameAccessForGroupId(groupId);
		if (clientGroupsAccess != null) {
			return clientGroupsAccess.access.isHaveAccess(state, drivContext, false);
		}
		return ServerSettings.isVisibleClientName(state, drivContext, false);
	}

	/**
	 * All four records are rewritten on every save, so each setter persists the others too. Write
	 * errors are only logged.
	 */
	private static void saveOrderTimes() {
		try {
			OutputStreamWriter out = new OutputStreamWriter(Core.getApplication().openFileOutput("orderTimes.xml", Context.MODE_PRIVATE));
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			out.write("<orderTimes>");
			out.write("<confirmMinutes id=\"" + lastConfirmOrderId + "\" v=\"" + lastConfirmOrderMinutes + "\" />");
			out.write("<acceptTime id=\"" + lastAcceptOrderId + "\" v=\"" + lastAcceptOrderTime + "\" />");
			out.write("<atPlaceTime id=\"" + lastAtPlaceOrderId + "\" v=\"" + lastAtPlaceOrderTime + "\" />");
			out.write("<acceptButton id=\"" + usedAcceptButtonOrderId + "\" />");
			out.write("</orderTimes>");
			out.close();
		}
		catch (Exception e) {
			Logger.error(e);
		}
	}
	
	/**
	 * A missing file leaves the in-memory values unchanged. Each record is parsed on its own, and
	 * a bad number stops that record only, so its id may already be updated. The confirm minutes
	 * are read as an int.
	 */
	static void loadOrderTimes() {
		try {
			InputStream fis = null;
			try {
				fis = Core.getApplication().openFileInput("orderTimes.xml");		
			} catch (FileNotFoundException e1) {
			}
			
			if (fis != null) {
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();		
				Document doc = builder.parse (fis, null);

				NodeList list = doc.getElementsByTagName("confirmMinutes");
				Element elem = null;
				if (list.getLength() > 0) {
					elem = (Element)list.item(0);
					try {
						lastConfirmOrderId = Integer.parseInt(elem.getAttribute("id"));
						lastConfirmOrderMinutes = Integer.parseInt(elem.getAttribute("v"));
					}
					catch (NumberFormatException e) {
						Logger.error(e);
					}
				}
				
				list = doc.getElementsByTagName("acceptTime");
				if (list.getLength() > 0) {
					elem = (Element)list.item(0);
					try {
						lastAcceptOrderId = Integer.parseInt(elem.getAttribute("id"));
						lastAcceptOrderTime = Long.parseLong(elem.getAttribute("v"));
					}
					catch (NumberFormatException e) {
						Logger.error(e);
					}
				}
				
				list = doc.getElementsByTagName("atPlaceTime");
				if (list.getLength() > 0) {
					elem = (Element)list.item(0);
					try {
						lastAtPlaceOrderId = Integer.parseInt(elem.getAttribute("id"));
						lastAtPlaceOrderTime = Long.parseLong(elem.getAttribute("v"));
					}
					catch (NumberFormatException e) {
						Logger.error(e);
					}
				}

				list = doc.getElementsByTagName("acceptButton");
				if (list.getLength() > 0) {
					elem = (Element)list.item(0);
					try {
						usedAcceptButtonOrderId = Integer.parseInt(elem.getAttribute("id"));
					}
					catch (NumberFormatException e) {
						Logger.error(e);
					}
				}
				fis.close();
			}
		}
		catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Example: with a timeout of 27 and 10.5 s elapsed, it returns 27 - 10 = 17. It goes negative
	 * after expiry.
	 */
	public static int calcConfirmTimer()
	{
		return (int) (timeoutNewOrder - (System.currentTimeMillis() - getNewOrderTime())/ 1000);
	}

	public static void stopTimer() {
		if(timer != null) {
			timer.stop();
		}
	}
		
	/** Расчет таймера при котором когда он отрицательный - перейти в состояние ожидания / Отказ от заказа
	 * @param order - текущий заказ
	 * @return время в секундах
	 */
	public static int calcAcceptTimer(OrderListItem order) 
	{
		// A regular order counts down from the confirmed minutes. Example: 5 minutes with 130 s
		// elapsed gives 300 - 130 = 170. Unknown minutes count as 0, so the value is negative at
		// once. A prior order counts down to its pre-time on the server clock.
		int timeSec;
		if (order == null) {
			timeSec = 0;
		} else {
			if (order.isPrior == false) {
				timeSec = (int)((System.currentTimeMillis()- getLastAcceptOrderTime(order.id)) / 1000); // время, прошедшее после подтверждения
				long lastConfirmOrderMinutes = 0;
				if (getLastConfirmOrderMinutes(order.id) != -1) lastConfirmOrderMinutes = getLastConfirmOrderMinutes(order.id);
				timeSec = (int)(lastConfirmOrderMinutes * 60 - timeSec); // сколько осталось до прибытия
			} else {
				timeSec = (int)(order.preTimeMsec - Core.getServerCurrentTimeMillis())/1000;// отсчет до времени подачи предварительного заказа
			}
		}

		return timeSec;
	}

	/**
	 * Расчет таймера при котором когда он отрицательный - перейти в состояние ожидания для Я приехал
	 * Если используется бесплатное время ожидания - отсчет до его окончания,
	 * иначе - как для Я в пути
	 * @param order - текущий заказ
	 * @return время в секундах
	 */
	private static int calcAtPlaceTimer(OrderListItem order) {
		// The free waiting time is a moment in milliseconds, so the result is the seconds left
		// until it.
		return Core.getTaximeterData().isUseFreeWaitingTime() ? // когда свободное время ожидания
				(int) (Core.getTaximeterData().getFreeWaitingTime() -
						System.currentTimeMillis()) / 1000 :
				calcAcceptTimer(order);
	}

	/**
	 * Расчет таймера при котором когда он отрицательный - перейти  в Отказ от заказа из очереди
	 * @param order - текущий заказ
	 * @return время в секундах
	 */
	public static int calcOrderInQueueTimer(OrderListItem order) {
		final int timeSec;
		if (order == null) {
			timeSec = 0;
		} else {
			long deltaTime = Core.getServerCurrentTimeMillis() - order.gprsStateTime; // время от принятия заказа
			// Example: a 60 s limit with 20.4 s gone gives 60 - 20 - 2 = 38, so the refusal fires
			// 2 s early.
			timeSec = (int) (ServerSettings.getRejectOrderInQueueTimeSec() - deltaTime / 1000 - 2); // таймер времени до отказа минус 2 секунды запаса
		}
		return timeSec;
	}
	
	private static void startWaiting(OrderListItem order) {
		if (order != null) {
			// Setting the minutes to 0 with the time at now makes calcAcceptTimer negative from
			// then on. A prior order gets the same effect by setting its pre-time to now.
			if(order.isPrior == false) {// для обычного заказа обнуляем отсчет времени подачи
				setLastAcceptOrderTime(order.id);
				setLastConfirmOrder(order.id, 0);
			} else {
				order.preTimeMsec = Core.getServerCurrentTimeMillis(); // для предварительного время подачи - текущее
			}
		}

		Core.getTaximeterData().startWaiting();
	}

	/**
	 * Accepted and AtPlace expect a current order. Other states start nothing and leave any
	 * running timer alone.
	 */
	public static void startTimerByOrderState(Enums.OrderState os) {
		switch (os) {
			case Accepted: {
				// For the current order an unset accept time is filled in by this read, so the
				// check only fails when the stored id belongs to another order.
				if ((Orders.getLastAcceptOrderTime(Orders.getCurrentOrder().id) != 0) ||
						(Orders.getCurrentOrder().isPrior == true)) { //Если предварительный, то тоже запускаем таймер
					Orders.setAcceptTimerSettings(null);
				}
				break;
			}
			case AtPlace: {
				if ((Orders.getLastAcceptOrderTime(Orders.getCurrentOrder().id) != 0 || (Orders.getCurrentOrder().preTimeMsec != 0))) { // Если есть время отсчета
					Orders.setAtPlaceTimerSettings(null);
				}
				break;
			}
			case NewOrder: {
				if(Orders.getTimeoutNewOrder() != 0) {
					Orders.setConfirmTimerSettings(null);
				}
				break;
			}
		}
	}

	/** Проверяет необходимость перехода в состояние Я приехал и если да то отправляет на сервер
	 * @param context - контекст для показа ОрдерВью
	 * @param order - заказ для проверки
	 */
	public static void checkNeedAtPlace(Context context, OrderListItem order) {
		// A zero arrival time means the driver is already on site, unless the accept button was
		// used or the order is prior.
		if (!isUsedAcceptButton(order.id) && (getLastConfirmOrderMinutes(order.id) == 0) && // когда время подачи нулевое и не нажата кнопка Я в пути
				(order.isPrior == false)) { // и не предварительный заказ
			atPlace(context);
		} // Не заказ маркета, не используется Я на месте и цена не изменяется в таксометре
		else if (!order.isTaxiMarket() && !ServerSettings.isUseDriverAtPlace() && (Core.getTaximeterData().canNotAmountModifyOrUseTaximeter(order.amount)) ) {
			// This second path applies only when the order is not a market order, driver at-place
			// is off, and the taximeter cannot change the price.
			atPlace(context);
		}
	}

	/**
	 * With the accept button off and a zero fast minute, the fast button goes straight to
	 * at-place.
	 */
	public static boolean isAtPlaceFastButton(OrderListItem order) {
		return !ServerSettings.isUseAcceptButton() && (Core.getFastGetOrderButtonMinute(order.isPrior) == 0);
	}

	public static void onClickFastGetOrderButton(Activity activity, OrderListItem order) {
		getOrder(activity, Core.getFastGetOrderButtonMinute(order.isPrior), order);
		if (ServerSettings.isUseAcceptButton()) {
			Orders.setUsedAcceptButton(order.id);
		}
	}

	public static void onClickFastConfirmOrderButton(Activity activity, OrderListItem order) {
		confirmOrder(activity, Core.getFastGetOrderButtonMinute(order.isPrior), order);
		if (ServerSettings.isUseAcceptButton()) {
			Orders.setUsedAcceptButton(order.id);
		}
	}

	public static void atPlace(Context context) 
	{
		// The request is sent first. The local state changes only when there is a current order,
		// and the order view is shown only on a state change.
		Network.getInstance().sendAtPlace();
		
		if (Orders.getCurrentOrder() != null) {
			Enums.OrderState prevState;
			prevState = Core.getTaximeterData().getOrderState();
			Core.getTaximeterData().setOrderState(Enums.OrderState.AtPlace);
			Orders.setLastAtPlaceOrderTime(Orders.getCurrentOrder().id);
			if (prevState != Enums.OrderState.AtPlace) { // показываем только при смене состояния
				Core.showCurrentOrder();   // Показываем текущий заказ
			}
		}
		// The taximeter is reset even without a current order.
		Core.getTaximeterData().reset();
		showOrderViewAct(context, Enums.OrderViewActEnum.CurrentOrder);
	}
	

	/** Послать "Принять заказ" с таймером подачи в минутах
	 * @param minutes - минуты (время подачи) 
	 * @param order - заказ
	 */
	public static void getOrder(final Context context, byte minutes, OrderListItem order) {
		
		// The reply timer is stopped and the response handler installed before sending, so the
		// server answer reaches responseGetedOrder.
		stopTimer(); // останавливаем таймер для новых заказов
		setOrderGetedHandler(context, order);
		showWaitDialog(context, order.isOECOrder());

		Network.getInstance().sendGetOrder(order, minutes);

		// These minutes drive the accept countdown.
		setLastConfirmOrder(order.id,minutes); // запоминаем время прибытия
	}

	/**
	 * Отправка подтверждения в ответ на Новый заказ
	 *
	 * @param context - текущий контекст
	 * @param minutes - время прибытия
	 * @param order - Новый заказ
	 */
	public static void confirmOrder(final Context context, byte minutes, OrderListItem order) {
		stopTimer(); // останавливаем таймер для новых заказов
		setOrderGetedHandler(context, order);

		Network.getInstance().sendConfirmIncomingOrder(order, minutes);

		setLastConfirmOrder(order.id, minutes); // запишем ид и минуты для таймера Я в пути

		// Unlike getOrder, the Confirmed state is set right away instead of on the server reply.
		Core.getTaximeterData().setOrderState(Enums.OrderState.Confirmed);
		showOrderViewAct(context, Enums.OrderViewActEnum.CurrentOrder);
	}

	private static void setOrderGetedHandler(final Context context, final OrderListItem order) {
		Network.getInstance().setOrderGetedHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A what code of 0 means success.
				responseGetedOrder(context, msg.what == 0, order);
			}
		});
	}

	/** Ответ от сервера
	* @param success - успешно ли получен
	*/
	private static void responseGetedOrder(final Context context, boolean success, OrderListItem order) {
		closeWaitDialog();
		if (success) {
			if (order != null) {
				setCurrentOrder(order);
				Core.getTaximeterData().setOrderState(Enums.OrderState.Confirmed);

				Core.closeOrdersListAct();
				showOrderViewAct(context, Enums.OrderViewActEnum.CurrentOrder);
			}
		} else
			Core.closeOrderViewActivity(); // Обработка отказа
	}

	/**
	 * "Получить заказ из очереди"
	 * "Подтвердить заказ из очереди"
	 *
	 * @param isGetOrder - получение или подтверждение
	 * @param order - заказ для получения/подтверждения
	 */
	public static void getOrderInQueue(boolean isGetOrder, OrderListItem order) {
		// Marked confirmed locally using the server clock. calcOrderInQueueTimer counts from this
		// time.
		order.gprsState = Enums.GPRSOrderStateEnum.Confirmed;  // Принял заказ из очереди - Заказ подтвержден
		order.gprsStateTime = Core.getServerCurrentTimeMillis();

		if (isGetOrder) {
			Network.getInstance().sendGetOrderInQueue(order.id);
		} else {
			Network.getInstance().sendConfirmOrderInQueue(order.id);
		}
	}

	static void showWaitDialog(Context context, boolean isOECOrder) {
		LoadingDialog dialog = LoadingDialog.getInstance(isOECOrder ? LoadingDialog.DialogType.WaitConfirmOECOrder : LoadingDialog.DialogType.OrderView);
		dialog.show(context);
	}

	/**
	 * Callers don't track which dialog type was shown, so both are closed.
	 */
	public static void closeWaitDialog() {// закрываем диалоги обоих типов
		LoadingDialog.getInstance(LoadingDialog.DialogType.OrderView).close();
		LoadingDialog.getInstance(LoadingDialog.DialogType.WaitConfirmOECOrder).close();
	}

	/**
	 * Формирует строку для времени на кнопке "Отказ"
	 * @param context - для доступа к ресурсам
	 * @param timeSec - оставшееся время в сек
	 * @return строка для отображения
	 */
	public static String timeSecToStrForRefuse(final Context context, int timeSec) {
		// Example: 15 gives "(15) " before the label. Zero or less shows the label alone.
		return (timeSec <= 0 ? "" : "(" + timeSec + ") ") + context.getString(R.string.btn_refusal);
	}

	/** Показать заказ из списка истории
	 * @param context - контекст откуда вызвалось
	 * @param index - индекс позиции в списке
	 */
	public static void showHistoryOrder(final Context context, int index) {
		if (index >= 0 && index < getOrdersHistoryList().size()) // только для существующей позиции
			showOrderViewAct(context, index, Enums.OrderViewActEnum.OrderHistory, 0);
	}

	public static boolean canEnableNextHistOrder(int currentIndex) {
		// An empty list gives false, since 0 < -1 fails.
		return currentIndex < getOrdersHistoryList().size() - 1;
	}

	public static boolean canEnablePrevHistOrder(int currentIndex) {
		return currentIndex > 0;
	}

	/** Показать ОрдерВью
	 * @param context - контекст для корректной навигации
	 * @param index - индекс позиции в списке
	 * @param view - тип списка
	 * @param parkingId - ид парковки
	 */
	public static void showOrderViewAct(final Context context, final int index, Enums.OrderViewActEnum view, int parkingId) {
		if (context != null) {
			OrderViewAct.show(context, view, index, parkingId);
		}
	}

	/**
	 * Показать ОрдерВью из главной активити
	 *
	 * @param view - тип списка
	 */
	public static void showOrderViewAct(Enums.OrderViewActEnum view) {
		showOrderViewAct(Core.getMainActivity(), view);
	}

	private static void showOrderViewAct( @NotNull Context context, Enums.OrderViewActEnum view){
		showOrderViewAct(context, 0, view, 0);
	}

	public static boolean isNeedShowLoadingDialog(int parkId) {
		// The loading dialog is needed only for a real park that is not already subscribed or
		// polled.
		return (parkId > -3) && (requestOrderParkId != parkId);
	}

	/**
	 * Начало подписки на список всех заказов.
	 * @param parkId - ид парковки
	 * @param handler - хендлер для обновления списка
	 */
	public static void startRequestOrder(int parkId, @NotNull Handler handler) {
		// The handler is registered for every id, service lists included.
		addParkOrdersHandler(parkId, handler);
		if (parkId > -3) { // служебные списки (-3 и ниже) не запрашиваем
			if (ServerSettings.isUseSubscribeOrders()) {
				// A pending unsubscribe for the same park is cancelled, and the subscription is
				// kept. For another park the old one is unsubscribed now, before the new
				// subscribe.
				if (unSubscribeOrdersTimer.isLaunched()) {
					if (parkId == requestOrderParkId) { // смотрим ту же секцию, для которой подписку еще не отменили
						unSubscribeOrdersTimer.stop(); // останавливаем таймер
						return;
					} else { // отписываемся от предыдущей секции сразу
						unSubscribeOrdersTimer.onTick();
					}
				}
				if (requestOrderParkId != parkId) { // еще не подписаны
					requestOrderParkId = parkId;
					Network.getInstance().sendSubscribeOrdersReq(parkId); // отправка сообщения на сервер о подписке
				}
			}else {// если не поддерживается подписка, то запрашиваем каждые 5 сек
				// Polling switches parks by replacing the previous timer.
				if (requestOrderParkId != parkId) {
					if (requestOrdersTimer != null) {
						requestOrdersTimer.stop();
					}
					requestOrderParkId = parkId;
					requestOrdersTimer = new EverySecTimer(5000) {

						@Override
						public void onTick() {
							Network.getInstance().sendParkingOrdersReq(parkId);
						}
					};
					requestOrdersTimer.startNow();
				}
			}
		}
	}

	/**
	 * Окончание подписки в списке всех заказов
	 * При подписке отписка происходит не сразу, а по истечении UN_SUBSCRIBE_ORDERS_TIME
	 */
	public static void stopRequestOrder(int parkId) {
		if (ServerSettings.isUseSubscribeOrders()) {
			// A pending unsubscribe for a different park is flushed at once, because the timer can
			// hold only one park id.
			if (unSubscribeOrdersTimer.isLaunched() && parkId != requestOrderParkId) {
				unSubscribeOrdersTimer.onTick();
			}
			unSubscribeOrdersTimer.stop(); // при любом вызове тайм-аут запускается заново
			requestOrderParkId = parkId; // прицепим новый ид секции
			unSubscribeOrdersTimer.start(); // стартуем отсчет, который отпишет через UN_SUBSCRIBE_ORDERS_TIME
		} else {
			requestOrderParkId = 0;
			if (requestOrdersTimer != null) {
				requestOrdersTimer.stop();
			}
		}
	}

	/**
	 * Сброс запрашиваемой парковки и остановка таймеров запроса/отписки
	 */
	public static void clearRequestOrderParkId() {
		// This does not send an unsubscribe to the server.
		requestOrderParkId = 0;
		if (ServerSettings.isUseSubscribeOrders() && unSubscribeOrdersTimer != null) {
			unSubscribeOrdersTimer.stop(); // останавливаем отсчет отписки
		} else if (requestOrdersTimer != null) {
			requestOrdersTimer.stop();
		}
	}

	/**
	 * Открытие списка заказов парковки. Список очищается, если на эту парковку нет активной подписки
	 * @param parkId - парковка, список которой надо открыть
	 * @param activity - текущая активити, для контекста вызова и переходов
	 */
	static void openOrdersListAct(int parkId, Activity activity) {
		// The list is kept only while a subscription for this park is live. Otherwise it is
		// emptied so stale orders are not shown before the first answer.
		if (!ServerSettings.isUseSubscribeOrders() || parkId != requestOrderParkId) {
			clearParkingOrderList(parkId);
		}
		OrdersListAct.show(activity, parkId);
	}

	public interface IOnTick {
		/**
		 * @param orderId - ид заказа
		 * @param timeSec - время в секундах
		 */
		void onTick(int orderId, int timeSec);
	}
}
