// Stand-in for the Zebra EMDK SDK class of the same name, not the real one.
// Only what the app uses, for builds and tests without the vendor SDK.
package com.symbol.emdk.barcode;

public class BarcodeManager {
    public enum DeviceIdentifier { DEFAULT }

    public Scanner getDevice(DeviceIdentifier id) {
        return new Scanner();
    }
}
