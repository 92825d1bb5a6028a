// Stand-in for the Urovo device class android.device.ScanManager, not the real one.
// Only what the app uses; decodes arrive as broadcasts, which tests send themselves.
package android.device;

public class ScanManager {
    private boolean open;

    public ScanManager() {
    }

    public boolean getScannerState() {
        return open;
    }

    public boolean switchOutputMode(int mode) {
        return true;
    }

    public boolean openScanner() {
        open = true;
        return true;
    }

    public String[] getParameterString(int[] ids) {
        String[] values = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == 200000) {
                values[i] = "android.intent.ACTION_DECODE_DATA";
            } else if (ids[i] == 200002) {
                values[i] = "barcode_string";
            } else {
                values[i] = "";
            }
        }
        return values;
    }

    public boolean stopDecode() {
        return true;
    }
}
