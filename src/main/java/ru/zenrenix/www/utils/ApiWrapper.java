/*
 * Wraps the app's server calls for device registration, settings, payment agreement, bank cards,
 * payments, geocoding and route lookup. Each public method hands a request to HTTPSender with an
 * anonymous ResultListener, then turns the status code and JSON body into a narrower callback from
 * the interfaces declared at the end. Results arrive asynchronously. An
 * UnsupportedEncodingException while building a request is logged and the caller's listener is not
 * called, except in reverseGeoCode, which passes null. Two static fields are shared across calls:
 * currency, set by loadSettings and read by createPayment, and mapQuestApiKey, which the route
 * lookup fills on first use.
 */
package ru.zenrenix.www.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

import ru.zenrenix.www.Storage.BankCard.BankCard;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.Storage.BankCard.PaymentSystem;
import ru.zenrenix.www.fcm.FCMData;
import ru.zenrenix.www.interfaces.ResultListener;
import ru.zenrenix.www.misc.PaymentInfo;
import ru.zenrenix.www.misc.RoutePoint;

public class ApiWrapper {

    /**
     * Status codes that the callbacks below branch on. Some calls accept both 200 and 201 as
     * success, while createPayment accepts only 201.
     */
    private static final int NETWORK_CODE_SUCCESS_REQ = 200;

    private static final int NETWORK_CODE_SUCCESS_CREATE = 201;

    private static final int NETWORK_CODE_BAD_REQUEST = 400;

    private static final int NETWORK_CODE_NOT_FOUND = 404;

    /**
     * Key handed to the route lookup when the key request answers with anything other than 200.
     */
    private static final String MAP_QUEST_API_KEY = "YOUR_MAPQUEST_API_KEY";

    /**
     * allowYandexGeoResult keeps a geocoder result only when its precision is in this list and its
     * kind is in the kinds list below.
     */
    private static final String[] ALLOWED_YANDEX_GEO_PRECISIONS = {"street", "exact", "other"};

    private static final String[] ALLOWED_YANDEX_GEO_KINDS = {"house", "street", "metro", "railway", "vegetation", "airport"};

    /**
     * Empty until the first route request fetches a key; getMapQuestRoute reuses whatever value is
     * stored here.
     */
    private static String mapQuestApiKey = "";

    /**
     * Sent with every new payment. It stays RUB until a settings response carries a non-null
     * payment_currency.
     */
    private static String currency = "RUB";

    /**
     * Reports true for 200 or 201 and false for any other code.
     */
    public static void registeredDeviceId(final Context context, FCMData data, final IRegisteredListener listener) {
        JSONObject jsonObject;
        try {
            jsonObject = data.getJSONParam();
            HTTPSender.getRegisteredDeviceIdRequest(context, data.getDeviceId(), jsonObject, new ResultListener() {
                @Override
                public void onResult(int code, Object content) {
                    listener.onResult(code == NETWORK_CODE_SUCCESS_REQ || code == NETWORK_CODE_SUCCESS_CREATE);
                }
            });
        } catch (UnsupportedEncodingException e) {
            Logger.error(e);
        }
    }

