/*
 * Static hub for shift state between the network layer and the shift screens. Requests go out
 * through Network.getInstance(). Replies come back through the setters and show* methods, which
 * store the result in static fields and signal a registered Handler or open a screen. The plan
 * handler is used once and then cleared, while the history handler stays in place until it is
 * replaced. Starting a shift runs from the picker to a confirm dialog and then to either a start
 * request or a buy request. A buy sets needStartBuyShift so that showBuyResult starts the bought
 * shift.
 */
package ru.zenrenix.www.Storage.Shift;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.widget.ListAdapter;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.LoadingDialog;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.TwoTypesText;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.ui.CurrentShiftAct;
import ru.zenrenix.www.ui.ShiftHistAct;
import ru.zenrenix.www.ui.ShiftPlanAct;
import ru.zenrenix.www.utils.DialogMsg;

public class ShiftManager {
    /**
     * Stays null until the server reports a current shift; getCurrentShiftText shows placeholder
     * text while it is null.
     */
    private static Shift currentShift = null;
    private static ShiftList planShifts = new ShiftList();
    private static ShiftList histList = new ShiftList();
    
    /**
     * Set by requestPlanShiftsByDate, then signalled and cleared by setPlanShifts.
     */
    private static Handler shiftsPlanHandler = null;
    /**
     * Not cleared when signalled, so every later history list also reaches it until
     * requestShiftHist or setUpdateHandlerHistAct replaces it.
     */
    private static Handler shiftsHistHandler = null;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that runs this static
     * initializer. The plan screen opens only when a main activity exists.
     */
    private static Handler openPlanHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (Core.getMainActivity() != null) {
                ShiftPlanAct.show(Core.getMainActivity());
            }
        };
    };

    private static Handler updateCurrentShiftActHandler = null;
    private static Handler openHistHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            ShiftHistAct.show(Core.getMainActivity());
        };
    };
    
    private static boolean onShift = false;
    /**
     * Set after a buy request that should be followed by a start; showBuyResult reads it and
     * always resets it.
     */
    private static boolean needStartBuyShift = false;

    
    /**
     * With a pending handler, the list goes to that handler and the handler is dropped. A list
     * that arrives with no handler pending instead goes to the delayed show path.
     */
    public static void setPlanShifts(ShiftList shifts) {
        planShifts = shifts;
        if (shiftsPlanHandler != null) {
            shiftsPlanHandler.sendEmptyMessage(0);
            shiftsPlanHandler = null;
        } else {
            sendHandlerForShowPlan();
        }
    }

    /**
     * After one second this closes the ShiftPlan loading dialog and opens the plan screen; the
     * Handler runs on the calling thread's looper.
     */
    private static void sendHandlerForShowPlan() {
        new Handler() {
            @Override
            public void handleMessage(Message arg0) {
                LoadingDialog.getInstance(LoadingDialog.DialogType.ShiftPlan).close();
                 
                if (Core.getMainActivity() != null) {
                    ShiftPlanAct.show(Core.getMainActivity());
                }
            }
        }.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * The setter may store null, so this replaces null with an empty list and callers never get
     * null.
     */
    public static ShiftList getPlanShifts() {
        if (planShifts == null) {
            planShifts = new ShiftList();
        }
        
        return planShifts;
    }

    public static void setHistList(ShiftList lst) {
        histList = lst;
        if (shiftsHistHandler != null) {
            shiftsHistHandler.sendEmptyMessage(0);
        }
    }

    public static ShiftList getHistList() {
        if (histList == null) {
            histList = new ShiftList();
        }
        
        return histList;
    }
    
    public static void setUpdateCurrentShiftActHandler(Handler handler) {
        updateCurrentShiftActHandler = handler;
    }

    public static void setUpdateHandlerHistAct(Handler handler) {
        shiftsHistHandler = handler;
    }

    /**
     * Order: store the flag, refresh the current-shift screen, refresh the parking screen, and
     * only when going on shift ask the server for current-shift details.
     */
    public static void setOnShift(boolean onShift) {
        ShiftManager.onShift = onShift;
        updateShiftsAct();
        Core.refreshParkingsAct();
        if (onShift) requestCurrentShift();
    }
    
    public static boolean getOnShift() {
        return onShift;
    }

    public static void setCurrentShift(Shift currentShift) {
        ShiftManager.currentShift = currentShift;
        updateShiftsAct();
    }
    
    /**
     * The message is posted through a Handler on the calling thread's looper: 0 shows a success
     * toast, 3 a balance message, 8 a duplicate message, and any other code a generic failure.
     * Whatever the code, a positive shiftId with the flag set starts that shift; with result 3 and
     * shiftId 0 the user only sees the message and the flag is cleared.
     */
    public static void showBuyResult(int result, final int shiftId) {
        (new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (result) {
                case 0: // Без ошибок
                    Core.showToast(R.string.s_shift_success_buy);
                    break;
                case 8:
                    Core.showMessage(R.string.s_dubl_shift);
                    break;
                case 3: // Недостаточно средств на балансе
                    Core.showMessage(R.string.s_no_balance_buy_shift);
                    break;
                default: // Любая другая ошибка
                    Core.showMessage(R.string.s_not_buy_shift);
                    break;
                }
            }
        }).sendEmptyMessage(0);
        
        if (shiftId > 0) {
            if (needStartBuyShift) {
                startShift(shiftId);
            }
        }
        
        needStartBuyShift = false;
    }
    
    /**
     * On success the history is requested again so the returned shift's status is refreshed.
     */
    public static void showSellResult(int result) {
        switch (result) {
        case 0: // Без ошибок
            Core.showToast(R.string.s_shift_success_returned);
            requestShiftHist();
            break;
        default:
            Core.showMessage(R.string.s_not_return_shift);
            break;
        }
    }

    
    /**
     * Requests plan date 0 with openPlanHandler, so the plan screen opens once the list arrives.
     */
    public static void requestShiftBuy() {
        requestPlanShiftsByDate(0, openPlanHandler);
    }

    /**
     * Installing openHistHandler first makes the reply open the history screen.
     */
    public static void requestShiftHist() {
        shiftsHistHandler = openHistHandler;
        Network.getInstance().sendShiftHistReq(0);
    }
    
    public static void requestPlanShiftsByDate(int dateUnix, Handler handler) {
        shiftsPlanHandler = handler;
        Network.getInstance().sendShiftPlanReq(dateUnix);
    }

    /**
     * Fetches the current shift only when none is cached.
     */
    public static void showShiftsAct(Activity activity) {
        CurrentShiftAct.show(activity);
        if (currentShift == null) requestCurrentShift();
    }
    
    /**
     * Falls back when off shift or before details arrive: on shift with no details shows spec_def,
     * off shift shows s_no_shift.
     */
    public static Spannable getCurrentShiftText(Context c) {
        if (currentShift == null || !getOnShift()) {
            TwoTypesText text = new TwoTypesText(c);
                        
            text.addSecond(getOnShift() ? R.string.spec_def : R.string.s_no_shift);
            
            return text.getSpannable();
        } else {
            return currentShift.getTextForCurrentShift(c);
        }
    }

    private static void updateShiftsAct() {
        if (updateCurrentShiftActHandler != null) {
            updateCurrentShiftActHandler.sendEmptyMessage(0);
        }
    }
    
    //*********************** Выбор смены  ********************************************************************************************
    
    public static void showSelectShiftDialog(final ShiftList shifts) {
        // The dialog is built on the foreground activity, and its items come sorted by status.
        final Activity tActivity = Core.getActivityOnFirstPlane();
        final ArrayList<TMDriverClasses.ListItem> items = shifts.getListItemsForStart(tActivity);
        ListAdapter adapter = new StartShiftAdapter(tActivity, items);

        String title = tActivity.getString(R.string.s_selected_shift);
        
        (new DialogMsg(tActivity)).showSpinner(title, adapter, new DialogMsg.IDialogSpinnerListener() {
            @Override
            public boolean onResult(boolean code, int codeReturn) {
                // Rejects a cancel or an out-of-range position; a caption item has no tag and is
                // not accepted either.
                if (!code || codeReturn < 0 || codeReturn >= items.size()) {
                    return false;
                }
                
                if (items.get(codeReturn).tag != null) {
                    Shift shift = (Shift) items.get(codeReturn).tag; 
                    showConfirmDialog(tActivity, shift, shifts);
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Whether the shift must be bought chooses the title format, and the shift name is quoted into
     * it.
     */
    private static void showConfirmDialog(Activity tActivity, final Shift shift, final ShiftList shifts) {
        String title;
        
        if (shift.isNeedBuy()) {
        	title = tActivity.getString(R.string.s_confirm_buy_and_selected_shift, "\"" + shift.name + "\"");
        } else {
        	title = tActivity.getString(R.string.s_confirm_selected_shift, "\"" + shift.name + "\"");
        }
        
        DialogMsg msg = new DialogMsg(tActivity);
        msg.showMessageWithOkAndCancel(R.string.s_confirm_selected, title, new DialogMsg.IDialogQuestionListener() {
            @Override
            public void onResult(boolean code) {
                if (code) {
	            	if (shift.isNeedBuy()) {
	            		buyAndStartShift(shift.shiftID);
	            	} else {
	            		startShift(shift.shiftID);
	            	}
                } else {
                	// Cancelling reopens the picker with the same list.
                	showSelectShiftDialog(shifts);
                }
            }
        });
    }

    public static void startOrSelectShift() {
    	Network.getInstance().startOrSelectShift();
	}
    
    private static void startShift(int shiftId) {
        Network.getInstance().sendStartShift(shiftId);
    }
    
    /**
     * Sends the buy request first and then sets the flag that makes showBuyResult start the shift.
     */
    private static void buyAndStartShift(int shiftId) {
        ShiftManager.buyShiftAndOpenCurrentShiftAct(shiftId);
        
        needStartBuyShift = true;
    }
    
    public static void offShift() {
        Network.getInstance().sendOffLine();
    }

    public static void sellShift(int shiftId) {
        Network.getInstance().sendSellShift(shiftId);
    }

    // Отправляет запрос на покупку выбранной смены.
    public static void buyShiftAndOpenCurrentShiftAct(int shiftId) {
        Network.getInstance().sendBuyShift(shiftId);
    }

    private static void requestCurrentShift() {
        Network.getInstance().sendCurrentCrewShiftReq();
    }

}
