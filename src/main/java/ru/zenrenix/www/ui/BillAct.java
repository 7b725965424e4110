/*
 * Shows the bill for the current taximeter order: the amounts, optional itemized rows, printer and
 * cashless controls, and buttons that close the order as paid or unpaid. Two one-second timers
 * drive the screen. One blocks the paid-close button while a bonus or bank-card order's payment
 * type is still being defined, then hands over to the other, which counts down to closing the
 * order as paid. Order state is read from Core's taximeter data, and every close runs through
 * terminateOrder, which touches that data only when its order id still matches the one this screen
 * captured. The screen redraws in onResume and on any message to the handler registered with Core.
 */
package ru.zenrenix.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.PrinterManager;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.misc.BillRow;
import ru.zenrenix.www.misc.Check;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderData;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.AnimLongClickView;
import ru.zenrenix.www.view.ImgButton;

public class BillAct extends CommonAct 
{
	/**
	 * Countdown length in seconds used instead of the server's auto-close time when a
	 * bonus-or-card order is fully paid by bank card.
	 */
	private final static int TP_AUTO_CLOSE_TIME = 60;
	/**
	 * Static, so it is shared by every instance; terminateOrder and isExistOrder compare against
	 * it, so this screen never closes an order that replaced the one it captured.
	 */
	private static int orderId = 0;
	/**
	 * Elapsed seconds and limits for both timers, kept static so they survive recreation of the
	 * activity; each stop method zeroes its own pair.
	 */
	private static int autoCloseSec = 0;
	private static int autoCloseTime = 0;
	private static int blockTPTime = 0;
	private static int blockTPSec = 0;
	
	/**
	 * Registered with Core only between onResume and onPause; any message, whatever its content,
	 * triggers a full update.
	 */
	public Handler updateBillActHandler = new Handler() {
        public void handleMessage(Message msg) {
            update();
        }
	};
	
	/**
	 * Registered with TaximeterData only while resumed; it announces that the payment type is
	 * defined and reveals the marker view.
	 */
	public Handler payTypeDefinedHandler = new Handler() {
		public void handleMessage(Message msg) {
			Core.showToastLong(R.string.pay_type_defined, 0);
			
			View payTypeDefined = findViewById(R.id.payTypeDefined);
			setViewVisibility(payTypeDefined, true);
		}
	};
	
	/**
	 * Each tick goes to onTickAutoCloseTimer, which counts up and closes the order when the limit
	 * is reached.
	 */
	private EverySecTimer timerAutoClose = new EverySecTimer(1000) {
		public void onTick() {
			onTickAutoCloseTimer();
		}
	};
	
	/**
	 * Each tick counts one second of the payment-type block. With no taximeter data it just stops.
	 * Otherwise it stops once the count reaches blockTPTime or the order is completed, and then
	 * lets the auto-close timer start.
	 */
	private EverySecTimer timerBlockTermBtn = new EverySecTimer(1000) {
		public void onTick() {
			TaximeterData taximeterData = Core.isTaximeterNotNull() 
					? Core.getTaximeterData() 
					: null;
					
			if (taximeterData == null) {
				timerBlockTermBtn.stop();
			} else {
				boolean isCompletedOrder = taximeterData.isCompletedTPOrder();
				
				// Example: with blockTPTime 30, the 30th tick ends the block; a completed order
				// ends it on the very next tick whatever the count.
				blockTPSec++;
				if (timerBlockTermBtn != null && (blockTPSec >= blockTPTime || isCompletedOrder)) {
					blockTPSec = 0;
					execTimerAutoCloseIfNeed();
					timerBlockTermBtn.stop();
				}
				
				// Runs after a possible stop, so the paid-close button is re-enabled on the same
				// tick the block ends.
				recheckViewsForTimeBlock(isCompletedOrder);
			}
		}
	};
	
