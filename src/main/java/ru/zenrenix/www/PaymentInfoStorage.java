/*
 * Keeps a saved list of payment records, opens external payment apps (LifePay through a URI, 2Can
 * through an intent action) and turns their replies into PaymentInfo objects. It also polls the
 * server about pending payments until each is confirmed, finished or timed out. The record list is
 * read from a private file on first use and rewritten whole after every add or remove, and each
 * new record is also sent over the network. Pending payment ids wait in a static queue that a
 * repeating timer walks. A payment waiting for confirmation opens a code-entry dialog, and a
 * finished one shows its result and leaves the queue.
 */
package ru.zenrenix.www;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.misc.PaymentInfo;
import ru.zenrenix.www.misc.QueryParams;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.ui.ApiAct;
import ru.zenrenix.www.utils.ApiWrapper;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.toucan.api.APIPaymentResult;
import ru.toucan.api.APIResult;

public class PaymentInfoStorage {
    private static final int RESULT_OK = 0;
    private static final int RESULT_CANCELED = -1;

    /**
     * The 15 * 1000 = 15000 ms value is handed to the polling timer's constructor below.
     */
    private static final int WAIT_TIME_IN_MSEC; // Время ожидания обработки платежа

    static {
        WAIT_TIME_IN_MSEC = 15 * 1000;
    }

    static class PaymentPendingConfirm {
        /**
         * The value is in milliseconds, 15 * 60 * 1000 = 900000, the same unit as the difference
         * in isOverTime, so an entry expires 15 minutes after it was created.
         */
        private static final int MAX_WAIT_TIME_IN_SEC = 15 * 60 * 1000;

        public String paymentId;
        public long createTime;

        PaymentPendingConfirm(String payment) {
            this.paymentId = payment;
            this.createTime = System.currentTimeMillis();
        }

        /**
         * Equality looks only at paymentId, so deletePaymentInWaitPaymentList can remove a queued
         * entry with a fresh object even though its createTime differs.
         */
        @Override
        public boolean equals(Object o) {
            boolean equals = false;
            if (o instanceof PaymentPendingConfirm)
                equals = this.paymentId.equals(((PaymentPendingConfirm)o).paymentId);
            else
                equals = super.equals(o);
            return equals;
        }

        public boolean isOverTime(){
            return (System.currentTimeMillis() - createTime) > MAX_WAIT_TIME_IN_SEC;
        }
    }

    /**
     * Stays null until load runs, and every public method that reads it calls load first in that
     * case.
     */
    private static ArrayList<PaymentInfo> paymentInfoList = null; // Список платежей

