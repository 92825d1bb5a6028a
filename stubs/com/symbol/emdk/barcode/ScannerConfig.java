// Stand-in for the Zebra EMDK SDK class of the same name, not the real one.
// Only what the app uses, for builds and tests without the vendor SDK.
package com.symbol.emdk.barcode;

public class ScannerConfig {
    public static class ScanParams {
        public boolean decodeHapticFeedback;
    }

    public ScanParams scanParams = new ScanParams();

    public boolean isParamSupported(String param) {
        return "config.scanParams.decodeHapticFeedback".equals(param);
    }
}
