/*
 * Carries the result of a single payment or top-up and fills it from one of three sources: a JSON
 * API response, a payment SDK result object, or the query parameters of a callback Uri. Each parse
 * overwrites only the fields its source supplies and keeps the constructor defaults for the rest,
 * and it returns false instead of throwing on bad input. The status field, set by the JSON parse
 * or by the error setters, then drives the user message in getResponseText and the pending and
 * waiting checks. Equality rests only on the payment identifier, compared ignoring case.
 */
package ru.zenrenix.www.misc;

import android.content.Context;
import android.net.Uri;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.toucan.api.APIPaymentResult;

public class PaymentInfo implements Serializable {
    public static final int PAY_SYSTEM_TYPE_LIFE_PAY = 1;
    public static final int PAY_SYSTEM_TYPE_2_CAN = 2;

    private static final String API_AMOUNT = "amount";
    private static final String API_DESCRIPTION = "description";
    private static final String API_CARD_NUMBER = "card_number";
    private static final String API_STATUS = "status";
    private static final String API_REASON = "reason";
    private static final String API_ID = "id";

    public String description;
    public int date;
    public float amount;
    public byte kind;
    public int currency;
    public String payment;

    public int paySystemType;

    public StatusEnum status;
    public String reasonText;
    public String phone;
    public String approval;
    public String pan;
    public int cardType;

    /**
     * kind becomes 1 for putting money in and 0 otherwise. The no-argument constructor runs first,
     * so every other field starts at its default.
     */
    public PaymentInfo(boolean isPutMoney) {
        this();
        kind = (isPutMoney) ? (byte) 1 : (byte) 0;
    }

    public PaymentInfo(APIPaymentResult data, boolean isPutMoney) {
        this(isPutMoney);
        parse(data);
    }

    public PaymentInfo(Uri data, boolean isPutMoney) {
        this(isPutMoney);
        parse(data);
    }

    public PaymentInfo() {
        // Setup defaults
        description = "";
        date = 0;
        amount = 0;
        kind = 0;
        currency = 643;
        payment = "";
        paySystemType = PAY_SYSTEM_TYPE_LIFE_PAY;
        status = StatusEnum.created;
        reasonText = "";
        phone = "";
        approval = "";
        pan = "";
        cardType = 100;
    }

    /**
     * Two payments are equal when their payment strings match ignoring case, so the same
     * identifier from different sources counts as one payment.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o != null && o instanceof PaymentInfo) {
            PaymentInfo anotherPayment = (PaymentInfo) o;

            result = payment.equalsIgnoreCase(anotherPayment.payment);
        } else {
            result = super.equals(o);
        }

        return result;
    }

    /**
     * Only the id is required, and a missing id ends in the catch and returns false. Amount,
     * description and card number are optional and keep their previous values when they are absent
     * or null.
     */
    public boolean parse(Context context, JSONObject data) {
// Parses Json String containing API response to an object
        if (data != null) {
            try {
                payment = data.getString(API_ID);

                if (!data.isNull(API_AMOUNT)) {
                    amount = (float) data.getDouble(API_AMOUNT);
                }

                if (!data.isNull(API_DESCRIPTION)) {
                    description = data.getString(API_DESCRIPTION);
                }

                if (!data.isNull(API_CARD_NUMBER)) {
                    pan = data.getString(API_CARD_NUMBER);
                }

                // Status starts as created. A status word with no matching constant is mapped to
                // pending instead of failing the parse.
                status = StatusEnum.created;

                try {
                    if (!data.isNull(API_STATUS)) {
                        status = StatusEnum.valueOf(data.getString(API_STATUS));
                    }
                } catch (IllegalArgumentException e) {
                    status = StatusEnum.pending;
                }

                // The reason text starts as the internal error message. A known reason name is
                // replaced by its localized string, and an unknown one is shown exactly as sent.
                reasonText = context.getString(ReasonEnum.internal_error.resStringId);

                if (!data.isNull(API_REASON)) {
                    String reason = data.getString(API_REASON);

                    try {
                        ReasonEnum reasonEnum = ReasonEnum.valueOf(reason);
                        reasonText = context.getString(reasonEnum.resStringId);
                    } catch (IllegalArgumentException e) {
                        reasonText = reason;
                    }
                }

                return true;
            } catch (JSONException e) {
                Logger.error(e);
            }
        }

        // If fail
        return false;
    }

