/*
 * Typed getters and setters over one SharedPreferences file, one key per value. Each setter writes
 * its key with apply, so the new value reads back at once while the disk write finishes in the
 * background. Reads pass their own default, so an unset key needs no setup and clear returns
 * everything to those defaults. Callers such as Mail and SyncHelper create their own instance, so
 * instances share values only through the file.
 */
package de.ixralio.checkin.datacollector.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in its default SharedPreferences. Switches default to off and texts to
 * empty, except the mail port and STARTTLS, which start at the defaults of TestConfig (587, on).
 */
public class Settings {
    private final SharedPreferences preferences;

    public Settings(Context context) {
        // The name is the package name plus "_preferences", the file Android's default
        // SharedPreferences use, so preference screens and this class read and write the same
        // values.
        this.preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public void clear() {
        // Removes every key, including the mail settings, the stored URL and the chosen program
        // and category, so each getter falls back to its default.
        this.preferences.edit().clear().apply();
    }

    public boolean getBeep() {
        return this.preferences.getBoolean("beep", false);
    }

    public void setBeep(boolean beep) {
        this.preferences.edit().putBoolean("beep", beep).apply();
    }

    /**
     * The key is spelled as it stands; renaming it would lose values already stored under it. With
     * this on, the scan menu asks for the camera permission and decodes inside ScanActivity, as
     * CameraScanTest checks.
     */
    public boolean getContniousScan() {
        return this.preferences.getBoolean("contniousScan", false);
    }

    public void setContniousScan(boolean contniousScan) {
        this.preferences.edit().putBoolean("contniousScan", contniousScan).apply();
    }

    public boolean getDebug() {
        return this.preferences.getBoolean("debug", false);
    }

    public void setDebug(boolean debug) {
        this.preferences.edit().putBoolean("debug", debug).apply();
    }

    /**
     * When on, SyncHelper deletes each record whose id the server lists as transferred, after a
     * successful sync.
     */
    public boolean getDeleteRecordAfterSync() {
        return this.preferences.getBoolean("deleteRecordAfterSync", false);
    }

    public void setDeleteRecordAfterSync(boolean deleteRecordAfterSync) {
        this.preferences.edit().putBoolean("deleteRecordAfterSync", deleteRecordAfterSync).apply();
    }

    public boolean getDelimiterComma() {
        return this.preferences.getBoolean("delimiterComma", false);
    }

    public void setDelimiterComma(boolean delimiterComma) {
        this.preferences.edit().putBoolean("delimiterComma", delimiterComma).apply();
    }

    public boolean getEnablePinCode() {
        return this.preferences.getBoolean("enablePinCode", false);
    }

    public void setEnablePinCode(boolean enablePinCode) {
        this.preferences.edit().putBoolean("enablePinCode", enablePinCode).apply();
    }

    public boolean getEnableProgramCheckin() {
        return this.preferences.getBoolean("enableProgramCheckin", false);
    }

    public void setEnableProgramCheckin(boolean enableProgramCheckin) {
        this.preferences.edit().putBoolean("enableProgramCheckin", enableProgramCheckin).apply();
    }

    public boolean getKeepOn() {
        return this.preferences.getBoolean("keepOn", false);
    }

    public void setKeepOn(boolean keepOn) {
        this.preferences.edit().putBoolean("keepOn", keepOn).apply();
    }

    public boolean getLogfileDateDir() {
        return this.preferences.getBoolean("logfileDateDir", false);
    }

    public void setLogfileDateDir(boolean logfileDateDir) {
        this.preferences.edit().putBoolean("logfileDateDir", logfileDateDir).apply();
    }

    /**
     * With this on, the scan menu starts the library's CaptureActivity and the returned code is
     * stored, as CameraScanTest checks.
     */
    public boolean getOpenBarcodescanner() {
        return this.preferences.getBoolean("openBarcodescanner", false);
    }

    public void setOpenBarcodescanner(boolean openBarcodescanner) {
        this.preferences.edit().putBoolean("openBarcodescanner", openBarcodescanner).apply();
    }

    public boolean getProgramPreventDoubleCode() {
        return this.preferences.getBoolean("programPreventDoubleCode", false);
    }

    public void setProgramPreventDoubleCode(boolean programPreventDoubleCode) {
        this.preferences.edit().putBoolean("programPreventDoubleCode", programPreventDoubleCode).apply();
    }

    public boolean getReverse() {
        return this.preferences.getBoolean("reverse", false);
    }

    public void setReverse(boolean reverse) {
        this.preferences.edit().putBoolean("reverse", reverse).apply();
    }

    public boolean getReverseIso14443() {
        return this.preferences.getBoolean("reverseIso14443", false);
    }

    public void setReverseIso14443(boolean reverseIso14443) {
        this.preferences.edit().putBoolean("reverseIso14443", reverseIso14443).apply();
    }

    public boolean getReverseIso15693() {
        return this.preferences.getBoolean("reverseIso15693", false);
    }

    public void setReverseIso15693(boolean reverseIso15693) {
        this.preferences.edit().putBoolean("reverseIso15693", reverseIso15693).apply();
    }

    public boolean getScanDelayForSameCode() {
        return this.preferences.getBoolean("scanDelayForSameCode", false);
    }

    public void setScanDelayForSameCode(boolean scanDelayForSameCode) {
        this.preferences.edit().putBoolean("scanDelayForSameCode", scanDelayForSameCode).apply();
    }

    /**
     * With this on, ScanActivity starts CustomScannerActivity for camera scans instead of the
     * library's CaptureActivity, as CameraScanTest checks.
     */
    public boolean getScanviewFlash() {
        return this.preferences.getBoolean("scanviewFlash", false);
    }

    public void setScanviewFlash(boolean scanviewFlash) {
        this.preferences.edit().putBoolean("scanviewFlash", scanviewFlash).apply();
    }

    /**
     * CustomScannerActivity reads this once in onCreate, so a change takes effect from the next
     * scanner it opens.
     */
    public boolean getScanviewFlashAlwaysOn() {
        return this.preferences.getBoolean("scanviewFlashAlwaysOn", false);
    }

    public void setScanviewFlashAlwaysOn(boolean scanviewFlashAlwaysOn) {
        this.preferences.edit().putBoolean("scanviewFlashAlwaysOn", scanviewFlashAlwaysOn).apply();
    }

    public boolean getShowLog() {
        return this.preferences.getBoolean("showLog", false);
    }

    public void setShowLog(boolean showLog) {
        this.preferences.edit().putBoolean("showLog", showLog).apply();
    }

    public boolean getSyncOnWifi() {
        return this.preferences.getBoolean("syncOnWifi", false);
    }

    public void setSyncOnWifi(boolean syncOnWifi) {
        this.preferences.edit().putBoolean("syncOnWifi", syncOnWifi).apply();
    }

    public boolean getToast() {
        return this.preferences.getBoolean("toast", false);
    }

    public void setToast(boolean toast) {
        this.preferences.edit().putBoolean("toast", toast).apply();
    }

    public boolean getVibrate() {
        return this.preferences.getBoolean("vibrate", false);
    }

    public void setVibrate(boolean vibrate) {
        this.preferences.edit().putBoolean("vibrate", vibrate).apply();
    }

    public boolean getWriteToFile() {
        return this.preferences.getBoolean("writeToFile", false);
    }

    public void setWriteToFile(boolean writeToFile) {
        this.preferences.edit().putBoolean("writeToFile", writeToFile).apply();
    }

    public boolean getWriteToFileByProgram() {
        return this.preferences.getBoolean("writeToFileByProgram", false);
    }

    public void setWriteToFileByProgram(boolean writeToFileByProgram) {
        this.preferences.edit().putBoolean("writeToFileByProgram", writeToFileByProgram).apply();
    }

    /**
     * Same flag as getDebug.
     */
    public boolean isDebug() {
        return this.getDebug();
    }

    public boolean getShowScannerStatus() {
        return this.preferences.getBoolean("showScannerStatus", false);
    }

    public void setShowScannerStatus(boolean showScannerStatus) {
        this.preferences.edit().putBoolean("showScannerStatus", showScannerStatus).apply();
    }

    /**
     * "," with the comma setting on, else ";".
     */
    public String getDelimiter() {
        return this.getDelimiterComma() ? "," : ";";
    }

    /**
     * SyncHelper sets this to true after each sync whose reply it stored.
     */
    public void setConfigured(boolean configured) {
        this.preferences.edit().putBoolean("configured", configured).apply();
    }

    /**
     * 0 until a value is stored, and again after clear.
     */
    public int getProgram() {
        return this.preferences.getInt("program", 0);
    }

    public void setProgram(int program) {
        this.preferences.edit().putInt("program", program).apply();
    }

    /**
     * 0 until a value is stored, and again after clear.
     */
    public int getCategory() {
        return this.preferences.getInt("category", 0);
    }

    public void setCategory(int category) {
        this.preferences.edit().putInt("category", category).apply();
    }

    /**
     * There is only a getter here; SyncHelper sends this value under "event" in every sync, and it
     * is 0 when unset.
     */
    public int getEventId() {
        return this.preferences.getInt("eventId", 0);
    }

    /**
     * Empty by default, and SyncHelper then skips the sync. SyncHelper appends "datacollector/"
     * directly, so a stored URL needs its trailing slash.
     */
    public String getUrl() {
        return this.preferences.getString("url", "");
    }

    public void setUrl(String url) {
        this.preferences.edit().putString("url", url).apply();
    }

    /**
     * Mail uses this one address as both sender and recipient.
     */
    public String getEmail() {
        return this.preferences.getString("email", "");
    }

    /**
     * Empty by default, which Mail takes as no CC recipient.
     */
    public String getEmailCC() {
        return this.preferences.getString("emailCC", "");
    }

    public String getServer() {
        return this.preferences.getString("server", "");
    }

    /**
     * Kept as text, not a number; it is "587" until saveSettings stores another value.
     */
    public String getPort() {
        return this.preferences.getString("port", "587");
    }

    /**
     * The only switch here that defaults to on.
     */
    public boolean getStartTls() {
        return this.preferences.getBoolean("starttls", true);
    }

    public boolean getSslTls() {
        return this.preferences.getBoolean("ssltls", false);
    }

    public String getUsername() {
        return this.preferences.getString("username", "");
    }

    public String getPassword() {
        return this.preferences.getString("password", "");
    }

    /**
     * Set by saveSettings together with the mail values; false after clear.
     */
    public boolean isMailConfigured() {
        return this.preferences.getBoolean("mailConfigured", false);
    }

    public void setMailConfigured(boolean mailConfigured) {
        this.preferences.edit().putBoolean("mailConfigured", mailConfigured).apply();
    }

    /**
     * Stores the eight mail values and marks mail as configured.
     */
    public void saveSettings(String email, String emailCC, String server, String port, boolean starttls, boolean ssltls, String username, String password) {
        // One editor and one apply for all nine keys, so readers see the mail values and the
        // configured flag change together.
        this.preferences.edit()
                .putString("email", email)
                .putString("emailCC", emailCC)
                .putString("server", server)
                .putString("port", port)
                .putBoolean("starttls", starttls)
                .putBoolean("ssltls", ssltls)
                .putString("username", username)
                .putString("password", password)
                .putBoolean("mailConfigured", true)
                .apply();
    }
}
