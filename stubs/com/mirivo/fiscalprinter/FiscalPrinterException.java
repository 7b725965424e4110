// Stand-in for the fiscal printer library (com.mirivo.fiscalprinter), which is not served: a printer error
// with the six status bytes of the answer that raised it.
package com.mirivo.fiscalprinter;

public class FiscalPrinterException extends RuntimeException {
    private final byte[] statusBytes;

    public FiscalPrinterException(String message, byte[] statusBytes) {
        super(message);
        this.statusBytes = statusBytes.clone();
    }

    public byte[] getStatusBytes() {
        return statusBytes.clone();
    }
}
