// Stand-in for the Zebra EMDK SDK class of the same name, not the real one.
// Only what the app uses, for builds and tests without the vendor SDK.
package com.symbol.emdk.barcode;

public class StatusData {
    public enum ScannerStates { IDLE, WAITING, SCANNING, DISABLED, ERROR }

    private final ScannerStates state;

    public StatusData(ScannerStates state) {
        this.state = state;
    }

    public ScannerStates getState() {
        return state;
    }

    public String getFriendlyName() {
        return "Scanner stand-in";
    }
}
