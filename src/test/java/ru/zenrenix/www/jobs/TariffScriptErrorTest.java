/*
 * Replaces tariff 1 with a script whose InitCalc sets the sum and whose StepCalc writes its
 * caption and then calls an undefined function. It starts a city trip and checks that the meter
 * goes on and the bill still opens.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.BillAct;

/**
 * Job 8, the script's error paths: a tariff whose StepCalc throws after its first write and that has
 * no TermCalc. The meter keeps running (the caption follows the trip time), and "calculate" still
 * opens the bill with the sum InitCalc set.
 */
@RunWith(RobolectricTestRunner.class)
public class TariffScriptErrorTest {
    /**
     * Begins with tariff|1| and ends with the lone dot line, the same shape as the record
     * startWithTariff replaces.
     */
    private static final String SCRIPT = "tariff|1|Город\n"
            + "function InitCalc() { writeS(\"SumStr\", \"100.00\"); }\n"
            + "function StepCalc() { writeS(\"Caption\", \"Шаг \" + readI(\"TripTime\")); noSuchFunction(); }\n.\n";

    @Test
    public void meterRunsOnWhenTheScriptFails() throws Exception {
        AppHost host = Steps.startWithTariff(SCRIPT);
        Steps.tap(host, BorderTripTest.startCityTrip(host).findViewById(R.id.startAndPauseBtn));
        // "Шаг 3" with a trip time of 00:03 shows StepCalc's caption still follows the trip
        // despite the failing call. The sum stays at InitCalc's 100.00.
        host.waitFor("steps counted", 20000, () -> AppHost.describe(host.top()).contains("[Шаг 3] [100.00] [00:03]"));
        // The calculate button acts on a long press, not a tap.
        Steps.longPress(host, host.top().findViewById(R.id.calcBtn));
        String bill = AppHost.describe(host.waitForScreen(BillAct.class, 20000));
        assertTrue(bill, bill.contains("[Сумма: ] [100.00]"));
    }
}
