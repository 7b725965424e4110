/*
 * Fills a meter with an order, a temp string and a card payment, sets it to Started and saves it.
 * A second TaximeterData built the same way then loads the saved state. Text containing quotes, <,
 * > and & tests the escaping of the stored form. The card payment is checked both through
 * getBankCardSum and through the private getPaymentInfo list.
 */
package ru.zenrenix.www.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

import ru.zenrenix.www.misc.PaymentInfo;
import ru.zenrenix.www.misc.TaximeterState;

/** A running meter survives a restart of the app: TMService.init makes a new TaximeterData and loads it. */
@RunWith(RobolectricTestRunner.class)
public class TaximeterDataTest {

    /**
     * Each call builds the meter with fresh helpers, as a restart would, so the saved data is the
     * only link between the two meters.
     */
    private static TaximeterData newMeter(Application app) {
        return new TaximeterData(app, new ScriptManager(), new ZonesStorage(app), new CityRanges(app));
    }

    @Test
    public void runningMeterSurvivesARestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TaximeterData meter = newMeter(app);
        meter.getOrderData().id = 5001;
        meter.getOrderData().customer = "ООО \"Рога & Копыта\" <VIP>";
        meter.getOrderData().canUseBonus = true;
        meter.setTempString("note", "a < b & c");
        PaymentInfo card = new PaymentInfo();
        card.payment = "pay7";
        card.amount = 150.5f;
        meter.addPaymentInfo(card);
        meter.getOrderData().cashlessSum = 120.25f;
        meter.setState(TaximeterState.Started);
        meter.save();

        TaximeterData restarted = newMeter(app);
        restarted.load();

        assertEquals(TaximeterState.Started, restarted.getState());
        assertEquals(5001, restarted.getOrderData().getId());
        assertEquals("ООО \"Рога & Копыта\" <VIP>", restarted.getOrderData().customer);
        assertTrue(restarted.getOrderData().canUseBonus);
        assertEquals(120.25f, restarted.getOrderData().cashlessSum, 0);
        assertEquals("a < b & c", restarted.getTempString("note"));
        // getBankCardSum must give the added payment's 150.5, not the order's cashlessSum of
        // 120.25.
        assertEquals(150.5f, restarted.getBankCardSum(), 0);
        // the card payment goes to the server with the finished order (getOrderBox)
        Method payments = TaximeterData.class.getDeclaredMethod("getPaymentInfo");
        // getPaymentInfo is private, so it is reached by reflection, and setAccessible(true) is
        // needed before invoke.
        payments.setAccessible(true);
        assertEquals(150.5f, ((List<PaymentInfo>) payments.invoke(restarted)).get(0).amount, 0);
    }
}
