/*
 * Bank card model built either from the user's phone and email for a create request or from a
 * server JSON object, with display text that depends on authorization. Identity is the server id
 * compared without regard to case, which lets storage code find a card again and refresh it in
 * place with copyData. The phone is normalised toward a form beginning with 7 before it goes into
 * a create request.
 */
package ru.zenrenix.www.Storage.BankCard;

import android.content.Context;
import android.text.Editable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.CardBrand;
import ru.zenrenix.www.utils.Logger;

@SuppressWarnings("serial")
public class BankCard implements Serializable {

    public static final String BANK_CARD = "BANK_CARD";
    private static final String API_ID = "id";
    private static final String API_PHONE = "phone";
    private static final String API_EMAIL = "email";
    private static final String API_CARD_NUMBER = "card_number";
    private static final String API_AUTH = "auth";
    private static final String API_AUTHORIZED = "authorized";
    private static final String API_CARD_BRAND = "card_brand";

    public String id = "";
    public String phone = "";
    public String email = "";
    public boolean authorized = false;
    public String authUrl = "";
    public boolean isDelete = false;
    public String cardNumber = "";
    public CardBrand cardBrand = CardBrand.None;
    public PaymentSystem paymentSystem = PaymentSystem.None;
    public String marketCrewId = "";

    public BankCard() {
    }

    /**
     * Phone and email are read from the editable fields once, at construction; only the phone is
     * normalised.
     */
    public BankCard(Editable phone, Editable email) {
        this.phone = convertPhone(phone.toString());
        this.email = email.toString();
    }

    /**
     * An unauthorized card shows a localized not-authorized label instead of its number, and
     * getInfo pairs it with a prompt to tap and continue.
     */
    public String getTitle(Context context) {
        return authorized
                ? cardNumber
                : context.getString(R.string.s_not_authorized);
    }

    public String getInfo(Context context) {
        return authorized
                ? ""
                : context.getString(R.string.s_click_to_continue);
    }

    public boolean isBiSys() {
        return paymentSystem == PaymentSystem.Bisys;
    }

    @Override
    public String toString() {
        return (cardNumber != null && cardNumber.length() > 0) ? cardNumber : "";
    }

    @Override
    public boolean equals(Object o) {
        boolean equals;

        // Two cards match on id ignoring case; anything that is not a BankCard falls back to
        // identity comparison.
        if (o != null && o instanceof BankCard) {
            BankCard bankCard = (BankCard) o;
            equals = this.id.equalsIgnoreCase(bankCard.id);
        } else {
            equals = super.equals(o);
        }

        return equals;
    }

    public JSONObject getParamCreateBankCard() {
        JSONObject params = new JSONObject();

        try {
            params.put(API_PHONE, this.phone);
            params.put(API_EMAIL, this.email);
        } catch (JSONException e) {
            Logger.error(e);
            e.printStackTrace();
        }

        return params;
    }

    /**
     * Returns false when id is absent or a field has the wrong type, and fields set before the
     * failure are kept. The authorized flag is read before auth, so the URL is stored only for
     * unauthorized cards.
     */
    public boolean parse(JSONObject jsonObject) {
        boolean ok = false;
        try {
            this.id = jsonObject.getString(API_ID);
            this.paymentSystem = PaymentSystem.parseOf(jsonObject);

            if (!jsonObject.isNull(API_CARD_BRAND)) {
                String rawCardBrand = jsonObject.getString(API_CARD_BRAND);
                this.cardBrand = CardBrand.parseOf(rawCardBrand);
            }
            if (!jsonObject.isNull(API_AUTHORIZED)) {
                this.authorized = jsonObject.getBoolean(API_AUTHORIZED);
            }
            if (!this.authorized && !jsonObject.isNull(API_AUTH)) {
                this.authUrl = jsonObject.getString(API_AUTH);
            }
            if (!jsonObject.isNull(API_CARD_NUMBER)) {
                this.cardNumber = jsonObject.getString(API_CARD_NUMBER);
            }
            ok = true;
        } catch (JSONException e) {
            Logger.error(e);
        }

        return ok;
    }

    /**
     * Copies only server-side state: id, phone, email and marketCrewId stay as they are, and any
     * pending delete mark is cleared.
     */
    public void copyData(BankCard bankCard) {
        this.authorized = bankCard.authorized;
        this.authUrl = bankCard.authUrl;
        this.cardBrand = bankCard.cardBrand;
        this.cardNumber = bankCard.cardNumber;
        this.paymentSystem = bankCard.paymentSystem;
        this.isDelete = false;
    }

    /**
     * For example, 9991112233 becomes 79991112233, +79991112233 loses the plus, and 89991112233
     * has its leading 8 replaced by 7; any other length or prefix passes through unchanged.
     */
    private String convertPhone(String phone) {
        if (phone != null) {
            if (phone.length() == 10) {
                phone = new StringBuilder("7").append(phone).toString();
            } else if (phone.length() == 12 && phone.charAt(0) == '+') {
                phone = phone.substring(1);
            } else if (phone.length() == 11 && phone.charAt(0) == '8') {
                phone = "7" + phone.substring(1);
            }
        }
        return phone;
    }

}
