/*
 * Connects MyFMP350 to a PrinterStandIn through two pipes, opens a fiscal receipt, and prints the
 * first 44, 45 and 46 characters of one line. The printer must record the same 44-character text
 * three times, ending at the first "!".
 */
package ru.zenrenix.www.misc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;

import ru.zenrenix.stubs.PrinterStandIn;

/** The fiscal text of a receipt line: at most 44 characters reach the printer, longer lines are cut. */
public class MyFMP350Test {
    @Test
    public void fiscalTextIsCutTo44Characters() throws Exception {
        PipedOutputStream toPrinter = new PipedOutputStream(), fromPrinter = new PipedOutputStream();
        PrinterStandIn printer = new PrinterStandIn(new PipedInputStream(toPrinter), fromPrinter, "windows-1251");
        PipedInputStream answers = new PipedInputStream(fromPrinter);
        printer.start();
        MyFMP350 fmp = new MyFMP350(answers, toPrinter, 1251);
        fmp.openFiscalReceipt("1", "0000", "1");
        String line = "Поездка по городу, 12 км, ожидание 3 минуты!!!";
        for (int length = 44; length <= 46; length++) {
            fmp.printFiscalReceipt(line.substring(0, length));
        }
        String cut = line.substring(0, 44);
        assertEquals(Arrays.asList(cut, cut, cut), printer.lines);
    }
}
