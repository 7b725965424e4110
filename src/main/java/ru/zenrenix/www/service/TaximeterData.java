/*
 * Keeps all the live taximeter data for the order the driver is working on: position, speed, trip
 * distance and time, waiting time, sums and their split into cash, cashless, bonus and card parts,
 * the bill rows, variables and buttons set by the tariff script, and the city and zone the car is
 * in. A per-tick timer adds time and distance and runs named entry points of the tariff script
 * through ScriptManager.runVM, then posts message 0 to the UI handlers. The lifecycle runs reset
 * or resetAsBorder, then init, start or startWaiting, stop, terminate, terminateOrder and finally
 * off; each step changes the TaximeterState the timer switches on. Most state changes call save,
 * which writes everything as XML to "taximeter.dat". After a restart, load reads that file back
 * and restoreTaximeter reloads the tariff script and restarts the timer. Location updates feed
 * distance, the throttled city and zone check, and the speed-based auto start.
 */
package ru.zenrenix.www.service;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.osmdroid.util.GeoPoint;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.SoundStorage;
import ru.zenrenix.www.Storage.Attributes.AttributesStorage;
import ru.zenrenix.www.Storage.Market.MarketsStorage;
import ru.zenrenix.www.Storage.Tariff.Tariff;
import ru.zenrenix.www.Storage.Tariff.TariffStorage;
import ru.zenrenix.www.TariffExtReadWriter;
import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.misc.BillRow;
import ru.zenrenix.www.misc.Check;
import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.Enums.OrderState;
import ru.zenrenix.www.misc.MarketTariff;
import ru.zenrenix.www.misc.MarketTariffParam;
import ru.zenrenix.www.misc.OrderBox;
import ru.zenrenix.www.misc.OrderData;
import ru.zenrenix.www.misc.PaymentInfo;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TariffButton;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.standout.StandOutWrapper;
import ru.zenrenix.www.utils.ApiWrapper;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

/**
 * Данные для расчета и отображения Такиметра
 */
public class TaximeterData {

    /**
     * setIsPayTypeDefinedTPOrder compares its argument with this value; only an exact match marks
     * the pay type as defined and notifies payTypeDefinedHandler.
     */
    private static final int PAY_TYPE_DEFINED = 3;

    /**
     * Upper bound, in km/h, for the speed implied by one GPS segment in calcDistance. A segment at
     * or above it adds no distance. For example, 100 m between fixes 1000 ms apart gives 100 /
     * 1000 * 3.6 * 1000 = 360, so that segment is dropped.
     */
    private static final double MAX_SPEED = 250.0;
    /**
     * Static, so one handler is shared by every TaximeterData instance; it receives an empty
     * message with what = 0.
     */
    private static Handler payTypeDefinedHandler = null;

    /**
     * Задать обработчик, который уведомляется, когда определен тип оплаты заказа
     */
    public static void setPayTypeDefined(Handler h) {
        // Replaces any earlier handler; passing null turns the notification off.
        payTypeDefinedHandler = h;
    }

    /**
     * Этот Handler обновляет данные таксиметра
     */
    private Handler updateTaximeterHandler;

    /**
     * Gets an empty message 0 on every timer tick, together with updateTaximeterHandler, so the
     * tariff button row can redraw after the script has run.
     */
    private Handler updateTarriffButton;

    private Context context = null;
    /**
     * Таймер, который передает события расчета таксиметра
     */
    private EverySecTimer timer = new EverySecTimer() {
        // Runs once per timer tick. Each tick adds one unit to the waiting or trip counter before
        // the script runs, so the script always sees the counters for the tick it is pricing.
        @Override
        public void onTick() {
            // Only Waiting and Started do any counting. In every other state (Inited, Stoped,
            // Terminated and so on) a tick only refreshes the UI, so keeping the timer running
            // there does not change sums.
            switch (state) {
                case Waiting:
                    waitTimeSec++;
                    // After a reset waitTimeSec is 0, so the first Waiting tick makes it 1 and
                    // enables the client-absent button. Later ticks leave the flag alone, so a
                    // value set through setButtonClientAbsentEnabled afterwards stays in place.
                    if (waitTimeSec <= 1)
                        buttonClientAbsentEnabled = true;
                    // The script is skipped when the amount is blocked (fixed sum) or is entered
                    // by hand. The VM prices only metered orders, and a fixed sum cannot be
                    // overwritten by WaitCalc.
                    if (!orderData.blockAmount && !orderData.handSum) {
                        getScriptManager().runVM("WaitCalc");
                    }
                    // Saves on every tenth waiting second (10, 20, 30 ...). Disk writes stay rare,
                    // and a killed process loses at most ten seconds of counting.
                    if (waitTimeSec % 10 == 0)
                        save();
                    break;
                case Started:
                    // Takes the distance that updateLocation has added since the last tick into
                    // the trip total. accumIncDistance is zeroed only after runVM, so getDistDelta
                    // still returns this tick's increment while StepCalc runs.
                    tripDistance += accumIncDistance;
                    tripTimeSec++;
                    if (!orderData.blockAmount && !orderData.handSum) {
                        // stoppingMode, switched by startStoppingMode and endStoppingMode, selects
                        // which script entry prices the tick: StepCalcStop while parked, StepCalc
                        // while moving.
                        getScriptManager().runVM(stoppingMode ? "StepCalcStop" : "StepCalc");
                    }
                    accumIncDistance = 0;
                    if (tripTimeSec % 10 == 0)
                        save();
                    break;
                default:
                    break;
            }
            // Called for every state, so the UI also refreshes while the meter is idle but the
            // timer is running.
            updateTaximeterAct();
        }
    };

    /**
     * Runs the compiled tariff script. loadTariff replaces the script inside it; reset,
     * resetAsBorder and off clear its info.
     */
    private ScriptManager scriptManager;
    /**
     * Zone list and zone-to-zone path costs for orders that are not market orders; market orders
     * read zones from MarketsStorage.
     */
    private ZonesStorage zonesStorage;

    /**
     * Список городов и зон пересчитывается только при вызове функции prepareCitiesAndZones()
     */
    public TaximeterData(Context context, ScriptManager scriptManager, ZonesStorage zonesStorage, CityRanges cityRanges) {
        // The city and zone lists are not built here. They are built lazily the first time a
        // lookup finds them null, or when reset, resetAsBorder or load call prepareCitiesAndZones.
        this.context = context;
        this.scriptManager = scriptManager;
        this.zonesStorage = zonesStorage;
        this.cityRanges = cityRanges;
        // Gives calcDistance a time baseline before the first fix, so the first measured interval
        // is counted from construction.
        lastLocationTime = Core.getServerCurrentTimeMillis();
        // A null location zeroes coordinates and speed, forces the next city check and runs
        // checkAutoStartTaximeter once with speed 0, which clears both over-speed timers.
        updateLocation(null, null);
    }

    /**
     * Вызывает все обработчики для оновления данных таксиметра
     */
    private void updateTaximeterAct() {
        // Message 0 means a routine refresh; startTaximeterByAutoStart sends message 1 to the same
        // handler to signal an automatic start.
        if (updateTaximeterHandler != null) {
            updateTaximeterHandler.sendEmptyMessage(0);
        }
        if (updateTarriffButton != null) {
            updateTarriffButton.sendEmptyMessage(0);
        }
    }

    /**
     * True when the operator's amount must be used as is: the mode is Never, or IfZero with a
     * nonzero operSum. In both cases the creator market type must not be 3. For example, IfZero
     * with operSum 500 gives true and IfZero with operSum 0 gives false. getOrderBox then sends
     * Sum = -1 and sets the use-only-oper-sum flag.
     */
    private boolean useOnlyOperSum() {
        return ((getAmountModify() == Enums.AmountModify.IfZero && getOrderData().operSum != 0) || getAmountModify() == Enums.AmountModify.Never) &&
                getOrderData().creatorTaxiMarketType != 3;
    }

    /**
     * Менеджер скриптов тарифа
     */
    private ScriptManager getScriptManager() {
        return scriptManager;
    }

    /**
     * Получить хранилище зон всех тарифов. Для получения зон и стоимости проезда
     */
    private ZonesStorage getZonesStorage() {
        return zonesStorage;
    }

    /**
     * Reads the shared AttributesStorage singleton; this object holds no attributes storage of its
     * own.
     */
    public AttributesStorage getAttributesStorage() {
        return AttributesStorage.getInstance();
    }

    /**
     * Задать хенлдер, который обновляет данные таксиметра
     */
    public void setUpdateTaximeterHandler(Handler h) {
        // A non-null handler always starts the timer, whatever the state. A null handler stops it
        // only when the meter is Stoped or Terminated, so a running or waiting meter keeps
        // counting after the screen detaches.
        updateTaximeterHandler = h;
        if (updateTaximeterHandler != null) {
            timer.start();
        } else if (state == TaximeterState.Stoped || state == TaximeterState.Terminated)
            timer.stop();
    }

    public void setUpdateTarriffButton(Handler updateTarriffButton) {
        this.updateTarriffButton = updateTarriffButton;
    }

    /**
     * Находимся ли в городе
     */
    private boolean inCity = true;

    /**
     * Находимся ли в городе или за городом
     */
    public boolean getInCity() {
        // Updated by checkCity, which runs at most every 10 s from updateLocation. Until then it
        // keeps its last value, initially true.
        return inCity;
    }

    /**
     * The value -1 means "recompute". reset and resetAsBorder set it, and getCityId then runs
     * checkCity on demand. checkCity only ever stores a city id or 0.
     */
    private int cityId = 0;

    /**
     * ИД города, в котором находимся
     */
    public int getCityId() {
        // Lazily resolves the city after a reset so callers never see -1, as long as checkCity
        // finds a city or falls back to 0.
        if (cityId == -1)
            checkCity();
        return cityId;
    }

    /**
     * ИД города по координатам
     */
    public int getCityByCoords(double dlon, double dlat) {
        // The parameters come in longitude-first but findCityInList takes latitude first, so they
        // are passed swapped on purpose. Returns 0 when the point lies in no city polygon or no
        // list exists.
        if (cities == null)
            prepareCitiesAndZones();

        City city = findCityInList(dlat, dlon, cities);
        return (city != null ? city.id : 0);
    }

    /**
     * ИД зоны по координатам
     */
    public int getZoneByCoords(double dlon, double dlat) {

        // Builds the zone list on first use; the lookup returns the first zone whose polygon
        // contains the point, or 0 for none.
        if (zones == null)
            prepareCitiesAndZones();

        TMDriverClasses.Zone zone = findZoneInList(dlat, dlon, zones);
        return (zone != null ? zone.id : 0);
    }

    /**
     * Filled by checkCity together with cityId; empty whenever no city matches or no city ranges
     * exist.
     */
    private String cityName = "";

    /**
     * Название города, в котором находимся
     */
    public String getCityName() {
        return cityName;
    }

    /**
     * ИД зоны, в которой находимся
     */
    public int getZoneId() {

        // Uses the zone cached by checkInCityAndZone, which is refreshed at most every 10 seconds,
        // so it can lag a fast-moving car.
        TMDriverClasses.Zone zone = getCurrentZone();
        return (zone != null ? zone.id : 0);
    }

    /**
     * Название зоны, в которой находимся
     */
    public String getZoneName() {
        // Empty string when no zone is cached and none contains the current point.
        TMDriverClasses.Zone zone = getCurrentZone();
        return (zone != null ? zone.name : "");
    }

    /**
     * Тип тарифа приграничного заказа: 2 - почасовой, 1 - загородный, 0 - прочий
     */
    private int getBorderTariffType() {
        // Hourly wins over country: an order with both isHourly and isCountry set gives 2. It is
        // sent with sendStartBorderOrder and put into the OrderBox for border orders.
        return orderData.isHourly ? 2 : (orderData.isCountry ? 1 : 0);
    }

    /**
     * Состояние расчета таксиметра
     */
    private TaximeterState state = TaximeterState.None;

    /**
     * Состояние расчета таксиметра
     */
    public TaximeterState getState() {
        return state;
    }

    public boolean isTerminated() {
        // Compares with the Terminated constant; true only after terminate() until reset, load or
        // off change the state.
        return state.equals(TaximeterState.Terminated);
    }

    /**
     * Состояние расчета таксиметра
     *
     * @param ts - предполагаемое состояние
     */
    public void setState(TaximeterState ts) {
        // Every state change also controls the floating taximeter window: it is shown for Started
        // and Stoped and closed for every other state, including the Reseted state that reset sets
        // internally.
        state = ts;
        if (state == TaximeterState.Started || state == TaximeterState.Stoped)
            StandOutWrapper.showTaximeterAct();
        else
            StandOutWrapper.closeTaximeterAct();
    }

    /**
     * Определен ли тип оплаты заказа
     */
    private boolean isPayTypeDefinedTPOrder = false;


