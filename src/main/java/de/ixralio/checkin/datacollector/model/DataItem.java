/*
 * Sugar ORM record for one scanned barcode, with a Unix-seconds timestamp and an optional program
 * and prefix. It can be written as a delimited log line joining the barcode, local date and time
 * and half the device id. It can also be written as a compact JSON object that omits unset fields.
 * Static queries serve the log export, check for a barcode per program, and list rows outside a
 * given id list.
 */
package de.ixralio.checkin.datacollector.model;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.JsonObject;
import com.orm.SugarRecord;

import de.ixralio.checkin.datacollector.application.DatacollectorApp;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class DataItem extends SugarRecord {
    private String barcode;

    private String prefix;

    /**
     * Stored in seconds since the epoch, not milliseconds; the date and time formatters multiply
     * by 1000.
     */
    private long timestamp;

    private long programId;

    public DataItem() {}

    public DataItem(String barcode) {
        this.setBarcode(barcode);
        // Converts the current milliseconds to seconds, dropping the remainder.
        this.setTimestamp(System.currentTimeMillis() / 1000L);
    }

    /**
     * The int timestamp is taken as seconds and widened to long.
     */
    public DataItem(String barcode, int timestamp) {
        this.setBarcode(barcode);
        this.setTimestamp(timestamp);
    }

    public DataItem(String barcode, int timestamp, long program) {
        this.setBarcode(barcode);
        this.setTimestamp(timestamp);
        this.setProgramId(program);
    }

    private void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    private String getBarcode() {
        return this.barcode;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    private String getPrefix() {
        return this.prefix;
    }

    private void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    private long getTimestamp() {
        return this.timestamp;
    }

    @SuppressLint("SimpleDateFormat")
    private String getDate() {
        // Formatted in the device's default time zone, with the ENGLISH locale so digits stay
        // ASCII.
        java.util.Date date = new java.util.Date(this.getTimestamp() * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return sdf.format(date);
    }

    @SuppressLint("SimpleDateFormat")
    private String getTime() {
        java.util.Date date = new java.util.Date(this.getTimestamp() * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        return sdf.format(date);
    }

    public void setProgramId(long programId) {
        this.programId = programId;
    }

    public long getProgramId() {
        return this.programId;
    }

    @SuppressWarnings("unused")
    public String getLogString(Context context) {
        return this.getLogString(context, ";");
    }

    @SuppressWarnings("WeakerAccess")
    public String getLogString(Context context, String delimiter) {
        String logString = "\n";
        logString += this.getBarcode() + delimiter;
        logString += this.getDate() + delimiter;
        logString += this.getTime() + delimiter;
        // substring(length / 2) keeps the second half of the id. For an odd length of 15 it starts
        // at index 7 and keeps the last 8 characters.
        logString += DatacollectorApp.getDeviceId(context).substring(DatacollectorApp.getDeviceId(context).length() / 2);

        return logString;
    }

    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    public static String getLogLines(Context context) {
        return getLogLines(context, ";", 0);
    }

    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    @SuppressLint("DefaultLocale")
    public static String getLogLines(Context context, String delimiter, int programId) {
        StringBuilder logLines = new StringBuilder();

        List<DataItem> dataItems;

        if(programId == 0) {
            dataItems = DataItem.listAll(DataItem.class);
        }
        else {
            dataItems = DataItem.find(DataItem.class, "program_id = ?", String.valueOf(programId));
        }

        for (DataItem dataitem : dataItems) {
            logLines.append(dataitem.getLogString(context, delimiter));
        }

        return logLines.toString();
    }

    /**
     * Returns true when at least one row has both this barcode and this program.
     */
    public static boolean codeExistsForProgram(String barcode, int program) {
        List<DataItem> dataItems = DataItem.find(DataItem.class,"barcode = ? AND program_id = ?", barcode, String.valueOf(program));
        return !dataItems.isEmpty();
    }

    /**
     * The row id is always written, as JSON null for an unsaved item. bc and prefix are added only
     * when non-null, and pr and ts only when positive, so 0 counts as unset for both.
     */
    public JsonObject getJsonObject() {
        JsonObject value = new JsonObject();
        value.addProperty("id", this.getId());

        if(this.getBarcode() != null) {
            value.addProperty("bc", this.getBarcode());
        }

        if(this.getProgramId() > 0) {
            value.addProperty("pr", this.getProgramId());
        }

        if(this.getTimestamp() > 0) {
            value.addProperty("ts", this.getTimestamp());
        }

        if(this.getPrefix() != null) {
            value.addProperty("prefix", this.getPrefix());
        }

        return value;
    }

    /**
     * ids is a comma-separated list of row ids placed as-is inside NOT IN. A null or empty list
     * returns every row.
     */
    public static List<DataItem> findItemsNotInIds(String ids) {
        if(ids != null && !ids.isEmpty()) {
            return DataItem.find(DataItem.class, "id NOT IN (" + ids + ")");
        }
        else {
            return DataItem.listAll(DataItem.class);
        }
    }

    @Override
    public String toString() {
        return "id:" + this.getId() + ", barcode: " + this.getBarcode() + ", prefix: " + this.getPrefix() + ", timestamp: " + this.getTimestamp() + ", programId: " + this.getProgramId();
    }
}