    public boolean parse(APIPaymentResult response) {
        try {
            Logger.info("parse2CanResponse: " + response);
            // A missing nested object or a date that cannot be converted lands in the catch and
            // yields false. Fields set before the failure keep their new values.
            date = Utils.date2UnixTime(response.PaymentInfo.dateTime);
            payment = "" + response.Payment;
            // The SDK amount is an integer scaled by 100, so 12345 becomes 123.45.
            amount = response.PaymentInfo.Amount.intValue() / 100f;

            // Currency is always reset here to the constructor default, whatever the response
            // holds.
            currency = 643;
            if (response.AuthorizationCode != null) approval = response.AuthorizationCode;
            if (response.PaymentInfo.CardNumber != null) pan = response.PaymentInfo.CardNumber;
            if (response.PaymentInfo.Description != null)
                description = response.PaymentInfo.Description;
            if (response.PaymentInfo.CustomerAddress != null)
                phone = response.PaymentInfo.CustomerAddress;
            paySystemType = PaymentInfo.PAY_SYSTEM_TYPE_2_CAN;

            Logger.info(" pi.approval = " + approval);
            Logger.info(" pi.pan = " + pan);
            Logger.info(" pi.date = " + date);
            Logger.info(" pi.payment = " + payment);
            Logger.info(" pi.description = " + description);
            Logger.info(" pi.amount = " + amount);
            Logger.info(" pi.phone = " + phone);

            return true;
        } catch (Exception e) {
            // TODO определить уникальный код исключительной ситуации и возвращать ошибку
            Logger.error(e);
        }

        return false;
    }

    public boolean parse(Uri data) {
// Parses uri containing Payment results to an object
        try {
            Logger.debug("parseLifePayResponse data = " + data.getQuery());
            try {
                approval = data.getQueryParameter("approval");
            } catch (Exception e) {
                Logger.error(e);
            }

            // A missing or empty pan returns false before the date, payment or amount are read, so
            // by then only approval may have changed.
            if ((data.getQueryParameter("pan") != null) && !(data.getQueryParameter("pan").equals(""))) {
                pan = data.getQueryParameter("pan");
            } else {
                return false;
            }

            // A missing or non-numeric created or amount parameter throws and ends in false, after
            // pan and approval have already been stored.
            date = Integer.parseInt(data.getQueryParameter("created"));

            payment = data.getQueryParameter("number");
            description = data.getQueryParameter("description");
            amount = Float.parseFloat(data.getQueryParameter("amount"));

            // An absent or unreadable currency falls back to the same default the constructor
            // uses.
            currency = Utils.str2Int(data.getQueryParameter("currency"), 643);
            paySystemType = PAY_SYSTEM_TYPE_LIFE_PAY;
            return true;
        } catch (Exception e) {
            Logger.error(e);
        }
        return false;
    }

    /**
     * pending and waiting_confirm have no case here, so for those statuses the result is null.
     */
    public String getResponseText(Context context) {
        String result = null;

        switch (status) {
            case created:
                result = context.getString(R.string.s_payment_success_create);
                break;
            case success:
                result = formatDescription(context.getString(R.string.s_payment_success));
                break;
            case cancelled:
                result = formatDescription(context.getString(R.string.s_payment_canceled));
                break;
            case failed:
                // The failure reason is appended directly after the formatted text, with no
                // separator.
                result = formatDescription(context.getString(R.string.s_payment_failed)) + reasonText;
                break;
        }

        return result;
    }

    public boolean isPending() {
        return (status.equals(StatusEnum.pending) || status.equals(StatusEnum.created));
    }

    public boolean isWaitingConfirm() {
        return status.equals(StatusEnum.waiting_confirm);
    }

    /**
     * The format string receives the description as its first argument and the amount text as its
     * second.
     */
    private String formatDescription(String format) {
        return String.format(format, description, Utils.amnt2Str(amount));
    }

    public void setErrorInvalidAmount(Context context) {
        status = StatusEnum.failed;
        reasonText = context.getString(ReasonEnum.invalid_amount.resStringId);
    }

    public void setErrorInternal(Context context) {
        status = StatusEnum.failed;
        reasonText = context.getString(ReasonEnum.internal_error.resStringId);
    }

    /**
     * The constant names double as the status words read from the JSON response, because parse
     * looks them up with valueOf.
     */
    private enum StatusEnum {
        created, pending, waiting_confirm, success, failed, cancelled
    }

    /**
     * Several different server reason names share one generic system error string.
     */
    private enum ReasonEnum {
        insufficient_funds(R.string.s_reason_insufficient_funds),
        payment_cancelled(R.string.s_reason_payment_cancelled),
        invalid_token(R.string.s_reason_invalid_token),
        internal_error(R.string.s_reason_internal_error),
        day_limit_exceeded(R.string.s_reason_day_limit_exceeded),
        invalid_amount(R.string.s_reason_invalid_amount),
        bisys_error(R.string.s_reason_system_error),
        unknown_paymaster_error(R.string.s_reason_system_error),
        unexpected_stripe_error(R.string.s_reason_system_error);

        int resStringId;

        ReasonEnum(int id) {
            resStringId = id;
        }
    }
}
