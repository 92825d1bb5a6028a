// Stand-in for the Zebra EMDK SDK class of the same name, not the real one.
package com.symbol.emdk.barcode;

public class ScannerException extends Exception {
    public ScannerException(String message) {
        super(message);
    }
}
