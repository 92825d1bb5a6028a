package de.ixralio.checkin.datacollector.util;

/**
 * App-wide constants: the tag of every log call and the name of the folder the log files go to.
 */
public final class Config {
    public static final String LOG_TAG = "Datacollector";

    public static final String LOG_DIR = "Datacollector";

    private Config() {
    }
}