    /**
     * Only a 200 response is parsed. Any other code leaves the current currency and
     * BankCardStorage values untouched, and no caller is told.
     */
    public static void loadSettings(final Context context, String marketCrewId) {
        try {
            HTTPSender.getSettingsRequest(context, marketCrewId, new ResultListener() {
                @Override
                public void onResult(int code, Object content) {
                    if (code == NETWORK_CODE_SUCCESS_REQ) {
                        try {
                            parseSettings((JSONObject) content);
                        } catch (JSONException e) {
                            Logger.error(e);
                        }
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            Logger.error(e);
        }
    }

    /**
     * A body without data.attributes throws JSONException, which loadSettings logs. The payment
     * system is always replaced, but each optional attribute is applied only when present and
     * non-null, so a missing one keeps its earlier value.
     */
    private static void parseSettings(JSONObject jsonObject) throws JSONException {
        if (jsonObject != null) {
            JSONObject attributesJsonObj = jsonObject.getJSONObject("data").getJSONObject("attributes");
            if (!attributesJsonObj.isNull("payment_currency")) {
                currency = attributesJsonObj.getString("payment_currency");
            }
            PaymentSystem paymentSystem = PaymentSystem.parseOf(attributesJsonObj);
            BankCardStorage.getInstance().setPaymentSystem(paymentSystem);
            if (!attributesJsonObj.isNull("payment_use_agreement")) {
                boolean useAgreement = attributesJsonObj.getBoolean("payment_use_agreement");
                BankCardStorage.getInstance().setUseAgreement(useAgreement);
            }
            if (!attributesJsonObj.isNull("payment_agreement_name")) {
                String agreementName = attributesJsonObj.getString("payment_agreement_name");
                BankCardStorage.getInstance().setAgreementName(agreementName);
            }
        }
    }

    /**
     * The listener gets the agreement text, or null on a non-200 code, a JSON error, or a body
     * with no text.
     */
    public static void getAgreementText(final Context context, String marketCrewId, final IOfferListener offerListener) {
        try {
            HTTPSender.getAgreementRequest(context, marketCrewId, new ResultListener() {
                @Override
                public void onResult(int code, Object content) {
                    if (code == NETWORK_CODE_SUCCESS_REQ) {
                        try {
                            String agreement = getAgreement((JSONObject) content);
                            offerListener.onResult(agreement);
                        } catch (JSONException e) {
                            Logger.error(e);
                            offerListener.onResult(null);
                        }
                    } else {
                        offerListener.onResult(null);
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            Logger.error(e);
        }
    }

    /**
     * Reads meta.text. It returns null for a null body or a null text, and a missing meta object
     * throws.
     */
    private static String getAgreement(JSONObject jsonObject) throws JSONException {
        String agreement = null;
        if (jsonObject != null) {
            JSONObject metaJsonObj = jsonObject.getJSONObject("meta");
            if (!metaJsonObj.isNull("text")) {
                agreement = metaJsonObj.getString("text");
            }
        }
        return agreement;
    }

    /**
     * On 200 or 201 the BankCard passed in is updated in place from the response before success is
     * reported, so callers keep using the same object.
     */
    public static void createBankCard(final Context context, final BankCard bankCard, final IBankCardListener bankCardListener) {
        JSONObject jsonObject = bankCard.getParamCreateBankCard();
        try {
            HTTPSender.createBankCardRequest(context, bankCard.marketCrewId, jsonObject, new ResultListener() {
                @Override
                public void onResult(int code, Object content) {
                    switch (code) {
                        case NETWORK_CODE_SUCCESS_REQ:
                        case NETWORK_CODE_SUCCESS_CREATE:
                            bankCard.parse((JSONObject) content);
                            bankCardListener.onResult(true);
                            break;
                        default:
                            bankCardListener.onResult(false);
                            break;
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            Logger.error(e);
        }
    }

    /**
     * The listener gets the parsed list on 200 or 201, and null on any other code or when the
     * array cannot be read.
     */
    public static void getBankCards(final Context context, final String marketCrewId, final IBankCardsListener bankCardsListener) {
        try {
            HTTPSender.getBankCardsRequest(context, marketCrewId, new ResultListener() {
                @Override
                public void onResult(int code, Object content) {
                    switch (code) {
                        case NETWORK_CODE_SUCCESS_REQ:
                        case NETWORK_CODE_SUCCESS_CREATE:
                            ArrayList<BankCard> bankCards = getBankCards((JSONArray) content, marketCrewId);
                            bankCardsListener.onResult(bankCards);
                            break;
                        default:
                            bankCardsListener.onResult(null);
                            break;
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            Logger.error(e);
        }
    }

    /**
     * Entries whose parse returns false are dropped. Each kept card gets the request's
     * marketCrewId. One JSONException while reading any entry discards the whole list and returns
     * null, while an empty array gives an empty list.
     */
    private static ArrayList<BankCard> getBankCards(JSONArray jsonBankCards, String marketCrewId) {
        ArrayList<BankCard> list;
        try {
            list = new ArrayList<>();
            for (int i = 0; i < jsonBankCards.length(); i++) {
                JSONObject jsonBankCard = jsonBankCards.getJSONObject(i);
                BankCard bankCard = new BankCard();
                if (bankCard.parse(jsonBankCard)) {
                    bankCard.marketCrewId = marketCrewId;
                    list.add(bankCard);
                }
            }
        } catch (JSONException e) {
            Logger.error(e);
            list = null;
        }
        return list;
    }

    /**
     * A 200 reaches the listener with the response body cast to Boolean, any other code with false.
     * A failed cast is only logged.
     */
    public static void deleteBankCard(final Context context, String marketCrewId, String bankCardId, final IBankCardListener bankCardListener) {
        try {
            HTTPSender.deleteBankCardRequest(context, marketCrewId, bankCardId, new ResultListener() {
                @Override
                public void onResult(int code, Object result) {
                    if (code == NETWORK_CODE_SUCCESS_REQ) {
                        try {
                            bankCardListener.onResult((Boolean) result);
                        }  catch (Exception e) {
                            Logger.error(e);
                        }
                    } else {
                        bankCardListener.onResult(false);
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            Logger.error(e);
        }
    }

    /**
     * The success flag means the server gave a usable answer, not that the payment went through. A
     * 201 with a parseable body yields (true, info). A 400 yields (true, an error PaymentInfo).
     * Any other case, including a 201 whose body fails to parse, yields (false, null).
     */
    public static void createPayment(final Context context, String marketCrewId, String card, final float amount,final String description, final IPaymentListener paymentListener) {
        // Uses the currency from the last settings load, or RUB if none has arrived yet.
        JSONObject jsonObject = getParamCreatePayment(card, amount, currency, description);
        try {
            HTTPSender.createPaymentRequest(context, marketCrewId, jsonObject, new ResultListener() {
                @Override
                public void onResult(int code, Object content) {
                    PaymentInfo paymentInfo = new PaymentInfo();
                    if (code == NETWORK_CODE_SUCCESS_CREATE && paymentInfo.parse(context, (JSONObject) content)) {
                        paymentListener.onResult(true, paymentInfo);
                    } else if (code == NETWORK_CODE_BAD_REQUEST) {
                        // The error PaymentInfo echoes the requested description and amount. An
                        // invalid_amount title gives the invalid-amount error; any other or
                        // unreadable title gives the internal error.
                        PayGateErrorEnum payGateErrorEnum = PayGateErrorEnum.parse((JSONObject) content);
                        PaymentInfo errorPI = new PaymentInfo(true);
                        errorPI.description = description;
                        errorPI.amount = amount;
                        if (payGateErrorEnum == PayGateErrorEnum.invalid_amount) {
                            errorPI.setErrorInvalidAmount(context);
                        } else {
                            errorPI.setErrorInternal(context);
                        }
                        paymentListener.onResult(true, errorPI);
                    } else {
                        paymentListener.onResult(false, null);
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            Logger.error(e);
        }
    }

    /**
     * Builds a flat body with card, amount, currency and description. The float amount is widened
     * to double by JSONObject.put, which throws for NaN or infinity. In that case the error is
     * logged and the object is returned without the keys that follow.
     */
    private static JSONObject getParamCreatePayment(String card, float amount, String currency, String description) {
        JSONObject result = new JSONObject();
        try {
            result.put("card", card);
            result.put("amount", amount);
            result.put("currency", currency);
            result.put("description", description);
        } catch (JSONException e) {
            Logger.error(e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A 200 or 201 with a parseable body gives (true, info), and an unparseable one gives (false,
     * null). A 404 gives (true, null), so callers must treat a null info with success true as "no
     * such payment". A 400 whose first error title is invalid_amount gives (true, error info).
     */
    public static void getPayment(final Context context, String marketCrewId, String paymentId, final IPaymentListener paymentListener) {
        try {
            HTTPSender.getPaymentRequest(context, marketCrewId, paymentId, new ResultListener() {
                @Override
                public void onResult(int code, Object content) {
                    switch (code) {
                        case NETWORK_CODE_SUCCESS_REQ:
                        case NETWORK_CODE_SUCCESS_CREATE:
                            PaymentInfo paymentInfo = new PaymentInfo();
                            if (paymentInfo.parse(context, (JSONObject) content)) {
                                paymentListener.onResult(true, paymentInfo);
                            } else {
                                paymentListener.onResult(false, null);
                            }
                            break;
                        case NETWORK_CODE_BAD_REQUEST:
                            PayGateErrorEnum payGateErrorEnum = PayGateErrorEnum.parse((JSONObject) content);
                            PaymentInfo errorPI = new PaymentInfo(true);
                            if (payGateErrorEnum == PayGateErrorEnum.invalid_amount) {
                                errorPI.setErrorInvalidAmount(context);
                                paymentListener.onResult(true, errorPI);
                            }
                            break;
                        case NETWORK_CODE_NOT_FOUND:
                            paymentListener.onResult(true, null);
                            break;
                        default:
                            paymentListener.onResult(false, null);
                            break;
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            Logger.error(e);
        }
    }


    /**
     * Sends {"meta":{"confirm_code":code}} with a null listener, so the caller never learns the
     * outcome.
     */
    public static void confirmPayment(final Context context, String marketCrewId, String paymentId, String code) {
        JSONObject params = getParamConfirmPayment(code);
        try {
            HTTPSender.confirmPaymentRequest(context, marketCrewId, paymentId, params, null);
        } catch (UnsupportedEncodingException e) {
            Logger.error(e);
        }
    }

    private static JSONObject getParamConfirmPayment(String code) {
        JSONObject result = new JSONObject();
        try {
            JSONObject meta = new JSONObject();
            meta.put("confirm_code", code);
            result.put("meta", meta);
        } catch (JSONException e) {
            Logger.error(e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * On 200 the geocoder results are filtered and sorted by their formatted address before
     * delivery. A non-200 code or an encoding failure gives the listener null.
     */
    public static void reverseGeoCode(final Context context, GeoPoint getPoint, String source, final IGeoInfoListener geoInfoListener) {
        try {
            HTTPSender.getReverseGeoCode(context, source, getPoint.getLatitude(), getPoint.getLongitude(), 0.12d, 0.16d, new ResultListener() {
                @Override
                public void onResult(int code, Object content) {
                    if (code == NETWORK_CODE_SUCCESS_REQ) {
                        try {
                            List<GeoInfo> geoInfoList = getGeoInfoListFromYandex((JSONObject) content);
                            sortGeoInfoList(geoInfoList);
                            geoInfoListener.onResult(geoInfoList);
                        } catch (JSONException e) {
                            // A malformed body is only logged here; the listener is not called on
                            // this path.
                            Logger.error("reverseGeoCode code " + code + " result " + content + " JSONException " + e.toString());
                        }
                    } else {
                        geoInfoListener.onResult(null);
                        Logger.error("reverseGeoCode code " + code + " result " + content);
                    }
                }
            });
        } catch (UnsupportedEncodingException e1) {
            geoInfoListener.onResult(null);
        }
    }

    /**
     * Sorts in place, ignoring case by upper-casing both addresses in the default locale, which is
     * why the lint warning is suppressed.
     */
    @SuppressLint("DefaultLocale")
    private static void sortGeoInfoList(List<GeoInfo> list) {
        Collections.sort(list, new Comparator<GeoInfo>() {
            @Override
            public int compare(GeoInfo lhs, GeoInfo rhs) {
                return lhs.getAddress().toUpperCase().compareTo(rhs.getAddress().toUpperCase());
            }
        });
    }

    /**
     * The listener always receives a non-null string. It is empty when the parser returns null,
     * for example for a null body or no results, or when it throws JSONException.
     */
    public static void forwardGeoCode(final Context context, GeoPoint geoPoint, final IAddressListener addressListener) {
        HTTPSender.getForwardGeoCode(context, geoPoint.getLatitude(), geoPoint.getLongitude(), new ResultListener() {
            @Override
            public void onResult(int code, Object content) {
                try {
                    String targetAddressString = getAddressFromYandex((JSONObject) content);
                    if (targetAddressString == null) targetAddressString = "";
                    addressListener.onResult(targetAddressString);
                } catch (JSONException e) {
                    Logger.error(e);
                    addressListener.onResult("");
                }
            }
        });
    }

    /**
     * Uses only the first featureMember. The path goes AddressDetails, Country,
     * AdministrativeArea, SubAdministrativeArea, Locality. The city comes from LocalityName, or
     * else from SubAdministrativeAreaName, and the street and house come from Thoroughfare and
     * Premise. With no members, all three parts stay null and makeFullAddress returns null.
     */
    private static String getAddressFromYandex(JSONObject yandexGeoData) throws JSONException {
        if (yandexGeoData == null) return null;
        JSONObject jsonResponse = yandexGeoData.getJSONObject("response");
        JSONArray objects = jsonResponse.getJSONObject("GeoObjectCollection").getJSONArray("featureMember");
        String street = null;
        String house = null;
        String city = null;
        String addressFormatted;
        if (objects.length() > 0) {
            JSONObject jsonObject = objects.getJSONObject(0);
            JSONObject geoObject = jsonObject.getJSONObject("GeoObject");

            JSONObject metadataProperty = geoObject.getJSONObject("metaDataProperty");
            JSONObject geoCoderMetaData = metadataProperty.getJSONObject("GeocoderMetaData");
            try {
                JSONObject jsonAddressDetails = geoCoderMetaData.getJSONObject("AddressDetails");
                JSONObject jsonCountry = jsonAddressDetails.getJSONObject("Country");
                JSONObject jsonAdministrativeArea = jsonCountry.getJSONObject("AdministrativeArea");
                JSONObject areaSub = jsonAdministrativeArea.getJSONObject("SubAdministrativeArea");
                JSONObject jsonLocality = areaSub.getJSONObject("Locality");
                if (jsonLocality.has("LocalityName")) {
                    city = jsonLocality.getString("LocalityName");
                } else if (areaSub.has("SubAdministrativeAreaName")) {
                    city = areaSub.getString("SubAdministrativeAreaName");
                }
                JSONObject jsonThoroughfare = jsonLocality.getJSONObject("Thoroughfare");
                street = jsonThoroughfare.getString("ThoroughfareName");
                if (jsonThoroughfare.has("Premise")) {
                    house = jsonThoroughfare.getJSONObject("Premise").getString("PremiseNumber");
                }

            } catch (JSONException e) {
                // Any missing step in the address path ends up here, and the object's name becomes
                // the street. A city already read before the failure is kept. For example, a
                // Locality with a LocalityName but no Thoroughfare gives "name (city)".
                street = geoObject.getString("name");
            }
        }
        addressFormatted = makeFullAddress(street, house, city);
        return addressFormatted;
    }

    /**
     * Unlike getAddressFromYandex, this walks every featureMember and keeps only those passing
     * allowYandexGeoResult. It also looks for the Thoroughfare inside DependentLocality when one
     * exists. A member missing precision or kind throws and aborts the whole list.
     */
    private static List<GeoInfo> getGeoInfoListFromYandex(JSONObject yandexGeoData) throws JSONException {
        JSONObject jsonResponse = yandexGeoData.getJSONObject("response");
        JSONArray objects = jsonResponse.getJSONObject("GeoObjectCollection").getJSONArray("featureMember");
        List<GeoInfo> result = new ArrayList<GeoInfo>();

        for (int i = 0; i < objects.length(); i++) {
            JSONObject jsonObject = objects.getJSONObject(i);
            JSONObject geoObject = jsonObject.getJSONObject("GeoObject");

            JSONObject metadata = geoObject.getJSONObject("metaDataProperty");
            JSONObject geoCoderMetaData = metadata.getJSONObject("GeocoderMetaData");
            String searchPrecision = geoCoderMetaData.getString("precision");
            String searchKind = geoCoderMetaData.getString("kind");

            if (allowYandexGeoResult(searchPrecision, searchKind)) {
                String street = null;
                String house = null;
                String city = null;
                try {
                    JSONObject jsonAddressDetails = geoCoderMetaData.getJSONObject("AddressDetails");
                    JSONObject jsonCountry = jsonAddressDetails.getJSONObject("Country");
                    JSONObject jsonAdministrativeArea = jsonCountry.getJSONObject("AdministrativeArea");
                    JSONObject areaSub = jsonAdministrativeArea.getJSONObject("SubAdministrativeArea");
                    JSONObject jsonLocality = areaSub.getJSONObject("Locality");
                    if (jsonLocality.has("LocalityName")) {
                        city = jsonLocality.getString("LocalityName");
                    } else if (areaSub.has("SubAdministrativeAreaName")) {
                        city = areaSub.getString("SubAdministrativeAreaName");
                    }
                    JSONObject jsonThoroughfare;
                    if (jsonLocality.has("DependentLocality")) {
                        jsonThoroughfare = jsonLocality.getJSONObject("DependentLocality").getJSONObject("Thoroughfare");
                    } else {
                        jsonThoroughfare = jsonLocality.getJSONObject("Thoroughfare");
                    }
                    street = jsonThoroughfare.getString("ThoroughfareName");
                    if (jsonThoroughfare.has("Premise")) {
                        house = jsonThoroughfare.getJSONObject("Premise").getString("PremiseNumber");
                    }
                } catch (JSONException e) {
                    street = geoObject.getString("name");
                }
                // The pos string is longitude first, then latitude, separated by a space. For
                // example, "30.5 50.4" becomes GeoPoint(50.4, 30.5).
                String pointStr = geoObject.getJSONObject("Point").getString("pos");
                String[] points = pointStr.split(" ");
                double longitude = Double.parseDouble(points[0]);
                double latitude = Double.parseDouble(points[1]);
                result.add(new GeoInfo(street, house, city, new GeoPoint(latitude, longitude)));
            }
        }

        return result;
    }

    /**
     * Both values must match an entry, ignoring case. For example, ("EXACT", "house") passes,
     * while ("exact", "district") and ("range", "house") fail. A null argument never matches.
     */
    private static boolean allowYandexGeoResult(String precision, String kind) {
        boolean result = false;
        for (String allowedPrecision : ALLOWED_YANDEX_GEO_PRECISIONS) {
            if (allowedPrecision.equalsIgnoreCase(precision)) {
                for (String allowedKind : ALLOWED_YANDEX_GEO_KINDS) {
                    if (allowedKind.equalsIgnoreCase(kind)) {
                        result = true;
                        break;
                    }
                }
                if (result) break;
            }
        }
        return result;
    }

    /**
     * With street "Main", city "Town" and house "5", the four branches give "Main" when there is
     * no city or house, "Main, 5" when there is no city, "Main (Town)" when there is no house, and
     * "Main (Town), 5" with all three. The first branch returns street itself, which may be null.
     * A null street in the other branches is printed by String.format as the text null.
     */
    private static String makeFullAddress(String street, String house, String city) {
        String addressFormatted;
        if (city == null && house == null) {
            addressFormatted = street;
        } else if (city == null) {
            addressFormatted = String.format("%1$s, %2$s", street, house);
        } else if (house == null) {
            addressFormatted = String.format("%1$s (%2$s)", street, city);
        } else {
            addressFormatted = String.format("%1$s (%2$s), %3$s", street, city, house);
        }
        return addressFormatted;
    }

    /**
     * The key is fetched only while the cached value counts as empty. The callback stores whatever
     * it receives, whether that is the parsed key, null or the fallback constant. Calls made
     * before the first fetch completes each start their own fetch.
     */
    public static void getMapQuestRoute(final Context context, final ArrayList<RoutePoint> route, final IRouteReceiver routeReceiver) {
        if (Utils.isEmpty(mapQuestApiKey)) {
            getMapQuestApiKey(context, new IApiKeyListener() {
                @Override
                public void onResult(String apiKey) {
                    mapQuestApiKey = apiKey;
                    getMapQuestRoute(context, mapQuestApiKey, route, routeReceiver);
                }
            });
        } else {
            getMapQuestRoute(context, mapQuestApiKey, route, routeReceiver);
        }
    }

    /**
     * The receiver gets success only for a 200 whose body RouteResult can parse; every other
     * response gets failed. An encoding exception is only logged and calls neither method.
     */
    private static void getMapQuestRoute(Context context, String apiKey, ArrayList<RoutePoint> route, final IRouteReceiver routeReceiver) {
        try {
            HTTPSender.getMapQuestRoute(context, apiKey, route, new ResultListener() {
                @Override
                public void onResult(int code, Object content) {
                    RouteResult routeResult = new RouteResult();
                    if (code == NETWORK_CODE_SUCCESS_REQ && routeResult.parse((JSONObject) content)) {
                        routeReceiver.success(routeResult.geoPoints, routeResult.timeSec);
                    } else {
                        routeReceiver.failed();
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            Logger.error(e);
        }
    }

    /**
     * On 200 the key is read from the body and may be null. Any other code hands back
     * MAP_QUEST_API_KEY.
     */
    private static void getMapQuestApiKey(Context context, final IApiKeyListener apiKeyListener) {
        try {
            HTTPSender.getMapQuestApiKey(context, new ResultListener() {
                @Override
                public void onResult(int code, Object content) {
                    if (code == NETWORK_CODE_SUCCESS_REQ) {
                        String apiKey = getApiKeyFromMapQuest((JSONObject) content);
                        apiKeyListener.onResult(apiKey);
                    } else {
                        apiKeyListener.onResult(MAP_QUEST_API_KEY);
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            Logger.error(e);
        }
    }

    /**
     * Reads mapquest.key. It returns null when the key is null or the mapquest object is missing,
     * and the second case is logged.
     */
    private static String getApiKeyFromMapQuest(JSONObject apiKeyJsonObject) {
        String apiKey = null;
        try {
            JSONObject jsonObject = apiKeyJsonObject.getJSONObject("mapquest");
            if (!jsonObject.isNull("key")) {
                apiKey = jsonObject.getString("key");
            }
        } catch (JSONException e) {
            Logger.error(e);
        }
        return apiKey;
    }

    /**
     * A geocoder result with its address parts and position. The address string is not stored:
     * getAddress and toString rebuild it through makeFullAddress on each call.
     */
    public static class GeoInfo {

        private String mStreet;
        private String mHouse;
        private String mCity;
        private GeoPoint mGeoPoint;

        GeoInfo(String street, String house, String city, GeoPoint geoPoint) {
            this.mStreet = street;
            this.mHouse = house;
            this.mCity = city;
            this.mGeoPoint = geoPoint;
        }

        public String getAddress() {
            return ApiWrapper.makeFullAddress(mStreet, mHouse, mCity);
        }

        public GeoPoint getGeoPoint() {
            return mGeoPoint;
        }

        @Override
        public String toString() {
            return getAddress();
        }
    }

    public interface IRegisteredListener {
        void onResult(boolean success);
    }

    public interface IBankCardListener {
        void onResult(boolean success);
    }

    public interface IBankCardsListener {
        void onResult(ArrayList<BankCard> bankCards);
    }

    public interface IOfferListener {
        void onResult(String text);
    }

    /**
     * A success value of true with a null PaymentInfo is used by getPayment for a 404.
     */
    public interface IPaymentListener {
        void onResult(boolean success, PaymentInfo paymentInfo);
    }

    public interface IGeoInfoListener {
        void onResult(List<GeoInfo> geoInfoList);
    }

    public interface IAddressListener {
        void onResult(String address);
    }

    /**
     * The time passed to success is whatever RouteResult parsed, which is 0 when the time field
     * could not be read.
     */
    public interface IRouteReceiver {
        void success(ArrayList<IGeoPoint> geoPoints, int timeSec);
        void failed();
    }

    interface IApiKeyListener {
        void onResult(String apiKey);
    }

    /**
     * Filled by parse: timeSec from route.time, and geoPoints from route.shape.shapePoints.
     */
    private static class RouteResult {
        int timeSec = 0;
        ArrayList<IGeoPoint> geoPoints = null;
        public boolean parse(JSONObject jsonObject) {
            String[] tmpStr;
            boolean parsed = false;
            try {
                JSONObject routeJsonObj = jsonObject.getJSONObject("route");
                timeSec = 0;
                try {
                    // A missing or unreadable time is logged and leaves timeSec at 0 without
                    // failing the parse.
                    timeSec = Utils.str2Int(routeJsonObj.getString("time"), 0);
                } catch (Exception e) {
                    Logger.error(e);
                }
                String points = routeJsonObj.getJSONObject("shape").getString("shapePoints");
                // Removing every bracket turns both nested "[[a,b],[c,d]]" and flat "a,b,c,d" into
                // one comma list.
                points = points.replaceAll("\\]", "").replaceAll("\\[", "");
                tmpStr = points.split(",");

                // Shape points come as a flat list of lat,lon pairs
                geoPoints = new ArrayList<>();
                // Integer division drops a trailing unpaired value, so five numbers give two
                // points. A pair that fails to parse is logged and skipped without stopping the
                // loop.
                for (int i = 0; i < tmpStr.length / 2; i++) {
                    try {
                        int lat = Utils.degreesToMicrodegrees(Double.parseDouble(tmpStr[2 * i]));
                        int lon = Utils.degreesToMicrodegrees(Double.parseDouble(tmpStr[2 * i + 1]));
                        // The int values go to osmdroid's GeoPoint(int, int) constructor, which
                        // takes degrees multiplied by one million.
                        geoPoints.add(new GeoPoint(lat, lon));
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
                // A route with no usable points still counts as parsed and yields an empty list.
                parsed = true;
            } catch (Exception e) {
                Logger.error(e);
            }
            return parsed;
        }
    }

    /**
     * The constant names are matched exactly against the server's error title by valueOf, so
     * renaming one changes which titles are recognised.
     */
    private enum PayGateErrorEnum {
        none,
        invalid_amount,
        x_access_token_required,
        card_not_found,
        paymaster_not_found,
        empty_paymaster_options;

        /**
         * Only the first entry of errors is read. A missing or empty array, a null body, or a
         * title with no matching constant is logged and gives none.
         */
        public static PayGateErrorEnum parse(JSONObject jsonObject) {
            PayGateErrorEnum result = none;
            try {
                JSONArray jsonArray = jsonObject.getJSONArray("errors");
                JSONObject jsonError = jsonArray.getJSONObject(0);
                result = PayGateErrorEnum.valueOf(jsonError.getString("title"));
            } catch (Exception e) {
                Logger.error(e);
            }
            return result;
        }
    }
}
