/*
 * Finds the printer among the bonded Bluetooth devices by matching, without regard to case, the
 * model name from Preferences. isEnablePrint and isVisibilitySearchPrinter let the UI show either
 * print or search. searchPrinter leads the user step by step: turn Bluetooth on, then pair the
 * printer. printBill looks up the device on the calling thread, then connects an RFCOMM socket and
 * writes on a new thread, through MyFMP350 or as raw lines in the check's charset. The single
 * instance keeps the Context passed last to getInstance and uses it to start activities.
 */
package ru.zenrenix.www;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

import ru.zenrenix.www.misc.Check;
import ru.zenrenix.www.misc.MyFMP350;
import ru.zenrenix.www.utils.Logger;

/**
 * Prints the tariff script's check on the paired Bluetooth printer whose name holds the model chosen
 * in the settings (Preferences.getPrinterName). FMP-350 gets a fiscal receipt, the others plain text.
 */
public class PrinterManager {

    /**
     * Service UUID passed to createRfcommSocketToServiceRecord; the printer must offer it for
     * connect to succeed.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static PrinterManager instance;
    /**
     * Replaced on every getInstance call, so searchPrinter starts activities with the most recent
     * context.
     */
    private Context context;

    private PrinterManager() {
    }

    public static synchronized PrinterManager getInstance(Context context) {
        if (instance == null) {
            instance = new PrinterManager();
        }
        instance.context = context;
        return instance;
    }

    public boolean isEnablePrint() {
        // True only when Bluetooth is on and a bonded device's name contains the model.
        return findPrinter() != null;
    }

    public boolean isVisibilitySearchPrinter() {
        return !isEnablePrint();
    }

    /**
     * Turns Bluetooth on, or opens the Bluetooth settings to pair the printer when it is not paired yet.
     * The bill screen rechecks the printer when it comes back.
     */
    public void searchPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (adapter == null) {
                Core.showToast(R.string.error_not_bluetooth);
            } else if (!adapter.isEnabled()) {
                context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            } else if (findPrinter() == null) {
                Core.showToast(R.string.none_paired);
                context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            } else {
                // Bluetooth is on and a printer is paired, so only its name is shown.
                Core.showToast(findPrinter().getName());
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Prints on a worker thread; a failure is shown as a toast.
     */
    public void printBill(final Check check) {
        // The printer is looked up before the thread starts, so a missing printer is reported at
        // once.
        final BluetoothDevice device = findPrinter();
        if (device == null) {
            // Bluetooth being off also lands here as none_paired, because findPrinter returns null
            // when the adapter is disabled.
            Core.showToast(BluetoothAdapter.getDefaultAdapter() == null ? R.string.error_not_bluetooth : R.string.none_paired);
            return;
        }
        // The preference is read once, before the thread starts, so one print uses one mode
        // throughout.
        final boolean fiscal = Preferences.isUseFMP350();
        new Thread(new Runnable() {
            public void run() {
                BluetoothSocket socket = null;
                try {
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // connect blocks until the link is up, which is why this runs off the calling
                    // thread.
                    socket.connect();
                    if (fiscal) {
                        printFiscal(socket, check);
                    } else {
                        OutputStream out = socket.getOutputStream();
                        for (String line : check.getData()) {
                            // Each line is encoded in the check's charset; an unknown charset name
                            // throws, and the catch turns that into the failure toast.
                            out.write((line + "\n").getBytes(check.getCharsetName()));
                        }
                        out.write("\n\n\n".getBytes());
                        out.flush();
                    }
                    Logger.info("printBill done");
                } catch (Exception e) {
                    Logger.error(e);
                    Core.showToast(R.string.error_printing_failed);
                } finally {
                    try {
                        if (socket != null) socket.close();
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }
        }).start();
    }

    /**
     * The steps run in order: open the receipt, print each line, add the total line with VAT, pay
     * in cash, close. The sum is formatted with Locale.US, so 12.5 becomes "12.50" with a dot on
     * any device.
     */
    private static void printFiscal(BluetoothSocket socket, Check check) throws Exception {
        MyFMP350 fmp = new MyFMP350(socket.getInputStream(), socket.getOutputStream(),
                MyFMP350.getEncoding(check.getCharsetName()));
        fmp.openFiscalReceipt("1", "0000", "1");
        for (String line : check.getData()) {
            fmp.printFiscalReceipt(line);
        }
        fmp.printFiscalReceipt("", check.getVAT(), String.format(Locale.US, "%.2f", check.getTotalSum()));
        fmp.totalInCash();
        fmp.closeFiscalReceipt();
    }

    /**
     * The paired device whose name contains the chosen printer model, or null.
     */
    private static BluetoothDevice findPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        // Both sides are upper-cased with Locale.US, so the match does not depend on the device
        // language. The first matching device in the bonded set wins.
        String model = Preferences.getPrinterName().toUpperCase(Locale.US);
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            // Bonded devices can report a null name; those are skipped.
            String name = device.getName();
            if (name != null && name.toUpperCase(Locale.US).contains(model)) {
                return device;
            }
        }
        return null;
    }
}