    /**
     * Created by the first addPaymentInfoInWaitList call, and the same id can be queued more than
     * once because adding does not check for it.
     */
    private static LinkedList<PaymentPendingConfirm> paymentPendingConfirmList = null;
    /**
     * Each tick stops the timer once the queue is empty. Otherwise it asks the server about every
     * queued id, so an entry still gets one last request on the tick in which it expires, and then
     * drops it through the iterator.
     */
    private static EverySecTimer paymentPendingConfirmTimer = new EverySecTimer(WAIT_TIME_IN_MSEC){
        @Override
        public void onTick() {
            try {
                if (paymentPendingConfirmList == null || paymentPendingConfirmList.isEmpty()) {
                    stop();
                } else {
                    Iterator<PaymentPendingConfirm> iterator = paymentPendingConfirmList.iterator();
                    while (iterator.hasNext()) {
                        PaymentPendingConfirm item = iterator.next();
                        requestPaymentInfo(item.paymentId);
                        if(item.isOverTime()){
                            iterator.remove();
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    };

    private static DialogMsg confirmDialogMsg = null;

    /**
     * Does nothing while Core.marketCrewId is empty. In the reply, a waiting-confirm payment stays
     * queued so polling goes on while the dialog is open. A payment that is no longer pending
     * shows its text and is dequeued, and a successful reply with no payment also dequeues it. A
     * failed call leaves the id for the next tick.
     */
    public static void requestPaymentInfo(final String paymentId) {
        if (!Utils.isEmpty(Core.marketCrewId)) {
            ApiWrapper.getPayment(Core.getMainActivity(), Core.marketCrewId, paymentId, new ApiWrapper.IPaymentListener () {
                @Override
                public void onResult(boolean success, PaymentInfo payment ) {
                    if (success && payment != null) {
                        if (payment.isWaitingConfirm())
                            showDialogConfirmPayment(payment);
                        else if (!payment.isPending()) {
                            Core.showMessage(payment.getResponseText(Core.getApplication()));
                            deletePaymentInWaitPaymentList(paymentId);
                        }
                    } else if (success) {
                        deletePaymentInWaitPaymentList(paymentId);
                    }
                }
            });
        }
    }

    /**
     * Only one confirm dialog exists at a time, and while it is showing, later waiting-confirm
     * replies are ignored. The dialog goes on the foreground activity if there is one, or else on
     * the main activity, and is built on its UI thread.
     */
    private static void showDialogConfirmPayment(final PaymentInfo payment) {
        // Если диалог еще не показан и не создан, создаем его
        if (confirmDialogMsg == null || !confirmDialogMsg.isShowing()) {
            final Activity activity =
                    Core.getActivityOnFirstPlane() != null ? Core.getActivityOnFirstPlane() : Core.getMainActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String title = activity.getString(R.string.s_confirm_payment_with_code, Utils.amnt2Str(payment.amount));
                    confirmDialogMsg = new DialogMsg(activity);
                    // The entered code is sent with the payment id. Cancelling sends nothing, so a
                    // later poll that still finds the payment waiting opens the dialog again.
                    confirmDialogMsg.showEditText(title,"","", new DialogMsg.IDialogEditListener() {
                        @Override
                        public void onResult(boolean success, String codeReturn) {
                            if (success) {
                                ApiWrapper.confirmPayment(activity, Core.marketCrewId, payment.payment, codeReturn);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * LinkedList.remove takes out only the first matching entry, so a duplicate id stays queued
     * until it expires or is removed by a later reply.
     */
    private static void deletePaymentInWaitPaymentList(String paymentId) {
        try {
            if (paymentPendingConfirmList != null && !paymentPendingConfirmList.isEmpty()) {
                paymentPendingConfirmList.remove(new PaymentPendingConfirm(paymentId));
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    // Добавить платеж для проверки
    public static void addPaymentInfoInWaitList(PaymentInfo pi) {
        if (paymentPendingConfirmList == null)
            paymentPendingConfirmList = new LinkedList<>();

        paymentPendingConfirmList.add(new PaymentPendingConfirm(pi.payment));

        // Starts polling at once for the first queued payment and does not restart a timer that is
        // already running.
        if (!paymentPendingConfirmTimer.isLaunched())
            paymentPendingConfirmTimer.startNow();
    }

    // Передать информацию о всех платежах
    public static void sendAllPaymentInfo() {
        // Resends every stored record but keeps them all, since records leave the list only
        // through removePaymentInfo.
        if (isExistPaymentInfo())
            for (PaymentInfo paymentInfo : paymentInfoList)
                Network.getInstance().sendPaymentInfo(0, paymentInfo);
    }

    // Проверить есть ли информация о платежах
    public static boolean isExistPaymentInfo() {
        if (paymentInfoList == null) load();
        return paymentInfoList.size() > 0;
    }

    // Добавить информацию о платеже
    public static void addPaymentInfo(PaymentInfo pi) {
        if (paymentInfoList == null) load();
        // Whether a record counts as a duplicate depends on PaymentInfo.equals. A duplicate is
        // neither saved nor sent again.
        if (!paymentInfoList.contains(pi)) {
            paymentInfoList.add(pi);
            save();

            Network.getInstance().sendPaymentInfo(0, pi);
        }
    }

    // Удалить информацию о платеже
    public static void removePaymentInfo(String payment) {
        if (paymentInfoList == null) load();
        PaymentInfo pi;
        int size = paymentInfoList.size();
        // Removes only the first record with a matching payment id and saves once. The break
        // matters because size was read before the list shrank.
        for (int i = 0; i < size; i++) {
            pi = paymentInfoList.get(i);
            if (pi.payment.equals(payment)) {
                paymentInfoList.remove(pi);
                save();
                break;
            }
        }
    }

    // Загрузить список платежей
    public static void load() {
        try {
            // The empty list is assigned before reading, so a missing file or a failed read leaves
            // an empty list in place of the old one.
            paymentInfoList = new ArrayList<>();

            final ObjectInputStream file = new ObjectInputStream(Core.getApplication().openFileInput("Payments.dat"));
            try {
                TMDriverClasses.PreservingClassPaymentInfo d = (TMDriverClasses.PreservingClassPaymentInfo)file.readObject();
                paymentInfoList = d != null ? d.list : new ArrayList<PaymentInfo>();
            } finally {
                file.close();
            }
        } catch (FileNotFoundException e) {
            // Это не ошибка: файл еще может быть не создан
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    // Сохранить список платежей
    public static void save() {
        try {
            // The file is opened in private mode and replaced by the whole current list on every
            // save.
            final ObjectOutputStream file = new ObjectOutputStream(Core.getApplication().openFileOutput("Payments.dat", Context.MODE_PRIVATE));
            try {
                file.writeObject(new TMDriverClasses.PreservingClassPaymentInfo(paymentInfoList));
                file.flush();
            } finally {
                file.close();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Returns true once the lifepay: URI is handed to an activity. It returns false with a toast
     * when no app handles it, and false on any other exception. The phone is included only when it
     * is longer than 10 characters and Utils.isValidNumberPhone accepts it.
     */
    public static boolean openLifePay(Float amount, String description, String phone, String returnCode) {
        try {
            boolean result = true;
            QueryParams q = new QueryParams(false);
            q.add("description", description)
                    .add("amount", amount)
                    .add("currency", 643)
                    .add("app_id", "111111")
                    .add("additional_data", returnCode);
            if (phone.length() > 10 && Utils.isValidNumberPhone(phone)) q.add("customer_phone", phone);
            Logger.debug("lifepay://?" + q.toString());
            try {
                Core.getMainActivity().startActivity(new Intent().setData(Uri.parse("lifepay://?" + q.toString())));
            } catch (ActivityNotFoundException ex) {
                Core.showToastLong(String.format(Core.getString(R.string.err_app_not_found),"LifePay"), 0);
                result = false;
            }
            return result;
        } catch (Exception e) {
            Logger.error(e);
        }
        return false;
    }

    /**
     * Returns false without launching when there is no main activity, or when the secure code
     * preference is empty, in which case a message asks the user to fill it in. Otherwise the
     * result is whatever ApiAct.show returns for the intent and request code.
     */
    public static boolean open2Can(Float amount, String description, int returnCode) {
        boolean result = false;
        if (Core.getMainActivity() != null) {
            if (Preferences.getTouCanSecureCode().equals("")) {
                Core.showMessage(String.format(Core.getString(R.string.warn_param_is_empty),Core.getString(R.string.pref_toucan_secure_code))
                        + Core.getString(R.string.warn_goto_preferences));
            } else {
                try {
                    Intent i = new Intent();
                    i.setAction("ru.toucan.PAYMENT");
                    i.putExtra("PackageName", Core.getMainActivity().getPackageName());
                    // Math.round on a float returns an int, so for example 12.34 becomes 1234
                    // minor units.
                    i.putExtra("Amount", Math.round(amount * 100F)); // сумма передается умноженной на 100
                    i.putExtra("Description", description);
                    i.putExtra("SecureCode", Preferences.getTouCanSecureCode());
                    // Признак агента фискализации за платеж
                    i.putExtra("FiscalizationFlag", 1);
                    Logger.debug("2Can: " + Core.getMainActivity().getPackageName() + " amount=" + amount + "; description=" + description + "; returnCode=" + returnCode);
                    result = ApiAct.show(Core.getMainActivity(), i, returnCode);
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }

        return result;
    }

    /**
     * Returns null for a null Uri and also when additional_data is absent, because equals then
     * throws and the exception is only logged. The boolean passed on is true only when
     * additional_data is exactly "balance".
     */
    public static PaymentInfo parseLifePayResponse(Uri data) {
        if (data != null) {
            try {
                // The decoded string is not kept, so this line only makes a query that cannot be
                // decoded fall into the catch.
                URLDecoder.decode(data.getQuery(), "utf-8");

                String additionalData = data.getQueryParameter("additional_data");

                PaymentInfo pi = new PaymentInfo(data, additionalData.equals("balance"));
                return pi;
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        return null;
    }

    /**
     * A PaymentInfo is built only when the result code is one of the two accepted values and the
     * intent carries an APIPaymentResult under "result". Its boolean is true only for request code
     * 1052689. Any other case returns null, and a toast is shown only when the intent itself lacks
     * a valid result.
     */
    public static PaymentInfo parse2CanResponse(int requestCode, int resultCode, Intent data) {
        try {
            Logger.debug("parse2CanResponse resultCode = " + resultCode + " requestCode " + requestCode + " data " + data);
            Boolean isCorrectData = true;
            if(!isExist2CanResponse(data)){
                isCorrectData = false;
            }
            if (isNotError2CanResultCode(resultCode) && isCorrectData) {
                APIPaymentResult apiPaymentResult = data.getParcelableExtra("result");
                return new PaymentInfo(apiPaymentResult, requestCode == 1052689);
            } else {
                if(isCorrectData == false)
                    ShowResponseErrorText(data);
                Logger.info("parse2CanResponse error = " + resultCode + " isExist2CanResponse "+ isExist2CanResponse(data) );
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * Besides answering, this shows the APIResult text for any code other than the two accepted
     * ones.
     */
    private static boolean isNotError2CanResultCode(int resultCode){
        if ((resultCode != RESULT_OK) && (resultCode != RESULT_CANCELED))
            Core.showMessage(APIResult.getResult(resultCode).text);
        return (resultCode == RESULT_OK) || (resultCode == RESULT_CANCELED);
    }

    private static boolean isExist2CanResponse(Intent data){
        return data != null && data.hasExtra("result") && (data.getParcelableExtra("result") instanceof APIPaymentResult);
    }

    /**
     * The file is deleted right after it is read, so a stored reply is handed back only once.
     */
    public static PaymentInfo loadResponsePaymentInfo() {
        PaymentInfo pi = (PaymentInfo)Utils.loadFileBySerializable("Payment.dat");
        Core.getApplication().deleteFile("Payment.dat");
        return pi;
    }
    public static void saveResponsePaymentInfo(PaymentInfo pi) {
        Utils.saveFileBySerializable("Payment.dat", pi);
    }

    /**
     * Uses the bundle's "ErrorText" value when present and falls back to the generic payment error
     * string otherwise.
     */
    private static void ShowResponseErrorText(Intent data){
        Bundle bundle = data.getExtras();
        String errorText = "";
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            Object value = bundle.get(key);
            if (key.equals("ErrorText")) {
                errorText = (value.toString());
            }
        }
        if (errorText == "") {
            errorText = Core.getString(R.string.s_payment_error);
        }
        Core.showToast(errorText);
    }
}
