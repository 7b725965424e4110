/*
 * Sets printer type 4 and turns Bluetooth on, then runs an order to its bill with no paired
 * printer and checks the search path. Next it pairs a device whose address maps, through
 * AppHost.bluetooth, to a DeviceEnd read by PrinterStandIn, and checks the receipt lines and sale
 * sums that PrinterStandIn records. A second order checks that printing still works after the
 * first one is terminated. Clearing AppHost.bluetooth then checks the failure toast. bill is the
 * shared path from offer to bill.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;
import java.util.Collections;

import ru.zenrenix.stubs.PrinterStandIn;
import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.BillAct;
import ru.zenrenix.www.ui.OrderViewAct;
import ru.zenrenix.www.ui.ParkListAct;
import ru.zenrenix.www.ui.TaximeterAct;

/**
 * Job 23: the bill of a finished order printed as a fiscal receipt on an FMP-350 (printer type 4).
 * Unpaired, the bill offers the printer search (which opens the Bluetooth settings); paired, "print"
 * sends the lines of the tariff's PrintCheck and the sale of the total, for each order on a new connection;
 * a printer switched off is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class FiscalReceiptTest {
    @Test
    public void billPrintsAsFiscalReceipt() throws Exception {
        AppHost host = Steps.start();
        // The printer type is stored after login but before the bill opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("printerNameForType", "4").commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Activity bill = bill(host, 5001);
        // With no bonded device, print is disabled and the search button is shown instead.
        assertFalse(bill.findViewById(R.id.print_current_order).isEnabled());
        assertEquals(View.VISIBLE, bill.findViewById(R.id.search_printer).getVisibility());
        Steps.tap(host, bill.findViewById(R.id.search_printer));
        assertEquals("Принтер не сопряжён с устройством", Steps.toast().trim());
        // The search opens the system Bluetooth settings, which is the latest outside intent.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, host.outside.get(host.outside.size() - 1).getAction());

        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("FMP-350 Такси");
        // AppHost.bluetooth maps a device address to the DeviceEnd the app's connection uses.
        // PrinterStandIn reads what the app writes on fromApp, answers on toApp and decodes text
        // as windows-1251.
        AppHost.DeviceEnd end = new AppHost.DeviceEnd();
        AppHost.bluetooth.put(device.getAddress(), end);
        PrinterStandIn printer = new PrinterStandIn(end.fromApp, end.toApp, "windows-1251");
        printer.start();
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Pausing and resuming the bill makes it check the bonded devices again, which hides the
        // search button.
        new Instrumentation().callActivityOnPause(bill); // back from the Bluetooth settings
        new Instrumentation().callActivityOnResume(bill);
        assertEquals(View.GONE, bill.findViewById(R.id.search_printer).getVisibility());
        Steps.tap(host, bill.findViewById(R.id.print_current_order));
        host.waitFor("receipt closed", 20000, () -> !printer.sums.isEmpty());
        // A single sale of 100 was made, the order's total.
        assertEquals(Collections.singletonList(100.0), printer.sums);
        // The lines come from the tariff's PrintCheck, including the header line and the total
        // line.
        assertTrue(printer.lines.toString(), printer.lines.contains("Такси Звезда, А001АА") && printer.lines.contains("\tБ100.00"));

        Steps.tap(host, bill.findViewById(R.id.goodTermBtn)); // the next order's receipt, on a new connection
        assertNotNull(host.dispatch.await("terminate 5001 done", 20000));
        host.waitForScreen(ParkListAct.class, 20000);
        // bill now holds the second order's bill, which the failure tap below also uses.
        bill = bill(host, 5002);
        Steps.tap(host, bill.findViewById(R.id.print_current_order));
        host.waitFor("second receipt closed", 20000, () -> printer.sums.size() == 2);
        assertEquals(Arrays.asList(100.0, 100.0), printer.sums);

        // With the map empty, no device answers at the address, so the print fails.
        AppHost.bluetooth.clear(); // the printer switched off
        Steps.tap(host, bill.findViewById(R.id.print_current_order));
        host.waitFor("failure shown", 20000, () -> Steps.toast().trim().equals("Не удалось напечатать чек"));
    }

    /** The dispatcher offers the order and takes it through to the client inside; "calculate" opens its bill. */
    private static Activity bill(AppHost host, int order) {
        host.dispatch.command("offer 1001 " + order);
        host.waitForScreen(OrderViewAct.class, 20000);
        // The half-second run between commands lets the app handle each order state before the
        // next one arrives.
        for (String command : new String[]{"accept 1001", "atplace 1001", "inside 1001"}) {
            host.dispatch.command(command);
            host.run(500);
        }
        host.waitForScreen(TaximeterAct.class, 20000);
        // Calculate is triggered by a long press, and it opens the bill that the caller prints
        // from.
        Steps.longPress(host, host.top().findViewById(R.id.calcBtn));
        return host.waitForScreen(BillAct.class, 20000);
    }
}
