package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import ru.zenrenix.dispatch.DispatchServer;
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
    private static final String SCRIPT = "tariff|1|Город\n"
            + "function InitCalc() { writeS(\"SumStr\", \"100.00\"); }\n"
            + "function StepCalc() { writeS(\"Caption\", \"Шаг \" + readI(\"TripTime\")); noSuchFunction(); }\n.\n";

    @Test
    public void meterRunsOnWhenTheScriptFails() throws Exception {
        String sample = new String(Files.readAllBytes(Paths.get("stubs/ru/zenrenix/dispatch/sample-data.txt")), StandardCharsets.UTF_8);
        File data = File.createTempFile("dispatch", ".txt");
        data.deleteOnExit();
        Files.write(data.toPath(), sample.replaceFirst("(?s)tariff\\|1\\|.*?\n\\.\n", SCRIPT).getBytes(StandardCharsets.UTF_8));
        AppHost host = new AppHost(null);
        host.dispatch = new DispatchServer(0, data.getPath());
        host.launch("127.0.0.1", host.dispatch.start(), "1001", "1234");
        host.waitFor("logged in", 20000, () -> AppHost.describe(host.top()).contains("Нет смены"));
        Steps.tap(host, BorderTripTest.startCityTrip(host).findViewById(R.id.startAndPauseBtn));
        host.waitFor("steps counted", 20000, () -> AppHost.describe(host.top()).contains("[Шаг 3] [100.00] [00:03]"));
        Steps.longPress(host, host.top().findViewById(R.id.calcBtn));
        String bill = AppHost.describe(host.waitForScreen(BillAct.class, 20000));
        assertTrue(bill, bill.contains("[Сумма: ] [100.00]"));
    }
}
