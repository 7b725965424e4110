// Stand-in for the fiscal printer library (com.mirivo.fiscalprinter), which is not served: a command's named answer fields.
package com.mirivo.fiscalprinter;

import java.util.HashMap;

public class FiscalResponse extends HashMap<String, String> {
    public FiscalResponse(int size) {
        super(size);
    }
}
