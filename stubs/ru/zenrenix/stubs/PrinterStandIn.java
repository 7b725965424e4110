// Stand-in for the Bluetooth receipt printer (a device): as an FMP-350 it answers the frames of FPBase
// (stubs/com/mirivo/fiscalprinter) read from the app's stream; bytes outside frames are plain printed text.
package ru.zenrenix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads the app's byte stream on a daemon thread; each frame that starts with byte 1 goes through
 * frame, execute and reply, and every other byte is kept as plain text. Other threads can read the
 * commands, lines and sums lists while it runs.
 */
public class PrinterStandIn extends Thread {
    /** Every command received, as "cmd:data". */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    /** Fiscal text lines (54) and sale lines (49) of all receipts. */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
    /** The total of each closed fiscal receipt. */
    public final List<Double> sums = Collections.synchronizedList(new ArrayList<Double>());
    private final ByteArrayOutputStream plain = new ByteArrayOutputStream();
    private final DataInputStream in;
    private final OutputStream out;
    private final Charset charset;
    private boolean receiptOpen;
    private double total;
    private int receiptCount;

    /** fromApp is what the app writes, toApp what it reads; charset is the receipt's encoding. */
    public PrinterStandIn(InputStream fromApp, OutputStream toApp, String charset) {
        in = new DataInputStream(fromApp);
        out = toApp;
        this.charset = Charset.forName(charset);
        setDaemon(true);
    }

    /** Text printed by a plain receipt printer (bytes outside frames). */
    public synchronized String getText() {
        return new String(plain.toByteArray(), charset);
    }

    @Override
    public void run() {
        try {
            int b;
            while ((b = in.read()) >= 0) {
                if (b == 1) {
                    frame();
                } else {
                    synchronized (this) {
                        plain.write(b);
                    }
                }
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    private void frame() throws IOException {
        int len = in.readUnsignedShort();
        byte[] f = new byte[len + 3];
        in.readFully(f);
        int bcc = in.read();
        in.read(); // 03
        int sum = (len >> 8) + (len & 0xFF);
        for (int i = 0; i < len + 3; i++) sum += f[i] & 0xFF;
        int seq = f[0] & 0xFF, cmd = f[1] & 0xFF;
        byte[] status = new byte[6];
        String answer = "";
        if (f[len + 2] != 5 || (sum & 0xFF) != bcc) {
            status[0] = 1; // syntax error
        } else {
            String data = new String(f, 2, len, charset);
            commands.add(cmd + ":" + data);
            answer = execute(cmd, data, status);
        }
        reply(seq, cmd, answer, status);
    }

    private String execute(int cmd, String data, byte[] status) {
        switch (cmd) {
            case 90: // diagnostic info
                // The diagnostic answer always comes from these fixed strings, whereas a real
                // printer reports its own model, firmware and serial number.
                return data.equals("#") ? "2,30,FMP-350KL,0,1,100,0,ST000001"
                        : "FP-350CRX,1.00 01Jan15 1200,ABCD,00000000,ST000001";
            case 0x3E: // date and time
                return new SimpleDateFormat("dd-MM-yy HH:mm:ss", Locale.US).format(new Date());
            case 48: // open fiscal receipt
                if (receiptOpen) break;
                receiptOpen = true;
                total = 0;
                return (receiptCount + 1) + "," + (receiptCount + 1);
            case 54: // fiscal text
                if (!receiptOpen) break;
                lines.add(data.replace("\t", ""));
                return "";
            case 49: { // sale: text TAB tax-code price [*quantity]
                if (!receiptOpen) break;
                int tab = data.indexOf('\t');
                try {
                    if (tab < 0 || Character.isDigit(data.charAt(tab + 1))) throw new NumberFormatException("no tax code");
                    String[] pq = data.substring(tab + 2).split("\\*");
                    total += Double.parseDouble(pq[0]) * (pq.length > 1 ? Double.parseDouble(pq[1]) : 1);
                } catch (RuntimeException e) {
                    status[0] = 1; // syntax error
                    return "";
                }
                lines.add(data);
                return "";
            }
            case 53: // total, paid in cash
                if (!receiptOpen) break;
                return "R0.00";
            case 56: // close fiscal receipt
                if (!receiptOpen) break;
                receiptOpen = false;
                receiptCount++;
                sums.add(Math.round(total * 100) / 100.0);
                return receiptCount + "," + receiptCount;
            default:
                status[0] = 2; // invalid command
                return "";
        }
        status[1] = 2; // not allowed in the current fiscal mode
        status[0] = 0x20;
        return "";
    }

    private void reply(int seq, int cmd, String answer, byte[] status) throws IOException {
        byte[] d = answer.getBytes(charset);
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        a.write(d.length >> 8);
        a.write(d.length);
        a.write(seq);
        a.write(cmd);
        a.write(d);
        a.write(4);
        a.write(status);
        a.write(5);
        byte[] body = a.toByteArray();
        int sum = 0;
        for (byte x : body) sum += x & 0xFF;
        out.write(1);
        out.write(body);
        out.write(sum);
        out.write(3);
        out.flush();
    }
}
