/*
 * Static controller that decides once per second which floating windows to show, update or close
 * while the app is in the background. Public show methods set a need flag and start the shared
 * timer. Each tick polls state through Core and Orders, opens a window under its fixed id if
 * absent, pushes a Bundle to it, and closes windows whose flags are cleared. Window commands go as
 * service intents built by StandOutWindow. The timer stops itself once no flag is set. The ids are
 * taximeter 1, new order 2, message 3 and driver alarm 4.
 */
package ru.zenrenix.www.standout;

import android.os.Bundle;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.utils.Utils;

public class StandOutWrapper {
	//~ Статические поля/инициализаторы ===============================================================================
	
	private static boolean needShowStandOutTaximeter = false;
	private static boolean needShowStandOutNewOrder = false;
	private static boolean needShowStandOutDriverAlarm = false;
	private static boolean needShowStandOutMessage = false;
	private static boolean newOrderInQueue = false;
	
	/**
	 * Order within a tick: taximeter, new order, then message and alarm, then the stop check.
	 * Flags cleared by the onTick methods in this same tick therefore already count towards
	 * stopping.
	 */
	private static EverySecTimer timer = new EverySecTimer() {
		@Override
		public void onTick() {
			if (needShowStandOutTaximeter) {
				onTickTaximeter();
			} else {
				closeTaximeterAct();
			}
			
			if (needShowStandOutNewOrder) {
				onTickNewOrder();
			} else {
				closeNewOrder();
			}
			
			// Both flags are reset to the background state on every tick, whatever the show calls
			// set. Message and alarm therefore stay only while the app is in the background.
			needShowStandOutDriverAlarm = needShowStandOutMessage = Core.isApplicationBroughtToBackground();
			
			if (!needShowStandOutMessage) {
				closeMessage();
			}
			
			if (!needShowStandOutDriverAlarm) {
				closeDriverAlarm();
			}
			
			// The timer stops when nothing needs showing; any later show call starts it again.
			if (!needShowStandOutNewOrder && !needShowStandOutTaximeter && !needShowStandOutMessage &&
					!needShowStandOutDriverAlarm) {
				stop();
			}
		}
	};
	
	//~ Методы ========================================================================================================
	
	public static void showMessage(String title, String text, int delay) {
		if (!Utils.isEmpty(text)) {
			StandOutWrapper.needShowStandOutMessage = true;
			boolean isShowed = StandOutWindow.isExistingId(StandOutMessage.class, 3);
			
			// In the foreground nothing is shown, and an already open window gets its flag
			// cleared. For the message, the next tick recomputes the flag from the background
			// state.
			if (Core.isApplicationBroughtToBackground()) {
				if (!isShowed) {
					StandOutWrapper.show(StandOutMessage.class, 3);
				}
				
				Bundle data = new Bundle();
				data.putString("text", text);
				
				if (!Utils.isEmpty(title)) {
					data.putString("title", title);
				}
				
				// Only positive delays are sent, so otherwise StandOutMessage reads 0 and starts
				// no countdown.
				if (delay > 0) {
					data.putInt("delay", delay);
				}
				
				StandOutWrapper.sendData(StandOutMessage.class, 3, 0, data);
			} else {
				if (isShowed) {
					StandOutWrapper.needShowStandOutMessage = false;
				}
			}
			
			// The isLaunched check keeps a single running timer across repeated show calls.
			if (StandOutWrapper.timer != null && !StandOutWrapper.timer.isLaunched()) {
				StandOutWrapper.timer.start();
			}
		}
	}
	
	public static void closeMessage() {
		StandOutWrapper.needShowStandOutMessage = false;
		StandOutWrapper.closeAll(StandOutMessage.class);
	}
	
	public static void showDriverAlarm(Bundle bundle) {
		boolean isShowed = StandOutWindow.isExistingId(StandOutDriverAlarm.class, 4);
		
		if (Core.isApplicationBroughtToBackground()) {
			StandOutWrapper.needShowStandOutDriverAlarm = true;
			
			if (!isShowed) {
				StandOutWrapper.show(StandOutDriverAlarm.class, 4);
			}
			
			// The caller's bundle is forwarded unchanged and parsed by StandOutDriverAlarm.
			StandOutWrapper.sendData(StandOutDriverAlarm.class, 4, 0, bundle);
		} else {
			if (isShowed) {
				StandOutWrapper.needShowStandOutDriverAlarm = false;
			}
		}
		
		if (StandOutWrapper.timer != null && !StandOutWrapper.timer.isLaunched()) {
			StandOutWrapper.timer.start();
		}
	}
	
	public static void closeDriverAlarm() {
		StandOutWrapper.needShowStandOutDriverAlarm = false;
		StandOutWrapper.closeAll(StandOutDriverAlarm.class);
	}
	
	public static void showNewOrder(boolean inQueue) {
		// Nothing is drawn here; the next tick builds the window from the current order state.
		StandOutWrapper.needShowStandOutNewOrder = true;
		StandOutWrapper.newOrderInQueue = inQueue;
		
		if (StandOutWrapper.timer != null && !StandOutWrapper.timer.isLaunched()) {
			StandOutWrapper.timer.start();
		}
	}
	
	public static void closeNewOrder() {
		StandOutWrapper.needShowStandOutNewOrder = false;
		StandOutWrapper.closeAll(StandOutNewOrder.class);
	}
	
	public static void showTaximeterAct() {
		StandOutWrapper.needShowStandOutTaximeter = true;
		
		if (StandOutWrapper.timer != null && !StandOutWrapper.timer.isLaunched()) {
			StandOutWrapper.timer.start();
		}
	}
	