	/**
	 * The paid-close button is enabled, and the pay-type marker may show, only while the block
	 * timer is not running. The waiting text shows the seconds left: a limit of 30 after 12 ticks
	 * shows 18.
	 */
	private void recheckViewsForTimeBlock(boolean isCompletedTPOrder) {
		boolean isRunBlockTimer = timerBlockTermBtn.isLaunched();
		
		findViewById(R.id.goodTermBtn).setEnabled(!isRunBlockTimer);
		setViewVisibility(findViewById(R.id.payTypeDefined), 
				!isRunBlockTimer && isCompletedTPOrder);

		TextView tvWaiting = (TextView)findViewById(R.id.waitingForPayDefined);
		tvWaiting.setVisibility(!isRunBlockTimer ? View.GONE : View.VISIBLE);
		
		if (isRunBlockTimer) {
			String text = getString(R.string.waiting_for_pay_type_defined) 
						+ " " + (blockTPTime - blockTPSec);
			tvWaiting.setText(text);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_term);
		
		// With auto-close enabled at zero delay and no confirmation needed, the order is closed at
		// once. orderId is set first because terminateOrder only acts when the ids match.
		if (isNeedTerminateOrder()) {
			orderId = Core.isTaximeterNotNull() ? Core.getTaximeterData().getOrderId() : 0;
			terminateOrder(true);
		}
		
		// Starts the block only when the order qualifies; in every case with taximeter data it
		// also sets the initial state of the block views.
		execTimerBlockTermBtnIfNeed();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Core.setUpdateBillActHandler(updateBillActHandler);
		TaximeterData.setPayTypeDefined(payTypeDefinedHandler);
		
		// init runs before update because it refreshes orderId, which update's auto-close check
		// compares against.
		init();
		update();
	}

	@Override
	protected void onPause() {
		Core.setUpdateBillActHandler(null);
		TaximeterData.setPayTypeDefined(null);
		
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Both timers are stopped here so no tick reaches a destroyed activity.
		timerAutoClose.stop();
		timerBlockTermBtn.stop();
		
		super.onDestroy();
	}

