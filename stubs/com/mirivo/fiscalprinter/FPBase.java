// Stand-in for the fiscal printer library's base driver (com.mirivo.fiscalprinter.FPBase), which is not served.
// Frame: 01 LEN(2, data bytes) SEQ CMD DATA 05 BCC 03; answer: 01 LEN SEQ CMD DATA 04 STATUS(6) 05 BCC 03.
// BCC is the low byte of the sum of the bytes from LEN to 05.
package com.mirivo.fiscalprinter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

public abstract class FPBase {
    /** Status bytes of the last answer. */
    protected byte[] mSB = new byte[6];
    private final InputStream in;
    private final OutputStream out;
    private final Charset charset;
    private int seq = 0x20;
    private boolean chkInputParams;
    private boolean autoCutInputParams;
    private int languageIndex;

    /** encoding is a Windows code page, 1251 or 1252. */
    public FPBase(InputStream in, OutputStream out, int encoding) throws IllegalArgumentException {
        this.in = in;
        this.out = out;
        charset = Charset.forName("windows-" + encoding);
    }

    /** Raises FiscalPrinterException for the error bits of mSB. */
    protected abstract void CHECK_STATUS() throws FiscalPrinterException;

    /** Sends a command, reads its answer into mSB and the returned data, then checks the status. */
    protected synchronized String customCommand(int cmd, String data) throws IOException {
        byte[] d = data.getBytes(charset);
        seq = seq >= 0x7F ? 0x20 : seq + 1;
        byte[] f = new byte[d.length + 8];
        f[0] = 1;
        f[1] = (byte) (d.length >> 8);
        f[2] = (byte) d.length;
        f[3] = (byte) seq;
        f[4] = (byte) cmd;
        System.arraycopy(d, 0, f, 5, d.length);
        f[d.length + 5] = 5;
        f[d.length + 6] = checksum(f, 1, d.length + 6);
        f[d.length + 7] = 3;
        out.write(f);
        out.flush();

        DataInputStream din = new DataInputStream(in);
        int b;
        while ((b = din.read()) != 1) {
            if (b < 0) throw new IOException("Printer closed the connection");
        }
        byte[] r = new byte[2];
        din.readFully(r);
        int len = ((r[0] & 0xFF) << 8) | (r[1] & 0xFF);
        byte[] a = new byte[len + 14];
        a[0] = r[0];
        a[1] = r[1];
        din.readFully(a, 2, len + 12);
        if ((a[2] & 0xFF) != seq || (a[3] & 0xFF) != cmd || a[len + 4] != 4 || a[len + 11] != 5
                || a[len + 12] != checksum(a, 0, len + 12) || a[len + 13] != 3)
            throw new IOException("Bad answer from printer");
        System.arraycopy(a, len + 5, mSB, 0, 6);
        CHECK_STATUS();
        return new String(a, 4, len, charset);
    }

    private static byte checksum(byte[] b, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) sum += b[i] & 0xFF;
        return (byte) sum;
    }

    /** Splits on any of the delimiters, keeping empty fields. */
    protected String[] split(String s, String[] delimiters) {
        StringBuilder re = new StringBuilder();
        for (String d : delimiters) re.append(re.length() > 0 ? "|" : "").append(Pattern.quote(d));
        return s.split(re.toString(), -1);
    }

    protected int toInt(String s) {
        return Integer.parseInt(s.trim());
    }

    protected double toDouble(String s) {
        return Double.parseDouble(s.trim());
    }

    /** A bit (0-7) of a status byte (0-5) of the last answer. */
    public boolean getStatusBitBol(int byteNumber, int bitNumber) {
        return (mSB[byteNumber] & (1 << bitNumber)) != 0;
    }

    public boolean getChkInputParams() {
        return chkInputParams;
    }

    public void setChkInputParams(boolean value) {
        chkInputParams = value;
    }

    public boolean getAutoCutInputParams() {
        return autoCutInputParams;
    }

    public void setAutoCutInputParams(boolean value) {
        autoCutInputParams = value;
    }

    public void setLanguageIndex(int index) {
        languageIndex = index;
    }

    public void close() {
        try {
            in.close();
        } catch (IOException e) {
            // already closed
        }
        try {
            out.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