	public static void closeTaximeterAct() {
		// Unlike the other close methods, this leaves needShowStandOutTaximeter set. Ticks
		// therefore keep polling and reopen the badge when the taximeter again needs it.
		StandOutWrapper.closeAll(StandOutTaximeter.class);
	}
	
	private static void onTickNewOrder() {
		boolean isShowed = StandOutWindow.isExistingId(StandOutNewOrder.class, 2);
		
		String caption;
		OrderListItem orderListItem;
		boolean needTimeCalc;
		int timeSec = 0;
		
		// Queue mode reads the unconfirmed queued order and its reject timer; otherwise it reads
		// the current order and its confirm timer. Each timer is computed only when its timeout
		// setting is positive.
		if (StandOutWrapper.newOrderInQueue) {
			caption = Core.getString(R.string.into_queue);
			orderListItem = Orders.getQueueOrderList().getUnConfirmed();
			
			needTimeCalc = ServerSettings.getRejectOrderInQueueTimeSec() > 0;
			
			if (needTimeCalc) {
				timeSec = Orders.calcOrderInQueueTimer(orderListItem);
			}
		} else {
			caption = Core.getString(R.string.new_your_order);
			orderListItem = Orders.getCurrentOrder();
			
			needTimeCalc = Orders.getTimeoutNewOrder() > 0;
			
			if (needTimeCalc) {
				timeSec = Orders.calcConfirmTimer();
			}
		}
		
		if (Core.isApplicationBroughtToBackground() && orderListItem != null) {
			if (!isShowed) {
				StandOutWrapper.show(StandOutNewOrder.class, 2);
			}
			
			// Data is resent on every tick while a timer runs, or once when the window has just
			// been opened; with no timer an open window is left as it is.
			if (needTimeCalc || !isShowed) {
				// When an open window's time has run out (for example timeSec 0 with isShowed
				// true), no data is sent and the flag is cleared, so the next tick closes it.
				if (timeSec > 0 || !isShowed) {
					Bundle data = new Bundle();
					data.putString("caption", caption);
					data.putString("text", orderListItem.getRowInfo());
					data.putInt("timeSec", timeSec);
					data.putInt("orderId", orderListItem.id);
					data.putBoolean("newOrderInQueue", StandOutWrapper.newOrderInQueue);
					StandOutWrapper.sendData(StandOutNewOrder.class, 2, 0, data);
				} else {
					if (isShowed) {
						StandOutWrapper.needShowStandOutNewOrder = false;
					}
				}
			}
		} else {
			// In the foreground, or with no order, an open window is flagged so the next tick
			// closes it.
			if (isShowed) {
				StandOutWrapper.needShowStandOutNewOrder = false;
			}
		}
	}
	
	private static void onTickTaximeter() {
		boolean isShowed = StandOutWindow.isExistingId(StandOutTaximeter.class, 1);
		TaximeterData taximeterData = Core.isTaximeterNotNull() ? Core.getTaximeterData() : null;
		
		if (Core.isApplicationBroughtToBackground() && taximeterData != null &&
				taximeterData.isNeedShowStandOutTaximeter()) {
			if (!isShowed) {
				StandOutWrapper.show(StandOutTaximeter.class, 1);
			}
			
			// Start is kept for states other than Started and Stoped. Started in stopping mode
			// maps to stop, and Stoped maps to pause.
			int requestCode = StandOutTaximeter.TaximeterStateWindowEnum.start.getNumber();
			
			switch (taximeterData.getState()) {
				case Started:
					requestCode = taximeterData.getStoppingMode() ? StandOutTaximeter.TaximeterStateWindowEnum.stop
							.getNumber()
							: StandOutTaximeter.TaximeterStateWindowEnum.start.getNumber();
					break;
				case Stoped:
					requestCode = StandOutTaximeter.TaximeterStateWindowEnum.pause.getNumber();
					break;
			}
			
			Bundle data = new Bundle();
			data.putString("text", taximeterData.getSumStr());
			// The state number travels in requestCode, which StandOutTaximeter.onReceiveData maps
			// back to a colour.
			StandOutWrapper.sendData(StandOutTaximeter.class, 1, requestCode, data);
		} else {
			if (isShowed) {
				StandOutWrapper.closeTaximeterAct();
			}
		}
	}
	
	/**
	 * Each helper builds an intent through StandOutWindow and hands it to startService on the
	 * application context.
	 */
	protected static void show(Class<? extends StandOutWindow> cls, int id) {
		Core.getApplication()
			.startService(StandOutWindow.getShowIntent(Core.getApplication(), cls, id));
	}
	
	protected static void hide(Class<? extends StandOutWindow> cls, int id) {
		Core.getApplication()
			.startService(StandOutWindow.getHideIntent(Core.getApplication(), cls, id));
	}
	
	protected static void close(Class<? extends StandOutWindow> cls, int id) {
		Core.getApplication()
			.startService(StandOutWindow.getCloseIntent(Core.getApplication(), cls, id));
	}
	
	protected static void closeAll(Class<? extends StandOutWindow> cls) {
		Core.getApplication()
			.startService(StandOutWindow.getCloseAllIntent(Core.getApplication(), cls));
	}
	
	protected static void sendData(Class<? extends StandOutWindow> toCls, int toId, int requestCode, Bundle data) {
		Core.getApplication()
			.startService(StandOutWindow.getSendDataIntent(Core.getApplication(), toCls, toId, requestCode, data, null,
					0));
	}
}
