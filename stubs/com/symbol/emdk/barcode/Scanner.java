// Stand-in for the Zebra EMDK SDK class of the same name, not the real one.
// Only what the app uses, plus pressTrigger and getLastInstance, which play the device's part
// in tests.
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.List;

public class Scanner {
    public enum TriggerType { HARD, SOFT_ALWAYS, SOFT_ONCE }

    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    public interface StatusListener {
        void onStatus(StatusData statusData);
    }

    private static Scanner lastInstance;

    public TriggerType triggerType = TriggerType.HARD;

    private final List<DataListener> dataListeners = new ArrayList<>();
    private final List<StatusListener> statusListeners = new ArrayList<>();
    private ScannerConfig config = new ScannerConfig();
    private boolean enabled;
    private boolean armed;
    private boolean released;

    Scanner() {
        lastInstance = this;
    }

    /** The scanner most recently handed out by BarcodeManager.getDevice, or null. */
    public static Scanner getLastInstance() {
        return lastInstance;
    }

    public void addDataListener(DataListener listener) {
        dataListeners.add(listener);
    }

    public void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    public void enable() throws ScannerException {
        if (released) {
            throw new ScannerException("Scanner released");
        }
        enabled = true;
        report(StatusData.ScannerStates.IDLE);
    }

    public void read() throws ScannerException {
        if (released || !enabled) {
            throw new ScannerException("Scanner not enabled");
        }
        armed = true;
        report(StatusData.ScannerStates.WAITING);
    }

    public ScannerConfig getConfig() throws ScannerException {
        if (released) {
            throw new ScannerException("Scanner released");
        }
        return config;
    }

    public void setConfig(ScannerConfig config) throws ScannerException {
        if (released) {
            throw new ScannerException("Scanner released");
        }
        this.config = config;
    }

    public void release() throws ScannerException {
        released = true;
        enabled = false;
        armed = false;
    }

    /**
     * Plays a press of the hardware trigger, in the caller's thread. Only when armed by read():
     * reports SCANNING, hands the code to the data listeners, then reports IDLE. Returns whether
     * the press was taken.
     */
    public boolean pressTrigger(String code) {
        if (!armed) {
            return false;
        }
        armed = false;
        report(StatusData.ScannerStates.SCANNING);
        ScanDataCollection collection = new ScanDataCollection(ScannerResults.SUCCESS, code);
        for (DataListener listener : new ArrayList<>(dataListeners)) {
            listener.onData(collection);
        }
        report(StatusData.ScannerStates.IDLE);
        return true;
    }

    private void report(StatusData.ScannerStates state) {
        StatusData statusData = new StatusData(state);
        for (StatusListener listener : new ArrayList<>(statusListeners)) {
            listener.onStatus(statusData);
        }
    }
}
