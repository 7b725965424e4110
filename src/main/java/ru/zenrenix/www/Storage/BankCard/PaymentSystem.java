/*
 * Reads "payment_system" from a JSON object and matches it to a constant name without regard to
 * case; a null object, a missing field or an unknown value gives None.
 */
package ru.zenrenix.www.Storage.BankCard;

import org.json.JSONObject;

/**
 * Платежная система карты или настроек оплаты ("payment_system"); неизвестная - None.
 */
public enum PaymentSystem {
    None, Bisys;

    private static final String API_PAYMENT_SYSTEM = "payment_system";

    public static PaymentSystem parseOf(JSONObject jsonObject) {
        if (jsonObject != null) {
            // A missing field becomes "", which matches no constant.
            String value = jsonObject.optString(API_PAYMENT_SYSTEM, "");
            for (PaymentSystem ps : PaymentSystem.values()) {
                if (ps.name().equalsIgnoreCase(value)) {
                    return ps;
                }
            }
        }
        return None;
    }
}