	/**
	 * Listeners are reattached on every resume. The last step captures orderId, or 0 when there is
	 * no taximeter data.
	 */
	private void init() {
		findViewById(R.id.print_current_order).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Check check = Core.getTaximeterData().getCheck();
				
				PrinterManager printerManager = PrinterManager.getInstance(BillAct.this); 
				printerManager.printBill(check);
			}
        });
		
		findViewById(R.id.search_printer).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PrinterManager printerManager = PrinterManager.getInstance(BillAct.this);
				printerManager.searchPrinter();
			}
        });

		findViewById(R.id.cash_less).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Core.orderPayByBankCard(BillAct.this);
			}
        });
		
		findViewById(R.id.goodTermBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				terminateOnClick(true);
			}
		});

		((ImgButton)findViewById(R.id.badTermBtn)).setAnimView(
				(AnimLongClickView)findViewById(R.id.topmostView));
		// An unpaid close needs a long press, with the topmost view animating the hold; it never
		// asks for confirmation.
		findViewById(R.id.badTermBtn).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				terminateOnClick(false);
				return true;
			}
		});

		findViewById(R.id.btn_disp_call).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Core.makeDispCallFromTerminateOrder(BillAct.this);
			}
        });
		
		TaximeterData taximeterData = Core.isTaximeterNotNull() 
				? Core.getTaximeterData() 
				: null;
		orderId = taximeterData != null ? taximeterData.getOrderId() : 0;
	}
	
	/**
	 * Only a paid close can need confirmation; an unpaid one goes straight to terminateOrder.
	 */
	private void terminateOnClick(boolean success) {
		if (success && isNeedShowCloseDialog()) {
			showTerminateDialog();
		} else {
			terminateOrder(success);
		}
	}
	
	/**
	 * OK closes the order as paid; cancel leaves the order, the timers and the screen as they are.
	 */
	private void showTerminateDialog() {
		DialogMsg dialogMsg = new DialogMsg(this);
		
		String msg = getString(R.string.warn_close_taxicaller_order);
		dialogMsg.showMessageWithOkAndCancel(R.string.warning, msg, R.string.close_bill, 
				new DialogMsg.IDialogQuestionListener() {
			
			@Override
			public void onResult(boolean success) {
				if (success) {
					terminateOrder(true);
				}
			}
		});
	}
	
	/**
	 * The result is passed to the taximeter only for the same order, but in every case the timers
	 * are stopped and the activity finishes.
	 */
	private void terminateOrder(boolean success) {
		TaximeterData taximeterData = Core.isTaximeterNotNull() 
				? Core.getTaximeterData() 
				: null;
					
		// If orderId is 0 because no data existed at init, a later order is not terminated from
		// this screen.
		if (taximeterData != null && taximeterData.getOrderId() == orderId) {
			Core.getTaximeterData().terminateOrder(success);
		}
		
		stopAutoCloseTimer();
		stopBlockTimer();
		finish();
	}
	
	/**
	 * Start is a no-op while the countdown already runs, so repeated calls from update do not
	 * restart it.
	 */
	private void execTimerAutoCloseIfNeed() {
		if (isNeedStartAutoCloseTimer()) {
			startAutoCloseTimer();
		} else {
			stopAutoCloseTimer();
		}
	}
	
	/**
	 * The block starts only for an uncompleted bonus-or-card order with a positive server block
	 * time, and only if it is not already running. It stops auto-close so the order cannot close
	 * itself while the payment type is pending.
	 */
	private void execTimerBlockTermBtnIfNeed() {
		TaximeterData taximeterData = Core.isTaximeterNotNull() 
				? Core.getTaximeterData() 
				: null;
					
		if (taximeterData != null) {
			boolean isCompletedOrder = taximeterData.isCompletedTPOrder();
			if (!isCompletedOrder 
					&& taximeterData.isTPOrderAndUseBonusOrBankCard()
					&& ServerSettings.getTaxophoneOrderTimeBlock() > 0
					&& !timerBlockTermBtn.isLaunched()) {
				
				blockTPSec = 0;
				blockTPTime = ServerSettings.getTaxophoneOrderTimeBlock();
				
				stopAutoCloseTimer();
				timerBlockTermBtn.start();
			}
			
			recheckViewsForTimeBlock(isCompletedOrder);
		}
	}
	
	/**
	 * Finishes when there is no order data or the order state is None; otherwise redraws every
	 * field.
	 */
	private void update() {
		TaximeterData taximeterData = Core.isTaximeterNotNull() 
				? Core.getTaximeterData() 
				: null;
		
		if (taximeterData == null || taximeterData.getOrderData() == null 
				|| taximeterData.getOrderState() == Enums.OrderState.None)
		{
			finish();
		} else {
			OrderData orderData = taximeterData.getOrderData();
			// Recalculated from the total before the cash, cashless and bonus parts are read, so
			// the displayed parts match the displayed total.
			taximeterData.orderRecalcSumParts(taximeterData.getTotalSum());
			
			Locale locale = Core.getApplication().getDefaultLocale();
			// The date shown is the current time at each update, not a stored order time.
			DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
			
			((TextView)findViewById(R.id.dateText)).setText(dateFormat.format(new Date()));
			((TextView)findViewById(R.id.billNumberText)).setText(orderData.getBillNumber(this));
			((TextView)findViewById(R.id.cashAmntText)).setText(Utils.amnt2Str(orderData.cashSum));
			((TextView)findViewById(R.id.cashlessAmntText)).setText(Utils.amnt2Str(orderData.cashlessSum));
			((TextView)findViewById(R.id.bonusAmntText)).setText(Utils.amnt2Str(orderData.bonusSum));
			((TextView)findViewById(R.id.bankCardAmntText)).setText(Utils.amnt2Str(taximeterData.getBankCardSum()));
			((TextView)findViewById(R.id.totalAmntText)).setText(taximeterData.getSumStr());
			
			setViewVisibility(findViewById(R.id.bonusRow), 
					taximeterData.isVisbleBonusRow());
			setViewVisibility(findViewById(R.id.bankcardRow), 
					taximeterData.isVisbleBankCardRow());
			
			setViewVisibility(findViewById(R.id.cash_less), 
					Preferences.useMPosReader());
			findViewById(R.id.cash_less).setEnabled(
					taximeterData.isEnableCashlessButton());

			// Itemized rows are rebuilt only when the server enables the bill; otherwise the
			// details text is hidden.
			if (ServerSettings.isShowBill()) {
				createOrderBill(taximeterData.getBill());
			} else {
				findViewById(R.id.detailsText).setVisibility(View.GONE);
			}
			
			// While the block runs, the block timer owns these views and the auto-close decision,
			// so update leaves them alone.
			if (!timerBlockTermBtn.isLaunched()) {
				recheckViewsForTimeBlock(taximeterData.isCompletedTPOrder());
				execTimerAutoCloseIfNeed();
			}
			
			if (!Preferences.isUsePrinter()) {
				findViewById(R.id.print_current_order).setVisibility(View.GONE);
				findViewById(R.id.search_printer).setVisibility(View.GONE);
			} else {
				findViewById(R.id.print_current_order).setEnabled(
						PrinterManager.getInstance(this).isEnablePrint());

				setViewVisibility(findViewById(R.id.search_printer), 
						PrinterManager.getInstance(this).isVisibilitySearchPrinter());
			}
			
			// Exactly one of the two is visible: the dispatcher-call button replaces the
			// unpaid-close button.
			setViewVisibility(findViewById(R.id.badTermBtn), 
					!isVisibleDispCall());
			setViewVisibility(findViewById(R.id.btn_disp_call), 
					isVisibleDispCall());
		}
	}
	
	private void createOrderBill(ArrayList<BillRow> billRows) {
		LinearLayout lay = (LinearLayout)findViewById(R.id.detailsLayout);

		// Cleared first because update calls this repeatedly; otherwise rows would accumulate.
		lay.removeAllViews();
		
		for(BillRow r : billRows) {
			lay.addView(r.getRow(this));
		}
	}
	
	private boolean isVisibleDispCall() {
		return ServerSettings.isReplaceNotPaidByCallDisp() || 
			Core.getTaximeterData().isCanCallCreatorTaxiPhone();
	}

	/**
	 * A zero delay means an immediate close in onCreate instead of a countdown.
	 */
	private boolean isNeedTerminateOrder() {
		return ServerSettings.isAutoCloseBillEnabled() && 
				ServerSettings.getAutoCloseBillTime() == 0
				&& !isNeedShowCloseDialog();
	}
	
	private void stopBlockTimer() {
		blockTPSec = 0;
		blockTPTime = 0;
		
		if (timerBlockTermBtn != null) {
			timerBlockTermBtn.stop();
		}
	}

	/**
	 * Also hides the countdown text, so stopping always clears the label.
	 */
	private void stopAutoCloseTimer() {
		autoCloseSec = 0;
		autoCloseTime = 0;
		
		updateAutoCloseBillTextView(false);
		
		if (timerAutoClose != null) {
			timerAutoClose.stop();
		}
	}

	/**
	 * The fully-card-paid case takes precedence: it uses 60 seconds even when the server sets its
	 * own time.
	 */
	private void startAutoCloseTimer() {
		if (!timerAutoClose.isLaunched()) {
			autoCloseSec = 0;
			
			if (isUseAutoCloseForTPTime()) {
				autoCloseTime = TP_AUTO_CLOSE_TIME;
			} else {
				autoCloseTime = ServerSettings.getAutoCloseBillTime();
			}
			
			updateAutoCloseBillTextView(true);
			timerAutoClose.start();
		}
	}
	
	/**
	 * Conditions are rechecked on every tick. If they no longer hold, the countdown is cancelled;
	 * otherwise, with autoCloseTime 10, the 10th tick closes the order as paid.
	 */
	private void onTickAutoCloseTimer() {
		if (!isNeedStartAutoCloseTimer()) {
			stopAutoCloseTimer();
		} else {
			autoCloseSec++;
			
			if (isNeedStopAutoCloseTimer()) {
				stopAutoCloseTimer();
				terminateOrder(true);
			} else {
				updateAutoCloseBillTextView(true);
			}
		}
	}
	
	/**
	 * Uses >= so a limit of 0 closes on the first tick.
	 */
	private boolean isNeedStopAutoCloseTimer() {
		return autoCloseSec >= autoCloseTime;
	}
	
	/**
	 * Requires the captured order to still exist and either a server auto-close with a positive
	 * delay or a full bank-card payment.
	 */
	private boolean isNeedStartAutoCloseTimer() {
		return isExistOrder() && (useAutoClose() || isUseAutoCloseForTPTime());
	}
	
	private boolean isExistOrder() {
		TaximeterData taximeter = Core.isTaximeterNotNull() 
				? Core.getTaximeterData() 
				: null;
		
		return taximeter != null && taximeter.isExistOrder()
			&& taximeter.getOrderId() == orderId;
	}
	
	private boolean useAutoClose() {
		return ServerSettings.isAutoCloseBillEnabled() && ServerSettings.getAutoCloseBillTime() > 0
				&& !isNeedShowCloseDialog();
	}
	
	// Диалог подтверждения нужен, только если заказ оплачивается бонусами или картой,
	// ещё не завершён и не оплачен картой полностью.
	private boolean isNeedShowCloseDialog() {
		TaximeterData taximeterData = Core.isTaximeterNotNull() 
				? Core.getTaximeterData() 
				: null;
					
		Logger.info("taximeterData " + (taximeterData != null));
		if (taximeterData != null) {
			Logger.info("taximeterData.isCompletedTPOrder() " 
					+ taximeterData.isCompletedTPOrder());	
		}
		
		if (taximeterData != null) {
			Logger.info("taximeterData.isTPOrderAndUseBonusOrBankCard() " 
					+ taximeterData.isTPOrderAndUseBonusOrBankCard());	
		}
		
		if (taximeterData != null) {
			Logger.info("taximeterData.isFullyPaidBankCard() " 
					+ taximeterData.isFullyPaidBankCard());	
		}
		
		// Missing taximeter data also means no dialog, so a paid close then goes straight to
		// terminateOrder.
		return taximeterData == null || taximeterData.isCompletedTPOrder() 
				|| !taximeterData.isTPOrderAndUseBonusOrBankCard()
				|| taximeterData.isFullyPaidBankCard() ? false : true;
	}

	// Если заказ полностью оплачен банковской картой, запускается таймер
	// автоматического закрытия заказа
	private boolean isUseAutoCloseForTPTime() {
		TaximeterData taximeterData = Core.isTaximeterNotNull() 
				? Core.getTaximeterData() 
				: null;
		
		// Both flags must hold; a full bank-card payment on an order that is not bonus-or-card
		// does not qualify.
		return taximeterData != null && taximeterData.isTPOrderAndUseBonusOrBankCard()
				&& taximeterData.isFullyPaidBankCard();
	}
	
	private void updateAutoCloseBillTextView(boolean visible) {
		TextView textView = (TextView)findViewById(R.id.autoCloseBillText);
		
		textView.setVisibility(visible ? View.VISIBLE : View.GONE);
		
		if (visible) {
			// The remaining seconds are appended with no separator, unlike the waiting text, which
			// adds a space.
			String text = getString(R.string.bill_auto_close_bill) + (autoCloseTime - autoCloseSec);
			textView.setText(text);
		}
	}
	
	public static boolean show(Context context) {
		boolean result = false;
		try {
			Intent intent = new Intent(context, BillAct.class);
			// REORDER_TO_FRONT brings an existing instance forward instead of stacking another;
			// false is returned only when the activity cannot be found.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
			result = true;
		} catch (ActivityNotFoundException e) {
			// startActivity failed...
		}
		return result;
	}
}