    /**
     * Отметить, определен ли тип оплаты заказа, и уведомить обработчик
     */
    public void setIsPayTypeDefinedTPOrder(int taximeterState) {
        // Any value other than PAY_TYPE_DEFINED clears the flag again. The handler is notified
        // only when the flag becomes or stays true.
        isPayTypeDefinedTPOrder = taximeterState == PAY_TYPE_DEFINED;
        if (isPayTypeDefinedTPOrder && payTypeDefinedHandler != null) {
            payTypeDefinedHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Режим стоянки
     */
    private boolean stoppingMode = false;

    /**
     * Режим стоянки
     */
    public boolean getStoppingMode() {
        return stoppingMode;
    }

    // ---------------------------- Координаты, скорость, время движения, расстояние ----------------------------//
    /**
     * Время последнего определения точки
     */
    private long lastLocationTime;

    /**
     * Текущая долгота
     */
    private double lon = 0;

    /**
     * Текущая широта
     */
    private double lat = 0;

    /**
     * Текущая скорость
     */
    private double speed = 0;

    /**
     * Накопленное приращение пути с последнего пересчета
     */
    private double accumIncDistance;


    /**
     * Текущая долгота
     */
    public double getLon() {
        return lon;
    }

    /**
     * Текущая широта
     */
    public double getLat() {
        return lat;
    }

    /**
     * Текущая скорость
     */
    public double getSpeed() {
        return speed;
    }


    // ==================================== Настройки авто запуска таксиметра ==================================== //
    /**
     * Настройка: нужно ли автоматически запускать таксиметр при начале движения.
     */
    private boolean autoStartTaximeter = false;

    /**
     * Настройка: скорость при превышении которой таксиметр запускается в движение.
     */
    private int autoStartTaximeterSpeed = 5;

    /**
     * Настройка: время превышения скорости, после которого таксиметр запускается автоматически.
     */
    private int autoStartTaximeterAfterInsideTimeMSec = 0;

    /**
     * Время превышения скорости
     */
    private long overSpeedTimeAfterInside = 0;

    /**
     * Настройка: нужно ли автоматически запускать таксиметр при прибытии и начале движения.
     */
    private boolean autoStartTaximeterAfterAtPlace = false;

    /**
     * Настройка: скорость при превышении которой таксиметр запускается в движение.
     */
    private int autoStartTaximeterAfterAtPlaceSpeed = 1;

    /**
     * Настройка: время превышения скорости, после которого таксиметр запускается автоматически.
     */
    private int autoStartTaximeterAfterAtPlaceTimeMSec = 0;

    /**
     * Время превышения скорости
     */
    private long overSpeedTimeAfterAtPlace = 0;

    public void setAutoStartTaximeter(boolean b) {
        autoStartTaximeter = b;
    }

    public void setAutoStartTaximeterSpeed(int s) {
        autoStartTaximeterSpeed = s;
    }

    /**
     * Converts seconds to milliseconds, e.g. 5 becomes 5000; checkAutoStartTaximeter compares
     * elapsed wall-clock milliseconds against this value.
     */
    public void setAutoStartTaximeterTime(int s) {
        autoStartTaximeterAfterInsideTimeMSec = s * 1000;
    }

    public void setAutoStartTaximeterAfterAtPlace(boolean b) {
        autoStartTaximeterAfterAtPlace = b;
    }

    public void setAutoStartTaximeterAfterAtPlaceSpeed(int s) {
        autoStartTaximeterAfterAtPlaceSpeed = s;
    }

    public void setAutoStartTaximeterAfterAtPlaceTime(int s) {
        // Seconds to milliseconds, same as setAutoStartTaximeterTime but for the arrived-at-place
        // auto start.
        autoStartTaximeterAfterAtPlaceTimeMSec = s * 1000;
    }

    // ---------------------------- Заказ и его состояние ---------------------------- //
    /**
     * Текущая стоимость заказа
     */
    private float sum = 0;

    public float getSum() {
        return sum;
    }

    /**
     * Sets only the base sum. totalSum and sumStr are not derived from it; callers such as reset
     * set them one after another.
     */
    public void setSum(float f) {
        sum = f;
    }

    /**
     * Текущая стоимость заказа с учетом скидок
     */
    private float totalSum = 0;

    /**
     * Использовать ли стоимость заказа с учетом скидок
     */
    private boolean useTotalSum = false;

    /**
     * Текущая стоимость заказа с учетом скидок
     */
    public float getTotalSum() {
        // Until setTotalSum is called, the base sum is the total. For example, sum 500 with no
        // discount applied yet returns 500. reset, clearInfo and load clear useTotalSum.
        return useTotalSum ? totalSum : sum;
    }

    /**
     * Задать стоимость заказа с учетом скидок
     */
    public void setTotalSum(float f) {
        // Latches useTotalSum, so from now on getTotalSum ignores later setSum calls until the
        // flag is cleared.
        totalSum = f;
        useTotalSum = true;
    }

    /**
     * Текущая стоимость заказа в виде форматированной строки для показа
     */
    private String sumStr = "0";

    public String getSumStr() {
        return sumStr;
    }

    public void setSumStr(String s) {
        sumStr = s;
    }

    /**
     * Сумма, полученная по картам.
     */
    private float bankCardSum = 0;

    /**
     * Сумма, полученная по картам до создания заказа, которая включена в заказ.
     */
    private float orderBankCardSum = 0;

    /**
     * Сумма, полученная по картам.
     */
    public float getBankCardSum() {
        // With the order's external credit-card flag set, the card part is the sum stored by
        // orderRecalcSumParts. Otherwise it adds card money taken by the driver to card money the
        // order already carried, e.g. 200 + 100 = 300.
        return (getOrderData() != null && getOrderData().yandexCreditCardPayment) ? yandexBankCardSum : (bankCardSum + orderBankCardSum);
    }

    // Сумма, полученная по картам, если он заказ яндекс
    private float yandexBankCardSum = 0;

    public boolean isVisbleBankCardRow() {
        // The card row shows when the card-reader preference is on, the order is paid by external
        // card, or any card money has been recorded.
        return Preferences.useMPosReader() || getOrderData().yandexCreditCardPayment || getBankCardSum() > 0;
    }

    public boolean isVisbleBonusRow() {
        // The bonus row shows when the client pays with bonuses or a bonus part has already been
        // assigned.
        return getOrderData().clientUseBonus || getOrderData().bonusSum > 0;
    }

    public boolean isEnableCashlessButton() {
        // Cashless payment by the driver is offered only when the order is not paid by external
        // card and a cash part remains to be collected.
        return !getOrderData().yandexCreditCardPayment && getOrderData().isCashSumNotNull();
    }

    /**
     * Adds one bill row with code CASH_LESS. addBillCode must run first, because addBillText and
     * addBillSum write into the last row of the bill.
     */
    private void addBankCardSum(float sum) {
        bankCardSum += sum;
        addBillCode("CASH_LESS");
        addBillText(context.getResources().getString(R.string.bill_info_card_payment));
        addBillSum(Utils.amnt2Str(sum));
        save();
    }

    /**
     * Информация о проведенной операции оплаты по банковской карте
     */
    private ArrayList<PaymentInfo> paymentCashless = new ArrayList<>();

    /**
     * Добавить информацию о проведенной операции оплаты по банковской карте.
     */
    public void addPaymentInfo(PaymentInfo pi) {
        // A PaymentInfo already in the list (by its equals) is ignored, so an operation reported
        // twice is counted once. A new one raises the card sum, adds a bill row, and re-splits the
        // total so the cash part shrinks by the card amount. Any exception is only logged.
        try {
            if (pi != null) {
                if (!paymentCashless.contains(pi)) {
                    addBankCardSum(pi.amount);
                    paymentCashless.add(pi);
                    orderRecalcSumParts(getTotalSum());
                    save();
                }
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Получить информацию о проведенной операций оплаты по банковской карте.
     */
    private ArrayList<PaymentInfo> getPaymentInfo() {
        // Returns the live list; getOrderBox passes it into the OrderBox sent to the server.
        return paymentCashless;
    }

    /**
     * Надпись на таксиметре, задается в Vм
     */
    private String caption = "";

    /**
     * Надпись на таксиметре, задается в Vм
     */
    public String getCaption() {
        // Never returns an empty string: an empty caption comes back as a single space.
        return "".equals(caption) ? " " : caption;
    }

    public void setCaption(String s) {
        caption = s;
    }


    /**
     * Класс для хранения дополнительных строковых переменных из Vм
     */
    private class TempString {

        String name;
        String value;
    }

    /**
     * Класс для хранения дополнительных целочисленных переменных из Vм
     */
    private class TempInteger {

        String name;
        int value;
    }

    /**
     * Класс для хранения дополнительных вещественных переменных из Vм
     */
    private class TempFloat {

        String name;
        float value;
    }

    /**
     * Дополнительные переменные из Vм с типом string.
     */
    private ArrayList<TempString> tempStrings = new ArrayList<>();

    /**
     * Дополнительные переменные из Vм с типом integer.
     */
    private ArrayList<TempInteger> tempIntegers = new ArrayList<>();

    /**
     * Дополнительные переменные из Vм с типом float.
     */
    private ArrayList<TempFloat> tempFloats = new ArrayList<>();

    /**
     * Получить значение строковой переменной из VM по имени
     */
    public String getTempString(String name) {
        // Case-insensitive linear search, first match wins. A missing name gives "", the same as a
        // stored empty value.
        for (int i = 0; i < tempStrings.size(); i++) {
            if (tempStrings.get(i).name.equalsIgnoreCase(name)) {
                return tempStrings.get(i).value;
            }
        }

        return "";
    }

    /**
     * Записать значение строковой переменной из VM по имени
     */
    public void setTempString(String name, String value) {
        // Updates the value under a case-insensitive name match or appends a new entry. "Foo" and
        // "FOO" share one slot, and the spelling stored first is the one kept and saved.
        for (int i = 0; i < tempStrings.size(); i++) {
            if (tempStrings.get(i).name.equalsIgnoreCase(name)) {
                tempStrings.get(i).value = value;
                return;
            }
        }

        TempString t = new TempString();
        t.name = name;
        t.value = value;
        tempStrings.add(t);
    }

    /**
     * Получить значение переменной целочисленного типа из VM по имени
     */
    public int getTempInteger(String name) {
        // A missing name returns 0, so an unset variable cannot be told apart from one set to 0.
        for (int i = 0; i < tempIntegers.size(); i++) {
            if (tempIntegers.get(i).name.equalsIgnoreCase(name)) {
                return tempIntegers.get(i).value;
            }
        }
        return 0;
    }

    /**
     * Записать значение переменной целочисленного типа из VM по имени
     */
    public void setTempInteger(String name, int value) {
        // Same update-or-append rule as setTempString; the list is cleared by reset, resetAsBorder
        // and clearInfo, and is rebuilt from the file by load.
        for (int i = 0; i < tempIntegers.size(); i++) {
            if (tempIntegers.get(i).name.equalsIgnoreCase(name)) {
                tempIntegers.get(i).value = value;
                return;
            }
        }

        TempInteger t = new TempInteger();
        t.name = name;
        t.value = value;
        tempIntegers.add(t);
    }

    /**
     * Получить значение переменной вещественного типа из VM по имени
     */
    public float getTempFloat(String name) {
        // A missing name returns 0.0f.
        for (int i = 0; i < tempFloats.size(); i++) {
            if (tempFloats.get(i).name.equalsIgnoreCase(name)) {
                return tempFloats.get(i).value;
            }
        }
        return 0;
    }

    /**
     * Записать значение переменной вещественного типа из VM по имени
     */
    public void setTempFloat(String name, float value) {
        // Update-or-append with case-insensitive names, like the other temp setters.
        for (int i = 0; i < tempFloats.size(); i++) {
            if (tempFloats.get(i).name.equalsIgnoreCase(name)) {
                tempFloats.get(i).value = value;
                return;
            }
        }

        TempFloat t = new TempFloat();
        t.name = name;
        t.value = value;
        tempFloats.add(t);
    }

    /**
     * Класс для хранения внешней строковой константы
     */
    private class ExtConstString {

        String name;
        String value;
    }

    /**
     * Класс для хранения внешней целочисленной константы
     */
    private class ExtConstInteger {

        String name;
        int value;
    }

    /**
     * Класс для хранения внешней вещественной константы
     */
    private class ExtConstFloat {

        String name;
        float value;
    }

    /**
     * Внешние константы с типом string.
     */
    private ArrayList<ExtConstString> extConstStrings = new ArrayList<>();

    /**
     * Внешние константы с типом integer.
     */
    private ArrayList<ExtConstInteger> extConstIntegers = new ArrayList<>();

    /**
     * Внешние константы с типом float.
     */
    private ArrayList<ExtConstFloat> extConstFloats = new ArrayList<>();

    /**
     * Получить значение внешней константы строкового типа по имени
     */
    public String getExtConstString(String name) {

        // External constants are filled only by initExtConsts (from market tariff parameters) and
        // by load; the script can read them but this class offers no setter.
        for (int i = 0; i < extConstStrings.size(); i++) {
            if (extConstStrings.get(i).name.equalsIgnoreCase(name)) {
                return extConstStrings.get(i).value;
            }
        }

        return "";
    }

    /**
     * Получить значение внешней константы целочисленного типа из VM по имени
     */
    public int getExtConstInteger(String name) {

        // Integer constants include booleans stored as 1 or 0 and zones-path-group values; a
        // missing name gives 0.
        for (int i = 0; i < extConstIntegers.size(); i++) {
            if (extConstIntegers.get(i).name.equalsIgnoreCase(name)) {
                return extConstIntegers.get(i).value;
            }
        }
        return 0;
    }

    /**
     * Получить значение внешней константы вещественного типа из VM по имени
     */
    public float getExtConstFloat(String name) {

        // Float constants come from Float and Currency parameters; a missing name gives 0.0f.
        for (int i = 0; i < extConstFloats.size(); i++) {
            if (extConstFloats.get(i).name.equalsIgnoreCase(name)) {
                return extConstFloats.get(i).value;
            }
        }
        return 0;
    }

    /**
     * Текущее расстояние поездки
     */
    private double tripDistance;

    /**
     * Текущее расстояние поездки
     */
    public double getTripDistance() {
        // Grows only in the Started branch of the timer tick, by the distance accumulated from
        // location updates since the previous tick.
        return tripDistance;
    }

    /**
     * Текущее время простоя
     */
    private long waitTimeSec;

    /**
     * Текущее время простоя
     */
    public long getWaitTimeSec() {
        // Counts one per Waiting tick; it is kept by stopWaiting and cleared by reset,
        // resetAsBorder and clearInfo.
        return waitTimeSec;
    }

    /**
     * Текущее время поездки
     */
    private int tripTimeSec;

    /**
     * Текущее время поездки
     */
    public int getTripTimeSec() {
        // Counts one per Started tick; it does not advance while the meter is Stoped.
        return tripTimeSec;
    }

    /**
     * Текущее время поездки в виде строки
     */
    public String getTripTimeSecInStr() {
        // Formats the trip counter with Utils.sec2String for display.
        return Utils.sec2String(getTripTimeSec());
    }

    /**
     * Информация ведомости.
     */
    private ArrayList<BillRow> bill = new ArrayList<>();

    /**
     * Информация ведомости.
     */
    public ArrayList<BillRow> getBill() {
        // Returns the live bill list, so rows added by the script or by addBankCardSum show at
        // once to anyone holding it.
        return bill;
    }

    /**
     * Чек, заполняемый скриптом тарифа
     */
    private Check check;

    /**
     * Creates a fresh Check for the current driver and runs the PrintCheck script, which fills it
     * through addDataForCheck and the other setters below before it is returned. The Check remains
     * the target of those setters until the next call.
     */
    public Check getCheck() {
        check = new Check(drvInfo);
        getScriptManager().runVM("PrintCheck");
        return check;
    }

    public void addDataForCheck(String s) {
        // Before the first getCheck there is no Check, and this and the following setters do
        // nothing.
        if (check != null)
            check.addData(s);
    }

    public void setCharsetName(String charsetName) {
        if (check != null)
            check.setCharsetName(charsetName);
    }

    public void setVATForCheck(String vat) {
        if (check != null)
            check.setVAT(vat);
    }

    public void setSumForCheck(float sum) {
        if (check != null)
            check.setTotalSum(sum);
    }

    // ---------------------------- Информация о тарифе ----------------------------//
    /**
     * Информация о заказе, по которой производится учет финансовой информации. Данные по заказу с которым в данный момент работает водитель.
     */
    private OrderData orderData = new OrderData();

    /**
     * Информация о заказе, по которой производится учет финансовой информации. Данные по заказу с которым в данный момент работает водитель.
     */
    public OrderData getOrderData() {
        // Returns the live object. reset, resetAsBorder, load and off replace it, so a reference
        // held across those calls goes stale.
        return orderData;
    }

    public int getTariffId() {
        // Set by reset from the order, by loadTariff whenever a tariff is loaded, and by load from
        // the file.
        return orderData.tariffId;
    }

    /**
     * Класс для хранения дополнительных строк для показа
     */
    private class MoreString {

        int index;
        String text;
    }

    /**
     * Extra display lines keyed by index rather than position; the order in the list does not
     * matter.
     */
    private ArrayList<MoreString> moreStrings = new ArrayList<>();

    /**
     * A missing index returns a single space, not an empty string.
     */
    public String getMoreString(int index) {
        for (int i = 0; i < moreStrings.size(); i++) {
            if (moreStrings.get(i).index == index) {
                return moreStrings.get(i).text;
            }
        }
        return " ";
    }

    /**
     * Overwrites the text for an existing index or appends a new entry.
     */
    public void setMoreString(int index, String text) {
        for (int i = 0; i < moreStrings.size(); i++) {
            if (moreStrings.get(i).index == index) {
                moreStrings.get(i).text = text;
                return;
            }
        }

        MoreString ms = new MoreString();
        ms.index = index;
        ms.text = text;
        moreStrings.add(ms);
    }

    /**
     * Сумма, введенная вручную
     */
    private float curHandSum = 0;

    public float getCurHandSum() {
        // 0 means "not entered": it falls back to minHandSum, which reset fills with the
        // operator's amount when that amount is editable. For example, nothing entered and operSum
        // 300 gives 300.
        return curHandSum == 0 ? orderData.minHandSum : curHandSum;
    }

    public void setCurHandSum(float f) {
        curHandSum = f;
    }

    /*==================================== Работа с городами и зонами ===================================================*/
    /**
     * Список городов.
     */
    private ArrayList<City> cities = null;
    /**
     * Список зон.
     */
    private ArrayList<TMDriverClasses.Zone> zones = null;
    /**
     * Заданы ли границы городов.
     */
    private boolean cityRangesExists = false;

    /**
     * Set by prepareCitiesAndZones; when false, checkCity takes in-town status from the order type
     * instead of from polygons.
     */
    public boolean getCityRangesExists() {
        return cityRangesExists;
    }

    /**
     * Получает из списка городов тот, в котором находится переданная точка
     *
     * @param lat        широта
     * @param lon        долгота
     * @param pCitiesArr массив с городами
     * @return город
     */
    private static City findCityInList(double lat, double lon, ArrayList<City> pCitiesArr) {
        // Returns the first city whose polygon contains the point, so with overlapping polygons
        // the earlier entry wins. A null list or no hit gives null.
        if (pCitiesArr != null) {
            for (int i = 0; i < pCitiesArr.size(); i++) {
                if (Utils.isPointInPolygon(pCitiesArr.get(i).points, lat, lon)) {
                    return pCitiesArr.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Получает из списка зон ту, в которой находится переданная точка
     *
     * @param lat   широта
     * @param lon   долгота
     * @param zones массив с зонами
     * @return зона
     */
    private static TMDriverClasses.Zone findZoneInList(Double lat, Double lon, ArrayList<TMDriverClasses.Zone> zones) {
        // Same first-match rule for zones. Latitude and longitude are boxed Double here, while the
        // city lookup takes primitives.
        if (zones != null) {
            for (int i = 0; i < zones.size(); i++) {
                TMDriverClasses.Zone zone = zones.get(i);
                if (Utils.isPointInPolygon(zone.coords, lat, lon)) {
                    return zone;
                }
            }
        }

        return null;
    }

    /**
     * Границы городов
     */
    private CityRanges cityRanges;

    /**
     * Время последней проверки города и зоны
     */
    private long lastCheckInCityTime = 0;

    /**
     * Определить, в каком городе находимся.
     */
    private void checkCity() {
        // With no city ranges, in-town status comes from the order: a country order gives false,
        // anything else true, with id 0 and an empty name. With ranges, being inside any city
        // polygon gives true plus its id and name; otherwise the car is out of town.
        if (cities == null)
            prepareCitiesAndZones();

        if (!cityRangesExists) {
            inCity = !orderData.isCountry;
            cityId = 0;
            cityName = "";
        } else {
            City CurCity = findCityInList(lat, lon, cities);
            if (CurCity != null) {
                inCity = true;
                cityId = CurCity.id;
                cityName = CurCity.name;
            } else {
                inCity = false;
                cityId = 0;
                cityName = "";
            }
        }
    }

    /**
     * Найти в какой зоне мы находимся.
     */
    private void checkZone() {
        // Replaces the cached zone unconditionally, so leaving every zone sets it back to null.
        if (zones == null)
            prepareCitiesAndZones();

        currentZone = findZoneInList(lat, lon, zones);
    }

    /**
     * Проверять город и зону не чаще раза в 10 секунд
     */
    private void checkInCityAndZone() {
        // Uses uptime, not wall-clock time, so changes to the device clock do not affect the 10 s
        // throttle. Setting lastCheckInCityTime to 0 forces the next call to check, once uptime is
        // past 10 s.
        long t = SystemClock.uptimeMillis();
        if (t - lastCheckInCityTime > 10000) {
            checkCity();
            checkZone();

            lastCheckInCityTime = t;
        }
    }

    /**
     * Cache for getZoneId and getZoneName; written by checkZone and by the fallback in
     * getCurrentZone, and cleared on reset.
     */
    private TMDriverClasses.Zone currentZone = null;

    /**
     * Зона, вычисленная в checkInCityAndZone(); если ее нет, ищется по текущим координатам
     */
    private TMDriverClasses.Zone getCurrentZone() {
        // A null cache triggers a direct lookup at the current point. If no zone matches, the
        // cache stays null and the lookup repeats on the next call.
        if (currentZone == null)
            currentZone = findZoneInList(lat, lon, zones);

        return currentZone;
    }

    /**
     * Готовит список городов и зон.
     * В зависимости от типа заказа рассматривает получение полного списка или маркетных данных
     */
    private void prepareCitiesAndZones() {
        // Throws away the old lists and starts from empty ones with no ranges. A market order that
        // has no market city data therefore ends with no cities and in-town status taken from the
        // order type.
        cities = new ArrayList<>();
        zones = new ArrayList<>();
        cityRangesExists = false;

        // Market orders that carry both a creator market id and a market tariff id take their
        // cities from the market tariff. Other orders use the shared cityRanges.
        if (getOrderData().creatorTaxiMarketId > 0 && getOrderData().marketTariffId > 0) {

            MarketTariff marketTariff = MarketsStorage.getMarketTariff(getOrderData().creatorTaxiMarketId, getOrderData().marketTariffId);

            if (marketTariff != null && marketTariff.cities != null && marketTariff.cities.size() > 0) {
                // Copies the list, so later changes to the market tariff's list do not change the
                // cities used here; the City objects themselves are shared.
                cities = new ArrayList<>(marketTariff.cities);
                cityRangesExists = true;
            } else {
                // Without tariff cities, the order's own market city is used as the only city, but
                // only when its id is positive.
                if (orderData.marketCity != null && orderData.marketCity.id > 0) {
                    cities.add(orderData.marketCity);
                    cityRangesExists = true;
                }
            }
        } else {
            cities = new ArrayList<>(cityRanges.getCityRanges());
            cityRangesExists = cityRanges.hasCities();
        }

        // Zones follow the creator market id alone. The market tariff id is not needed here,
        // unlike the city branch above.
        if (getOrderData().creatorTaxiMarketId > 0) {
            zones = MarketsStorage.getZonesByMarketId(getOrderData().creatorTaxiMarketId);
        } else if (zonesStorage.getZones() != null) {
            zones = zonesStorage.getZones();
        }
    }

    /**
     * Clears the per-order counters, sums, lists, zone cache, buttons and creator phone for off().
     * It leaves orderData, cityId and the state alone, because off sets those itself beforehand.
     */
    private void clearInfo() {
        sum = 0;
        totalSum = 0;
        useTotalSum = false;
        sumStr = "0";
        bankCardSum = 0;
        orderBankCardSum = 0;
        yandexBankCardSum = 0;
        tempStrings.clear();
        tempIntegers.clear();
        tempFloats.clear();
        extConstStrings.clear();
        extConstIntegers.clear();
        extConstFloats.clear();
        moreStrings.clear();
        waitTimeSec = 0;
        tripDistance = 0;
        tripTimeSec = 0;
        bill.clear();
        paymentCashless.clear();
        caption = "";
        currentZone = null;
        curHandSum = 0;

        tariffButtons.clear();

        buttonClientAbsentEnabled = false;
        zonesPathGroupId = 0;

        useFreeWaitingTime = false;

        creatorTaxiPhone = "";
    }

    /**
     * Очистить все данные таксиметра и перечитать их из заказа
     */
    public void reset() {
        // Stops the timer before clearing, so no tick can run a script on half-reset data. Setting
        // Reseted also closes the floating taximeter window.
        setState(TaximeterState.Reseted);
        timer.stop();

        sum = 0;
        totalSum = 0;
        useTotalSum = false;
        sumStr = "0";
        bankCardSum = 0;
        yandexBankCardSum = 0;
        tempStrings.clear();
        tempIntegers.clear();
        tempFloats.clear();
        extConstStrings.clear();
        extConstIntegers.clear();
        extConstFloats.clear();
        moreStrings.clear();
        waitTimeSec = 0;
        tripDistance = 0;
        tripTimeSec = 0;
        bill.clear();
        paymentCashless.clear();
        caption = "";
        currentZone = null;
        // Forces a fresh city lookup on the next getCityId and a fresh city and zone check on the
        // next location update.
        cityId = -1;
        lastCheckInCityTime = 0;

        isPayTypeDefinedTPOrder = false;

        // Rebuilds orderData from defaults. handSum = !useTaximeter means that with the taximeter
        // turned off the sum is entered by hand and no tariff script prices the order.
        orderData = new OrderData();
        orderData.id = -1;
        orderData.tariffId = 0;
        orderData.blockAmount = false;
        orderData.creatorTaxiMarketId = -1;
        orderData.creatorTaxiMarketType = 0;
        orderData.marketTariffId = -1;
        orderData.marketCity = null;
        orderData.marketDiscountSum = 0;
        orderData.marketDiscountPercent = 0;
        orderData.handSum = !useTaximeter;
        orderData.minHandSum = 0;
        orderData.operSum = 0;
        curHandSum = 0;

        orderData.clientGroupId = 0;
        orderData.clientGroupName = "";

        curHandSum = 0;
        tariffButtons.clear();

        buttonClientAbsentEnabled = false;
        zonesPathGroupId = 0;

        useFreeWaitingTime = false;

        // Without a current order only the defaults remain, and the tariff is prepared from them
        // below.
        if (Orders.getCurrentOrder() != null) {

            OrderListItem order = Orders.getCurrentOrder();

            orderData.operSum = order.amount;

            // A market order with a fixed sum is priced once: total = fixed - discount sum - fixed
            // * percent / 100. For example, 1000 with discount 50 and 10% gives 1000 - 50 - 100 =
            // 850. The amount is then blocked, so no script runs.
            if (order.creatorTaxiMarketId > 0 && order.marketFixedSum > 0) {
                setSum(order.marketFixedSum);
                setTotalSum(getSum() - order.marketDiscountSum - (getSum() * order.marketDiscountPercent / 100));
                setSumStr(Utils.convertFloatToString(getTotalSum()));
                orderData.blockAmount = true;
                orderData.handSum = false;
            } else if (order.creatorTaxiMarketId > 0 && order.marketTariffId > 0) {
                orderData.blockAmount = false;
                orderData.handSum = false;
            } else if ((amountModify == Enums.AmountModify.IfZero && orderData.operSum != 0) || amountModify == Enums.AmountModify.Never) {
                setSum(orderData.operSum);
                setSumStr(Utils.convertFloatToString(getSum()));
                orderData.blockAmount = true;
                orderData.handSum = false;
            } else {
                // For an editable amount the operator's figure is only the lower bound used by
                // getCurHandSum.
                orderData.minHandSum = orderData.operSum;
            }
            orderData.id = order.id;
            orderData.tariffId = order.tariffID;

            orderData.creatorTaxiMarketId = order.creatorTaxiMarketId;
            orderData.creatorTaxiMarketType = order.creatorTaxiMarketType;

            orderData.marketTariffId = order.marketTariffId;
            orderData.marketCity = order.marketCity;
            orderData.marketDiscountSum = order.marketDiscountSum;
            orderData.marketDiscountPercent = order.marketDiscountPercent;
            orderData.orderParamName = order.orderParamName;
            orderData.orderParamSum = order.orderParamSum;
            orderData.orderParamPercent = order.orderParamPercent;
            orderData.sourceDistCountry = order.sourceOutOfCity;

            orderData.taxmZonesSum = order.taximeterZonesSum;
            orderData.yandexCreditCardPayment = order.yandexCreditCardPayment;

            orderData.taxmTotalDiscSum = order.totalAbsDisc;
            orderData.taxmTotalDiscPercent = order.totalRelDisc;
            orderData.backFree = order.backWay;

            orderData.isHourly = order.isHourly;
            orderData.isCountry = order.isCountry;
            orderData.isPrize = order.isPrizeOrder;
            // Taken from the current order state, so setOrderState must run before reset for a
            // border order to be marked as such.
            orderData.isBorder = (getOrderState() == OrderState.Border);
            orderData.isPrior = order.isPrior;
            orderData.isPersonal = order.isPersonalOrder;
            orderData.phone = order.clientPhone;
            orderData.clientId = order.clientId;

            orderData.clientGroupId = order.clientGroupId;
            orderData.clientGroupName = order.clientGroupName;
            orderData.creationWay = order.creationWay;

            orderData.customer = order.customer;
            orderData.clientName = order.clientName;
            orderData.clientNumber = order.clientNumber;
            orderData.cashless = order.cashless;
            orderData.passenger = order.passenger;

            orderData.udsId = order.udsId;
            orderData.udsName = order.udsName;
            orderData.discountCardName = order.discountCardName;
            orderData.cashlessSum = order.cashlessSum;
            orderData.bonusSum = order.bonusSum;
            orderData.clientUseBonus = order.clientUseBonus;
            orderData.clientBonusBalance = order.clientBonusBalance;
            orderData.clientBalance = order.clientBalance;
            orderData.clientMinBalance = order.clientMinBalance;
            orderData.clientUseMinBalance = order.clientUseMinBalance;
            orderData.useMaxBonusSum = order.useMaxBonusSum;
            orderData.maxBonusSum = order.maxBonusSum;

            orderData.marketChannel = order.marketChannel;
            orderData.marketBonusSum = order.marketBonusSum;

            orderData.tpOrderAndUseBonusOrBankCard = order.isTPOrderAndUseBonusOrBankCard();

            orderData.sourceAddress = order.sourceAddress;
            orderData.destAddress = order.destAddress;
            orderData.startTime = Core.getServerCurrentTimeMillis();

            orderData.attributes = order.attributes;
            orderData.stops = order.stops;

            orderData.sourceZoneId = order.sourceZoneId;
            orderData.destZoneId = order.destZoneId;

            orderData.discountId = order.discountId;
            orderData.discountName = order.discountName;

            // Stores a copy of the stop-zone array, so later changes to the order's array do not
            // reach orderData.
            orderData.stopZones = order.stopZones.clone();

            orderData.sourceTime = order.sourceTime;

            // setCoords ignores a null or empty route, so an order without one leaves the coords
            // already held in place.
            setCoords(order.route);

            // Must run after the market ids above are set; it fills the external constants the
            // tariff script reads during ResetCalc.
            initExtConsts(order);
        }

        // The order of these steps matters: the tariff is chosen from the filled orderData, the
        // script info is cleared, and the new script is loaded. The city and zone lists are
        // rebuilt with the new market ids before ResetCalc runs against all of it.
        if (!orderData.blockAmount) {
            Tariff newTariff = TariffStorage.prepareTariff(orderData);

            // очистить информацию о заказе
            getScriptManager().clearInfo();

            if (newTariff != null) {
                loadTariff(newTariff.id, newTariff.name, newTariff.exec);
            }

            prepareCitiesAndZones();

            getScriptManager().runVM("ResetCalc");
        } else if (orderData.creatorTaxiMarketId > 0) {
            addFixedSumInBill();
        }
    }

    /**
     * Очистить все данные таксиметра для приграничного заказа
     */
    private void resetAsBorder(boolean pHourly, boolean pCountry) {
        // остановить таймер
        setState(TaximeterState.Reseted);
        // Same clearing as reset, but the order is a blank driver-created one with id -1.
        // restoreTaximeter later relies on that id to recognise a saved border order.
        timer.stop();

        // очистить все данные таксиметра
        sum = 0;
        totalSum = 0;
        useTotalSum = false;
        sumStr = "0";
        bankCardSum = 0;
        orderBankCardSum = 0;
        yandexBankCardSum = 0;
        tempStrings.clear();
        tempIntegers.clear();
        tempFloats.clear();
        moreStrings.clear();
        waitTimeSec = 0;
        tripDistance = 0;
        tripTimeSec = 0;
        bill.clear();
        paymentCashless.clear();
        caption = "";
        currentZone = null;
        cityId = -1;
        lastCheckInCityTime = 0;

        isPayTypeDefinedTPOrder = false;

        orderData = new OrderData();
        orderData.id = -1;
        orderData.blockAmount = false;
        orderData.creatorTaxiMarketId = -1;
        orderData.creatorTaxiMarketType = 0;
        orderData.marketTariffId = -1;
        orderData.marketCity = null;
        orderData.marketDiscountSum = 0;
        orderData.marketDiscountPercent = 0;
        // As in reset, with the taximeter turned off the border order is entered by hand.
        orderData.handSum = !useTaximeter;
        orderData.minHandSum = 0;
        orderData.operSum = 0;
        curHandSum = 0;
        orderData.isHourly = pHourly;
        orderData.isCountry = pCountry;
        orderData.isBorder = true;
        orderData.phone = "";
        orderData.clientId = 0;

        orderData.clientGroupId = 0;
        orderData.clientGroupName = "";

        // Border orders are always recorded as created by the driver.
        orderData.creationWay = Enums.OrderCreationWayEnum.Driver;

        orderData.customer = "";
        orderData.clientName = "";
        orderData.clientNumber = "";
        orderData.cashless = false;
        orderData.passenger = "";

        orderData.udsId = 0;
        orderData.udsName = "";
        orderData.discountCardName = "";
        orderData.cashlessSum = 0;
        orderData.bonusSum = 0;
        orderData.clientUseBonus = false;
        orderData.clientBonusBalance = 0;
        orderData.clientBalance = 0;
        orderData.clientMinBalance = 0;
        orderData.clientUseMinBalance = false;
        orderData.useMaxBonusSum = false;
        orderData.maxBonusSum = 0;

        orderData.marketChannel = 0;
        orderData.marketBonusSum = 0;
        orderData.yandexCreditCardPayment = false;

        // Coordinates of exactly 0 are treated as "no fix". The source address is looked up
        // asynchronously and arrives only if the order state is still Border and the address is
        // still empty.
        if (ServerSettings.isIdentifyAddressOnCoordsForBorder() && getLat() != 0 && getLon() != 0) {
            orderData.sourceAddress = "";
            findSourceAddressByGeoPoint(new GeoPoint((getLat()), getLon()));
        } else {
            orderData.sourceAddress = "";
        }
        orderData.destAddress = "";

        orderData.startTime = Core.getServerCurrentTimeMillis();

        orderData.attributes = new int[]{};
        orderData.stops = new String[]{};
        orderData.sourceZoneId = -1;
        orderData.destZoneId = -1;

        orderData.discountId = -1;
        orderData.discountName = "";

        orderData.stopZones = new int[]{};
        orderData.sourceTime = 0;

        // A border order starts with no route, unlike reset, which keeps the old coords when the
        // order has none.
        clearCoords();
        tariffButtons.clear();

        zonesPathGroupId = 0;

        useFreeWaitingTime = false;

        // blockAmount was just set false, so a border order always loads a tariff and runs
        // ResetCalc.
        if (!orderData.blockAmount) {
            Tariff newTariff = TariffStorage.prepareTariff(orderData);

            // очистить информацию о заказе
            getScriptManager().clearInfo();

            if (newTariff != null) {
                loadTariff(newTariff.id, newTariff.name, newTariff.exec);
            }

            prepareCitiesAndZones();

            getScriptManager().runVM("ResetCalc");
        }
    }

    /**
     * Добавить в ведомость фиксированную сумму биржевого заказа со скидками
     */
    private void addFixedSumInBill() {
        // Writes up to four rows: FIXED_SUM, then DISCOUNT_SUM and DISCOUNT_PERCENT when nonzero,
        // then TOTAL_SUM when the total differs. Labels lose colons and line breaks so each fits
        // on one bill line.
        addBillCode("FIXED_SUM");
        String text = context.getString(R.string.order_str_fixed_sum).replaceAll(":", "").replaceAll("\n", "").replaceAll("\r", "");
        addBillText(text);
        addBillSum(Utils.amnt2Str(getSum()));

        if (orderData.marketDiscountSum != 0) {
            addBillCode("DISCOUNT_SUM");
            // A positive value takes the discount label and a negative one the markup label; the
            // amount is shown as an absolute value either way.
            text = context.getString(orderData.marketDiscountSum > 0 ? R.string.order_str_discount : R.string.order_str_markup)
                    .replaceAll(":", "").replaceAll("\n", "").replaceAll("\r", "");
            addBillText(text);
            addBillSum(Utils.amnt2Str(Math.abs(orderData.marketDiscountSum)));
        }

        if (orderData.marketDiscountPercent != 0) {
            addBillCode("DISCOUNT_PERCENT");
            // For percent -10 on a sum of 1000 the row reads markup, value "10%", sum 100, because
            // both value and amount are absolute.
            text = context.getString(orderData.marketDiscountPercent > 0 ? R.string.order_str_discount : R.string.order_str_markup)
                    .replaceAll(":", "").replaceAll("\n", "").replaceAll("\r", "");
            addBillText(text);
            addBillValue(Math.abs(orderData.marketDiscountPercent) + "%");
            float discountSum = getSum() * orderData.marketDiscountPercent / 100;
            addBillSum(Utils.amnt2Str(Math.abs(discountSum)));
        }

        // Float comparison: any difference between total and base sum, however small, adds the
        // total row.
        if (getTotalSum() != getSum()) {
            addBillCode("TOTAL_SUM");
            text = context.getString(R.string.s_summ).replaceAll(":", "").replaceAll("\n", "").replaceAll("\r", "");
            addBillText(text);
            addBillSum(Utils.amnt2Str(getTotalSum()));
        }
    }

    /**
     * Инициализировать таксиметр перед расчетом
     */
    public void init() {
        // Runs only when the meter is not yet Inited, Started, Stoped or Terminated, so repeated
        // calls do not re-run InitCalc. From None a full reset comes first; from Reseted (after
        // reset or startBorder) it goes straight on.
        if (state != TaximeterState.Inited && state != TaximeterState.Started && state != TaximeterState.Stoped
                && state != TaximeterState.Terminated) {
            if (state == TaximeterState.None)
                reset();

            // A failing InitCalc is only logged, and the meter is still marked Inited and saved.
            try {
                if (!orderData.blockAmount && !orderData.handSum) {
                    getScriptManager().runVM("InitCalc");
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }

            setState(TaximeterState.Inited);
            save();

            // A start sound rule with an id above 0 takes precedence over the prize-order sound;
            // the two are never both played.
            if (getStartTaximeterSoundPlayRule() > 0) {
                initSoundPlayRule(getStartTaximeterSoundPlayRule());
            } else if (orderData.isPrize && ServerSettings.isVisiblePrize(OrderState.Inside, false)) {
                SoundWrapper.getInstance().playEvent(SoundEvents.PrizeOrder);
            }
        }
    }

    /**
     * Turns the market tariff parameter values into typed constants. Integer and zones-path-group
     * values become ints, booleans become 1 for "true" (any case) and 0 otherwise, Float and
     * Currency become floats, and anything else stays a string. An unparsable number is logged and
     * stored as 0.
     */
    private void initExtConsts(OrderListItem order) {
        extConstStrings.clear();
        extConstIntegers.clear();
        extConstFloats.clear();

        // An order without market parameters leaves all three lists empty after the clear above.
        if (order.creatorTaxiMarketId > 0 && order.marketTariffId > 0 && order.marketTariffParams.length() != 0) {

            MarketTariff tariff = MarketsStorage.parseMarketTariffParamsValues(order.creatorTaxiMarketId, order.marketTariffId,
                    order.marketTariffParams);

            // A missing tariff is logged with a made-up NullPointerException and leaves the
            // constants empty; the reset continues.
            if (tariff == null) {
                Logger.error(new NullPointerException("Not found Tariff"));
            } else {
                for (int i = 0; i < tariff.tariffParams.size(); i++) {

                    MarketTariffParam marketTariffParam = tariff.tariffParams.get(i);
                    switch (MarketsStorage.MarketTariffParamType.value(marketTariffParam.type)) {
                        case Integer:
                        case ZonesPathsGroup:
                            ExtConstInteger eci = new ExtConstInteger();
                            eci.name = tariff.tariffParams.get(i).сode;
                            try {
                                eci.value = Integer.parseInt(tariff.tariffParams.get(i).value);
                            } catch (NumberFormatException nfe) {
                                Logger.error(nfe);
                                eci.value = 0;
                            }
                            extConstIntegers.add(eci);
                            break;
                        case Boolean:
                            ExtConstInteger ecb = new ExtConstInteger();
                            ecb.name = tariff.tariffParams.get(i).сode;
                            ecb.value = (tariff.tariffParams.get(i).value.equalsIgnoreCase("true")) ? 1 : 0;
                            extConstIntegers.add(ecb);
                            break;
                        case Float:
                        case Currency:
                            ExtConstFloat ecf = new ExtConstFloat();
                            ecf.name = marketTariffParam.сode;
                            try {
                                ecf.value = Float.parseFloat(tariff.tariffParams.get(i).value);
                            } catch (NumberFormatException nfe) {
                                Logger.error(nfe);
                                ecf.value = 0;
                            }
                            extConstFloats.add(ecf);
                            break;
                        default:
                            ExtConstString ecs = new ExtConstString();
                            ecs.name = tariff.tariffParams.get(i).сode;
                            ecs.value = tariff.tariffParams.get(i).value;
                            extConstStrings.add(ecs);
                            break;
                    }
                }
            }
        }
    }

    /**
     * The tariff id is recorded even when there is no script. With a script, the tariff field is
     * replaced before loadScript runs, so save still persists the new tariff if loading fails. The
     * read/writer gives the script access to this object.
     */
    private void loadTariff(int tariffId, String tariffName, byte[] tariffExec) {

        // идентификатор тарифа
        getOrderData().tariffId = tariffId;

        // выполняемый код тарифа
        if (tariffExec != null) {
            try {
                // скомпилировать текущий тариф
                tariff = new Tariff();
                tariff.id = tariffId;
                tariff.name = tariffName;
                tariff.exec = tariffExec;
                scriptManager.loadScript(tariffExec, ServerSettings.getCharsetName());
                TariffExtReadWriter extReadWriter = new TariffExtReadWriter(this);
                scriptManager.setExtReadWriter(extReadWriter);
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }

    /**
     * Обновить данные текущего заказа.
     */
    public void updateOrderData(OrderListItem order) {
        // Applies only while the client is in the car or the driver is at the place; in any other
        // state the update is dropped.
        if (order != null && (getOrderState().isInside() || getOrderState().isAtPlace())) {
            orderData.operSum = order.amount;
            orderData.orderParamName = order.orderParamName;
            orderData.attributes = order.attributes;
            orderData.orderParamSum = order.orderParamSum;
            orderData.orderParamPercent = order.orderParamPercent;
            orderData.taxmTotalDiscSum = order.totalAbsDisc;
            orderData.taxmTotalDiscPercent = order.totalRelDisc;
            orderData.taxmZonesSum = order.taximeterZonesSum;
            orderData.yandexCreditCardPayment = order.yandexCreditCardPayment;

            orderData.clientGroupId = order.clientGroupId;
            orderData.clientGroupName = order.clientGroupName;
            orderData.creationWay = order.creationWay;
            orderData.phone = order.clientPhone;

            orderData.sourceZoneId = order.sourceZoneId;
            orderData.destZoneId = order.destZoneId;
            orderData.stopZones = order.stopZones;
            orderData.discountId = order.discountId;
            orderData.discountName = order.discountName;

            // A null or empty route keeps the current coords, as in reset.
            setCoords(order.route);

            // Re-splits the current total with the payment fields just refreshed from the order.
            orderRecalcSumParts(getTotalSum());

            // Blocked sums are re-derived with the same formulas as in reset, so a changed fixed
            // sum or discount replaces the shown amount.
            if (orderData.blockAmount) {
                if (order.creatorTaxiMarketId > 0 && order.marketFixedSum > 0) {
                    setSum(order.marketFixedSum);
                    setTotalSum(getSum() - order.marketDiscountSum - (getSum() * order.marketDiscountPercent / 100));
                    setSumStr(Utils.convertFloatToString(getTotalSum()));
                } else {
                    setSum(order.amount);
                    setSumStr(Utils.convertFloatToString(order.amount));
                }
            }

            save();
        }
    }

    /**
     * Принудительно запустить таксиметр
     */
    public void start() {

        // Starting from None resets first, so a start without an order still has a tariff and
        // cleared counters.
        if(state.isNone())
            reset();
        setState(TaximeterState.Started);
        // Reporting the new state to the server is best effort: a failure is logged and the meter
        // starts anyway.
        try {
            if (Network.getInstance() != null)
                Network.getInstance().sendTaximeterState(state);
        } catch (Exception ex) {
            Logger.error(ex);
        }

        timer.start();

        save();
    }

    /**
     * Запустить ожидание
     */
    public void startWaiting() {
        // States in which waiting may not start are ignored silently. Entering Waiting does not
        // save; the first save happens on the tenth waiting tick.
        if (!state.isCanNotStartWaiting()) {
            if (state.isNone())
                reset();
            setState(TaximeterState.Waiting);
            timer.start();
        }
    }

    /**
     * Leaves waitTimeSec as it is, so the waiting time already counted stays priced. The timer
     * keeps running while a UI handler is attached.
     */
    public void stopWaiting() {
        if (state.isNone())
            reset();
        setState(TaximeterState.Reseted);
        if (updateTaximeterHandler == null)
            timer.stop();
    }

    /**
     * Принудительно остановить таксиметр
     */
    public void stop() {
        // From None it resets first, as start does; the trip counters stop growing because the
        // tick counts only in Started.
        if (state == TaximeterState.None) {
            reset();
        }
        setState(TaximeterState.Stoped);

        try {
            if (Network.getInstance() != null)
                Network.getInstance().sendTaximeterState(state);
        } catch (Exception ex) {
            Logger.error(ex);
        }

        // With a UI handler attached the timer keeps ticking to refresh the display; Stoped ticks
        // add no time or distance.
        if (updateTaximeterHandler == null)
            timer.stop();

        save();
    }

    /**
     * говорим Vм, что это начало стоянки\стояния
     */
    public void startStoppingMode() {
        // Does nothing if already parked or if the order is not metered, so StartStop never runs
        // twice in a row.
        if (!stoppingMode && !orderData.blockAmount && !orderData.handSum) {
            stoppingMode = true;
            getScriptManager().runVM("StartStop");
        }
    }

    /**
     * говорим Vм, что это конец стоянки\стояния
     */
    public void endStoppingMode() {
        // Runs EndStop only after a matching StartStop.
        if (stoppingMode && !orderData.blockAmount && !orderData.handSum) {
            stoppingMode = false;
            getScriptManager().runVM("EndStop");
        }
    }

    /**
     * Завершить расчет таксиметра
     */
    public void terminate() {
        // Guarantees the meter passes through Stoped (sending that state to the server) before it
        // is terminated, and ends any parking so EndStop runs before TermCalc.
        if (state == TaximeterState.None) {
            reset();
        } else {
            if (state != TaximeterState.Stoped) {
                stop();
            }
        }
        endStoppingMode();
        setState(TaximeterState.Terminated);
        timer.stop();

        // TermCalc gives the script its last chance to set the final sums; the split into payment
        // parts after it uses that final total.
        if (!orderData.blockAmount && !orderData.handSum) {
            getScriptManager().runVM("TermCalc");
        }

        orderRecalcSumParts(getTotalSum());

        save();

        // A finish sound rule with an id above 0 replaces announcing the sum aloud.
        if (getFinishTaximeterSoundPlayRule() > 0) {
            initSoundPlayRule(getFinishTaximeterSoundPlayRule());
        } else {
            SoundWrapper.getInstance().playPrice(getSum());
        }

        // Border orders are reported later through terminateOrder and sendTerminateBorder, not
        // here.
        if (getOrderState() != OrderState.Border) {
            Network.getInstance().sendCalcCompleted(getOrderBox(true));
        }

        // Looks up the destination from the last fix for every border order when the border
        // setting is on, or for an ordinary order with no destination address and a known
        // position.
        if ((ServerSettings.isIdentifyAddressOnCoordsForBorder() && orderData.isBorder) ||
                (ServerSettings.isIdentifyDestOnCoords() && !orderData.isBorder && Utils.isEmpty(getOrderData().destAddress) && getLat() != 0 && getLon() != 0)) {
            findDestAddressByGeoPoint(getOrderData().getId(), new GeoPoint(getLat(), getLon()));
        }
    }

    /**
     * Полностью выключить и сбросить таксиметр
     */
    public void off() {
        // Sets orderState directly rather than through setOrderState, so none of its side effects
        // (order timers, windows, saving, driver release) run.
        orderData = new OrderData();
        setState(TaximeterState.None);
        orderState = OrderState.None;

        // Deletes the saved file before clearing, so a later load has nothing to restore.
        deleteSave();
        getScriptManager().clearInfo();

        timer.stop();

        clearCoords();
        clearInfo();
    }

    /**
     * Удалить данные по таксиметру
     */
    private void deleteSave() {
        // Without a context nothing is deleted.
        if (null != context)
            context.deleteFile("taximeter.dat");
    }

    /**
     * Сохранить данные таксиметра в файл, чтобы при случайном убивании приложения можно было продолжить расчет
     */
    public void save() {
        // Writes the whole state as one XML document: order, stop zones, services, stops, route,
        // market city, meter counters, script variables and constants, bill, card payments,
        // settings, tariff, driver and buttons. Text values go through Utils.textToXml. load reads
        // the same element and attribute names, so any rename must be made in both places.
        try {
            StringBuilder sb = new StringBuilder();

            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><taximeter>");

            // текущий заказ
            sb.append("<order id=\"").append(orderData.getId())
                    .append("\" ").append("tariffId=\"").append(orderData.tariffId)
                    .append("\" ").append("creatorTaxiMarketId=\"").append(orderData.creatorTaxiMarketId)
                    .append("\" ").append("creatorTaxiMarketType=\"").append(orderData.creatorTaxiMarketType)
                    .append("\" ").append("marketTariffId=\"").append(orderData.marketTariffId)
                    .append("\" ").append("marketDiscountSum=\"").append(orderData.marketDiscountSum)
                    .append("\" ").append("marketDiscountPercent=\"").append(orderData.marketDiscountPercent)
                    .append("\" ").append("serviceName=\"").append(Utils.textToXml(orderData.orderParamName))
                    .append("\" ").append("serviceSum=\"").append(orderData.orderParamSum)
                    .append("\" ").append("servicePercent=\"").append(orderData.orderParamPercent)
                    .append("\" ").append("sourceDistCountry=\"").append(orderData.sourceDistCountry)
                    .append("\" ").append("taxmZonesSum=\"").append(orderData.taxmZonesSum)
                    .append("\" ").append("yandexCreditCardPayment=\"").append(orderData.yandexCreditCardPayment)
                    .append("\" ").append("taxmTotalDiscSum=\"").append(orderData.taxmTotalDiscSum)
                    .append("\" ").append("taxmTotalDiscPercent=\"").append(orderData.taxmTotalDiscPercent)
                    .append("\" ").append("backFree=\"").append(orderData.backFree)
                    .append("\" ").append("isHourly=\"").append(orderData.isHourly)
                    .append("\" ").append("isCountry=\"").append(orderData.isCountry).append("\" ")
                    .append("isPrize=\"").append(orderData.isPrize).append("\" ")
                    .append("isBorder=\"").append(orderData.isBorder).append("\" ")
                    .append("isPrior=\"").append(orderData.isPrior).append("\" ")
                    .append("isPersonal=\"").append(orderData.isPersonal).append("\" ")
                    .append("blockAmount=\"").append(orderData.blockAmount).append("\" ")
                    .append("handSum=\"").append(orderData.handSum).append("\" ")
                    .append("operSum=\"").append(orderData.operSum).append("\" ")
                    .append("minHandSum=\"").append(orderData.minHandSum).append("\" ")
                    .append("phone=\"").append(Utils.textToXml(orderData.phone)).append("\" ")
                    .append("clientId=\"").append(orderData.clientId).append("\" ")
                    .append("customer=\"").append(Utils.textToXml(orderData.customer)).append("\" ")
                    .append("clientName=\"").append(Utils.textToXml(orderData.clientName)).append("\" ")
                    .append("clientGroupId=\"").append(orderData.clientGroupId).append("\" ")
                    .append("clientGroupName=\"").append(Utils.textToXml(orderData.clientGroupName)).append("\" ")
                    .append("creationWay=\"").append(orderData.creationWay).append("\" ")
                    .append("clientNumber=\"").append(Utils.textToXml(orderData.clientNumber)).append("\" ")
                    .append("cashless=\"").append(orderData.cashless).append("\" ")
                    .append("passenger=\"").append(Utils.textToXml(orderData.passenger)).append("\" ")
                    .append("udsId=\"").append(orderData.udsId).append("\" ")
                    .append("udsName=\"").append(Utils.textToXml(orderData.udsName)).append("\" ")
                    .append("discountCardName=\"").append(Utils.textToXml(orderData.discountCardName)).append("\" ")
                    .append("canUseBonus=\"").append(orderData.canUseBonus).append("\" ")
                    .append("cashSum=\"").append(orderData.cashSum).append("\" ")
                    .append("cashlessSum=\"").append(orderData.cashlessSum).append("\" ")
                    .append("bonusSum=\"").append(orderData.bonusSum).append("\" ")
                    .append("clientUseBonus=\"").append(orderData.clientUseBonus).append("\" ")
                    .append("clientBonusBalance=\"").append(orderData.clientBonusBalance).append("\" ")
                    .append("clientBalance=\"").append(orderData.clientBalance).append("\" ")
                    .append("clientMinBalance=\"").append(orderData.clientMinBalance).append("\" ")
                    .append("clientUseMinBalance=\"").append(orderData.clientUseMinBalance).append("\" ")
                    .append("useMaxBonusSum=\"").append(orderData.useMaxBonusSum).append("\" ")
                    .append("taxiCallerOrderAndUseBonus=\"").append(orderData.tpOrderAndUseBonusOrBankCard).append("\" ")
                    .append("maxBonusSum=\"").append(orderData.maxBonusSum).append("\" ")
                    .append("marketChannel=\"").append(orderData.marketChannel).append("\" ")
                    .append("marketBonusSum=\"").append(orderData.marketBonusSum).append("\" ")
                    .append("sourceAddress=\"").append(Utils.textToXml(orderData.sourceAddress)).append("\" ")
                    .append("destAddress=\"").append(Utils.textToXml(orderData.destAddress)).append("\" ")
                    .append("startTime=\"").append(orderData.startTime).append("\" ")
                    .append("zonesPathGroupId=\"").append(zonesPathGroupId).append("\" ")
                    .append("sourceZoneId=\"").append(orderData.sourceZoneId).append("\" ")
                    .append("destZoneId=\"").append(orderData.destZoneId).append("\" ")
                    .append("discountId=\"").append(orderData.discountId).append("\" ")
                    .append("discountName=\"").append(Utils.textToXml(orderData.discountName)).append("\" ")
                    .append("creatorTaxiPhone=\"").append(Utils.textToXml(creatorTaxiPhone)).append("\" ")
                    .append("curHandSum=\"").append(curHandSum).append("\"/>");

            // зоны остановок
            if (orderData.stopZones != null) {
                // A null array writes no element, and load then keeps its empty default; an empty
                // array writes an empty element.
                sb.append("<zoneStops>");
                for (int stopZone : orderData.stopZones) {
                    sb.append("<zoneStop  id=\"").append(stopZone).append("\"/>");
                }
                sb.append("</zoneStops>");
            }
            // атрибуты
            if (orderData.attributes != null) {
                sb.append("<services>");
                for (int param : orderData.attributes) {
                    sb.append("<service  id=\"").append(param).append("\"/>");
                }
                sb.append("</services>");
            }

            // остановки
            if (orderData.stops != null) {
                sb.append("<stops>");
                for (int i = 0; i < orderData.stops.length; i++) {
                    sb.append("<stop addr=\"").append(Utils.textToXml(orderData.stops[i])).append("\"/>");
                }
                sb.append("</stops>");
            }

            // маршрут заказа.
            try {
                // The route block has its own NullPointerException guard, so a route point with
                // missing data loses only the route, not the rest of the save.
                if (getCoords() != null) {
                    StringBuilder s = new StringBuilder();
                    s.append("<coords>");
                    for (RoutePoint point : getCoords()) {
                        s.append("<p name=\"").append(Utils.textToXml(point.name))
                                .append("\" ").append(" lat=\"").append(point.lat)
                                .append("\" ").append(" lon=\"").append(point.lon).append("\"/>");
                    }
                    sb.append(s.toString()).append("</coords>");
                }
            } catch (NullPointerException ex) {
                Logger.error(ex);
            }

            // биржевой город
            if (orderData.marketCity != null) {
                // Points are written as a separate Points element after marketCity, not nested
                // inside it; load finds them by tag name anywhere in the document.
                sb.append("<marketCity id=\"").append(orderData.marketCity.id).append("\" ")
                        .append("name=\"").append(Utils.textToXml(orderData.marketCity.name)).append("\"/>");
                sb.append("<Points>");
                for (TMDriverClasses.MapPoint point : orderData.marketCity.points) {
                    sb.append("<p lat=\"").append(String.valueOf(point.lat)).append("\" ")
                            .append(" lon=\"").append(String.valueOf(point.lon)).append("\"/>");
                }
                sb.append("</Points>");
            }

            // данные таксиметра
            sb.append("<taxm state=\"").append(state).append("\" ")
                    .append("stoppingMode=\"").append(stoppingMode).append("\" ")
                    .append("tripDistance=\"").append(tripDistance).append("\" ")
                    .append("tripTimeSec=\"").append(tripTimeSec).append("\" ")
                    .append("waitTimeSec=\"").append(waitTimeSec).append("\" ")
                    .append("sumStr=\"").append(Utils.textToXml(sumStr)).append("\" ")

                    .append("bankCardSum=\"").append(bankCardSum).append("\" ")
                    .append("orderBankCardSum=\"").append(orderBankCardSum).append("\" ")
                    .append("caption=\"").append(Utils.textToXml(caption)).append("\" ")
                    .append("totalSum=\"").append(totalSum).append("\" ")
                    .append("useTotalSum=\"").append(useTotalSum).append("\" ")
                    .append("sum=\"").append(sum).append("\"/>");

            // дополнительные данные
            sb.append("<tempIntegers>");
            // Integer and float values are written with Java's default number formatting, which
            // the matching parse calls in load accept.
            for (int i = 0; i < tempIntegers.size(); i++)
                sb.append("<tempInteger name=\"").append(Utils.textToXml(tempIntegers.get(i).name)).append("\" value=\"").append(tempIntegers.get(i).value).append("\"/>");
            sb.append("</tempIntegers>");

            sb.append("<tempFloats>");
            for (int i = 0; i < tempFloats.size(); i++)
                sb.append("<tempFloat name=\"").append(Utils.textToXml(tempFloats.get(i).name)).append("\" value=\"").append(tempFloats.get(i).value).append("\"/>");
            sb.append("</tempFloats>");

            sb.append("<tempStrings>");
            for (int i = 0; i < tempStrings.size(); i++)
                sb.append("<tempString name=\"").append(Utils.textToXml(tempStrings.get(i).name)).append("\" value=\"").append(Utils.textToXml(tempStrings.get(i).value)).append("\"/>");
            sb.append("</tempStrings>");

            // доп константы
            sb.append("<extConstIntegers>");
            // Constants are written too, so a restored meter does not need the market tariff
            // parameters again.
            for (int i = 0; i < extConstIntegers.size(); i++)
                sb.append("<extConstInteger name=\"")
                        .append(Utils.textToXml(extConstIntegers.get(i).name))
                        .append("\" value=\"").append(extConstIntegers.get(i).value).append("\"/>");
            sb.append("</extConstIntegers>");

            sb.append("<extConstFloats>");
            for (int i = 0; i < extConstFloats.size(); i++)
                sb.append("<extConstFloat name=\"")
                        .append(Utils.textToXml(extConstFloats.get(i).name))
                        .append("\" value=\"").append(extConstFloats.get(i).value).append("\"/>");
            sb.append("</extConstFloats>");

            sb.append("<extConstStrings>");
            for (int i = 0; i < extConstStrings.size(); i++)
                sb.append("<extConstString name=\"")
                        .append(Utils.textToXml(extConstStrings.get(i).name))
                        .append("\" value=\"")
                        .append(Utils.textToXml(extConstStrings.get(i).value)).append("\"/>");
            sb.append("</extConstStrings>");

            // ведомость
            sb.append("<bill>");
            // Each row keeps all four fields; load restores them in the same order, which
            // addBillText and addBillSum rely on.
            for (int i = 0; i < bill.size(); i++) {
                sb.append("<billRow code=\"").append(Utils.textToXml(bill.get(i).code)).append("\" text=\"").append(Utils.textToXml(bill.get(i).text)).append("\" value=\"")
                        .append(Utils.textToXml(bill.get(i).value)).append("\" sum=\"").append(Utils.textToXml(bill.get(i).sum)).append("\"/>");
            }
            sb.append("</bill>");

            // дополнительные строки.
            sb.append("<moreStrings>");
            // Index and text are written for each extra line, so getMoreString works after a
            // restore.
            for (MoreString moreString : moreStrings) {
                sb.append("<moreString index=\"").append(moreString.index).append("\" text=\"")
                        .append(Utils.textToXml(moreString.text)).append("\"/>");
            }
            sb.append("</moreStrings>");

            // информация по проведению безналичного платежа водителем.
            if (paymentCashless != null && paymentCashless.size() > 0) {
                sb.append("<cashLessPay>");
                for (PaymentInfo payment : paymentCashless) {
                    sb.append("<PaymentInfo ").append("cashLessSum=\"").append(payment.amount).append("\" ")
                            .append("phoneClient=\"").append(Utils.textToXml(payment.phone)).append("\" ")
                            .append("approval=\"").append(payment.approval).append("\" ")
                            .append("payment=\"").append(payment.payment).append("\" ")
                            .append("cardInfo=\"").append(payment.pan).append("\" ")
                            .append("date=\"").append(payment.date).append("\" ")
                            .append("cardType=\"").append(payment.cardType).append("\"/>");
                }
                sb.append("</cashLessPay>");
            }

            // настройки таксиметра
            sb.append("<properties useTaximeter=\"").append(useTaximeter).append("\" ")
                    .append("amountModify=\"").append(amountModify).append("\" ")
                    .append("currentOrderState=\"").append(orderState).append("\" ")
                    .append("handSumLessRestrict=\"").append(handSumLessRestrict).append("\" ")
                    .append("showPausingBtn=\"").append(showPausingBtn).append("\" ")
                    .append("startTaximeterSoundPlayRules=\"").append(startTaximeterSoundPlayRule).append("\" ")
                    .append("finishTaximeterSoundPlayRules=\"").append(finishTaximeterSoundPlayRule).append("\" ")
                    .append("showStopingBtn=\"").append(showStopingBtn).append("\"/>");

            // сохранить info о текущем тарифе
            if (tariff != null && !tariff.name.equals("") && tariff.exec.length > 0) {
                // The script is saved only with a non-empty name and non-empty code, as a string
                // produced by Utils.exec2String; load turns each pair of characters back into one
                // byte.
                sb.append("<Tariff name=\"").append(Utils.textToXml(tariff.name)).append("\" ")
                        .append("exec=\"").append(Utils.exec2String(tariff.exec)).append("\"/>");
            }

            // информация о водителе
            sb.append("<DriverInfo drvName=\"").append(Utils.textToXml(drvInfo.drvName)).append("\" ")
                    .append("drvCrewCode=\"").append(Utils.textToXml(drvInfo.drvCrewCode)).append("\" ")
                    .append("drvCarMark=\"").append(Utils.textToXml(drvInfo.drvCarMark)).append("\" ")
                    .append("drvCarModel=\"").append(Utils.textToXml(drvInfo.drvCarModel)).append("\" ")
                    .append("drvCarColor=\"").append(Utils.textToXml(drvInfo.drvCarColor)).append("\" ")
                    .append("drvCarGosnumber=\"").append(Utils.textToXml(drvInfo.drvCarGosnumber)).append("\" ")
                    .append("drvGroupId=\"").append(drvInfo.drvGroupId).append("\" ")
                    .append("drvGroupName=\"").append(Utils.textToXml(drvInfo.drvGroupName)).append("\"/>");

            // кнопки в тарифе
            if (tariffButtons != null && tariffButtons.size() > 0) {
                // Button state is saved with its flags, so script-driven buttons come back without
                // re-running the script.
                sb.append("<tariffButtons>");
                for (TariffButton button : tariffButtons)
                    sb.append("<tb code=\"").append(button.getCode()).append("\" ")
                            .append("text=\"").append(Utils.textToXml(button.getText())).append("\" ")
                            .append("visible=\"").append(button.isVisible()).append("\" ")
                            .append("enabled=\"").append(button.isEnabled()).append("\" ")
                            .append("longClick=\"").append(button.isLongClick()).append("\"/>");
                sb.append("</tariffButtons>");
            }
            sb.append("</taximeter>");

            Utils.saveDatFile(context, "taximeter.dat", sb);

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Восстановить данные таксиметра и запустить таймер расчетов
     */
    public void load() {
        // Reads the saved file back into the fields and then decides whether to resume. Each
        // section is optional and replaces its fields only when present. A failure anywhere ends
        // the load through the outer catch, leaving the sections already read in place.
        try {
            // файл
            if (orderData == null)
                orderData = new OrderData();
            InputStream fis;
            try {
                fis = context.openFileInput("taximeter.dat");
            } catch (FileNotFoundException ex) {
                fis = null;
            }
            // No file means there was nothing to restore, and the method returns without touching
            // any state.
            if (fis == null)
                return;

            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            Document doc;

            try {
                // функция восстановления полученных ранее данных, которые получено через функцию save.
                String content = Utils.convertStreamToString(fis);
                content = Utils.XorString(content, "");
                InputStream is = new ByteArrayInputStream(content.getBytes());

                try {
                    // A parse error throws out to the outer catch; the stream is closed first in
                    // either case.
                    doc = builder.parse(is);
                } finally {
                    is.close();
                }
            } finally {
                fis.close();
            }

            // проверка, а были ли данные в файле
            if (doc == null)
                return;

            // текущий заказ
            NodeList list = doc.getDocumentElement().getElementsByTagName("order");
            // Defaults are set before reading, because getAttribute returns an empty string for a
            // missing attribute. Number parses then throw and keep the default, while parseBoolean
            // simply gives false.
            if (list.getLength() > 0) {
                orderData = new OrderData();
                orderData.id = -1;
                orderData.tariffId = 0;
                orderData.blockAmount = false;
                orderData.handSum = false;
                orderData.minHandSum = 0;
                orderData.operSum = 0;
                orderData.marketCity = null;
                orderData.attributes = new int[]{};
                orderData.stops = new String[]{};
                orderData.stopZones = new int[]{};

                Element elem = (Element) list.item(0);
                try {
                    orderData.id = Integer.parseInt(elem.getAttribute("id"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.tariffId = Integer.parseInt(elem.getAttribute("tariffId"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.creatorTaxiMarketId = Integer.parseInt(elem.getAttribute("creatorTaxiMarketId"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.creatorTaxiMarketType = Integer.parseInt(elem.getAttribute("creatorTaxiMarketType"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }

                try {
                    orderData.marketTariffId = Integer.parseInt(elem.getAttribute("marketTariffId"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.marketDiscountSum = Float.parseFloat(elem.getAttribute("marketDiscountSum"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.marketDiscountPercent = Float.parseFloat(elem.getAttribute("marketDiscountPercent"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                orderData.orderParamName = elem.getAttribute("serviceName");
                try {
                    orderData.orderParamSum = Float.parseFloat(elem.getAttribute("serviceSum"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.orderParamPercent = Float.parseFloat(elem.getAttribute("servicePercent"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.sourceDistCountry = Float.parseFloat(elem.getAttribute("sourceDistCountry"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.taxmZonesSum = Float.parseFloat(elem.getAttribute("taxmZonesSum"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.yandexCreditCardPayment = Boolean.parseBoolean(elem.getAttribute("yandexCreditCardPayment"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.taxmTotalDiscSum = Float.parseFloat(elem.getAttribute("taxmTotalDiscSum"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.taxmTotalDiscPercent = Float.parseFloat(elem.getAttribute("taxmTotalDiscPercent"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.backFree = Boolean.parseBoolean(elem.getAttribute("backFree"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.isHourly = Boolean.parseBoolean(elem.getAttribute("isHourly"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.isCountry = Boolean.parseBoolean(elem.getAttribute("isCountry"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.isPrize = Boolean.parseBoolean(elem.getAttribute("isPrize"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.isBorder = Boolean.parseBoolean(elem.getAttribute("isBorder"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.isPrior = Boolean.parseBoolean(elem.getAttribute("isPrior"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.isPersonal = Boolean.parseBoolean(elem.getAttribute("isPersonal"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.blockAmount = Boolean.parseBoolean(elem.getAttribute("blockAmount"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.handSum = Boolean.parseBoolean(elem.getAttribute("handSum"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.minHandSum = Float.parseFloat(elem.getAttribute("minHandSum"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.operSum = Float.parseFloat(elem.getAttribute("operSum"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                orderData.phone = elem.getAttribute("phone");
                try {
                    orderData.clientId = Integer.parseInt(elem.getAttribute("clientId"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                orderData.customer = elem.getAttribute("customer");
                orderData.clientName = elem.getAttribute("clientName");
                try {
                    // str2Int takes a default, here 0, instead of throwing on a bad value.
                    orderData.clientGroupId = Utils.str2Int(elem.getAttribute("clientGroupId"), 0);
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                orderData.clientGroupName = elem.getAttribute("clientGroupName");
                try {
                    // An unknown name makes valueOf throw; the broader catch keeps the default
                    // creation way.
                    orderData.creationWay = Enums.OrderCreationWayEnum.valueOf(elem.getAttribute("creationWay"));
                } catch (Exception ex) {
                    Logger.error(ex);
                }
                orderData.clientNumber = elem.getAttribute("clientNumber");
                try {
                    orderData.cashless = Boolean.parseBoolean(elem.getAttribute("cashless"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                orderData.passenger = elem.getAttribute("passenger");
                try {
                    orderData.udsId = Integer.parseInt(elem.getAttribute("udsId"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                orderData.udsName = elem.getAttribute("udsName");
                orderData.discountCardName = elem.getAttribute("discountCardName");
                try {
                    orderData.canUseBonus = Boolean.parseBoolean(elem.getAttribute("canUseBonus"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.cashSum = Float.parseFloat(elem.getAttribute("cashSum"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.cashlessSum = Float.parseFloat(elem.getAttribute("cashlessSum"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.bonusSum = Float.parseFloat(elem.getAttribute("bonusSum"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.clientUseBonus = Boolean.parseBoolean(elem.getAttribute("clientUseBonus"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.clientBonusBalance = Float.parseFloat(elem.getAttribute("clientBonusBalance"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.clientBalance = Float.parseFloat(elem.getAttribute("clientBalance"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.clientMinBalance = Float.parseFloat(elem.getAttribute("clientMinBalance"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.clientUseMinBalance = Boolean.parseBoolean(elem.getAttribute("clientUseMinBalance"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.useMaxBonusSum = Boolean.parseBoolean(elem.getAttribute("useMaxBonusSum"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.tpOrderAndUseBonusOrBankCard = Boolean.parseBoolean(elem.getAttribute("taxiCallerOrderAndUseBonus"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.maxBonusSum = Float.parseFloat(elem.getAttribute("maxBonusSum"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.marketChannel = Integer.parseInt(elem.getAttribute("marketChannel"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    orderData.marketBonusSum = Float.parseFloat(elem.getAttribute("marketBonusSum"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                orderData.sourceAddress = elem.getAttribute("sourceAddress");
                orderData.destAddress = elem.getAttribute("destAddress");
                try {
                    orderData.startTime = Long.parseLong(elem.getAttribute("startTime"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }

                // A file without this attribute gives an empty phone, which
                // isCanCallCreatorTaxiPhone treats as "no phone".
                creatorTaxiPhone = elem.getAttribute("creatorTaxiPhone");

                try {
                    curHandSum = Float.parseFloat(elem.getAttribute("curHandSum"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }

                try {
                    zonesPathGroupId = Integer.parseInt(elem.getAttribute("zonesPathGroupId"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }

                // Zone and discount ids fall back to -1, the same "none" value resetAsBorder uses.
                orderData.sourceZoneId = Utils.str2Int(elem.getAttribute("sourceZoneId"), -1);
                orderData.destZoneId = Utils.str2Int(elem.getAttribute("destZoneId"), -1);

                orderData.discountId = Utils.str2Int(elem.getAttribute("discountId"), -1);
                orderData.discountName = elem.getAttribute("discountName");
            }

            // зоны остановок
            list = doc.getDocumentElement().getElementsByTagName("zoneStops");
            if (list.getLength() > 0) {
                list = ((Element) list.item(0)).getElementsByTagName("zoneStop");
                // The array is sized from the saved count; an unparsable id leaves 0 in its slot.
                orderData.stopZones = new int[list.getLength()];
                for (int i = 0; i < list.getLength(); i++) {
                    Element elem = (Element) list.item(i);
                    try {
                        orderData.stopZones[i] = Integer.parseInt(elem.getAttribute("id"));
                    } catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
            }


            // атрибуты
            list = doc.getDocumentElement().getElementsByTagName("services");
            if (list.getLength() > 0) {
                list = ((Element) list.item(0)).getElementsByTagName("service");
                // Same sizing rule for services: one slot per saved element, 0 for an id that does
                // not parse.
                orderData.attributes = new int[list.getLength()];
                for (int i = 0; i < list.getLength(); i++) {
                    Element elem = (Element) list.item(i);
                    try {
                        orderData.attributes[i] = Integer.parseInt(elem.getAttribute("id"));
                    } catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
            }

            // остановки
            list = doc.getDocumentElement().getElementsByTagName("stops");
            if (list.getLength() > 0) {
                list = ((Element) list.item(0)).getElementsByTagName("stop");
                orderData.stops = new String[list.getLength()];
                for (int i = 0; i < list.getLength(); i++) {
                    Element elem = (Element) list.item(i);
                    try {
                        orderData.stops[i] = elem.getAttribute("addr");
                    } catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
            }

            // маршрут заказа.
            list = doc.getDocumentElement().getElementsByTagName("coords");
            if (list.getLength() > 0) {
                // Points are rebuilt in saved order; setCoords then replaces the current route
                // only if at least one point was read.
                list = ((Element) list.item(0)).getElementsByTagName("p");

                ArrayList<RoutePoint> rps = new ArrayList<>();
                for (int i = 0; i < list.getLength(); i++) {
                    Element elem = (Element) list.item(i);
                    RoutePoint rp = new RoutePoint();
                    rp.name = elem.getAttribute("name");
                    try {
                        rp.lat = Float.parseFloat(elem.getAttribute("lat"));
                    } catch (Exception ex) {
                        Logger.error(ex);
                    }
                    try {
                        rp.lon = Float.parseFloat(elem.getAttribute("lon"));
                    } catch (Exception ex) {
                        Logger.error(ex);
                    }
                    rps.add(rp);
                }
                setCoords(rps);
            }

            // биржевой город
            list = doc.getDocumentElement().getElementsByTagName("marketCity");
            if (list.getLength() > 0) {
                orderData.marketCity = new City();
                orderData.marketCity.id = 0;
                orderData.marketCity.name = "";
                orderData.marketCity.points.clear();

                Element elem = (Element) list.item(0);
                // This parse has no local catch, so a malformed id ends the whole load through the
                // outer catch, and the later sections are not read.
                orderData.marketCity.id = Integer.parseInt(elem.getAttribute("id"));
                orderData.marketCity.name = elem.getAttribute("name");

                // Points are looked up from the document root, matching the way save writes them
                // next to marketCity.
                list = doc.getDocumentElement().getElementsByTagName("Points");
                if (list.getLength() > 0) {
                    list = ((Element) list.item(0)).getElementsByTagName("p");
                    for (int i = 0; i < list.getLength(); i++) {
                        elem = (Element) list.item(i);

                        TMDriverClasses.MapPoint mp = new TMDriverClasses.MapPoint();
                        try {
                            mp.lat = Float.parseFloat(elem.getAttribute("lat"));
                        } catch (NumberFormatException ex) {
                            Logger.error(ex);
                        }
                        try {
                            mp.lon = Float.parseFloat(elem.getAttribute("lon"));
                        } catch (NumberFormatException ex) {
                            Logger.error(ex);
                        }
                        orderData.marketCity.points.add(mp);
                    }
                }
            }

            // данные таксиметра
            list = doc.getDocumentElement().getElementsByTagName("taxm");
            if (list.getLength() > 0) {
                // Counters are zeroed before reading, so any attribute that fails to parse stays
                // 0. Restoring a Started or Stoped state through setState also reopens the
                // floating taximeter window.
                setState(TaximeterState.None);
                sum = 0;
                totalSum = 0;
                useTotalSum = false;
                sumStr = "0";
                bankCardSum = 0;
                orderBankCardSum = 0;
                waitTimeSec = 0;
                tripDistance = 0;
                tripTimeSec = 0;

                Element elem = (Element) list.item(0);
                setState(TaximeterState.parse(elem.getAttribute("state")));
                // A missing or unknown value gives false, i.e. not parked.
                stoppingMode = Boolean.valueOf(elem.getAttribute("stoppingMode"));
                try {
                    tripDistance = Double.parseDouble(elem.getAttribute("tripDistance"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    tripTimeSec = Integer.parseInt(elem.getAttribute("tripTimeSec"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    waitTimeSec = Integer.parseInt(elem.getAttribute("waitTimeSec"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                sumStr = elem.getAttribute("sumStr");

                try {
                    bankCardSum = Float.parseFloat(elem.getAttribute("bankCardSum"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }

                try {
                    orderBankCardSum = Float.parseFloat(elem.getAttribute("orderBankCardSum"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }

                caption = elem.getAttribute("caption");

                try {
                    sum = Float.parseFloat(elem.getAttribute("sum"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    totalSum = Float.parseFloat(elem.getAttribute("totalSum"));
                } catch (NumberFormatException ex) {
                    Logger.error(ex);
                }
                try {
                    useTotalSum = Boolean.parseBoolean(elem.getAttribute("useTotalSum"));
                } catch (Exception ex) {
                    Logger.error(ex);
                }
            }

            // дополнительные данные
            list = doc.getDocumentElement().getElementsByTagName("tempIntegers");
            if (list.getLength() > 0) {
                // Each script-variable list is cleared only when its element exists, so a file
                // without it keeps the current entries.
                tempIntegers.clear();
                list = ((Element) list.item(0)).getElementsByTagName("tempInteger");
                for (int i = 0; i < list.getLength(); i++) {
                    Element elem = (Element) list.item(i);
                    TempInteger t = new TempInteger();
                    t.name = elem.getAttribute("name");
                    try {
                        t.value = Integer.parseInt(elem.getAttribute("value"));
                    } catch (NumberFormatException ex) {
                        Logger.error(ex);
                    }
                    tempIntegers.add(t);
                }
            }

            list = doc.getDocumentElement().getElementsByTagName("tempFloats");
            if (list.getLength() > 0) {
                tempFloats.clear();
                list = ((Element) list.item(0)).getElementsByTagName("tempFloat");
                for (int i = 0; i < list.getLength(); i++) {
                    Element elem = (Element) list.item(i);
                    TempFloat t = new TempFloat();
                    t.name = elem.getAttribute("name");
                    try {
                        t.value = Float.parseFloat(elem.getAttribute("value"));
                    } catch (NumberFormatException ex) {
                        Logger.error(ex);
                    }
                    tempFloats.add(t);
                }
            }

            list = doc.getDocumentElement().getElementsByTagName("tempStrings");
            if (list.getLength() > 0) {
                tempStrings.clear();
                list = ((Element) list.item(0)).getElementsByTagName("tempString");
                for (int i = 0; i < list.getLength(); i++) {
                    Element elem = (Element) list.item(i);
                    TempString t = new TempString();
                    t.name = elem.getAttribute("name");
                    t.value = elem.getAttribute("value");
                    tempStrings.add(t);
                }
            }

            // доп константы
            list = doc.getDocumentElement().getElementsByTagName("extConstIntegers");
            if (list.getLength() > 0) {
                extConstIntegers.clear();
                list = ((Element) list.item(0)).getElementsByTagName("extConstInteger");
                for (int i = 0; i < list.getLength(); i++) {
                    Element elem = (Element) list.item(i);
                    ExtConstInteger t = new ExtConstInteger();
                    t.name = elem.getAttribute("name");
                    try {
                        t.value = Integer.parseInt(elem.getAttribute("value"));
                    } catch (NumberFormatException ex) {
                        Logger.error(ex);
                    }
                    extConstIntegers.add(t);
                }
            }

            list = doc.getDocumentElement().getElementsByTagName("extConstFloats");
            if (list.getLength() > 0) {
                extConstFloats.clear();
                list = ((Element) list.item(0)).getElementsByTagName("extConstFloat");
                for (int i = 0; i < list.getLength(); i++) {
                    Element elem = (Element) list.item(i);
                    ExtConstFloat t = new ExtConstFloat();
                    t.name = elem.getAttribute("name");
                    try {
                        t.value = Float.parseFloat(elem.getAttribute("value"));
                    } catch (NumberFormatException ex) {
                        Logger.error(ex);
                    }
                    extConstFloats.add(t);
                }
            }

            list = doc.getDocumentElement().getElementsByTagName("extConstStrings");
            if (list.getLength() > 0) {
                extConstStrings.clear();
                list = ((Element) list.item(0)).getElementsByTagName("extConstString");
                for (int i = 0; i < list.getLength(); i++) {
                    Element elem = (Element) list.item(i);
                    ExtConstString t = new ExtConstString();
                    t.name = elem.getAttribute("name");
                    t.value = elem.getAttribute("value");
                    extConstStrings.add(t);
                }
            }

            // ведомость
            list = doc.getDocumentElement().getElementsByTagName("bill");
            if (list.getLength() > 0) {
                // Bill rows are restored as saved; nothing is recomputed from the sums.
                bill.clear();
                list = ((Element) list.item(0)).getElementsByTagName("billRow");
                for (int i = 0; i < list.getLength(); i++) {
                    Element elem = (Element) list.item(i);
                    BillRow t = new BillRow();
                    t.code = elem.getAttribute("code");
                    t.text = elem.getAttribute("text");
                    t.value = elem.getAttribute("value");
                    t.sum = elem.getAttribute("sum");
                    bill.add(t);
                }
            }

            // дополнительные строки.
            list = doc.getDocumentElement().getElementsByTagName("moreStrings");
            if (list.getLength() > 0) {
                moreStrings.clear();
                list = ((Element) list.item(0)).getElementsByTagName("moreString");
                for (int i = 0; i < list.getLength(); i++) {
                    Element elem = (Element) list.item(i);
                    MoreString t = new MoreString();
                    try {
                        t.index = Integer.parseInt(elem.getAttribute("index"));
                    } catch (NumberFormatException ex) {
                        Logger.error(ex);
                    }
                    t.text = elem.getAttribute("text");
                    moreStrings.add(t);
                }
            }


            // информация по проведению безналичного платежа водителем.
            list = doc.getDocumentElement().getElementsByTagName("cashLessPay");
            if (list.getLength() > 0) {
                // Restored payments feed getPaymentInfo and the duplicate check in addPaymentInfo,
                // so a payment reported again after a restart is not counted twice.
                paymentCashless.clear();
                list = ((Element) list.item(0)).getElementsByTagName("PaymentInfo");
                for (int i = 0; i < list.getLength(); i++) {
                    Element elem = (Element) list.item(i);
                    PaymentInfo pi = new PaymentInfo();
                    try {
                        pi.amount = Float.parseFloat(elem.getAttribute("cashLessSum"));
                    } catch (NumberFormatException ex) {
                        Logger.error(ex);
                    }
                    pi.phone = elem.getAttribute("phoneClient");
                    pi.approval = elem.getAttribute("approval");
                    try {
                        pi.payment = elem.getAttribute("payment");
                    } catch (NumberFormatException ex) {
                        Logger.error(ex);
                    }
                    pi.pan = elem.getAttribute("cardInfo");
                    try {
                        pi.cardType = Integer.parseInt(elem.getAttribute("cardType"));
                    } catch (NumberFormatException ex) {
                        Logger.error(ex);
                    }
                    try {
                        pi.date = Integer.parseInt(elem.getAttribute("date"));
                    } catch (NumberFormatException ex) {
                        Logger.error(ex);
                    }
                    paymentCashless.add(pi);
                }
            }

            // настройки таксиметра
            list = doc.getDocumentElement().getElementsByTagName("properties");
            if (list.getLength() > 0) {
                // Defaults before parsing: taximeter on, amount mode Always, order state None.
                // orderState is assigned directly, so setOrderState's side effects do not run.
                useTaximeter = true;
                amountModify = Enums.AmountModify.Always;
                orderState = Enums.OrderState.None;
                Element elem = (Element) list.item(0);

                try {
                    useTaximeter = Boolean.parseBoolean(elem.getAttribute("useTaximeter"));
                } catch (Exception ex) {
                    Logger.error(ex);
                }
                try {
                    amountModify = Enums.AmountModify.valueOf(elem.getAttribute("amountModify"));
                } catch (Exception ex) {
                    Logger.error(ex);
                }
                try {
                    orderState = Enums.OrderState.valueOf(elem.getAttribute("currentOrderState"));
                } catch (Exception ex) {
                    Logger.error(ex);
                }

                try {
                    handSumLessRestrict = Boolean.parseBoolean(elem.getAttribute("handSumLessRestrict"));
                } catch (Exception ex) {
                    Logger.error(ex);
                }

                try {
                    showPausingBtn = Boolean.parseBoolean(elem.getAttribute("showPausingBtn"));
                } catch (Exception ex) {
                    Logger.error(ex);
                }

                try {
                    showStopingBtn = Boolean.parseBoolean(elem.getAttribute("showStopingBtn"));
                } catch (Exception ex) {
                    Logger.error(ex);
                }

                // A missing or bad rule id gives -1, which like 0 means "no rule", because only
                // ids above 0 are played.
                startTaximeterSoundPlayRule = Utils.str2Int(elem.getAttribute("startTaximeterSoundPlayRules"), -1);
                finishTaximeterSoundPlayRule = Utils.str2Int(elem.getAttribute("finishTaximeterSoundPlayRules"), -1);
            }

            // информация о текущем тарифе
            tariff = new Tariff();
            list = doc.getDocumentElement().getElementsByTagName("Tariff");
            if (list.getLength() > 0) {
                Element elem = (Element) list.item(0);
                tariff.name = elem.getAttribute("name");
                String s = "";
                try {
                    s = elem.getAttribute("exec");
                } catch (Exception ex) {
                    Logger.error("load tariff: exec == " + ex.toString());
                }

                // Two characters make one byte, so a 6-character string gives 3 bytes; an odd
                // trailing character is dropped by the integer division.
                int len = s.length() / 2;
                tariff.exec = new byte[len];
                for (int ji = 0; ji < len; ji++)
                    tariff.exec[ji] = Utils.hexChars2Byte(s.charAt(ji * 2), s.charAt(ji * 2 + 1));
            }

            // информация о водителе
            list = doc.getDocumentElement().getElementsByTagName("DriverInfo");
            if (list.getLength() > 0) {
                // The whole driver record is replaced, including name and crew code, which
                // setDrvInfo never changes.
                drvInfo = new DriverInfo();
                Element elem = (Element) list.item(0);
                try {
                    drvInfo.drvName = elem.getAttribute("drvName");
                } catch (Exception ex) {
                    Logger.error(ex);
                }
                try {
                    drvInfo.drvCrewCode = elem.getAttribute("drvCrewCode");
                } catch (Exception ex) {
                    Logger.error(ex);
                }
                try {
                    drvInfo.drvCarMark = elem.getAttribute("drvCarMark");
                } catch (Exception ex) {
                    Logger.error(ex);
                }
                try {
                    drvInfo.drvCarModel = elem.getAttribute("drvCarModel");
                } catch (Exception ex) {
                    Logger.error(ex);
                }
                try {
                    drvInfo.drvCarColor = elem.getAttribute("drvCarColor");
                } catch (Exception ex) {
                    Logger.error(ex);
                }
                try {
                    drvInfo.drvCarGosnumber = elem.getAttribute("drvCarGosnumber");
                } catch (Exception ex) {
                    Logger.error(ex);
                }
                try {
                    drvInfo.drvGroupId = Integer.parseInt(elem.getAttribute("drvGroupId"));
                } catch (Exception ex) {
                    Logger.error(ex);
                }
                try {
                    drvInfo.drvGroupName = elem.getAttribute("drvGroupName");
                } catch (Exception ex) {
                    Logger.error(ex);
                }
            }

            // кнопки в тарифе
            list = doc.getDocumentElement().getElementsByTagName("tariffButtons");
            if (list.getLength() > 0) {
                tariffButtons.clear();
                list = ((Element) list.item(0)).getElementsByTagName("tb");
                for (int i = 0; i < list.getLength(); i++) {
                    Element elem = (Element) list.item(i);
                    TariffButton tb = new TariffButton(elem.getAttribute("code"));
                    tb.setText(elem.getAttribute("text"));

                    try {
                        tb.setEnabled(Boolean.parseBoolean(elem.getAttribute("enabled")));
                    } catch (Exception ex) {
                        Logger.error(ex);
                    }
                    try {
                        tb.setVisible(Boolean.parseBoolean(elem.getAttribute("visible")));
                    } catch (Exception ex) {
                        Logger.error(ex);
                    }

                    try {
                        tb.setLongClick(Boolean.parseBoolean(elem.getAttribute("longClick")));
                    } catch (Exception ex) {
                        Logger.error(ex);
                    }

                    tariffButtons.add(tb);
                }
                // After a restore the first button is selected, so the script's next set-button
                // calls target it unless setLastSelectButton picks another.
                if (tariffButtons.size() > 0) {
                    indexLastSelectButton = 0;
                }
            }

            // обновить список городов и зон
            prepareCitiesAndZones();

            // если в файле был сохранен приграничный заказ
            if (orderData.isBorder && Core.getMainActivity() != null) {
                // With the UI running, a saved border order is resumed and shown, and its start is
                // reported again so the server knows the order still exists.
                restoreTaximeter();

                Core.showTaximeter();

                try {
                    Network.getInstance().sendStartBorderOrder(getBorderTariffType(), orderData.tariffId, orderData.startTime);
                } catch (Exception ex) {
                    Logger.error(ex);
                }
            }

            // восстановление
            if (Core.getMainActivity() == null) {
                // Without a main activity (a restart in the background) the saved meter is resumed
                // in any case; restoreTaximeter itself decides from the order state.
                restoreTaximeter();
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Восстановить работу таксиметра по сохраненным данным
     */
    public void restoreTaximeter() {
        try {
            // A border order is valid only with id -1, which resetAsBorder always uses; a saved
            // border order with a real id is discarded with off().
            if (orderData.isBorder) {
                if (orderData.getId() == -1) {
                    setOrderState(OrderState.Border);

                    if (tariff != null) {
                        loadTariff(orderData.tariffId, tariff.name, tariff.exec);
                    }

                    timer.start();
                } else {
                    off();
                }
            } else if (getOrderState() == OrderState.Inside || getOrderState() == OrderState.AtPlace) {
                OrderListItem order = Orders.getCurrentOrder();
                // Without a main activity there is no order list to check against, so the saved
                // order is trusted; otherwise it must match the current order's id, or the meter
                // is switched off.
                if (Core.getMainActivity() == null || (order != null && order.id == orderData.getId())) {
                    if (tariff != null) {
                        loadTariff(orderData.tariffId, tariff.name, tariff.exec);
                    }
                    timer.start();
                } else {
                    off();
                }
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Добавить запись в ведомость
     */
    public void addBillCode(String s) {
        // Starts a new row; addBillText, addBillValue and addBillSum then fill that last row, so
        // they must follow it.
        bill.add(new BillRow(s));
    }

    public void addBillText(String s) {
        // With an empty bill there is no row to write into, and the text is dropped.
        if (bill.size() > 0)
            bill.get(bill.size() - 1).text = s;
    }

    public void addBillValue(String s) {
        if (bill.size() > 0)
            bill.get(bill.size() - 1).value = s;
    }

    public void addBillSum(String s) {
        if (bill.size() > 0)
            bill.get(bill.size() - 1).sum = s;
    }

    /**
     * Добавить новую кнопку
     */
    public void newButton(String code) {
        // The new button becomes the selected one, so the script's following set-text, enable and
        // visibility calls apply to it.
        TariffButton tb = new TariffButton(code);
        tariffButtons.add(tb);
        indexLastSelectButton = tariffButtons.size() - 1;
        setTariffButtonsChanged(true);
    }

    /**
     * Нажатие на кнопку тарифа индикации
     */
    public void onClickTariffButton(int index) {
        // Only enabled, visible buttons react. The index is recorded before ButtonClick runs, so
        // the script can read the pressed code through getCodeLastClickButton.
        if (tariffButtons != null && index >= 0 && index < tariffButtons.size() && tariffButtons.get(index).isEnabled() && tariffButtons.get(index).isVisible()) {
            indexLastClickButton = index;
            getScriptManager().runVM("ButtonClick");
        }
    }

    /**
     * Вызывается каждый раз, когда нужно расчитать части суммы заказа.
     */
    public void orderRecalcSumParts(float totalSum) {
        // Splits a total into card, bonus, cashless and cash parts. While the client is in the car
        // or the driver is at the place, it first refreshes the payment fields from the current
        // order.
        OrderListItem order = Orders.getCurrentOrder();
        if (order != null && (getOrderState() == OrderState.Inside || getOrderState() == OrderState.AtPlace)) {
            orderData.canUseBonus = order.canUseBonus;
            orderData.cashSum = order.cashSum;
            orderData.cashlessSum = order.cashlessSum;
            orderData.cashless = order.cashless;
            orderData.bonusSum = order.bonusSum;
            orderData.clientUseBonus = order.clientUseBonus;
            orderData.clientBonusBalance = order.clientBonusBalance;
            orderData.clientBalance = order.clientBalance;
            orderData.clientMinBalance = order.clientMinBalance;
            orderData.clientUseMinBalance = order.clientUseMinBalance;
            orderData.useMaxBonusSum = order.useMaxBonusSum;
            orderData.maxBonusSum = order.maxBonusSum;
            orderData.marketChannel = order.marketChannel;
            orderData.marketBonusSum = order.marketBonusSum;
            orderData.yandexCreditCardPayment = order.yandexCreditCardPayment;

            orderBankCardSum = order.bankCardSum;
        }

        // With the external credit-card flag the whole total goes to the card part, with the
        // fraction dropped by the int cast (349.9 becomes 349), and the other parts are zeroed.
        if (orderData.yandexCreditCardPayment) {
            yandexBankCardSum = (int) totalSum;
            orderData.cashlessSum = 0;
            orderData.bonusSum = 0;
            orderData.cashSum = 0;
        } else {
            boolean useBonus = orderData.clientUseBonus;
            boolean canUseBonus = orderData.isCanUseBonus();
            float bonusBalance = orderData.clientBonusBalance;
            // A market order with a market bonus forces bonus use and spends that bonus instead of
            // the client's balance. Otherwise an optional cap limits the balance, e.g. balance 300
            // with cap 200 gives 200.
            if (orderData.isMarketOrder() && orderData.marketBonusSum > 0) {
                useBonus = true;
                bonusBalance = orderData.marketBonusSum;
            } else if (orderData.useMaxBonusSum)
                bonusBalance = Math.min(orderData.clientBonusBalance, orderData.maxBonusSum);

            // Card money already taken comes off first. For example, total 1000 with 200 on card
            // leaves 800 to split.
            float rest = totalSum - this.bankCardSum - this.orderBankCardSum;
            // A client who pays with bonus but not by invoice: the cashless part is capped to the
            // rest, then bonus = min(balance, rest), not below 0, and the remainder is cash. With
            // 800 left, cashless 0 and balance 300, this gives bonus 300 and cash 500.
            if (useBonus && !orderData.cashless && canUseBonus) {
                if (orderData.cashlessSum > rest)
                    orderData.cashlessSum = rest;
                rest -= orderData.cashlessSum;
                orderData.bonusSum = Math.min(bonusBalance, rest);
                if (orderData.bonusSum < 0) orderData.bonusSum = 0;
                rest -= orderData.bonusSum;
            } else {
                if (canUseBonus) {
                    if (useBonus) {
                        orderData.bonusSum = Math.min(bonusBalance, rest);
                        if (orderData.bonusSum < 0)
                            orderData.bonusSum = 0;
                        rest -= orderData.bonusSum;
                    } else {
                        // Without active bonus use, a bonus part already set is only trimmed to
                        // the rest, never raised.
                        if (orderData.bonusSum > rest)
                            orderData.bonusSum = Math.max(rest, 0);
                        rest -= orderData.bonusSum;
                    }
                } else {
                    orderData.bonusSum = 0;
                }

                if (orderData.cashless) {
                    // An invoiced client with a minimum-balance rule pays only what is above the
                    // minimum. For example, balance 700 with minimum 100 and 1000 left gives
                    // cashless 600 and cash 400.
                    if (orderData.clientUseMinBalance) {
                        orderData.cashlessSum = Math.min(Math.max(orderData.clientBalance - orderData.clientMinBalance, 0), rest);
                    } else {
                        orderData.cashlessSum = rest;
                    }
                    rest -= orderData.cashlessSum;
                } else {
                    if (orderData.cashlessSum > rest)
                        orderData.cashlessSum = Math.max(rest, 0);
                    rest -= orderData.cashlessSum;
                }
            }
            // Cash takes whatever remains after the other parts.
            orderData.cashSum = rest;
        }
    }

    /**
     * Builds the result sent to the server. Hand-entered orders report the entered sum as both sum
     * and total. A border order carries only its tariff type, with no order id and no payment
     * parts.
     */
    private OrderBox getOrderBox(boolean success) {
        OrderBox result = new OrderBox();
        float Sum = getOrderData().handSum ? getCurHandSum() : getSum();
        float TotalSum = getOrderData().handSum ? getCurHandSum() : getTotalSum();

        if (getOrderState() == OrderState.Border) {
            result.setBorderTariffType(getBorderTariffType());
        } else {
            // When only the operator's amount counts, the base sum is sent as -1 and the
            // use-only-oper-sum flag is set, while the total is still sent.
            if (useOnlyOperSum()) {
                Sum = -1;
            }
            result.setOrderId(getOrderData().getId());
            result.setCashSum(getOrderData().cashSum);
            result.setCashlessSum(getOrderData().cashlessSum);
            result.setBonusSum(getOrderData().bonusSum);
            result.setBankCardSum(getBankCardSum());
        }
        result.setBorderAspect(getOrderState() == OrderState.Border);
        result.setSum(Sum);
        result.setTotalSum(TotalSum);
        result.setOrderBillExtra(billToBillExtra());
        result.setOrderTripDistance(getTripDistance());
        result.setOrderTripTime(getTripTimeSec());
        result.setStartTime(getOrderData().startTime);
        result.setFinishTime(Core.getServerCurrentTimeMillis());
        result.setTariffId(getOrderData().tariffId);
        result.setCashlessPayment(getPaymentInfo());
        result.setSource(getOrderData().factSourceAddress);
        result.setDestination(getOrderData().factDestAddress);
        result.setOrderSuccess(success);
        result.setUseOnlyOperSum(useOnlyOperSum());
        return result;
    }

    /**
     * Действие по нажатию на кнопку расчет и финиш
     */
    public boolean terminateOrder(boolean success) {

        // Accepts any order state except None, since Border is itself not None. It returns false
        // only when there is no order.
        if (getOrderState().equals(OrderState.Border) || !getOrderState().equals(OrderState.None)) {
            // Hand-entered orders never ran terminate's address lookup, so the destination is
            // requested here from the last fix.
            if (getOrderData().handSum) {
                findDestAddressByGeoPoint(getOrderData().getId(), new GeoPoint(getLat(), getLon()));
            }

            // Finish makes isExistOrder false at once, before the delayed send below.
            setState(TaximeterState.Finish);

            sendOrder(success, getOrderState().equals(OrderState.Border));

            return true;
        }

        return false;
    }

    private void sendOrder(final boolean success, final boolean isBorder) {
        long l = 0;
        // Waits 3000 ms when an address lookup may still be pending, so the geocoder callback can
        // fill the addresses before getOrderBox reads them.
        if (isNeedWaitForDest(isBorder))
            l = 3000;

        // The box is built inside the delayed handler, after the wait, and off() clears everything
        // only after the send. new Handler() binds to the calling thread's Looper, so this must be
        // called on a Looper thread.
        new Handler() {
            @Override
            public void handleMessage(Message message) {

                if (isBorder)
                    Network.getInstance().sendTerminateBorder(getOrderBox(success));
                else
                    Network.getInstance().sendTerminateOrder(getOrderBox(success));

                off();
            }
        }.sendEmptyMessageDelayed(0, l);
    }

    private boolean isNeedWaitForDest(boolean isBorder) {
        // Waiting is needed when destination lookup by coordinates is on for this kind of order
        // and the destination is still empty, or, for ordinary orders, when the source address is
        // empty as well.
        return (((!isBorder && ServerSettings.isIdentifyDestOnCoords()) || (isBorder && ServerSettings.isIdentifyAddressOnCoordsForBorder())) && Utils.isEmpty(getOrderData().destAddress))
                || (!isBorder && ServerSettings.isIdentifyDestOnCoords() && Utils.isEmpty(getOrderData().sourceAddress));
    }

    /**
     * Ведомость в виде строки для отправки на сервер
     */
    private String billToBillExtra() {
        // Joins each row's getBillExtra text and drops the first character of the result; an empty
        // bill gives "".
        String s = "";
        for (BillRow billRow : bill) {
            s += billRow.getBillExtra();
        }

        return (s.length() > 0 ? s.substring(1, s.length()) : "");
    }

    /**
     * Запуск событий звукового сопровождения
     *
     * @param id
     */
    public void playSoundById(int id) {
        // Plays the resource file named after the id, e.g. 12 plays "12.s".
        SoundWrapper.getInstance().playResFile(id + ".s");
    }


    /**
     * обработка начального события правила проигрывания событий звукового сопровождения
     *
     * @param id - идентификатор правила запуска событий звукового сопровождения
     */
    private void initSoundPlayRule(int id) {
        // Runs the rule in its own ScriptManager, so the tariff script's state is untouched, but
        // it reads and writes this object through its own TariffExtReadWriter. Any sound still
        // playing is stopped first. A missing rule or empty code is thrown as a
        // NullPointerException and only logged.
        try {
            SoundStorage.SoundPlayRule spr = SoundStorage.getSoundPlayRuleById(id);

            if (spr == null || spr.exec == null || spr.exec.length <= 0)
                throw new NullPointerException("not Sound Play Rule or exec");

            ScriptManager scriptManager = new ScriptManager();
            scriptManager.loadScript(spr.exec, ServerSettings.getCharsetName());

            scriptManager.setExtReadWriter(new TariffExtReadWriter(this));

            SoundWrapper.getInstance().stop();
            scriptManager.runVM("Execute");
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    private void findDestAddressByGeoPoint(final int id, final GeoPoint geoPoint) {
        // The result is used only if the destination is still empty, the order id is unchanged and
        // the order is Border or Inside, so a late answer for an earlier order is ignored.
        ApiWrapper.forwardGeoCode(context, geoPoint, new ApiWrapper.IAddressListener() {
            @Override
            public void onResult(String pointAddress) {
                if (getOrderData() != null && Utils.isEmpty(getOrderData().destAddress)
                        && getOrderData().getId() == id
                        && (getOrderState().equals(OrderState.Border) || getOrderState().equals(OrderState.Inside))) {
                    getOrderData().destAddress = pointAddress;
                    getOrderData().factDestAddress = new RoutePoint(geoPoint, pointAddress);
                }
            }
        });
    }

    private void findSourceAddressByGeoPoint(final GeoPoint geoPoint) {
        ApiWrapper.forwardGeoCode(context, geoPoint, new ApiWrapper.IAddressListener() {
            @Override
            public void onResult(String pointAddress) {
                // Fills the source only for a border order whose source is still empty;
                // factSourceAddress is what getOrderBox sends as the source.
                if (getOrderData() != null && Utils.isEmpty(getOrderData().sourceAddress) && getOrderState().equals(OrderState.Border)) {
                    getOrderData().sourceAddress = pointAddress;
                    getOrderData().factSourceAddress = new RoutePoint(geoPoint, pointAddress);
                }
            }
        });
    }

    /**
     * Начать приграничный заказ
     *
     * @param pHourly  Почасовой тариф
     * @param pCountry Загородный тариф
     */
    public void startBorder(boolean pHourly, boolean pCountry) {
        // Order matters: Border is set first so later checks and the source lookup see it.
        // resetAsBorder leaves the meter Reseted, so init skips its own reset and runs InitCalc.
        // Only then is the start reported with the tariff id that resetAsBorder loaded.
        setOrderState(OrderState.Border);
        resetAsBorder(pHourly, pCountry);
        init();
        Network.getInstance().sendStartBorderOrder(getBorderTariffType(), orderData.tariffId, orderData.startTime);
    }

    public boolean isVisibleTariffButton() {
        // True if at least one button is visible; an empty list gives false.
        if (getTariffButtons() != null) {
            for (TariffButton tb : getTariffButtons())
                if (tb.isVisible())
                    return true;
        }

        return false;
    }

    public boolean isCompletedTPOrder() {
        // Returns the flag set by setIsPayTypeDefinedTPOrder; reset, resetAsBorder and off clear
        // it.
        return isPayTypeDefinedTPOrder;
    }
// ================================================================================================================ //
// ---------------------------------------------------- Кнопки ---------------------------------------------------- //
// ---------------------------------------------------------------------------------------------------------------- //

    /**
     * Список программируемых кнопок из Vм
     */
    private ArrayList<TariffButton> tariffButtons = new ArrayList<>();
    /**
     * Индекс последней использоемой кнопки. Для установки ее Лейбла
     */
    private int indexLastSelectButton = -1;
    /**
     * Индекс последне нажатой кнопки. Для установки обработчика нажатия
     */
    private int indexLastClickButton = -1;
    /**
     * Были-ли изменены Кнопки, требуется вывод.
     */
    private boolean tariffButtonsChanged = false;

    /**
     * получить список програмируемых кнопок из Vм
     */
    public ArrayList<TariffButton> getTariffButtons() {
        return tariffButtons;
    }

    /**
     * получить указатель на програмную кнопку.
     */
    public TariffButton getLastSelectButton() {
        // Returns null when nothing is selected or the stored index is out of range, for example
        // after the list was cleared.
        return (tariffButtons != null && indexLastSelectButton >= 0 && indexLastSelectButton < tariffButtons.size() ? tariffButtons.get(indexLastSelectButton) : null);
    }

    /**
     * Установить текс на нужной кнопке и обновить кнопки на таксиметре
     */
    public void setTextLastSelectButton(String text) {
        // The set-text, enable, visibility and long-press setters act only on a valid selected
        // button and then set the changed flag, which the UI reads through
        // getTariffButtonsChanged.
        if (tariffButtons != null && indexLastSelectButton >= 0 && indexLastSelectButton < tariffButtons.size()) {
            tariffButtons.get(indexLastSelectButton).setText(text);
            setTariffButtonsChanged(true);
        }
    }

    /**
     * Установить доступность на нужной кнопке и обновить кнопки на таксиметре
     */
    public void setEnableLastSelectButton(boolean enabled) {
        if (tariffButtons != null && indexLastSelectButton >= 0 && indexLastSelectButton < tariffButtons.size()) {
            tariffButtons.get(indexLastSelectButton).setEnabled(enabled);
            setTariffButtonsChanged(true);
        }
    }

    /**
     * Установить отображение на нужной кнопке и обновить кнопки на таксиметре
     */
    public void setVisibleLastSelectButton(boolean visible) {
        if (tariffButtons != null && indexLastSelectButton >= 0 && indexLastSelectButton < tariffButtons.size()) {
            tariffButtons.get(indexLastSelectButton).setVisible(visible);
            setTariffButtonsChanged(true);
        }
    }

    /**
     * Установить долгое нажатие на нужной кнопке и обновить кнопки на таксиметре
     */
    public void setLongClickLastSelectButton(boolean longClick) {
        if (tariffButtons != null && indexLastSelectButton >= 0 && indexLastSelectButton < tariffButtons.size()) {
            tariffButtons.get(indexLastSelectButton).setLongClick(longClick);
            setTariffButtonsChanged(true);
        }
    }

    /**
     * получить код последнй нажатой кнопки
     */
    public String getCodeLastClickButton() {
        // Returns "" when no button has been pressed since the index started at -1 or when the
        // index is out of range.
        return (indexLastClickButton >= 0 && indexLastClickButton < tariffButtons.size() ? tariffButtons.get(indexLastClickButton).getCode() : "");
    }

    public boolean getTariffButtonsChanged() {
        return tariffButtonsChanged;
    }

    public void setTariffButtonsChanged(boolean changed) {
        // The UI is expected to reset this after redrawing; the script-side setters only ever set
        // it to true.
        tariffButtonsChanged = changed;
    }
// ================================================================================================================ //
// --------------------------------------------------- Маршрут ---------------------------------------------------- //
// ---------------------------------------------------------------------------------------------------------------- //

    private ArrayList<RoutePoint> coords = new ArrayList<>();

    /**
     * Маршрут всей поездки
     */
    public ArrayList<RoutePoint> getCoords() {
        return coords;
    }

    /**
     * Copies the points into this object's own list; a null or empty list changes nothing, so an
     * existing route is kept.
     */
    private void setCoords(ArrayList<RoutePoint> list) {
        if (list != null && list.size() > 0) {
            clearCoords();
            for (RoutePoint rp : list)
                coords.add(rp);
        }
    }

    private void clearCoords() {
        // Keeps the same list object when one exists, so anyone holding getCoords sees it emptied.
        if (coords == null)
            coords = new ArrayList<>();
        else
            coords.clear();

    }


    private boolean handSumLessRestrict = false;

    /**
     * Задать флаг ограничения ввода суммы меньше назначенной
     */
    public void setHandSumLessRestrict(boolean b) {
        // Stored and saved with the other settings; the rule itself is applied by whoever reads
        // getHandSumLessRestrict.
        handSumLessRestrict = b;
    }

    /**
     * получить флаг ограничения ввода суммы меньше назначенной.
     */
    public boolean getHandSumLessRestrict() {
        return handSumLessRestrict;
    }

    /**
     * Кнопки "Таксиметр"
     */
    private boolean showPausingBtn = false;
    private boolean showStopingBtn = false;

    public boolean getVisibilityStopingBtn() {
        return showStopingBtn;
    }

    public void setVisibilityStopingBtn(boolean pVisible) {
        showStopingBtn = pVisible;
    }

    public boolean getVisibilityPausingBtn() {
        return showPausingBtn;
    }

    public void setVisibilityPausingBtn(boolean pVisible) {
        showPausingBtn = pVisible;
    }

    /**
     * Id of the sound rule played when the meter is initialised. Only values above 0 are used;
     * load stores -1 when the value is missing.
     */
    private int startTaximeterSoundPlayRule = 0;

    private int getStartTaximeterSoundPlayRule() {
        return startTaximeterSoundPlayRule;
    }

    public void setStartTaximeterSoundPlayRule(int v) {
        startTaximeterSoundPlayRule = v;
    }

    /**
     * Id of the rule played by terminate. 0 or below means the final sum is announced instead.
     */
    private int finishTaximeterSoundPlayRule = 0;

    private int getFinishTaximeterSoundPlayRule() {
        return finishTaximeterSoundPlayRule;
    }

    public void setFinishTaximeterSoundPlayRule(int v) {
        finishTaximeterSoundPlayRule = v;
    }

    // ================================================================================================================ //
// ------------------------------------------------ Дополнительно ------------------------------------------------ //
// ---------------------------------------------------------------------------------------------------------------- //

    // доступна ли кнопка "клиент не вышел"
    private boolean buttonClientAbsentEnabled = false;

    /**
     * Turned on by the first waiting tick; cleared by reset, resetAsBorder and clearInfo.
     */
    public boolean isButtonClientAbsentEnabled() {
        return buttonClientAbsentEnabled;
    }

    public void setButtonClientAbsentEnabled(boolean buttonClientAbsentEnabled) {
        this.buttonClientAbsentEnabled = buttonClientAbsentEnabled;
    }

    // Текущий идентификатор группы маршрутов
    private int zonesPathGroupId = 0;

    /**
     * Chooses which set of zone-to-zone prices getZonePathCost reads; it is saved and restored
     * with the order.
     */
    private int getZonesPathGroupId() {
        return zonesPathGroupId;
    }

    public void setZonesPathGroupId(int zonesPathGroupId) {
        this.zonesPathGroupId = zonesPathGroupId;
    }

    private long freeWaitingTimeSec = 0;
    private boolean useFreeWaitingTime = false;

    public void setFreeWaingTime(int timeSec) {
        // Stores an absolute wall-clock deadline in milliseconds, not a duration. For example, 120
        // seconds gives now + 120000.
        freeWaitingTimeSec = timeSec * 1000 + System.currentTimeMillis();

        useFreeWaitingTime = true;
    }

    public boolean isUseFreeWaitingTime() {
        return useFreeWaitingTime;
    }

    public long getFreeWaitingTime() {
        // Despite the name, returns the deadline in epoch milliseconds set by setFreeWaingTime.
        return freeWaitingTimeSec;
    }

    /**
     * For market orders with a market tariff it scans the market's zones linearly for the id;
     * other orders ask ZonesStorage. An unknown id gives null.
     */
    public TMDriverClasses.Zone getZoneById(int zoneId) {
        TMDriverClasses.Zone zone = null;
        if (getOrderData().creatorTaxiMarketId > 0 && orderData.marketTariffId > 0) {
            ArrayList<TMDriverClasses.Zone> zones = MarketsStorage.getZonesByMarketId(getOrderData().creatorTaxiMarketId);
            if (zones != null)
                for (TMDriverClasses.Zone z : zones)
                    if (z.id == zoneId) {
                        zone = z;
                        break;
                    }
        } else
            zone = getZonesStorage().getZoneById(zoneId);
        return zone;
    }

    /**
     * Market orders look the price up in the market's path group; others use ZonesStorage with the
     * same group id. A missing path costs 0.
     */
    public float getZonePathCost(int fromZone, int toZone) {
        float cost = 0;

        if (getOrderData().creatorTaxiMarketId > 0 && getOrderData().marketTariffId > 0) {
            ArrayList<TMDriverClasses.ZonePath> zonePaths = MarketsStorage.getZonesPathsById(getOrderData().creatorTaxiMarketId, getZonesPathGroupId());

            if (zonePaths != null)
                for (TMDriverClasses.ZonePath zp : zonePaths)
                    if (zp.fromZone == fromZone && zp.toZone == toZone) {
                        cost = zp.cost;
                        break;
                    }

        } else
            cost = getZonesStorage().getZonePathCost(fromZone, toZone, getZonesPathGroupId());

        return cost;
    }

    private String creatorTaxiPhone = "";

    public void setCreatorTaxiPhone(String phone) {
        creatorTaxiPhone = phone;
    }

    public String getCreatorTaxiPhone() {
        return creatorTaxiPhone;
    }

    public boolean isCanCallCreatorTaxiPhone() {
        // Calling is allowed only with a non-empty phone, and only for an accepted order whose
        // current item is an OEC order, or for a market order whose creator market type is 3.
        return (!Utils.isEmpty(creatorTaxiPhone) && ((orderState == OrderState.Accepted && Orders.getCurrentOrder() != null && Orders.getCurrentOrder().isOECOrder()) ||
                (!Utils.isEmpty(creatorTaxiPhone) && getOrderData().creatorTaxiMarketId > 0 && getOrderData().creatorTaxiMarketType == 3)));
    }

    public boolean isTPOrderAndUseBonusOrBankCard() {
        // Returns the flag copied from the order by reset and restored by load.
        return getOrderData().tpOrderAndUseBonusOrBankCard;
    }

    public boolean isFullyPaidBankCard() {
        // Exact float equality: sum 500 with 500 on card gives true, while any rounding difference
        // gives false.
        return getSum() == getBankCardSum();
    }

//----------------------------------- Координаты, расстояние, скорость -----------------------------------//

    public void updateLocation(Location oldLocation, Location newLocation) {
        // Speed arrives in m/s and is multiplied by 3.6 to give km/h before Core converts it to
        // the display unit. Distance is added only while the meter is Started and a previous fix
        // exists. lastLocationTime is updated after the distance, so calcDistance measures the
        // interval since the previous fix.
        if (newLocation != null) {
            lon = newLocation.getLongitude();
            lat = newLocation.getLatitude();
            speed = Core.getSpeedKmHOrMileH(newLocation.getSpeed() * 3.6);

            if (oldLocation != null && state == TaximeterState.Started) {
                double d = calcDistance(oldLocation, newLocation);
                if (d > 0)
                    accumIncDistance += d;
            }

            // получаем и город, и зону для текущей позиции
            checkInCityAndZone();
            lastLocationTime = Core.getServerCurrentTimeMillis();
        } else {
            // A null location means "no fix": coordinates and speed drop to 0, the next fix forces
            // a city and zone check, and the auto start below sees speed 0 and clears its timers.
            lon = 0;
            lat = 0;
            lastCheckInCityTime = 0;
            speed = 0;
        }

        checkAutoStartTaximeter();
    }

    /**
     * At 5 km/h or more it measures the geodesic segment between the fixes, in metres, and
     * converts it to km, unless no time passed or the implied speed is MAX_SPEED or more. Below 5
     * km/h it multiplies the average reported speed by the elapsed time instead.
     */
    private double calcDistance(Location oldLocation, Location newLocation) {
        double result = 0;
        long timeMsec = Core.getServerCurrentTimeMillis() - lastLocationTime;

        if ((newLocation.getSpeed() * 3.6) >= 5.0) {
            double dist = Utils.accurateCalcSegmentLength(newLocation.getLongitude(), newLocation.getLatitude(), oldLocation.getLongitude(), oldLocation.getLatitude());
            double pSpeed = dist / timeMsec * 3.6 * 1000;

            if (timeMsec > 0 && pSpeed < MAX_SPEED)
                result = dist / 1000.0;   // метры в километры
        } else {
            // Average speed in m/s times milliseconds divided by 1,000,000 gives km. For example,
            // 1 m/s over 2000 ms gives 0.002 km. This keeps GPS jitter at standstill out of the
            // trip.
            double speed = (newLocation.getSpeed() + oldLocation.getSpeed()) / 2;
            if (speed > 0 && timeMsec > 0)
                result = speed * timeMsec / 1000000;
        }

        // Converts km to the configured distance unit, as tripDistance expects.
        return Core.getDistKmOrMile(result);
    }

    /**
     * Следим за скоростью и при ее превышении в течение заданного времени запускаем таксиметр.
     */
    private void checkAutoStartTaximeter() {
        // The first fix above the speed threshold records a timestamp. The meter starts on the
        // first fix after that time exceeds the configured delay. For example, with 3 s
        // configured, fixes at 0 s and 3.5 s start it at the second fix.
        if (isNeedAutoStartAfterInside()) {

            if (overSpeedTimeAfterInside == 0)
                overSpeedTimeAfterInside = System.currentTimeMillis();

            if (System.currentTimeMillis() - overSpeedTimeAfterInside > autoStartTaximeterAfterInsideTimeMSec) {
                startTaximeterByAutoStart();
            }
        } else if (isNeedAutoStartAfterAtPlace()) {

            // At the pickup place the order is first moved inside through Core.insideOrder, and
            // then the meter starts.
            if (overSpeedTimeAfterAtPlace == 0)
                overSpeedTimeAfterAtPlace = System.currentTimeMillis();

            if (System.currentTimeMillis() - overSpeedTimeAfterAtPlace > autoStartTaximeterAfterAtPlaceTimeMSec) {
                Core.insideOrder();

                startTaximeterByAutoStart();
            }
        } else {
            // Any fix that meets neither condition clears both timestamps, so the time above the
            // threshold must be continuous.
            clearOverSpeedTimers();
        }
    }

    private boolean isNeedAutoStartAfterInside() {
        // Auto start applies only to a border or in-car order whose meter is Stoped or Inited,
        // never while it is Waiting or already Started.
        return (autoStartTaximeter && (getOrderState().isBorder() || getOrderState().isInside()) && (state.isStoped() || state.isInited()) && speed > autoStartTaximeterSpeed);
    }

    private boolean isNeedAutoStartAfterAtPlace() {
        // The at-place auto start needs only its own switch, the AtPlace order state and a speed
        // above its own threshold.
        return (autoStartTaximeterAfterAtPlace && getOrderState().isAtPlace() && speed > autoStartTaximeterAfterAtPlaceSpeed);
    }

    private void startTaximeterByAutoStart() {
        // Message 1 tells the UI the start was automatic, unlike the message 0 sent on every tick.
        start();
        if (updateTaximeterHandler != null)
            updateTaximeterHandler.sendEmptyMessage(1);
        clearOverSpeedTimers();
    }

    private void clearOverSpeedTimers() {
        overSpeedTimeAfterInside = 0;
        overSpeedTimeAfterAtPlace = 0;
    }

    public float getDistDelta() {
        // Returns the distance gathered since the last tick; the tick zeroes it right after the
        // step script runs.
        return (float) accumIncDistance;
    }

//==================================================================================================================//
//--------------------------------- Открытие и завершение заказа(приграничного и безнала) -------------------------//
//==================================================================================================================//
    /**
     * Текущий статус работы и выполнения заказа
     */
    private OrderState orderState = OrderState.None;

    /**
     * Используется ли таксиметр
     */
    public boolean getUseTaximeter() {
        return useTaximeter;
    }

    public void setUseTaximeter(boolean b) {
        useTaximeter = b;
    }

    /**
     * Используется ли таксиметр для расчета стоимости
     */
    private boolean useTaximeter = true;

    /**
     * Режим редактирования стоимости
     */
    private Enums.AmountModify amountModify = Enums.AmountModify.Never;

    public Enums.AmountModify getAmountModify() {
        return amountModify;
    }

    public boolean canNotAmountModifyOrUseTaximeter(float amount) {
        // True when the amount may not be changed or the meter is off. For example, IfZero with
        // amount 0 and the meter on gives false.
        return (getAmountModify().isIfZero() && amount != 0) || getAmountModify().isNever() || !getUseTaximeter();
    }

    public void setAmountModify(Enums.AmountModify amountModify) {
        this.amountModify = amountModify;
    }

    /**
     * Текущий статус работы и выполнения заказа
     */
    public OrderState getOrderState() {
        // Guards against null, e.g. after load assigns orderState from a value that failed to
        // parse.
        if (orderState == null) {
            orderState = OrderState.None;
        }
        return orderState;
    }

    public boolean isExistOrder() {
        // An order counts as existing until terminateOrder sets Finish, even though off() has not
        // yet run.
        return (getOrderState() != OrderState.None) && (getState() != TaximeterState.Finish);
    }

    public int getOrderId() {
        return getOrderData().id;
    }

    public boolean isNeedShowStandOutTaximeter() {
        // The floating window is shown only for an order in the car, at the place or at the border
        // while the meter is Started or Stoped.
        return (getOrderState().isInside() || getOrderState().isAtPlace() || getOrderState().isBorder()) &&
                ( getState().isStarted() || getState().isStoped() );
    }

    /**
     * установить состояние выполнения заказа.
     */
    public void setOrderState(OrderState orderState) {

        Logger.debug("setOrderState " + orderState);

        // Order timers start only on a real change, so setting the same state again does not
        // restart them.
        if (this.orderState != orderState)
            Orders.startTimerByOrderState(orderState);

        this.orderState = orderState;

        if (this.orderState == OrderState.NewOrder && Core.isApplicationBroughtToBackground()) {
            StandOutWrapper.showNewOrder(false);
        } else {
            StandOutWrapper.closeNewOrder();
        }

        // Every state except Border and Inside deletes the saved file. AtPlace, Accepted and
        // Confirmed then write it again below, so only None and the other remaining states leave
        // no file behind.
        if (this.orderState != OrderState.Border && this.orderState != OrderState.Inside) {
            deleteSave();
        }

        if (this.orderState == OrderState.Border || this.orderState == OrderState.Inside ||
                this.orderState == OrderState.AtPlace ||
                this.orderState == OrderState.Accepted || this.orderState == OrderState.Confirmed) {
            save();
        }

        // With driver release enabled, going Inside sends the default release for the current
        // order; every other state resets it to an empty release.
        if (ServerSettings.isUseDriverRelease()) {
            if (this.orderState == OrderState.Inside) {
                Core.setDefaultAndSendDriverRelease(Orders.getCurrentOrder());
            } else {
                Core.setDriverRelease(new TMDriverClasses.DriverRelease());
            }
        }
    }

    /**
     * Информация о тарифе.
     */
    private Tariff tariff = null;

    /**
     * Информация о тарифе
     */
    public Tariff getTariff() {
        // May hold a Tariff with empty name and no code after load; loadTariff replaces it only
        // when a script is given.
        return tariff;
    }

//==================================================================================================================//
//--------------------------------------------- Индикация данных о водителе ---------------------------------------//
//==================================================================================================================//

    /**
     * Информация о водителе.
     */
    private DriverInfo drvInfo = new DriverInfo();

    public DriverInfo getDrvInfo() {
        // Never returns null: a missing record is created on first use.
        if (drvInfo == null) drvInfo = new DriverInfo();
        return drvInfo;
    }

    public void setDrvInfo(DriverInfo value) {
        // Copies only the car and group fields, keeping the stored name and crew code; a null
        // argument throws.
        drvInfo.drvCarMark = value.drvCarMark;
        drvInfo.drvCarModel = value.drvCarModel;
        drvInfo.drvCarColor = value.drvCarColor;
        drvInfo.drvCarGosnumber = value.drvCarGosnumber;
        drvInfo.drvGroupId = value.drvGroupId;
        drvInfo.drvGroupName = value.drvGroupName;
    }

    private int satellitesCount = 0;

    public int getSatellitesCount() {
        return satellitesCount;
    }

    public void setSatellitesCount(int satellitesCount) {
        // Stored here only for display; nothing in this class reads it.
        this.satellitesCount = satellitesCount;
    }

    public void setLastSelectButton(String code) {
        // Case-insensitive match on the code. An unknown code falls back to index 0, which
        // getLastSelectButton treats as none when the list is empty.
        indexLastSelectButton = 0;
        for (int i = 0; i < tariffButtons.size(); i++) {
            if (tariffButtons.get(i).getCode().equalsIgnoreCase(code)) {
                indexLastSelectButton = i;
                break;
            }
        }
    }
}
