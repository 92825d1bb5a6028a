/*
 * Sugar ORM record for a program, filled by Gson from sync data and stored locally. start and end
 * are Unix seconds. Paired private formatters turn them into day.month.year and hour:minute text
 * in the device time zone, and the public display getters combine that text. Lookups go by the
 * server program id, and category holds the value under the JSON key category_id.
 */
package de.ixralio.checkin.datacollector.model;

import android.annotation.SuppressLint;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class Program extends SugarRecord {
    @SerializedName("program_id")
    private int programId;

    @SerializedName("short")
    private String shortName;

    private String name;

    /**
     * Stored in seconds since the epoch; the formatters below multiply by 1000 before building a
     * Date.
     */
    private long start;

    private long end;

    private boolean startTime;

    private boolean endTime;

    @SerializedName("category_id")
    private int category;

    public Program() {

    }

    /**
     * Category is left at 0 here, and the int start and end are widened to long seconds.
     */
    public Program(int programId, String shortName, String name, int start, int end) {
        this.programId = programId;
        this.shortName = shortName;
        this.name = name;
        this.start = start;
        this.end = end;
    }

    public void setProgramId(int programId) {
        this.programId = programId;
    }

    public int getProgramId() {
        return this.programId;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getShortName() {
        return this.shortName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getStart() {
        return this.start;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    private long getEnd() {
        return this.end;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getCategory() {
        return this.category;
    }

    @SuppressLint("SimpleDateFormat")
    private String getDateStart() {
        java.util.Date date = new java.util.Date(this.getStart() * 1000L);
        // The ENGLISH locale keeps digits ASCII, and the date uses the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
        return sdf.format(date);
    }

    @SuppressLint("SimpleDateFormat")
    private String getTimeStart() {
        java.util.Date date = new java.util.Date(this.getStart() * 1000L);
        // Uses a 24-hour clock; for example, start 5400 with the device in UTC gives 01:30.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        return sdf.format(date);
    }

    public String getDateTimeStart() {
        return this.getDateStart() + " " + this.getTimeStart();
    }

    @SuppressLint("SimpleDateFormat")
    private String getDateEnd() {
        java.util.Date date = new java.util.Date(this.getEnd() * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
        return sdf.format(date);
    }

    @SuppressLint("SimpleDateFormat")
    private String getTimeEnd() {
        java.util.Date date = new java.util.Date(this.getEnd() * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        return sdf.format(date);
    }

    public String getDateTimeEnd() {
        return this.getDateEnd() + " " + this.getTimeEnd();
    }

    @SuppressWarnings("unused")
    public String getShortWithStartEnd() {
        String text =  this.getShortName();
        text += "\n";
        text += this.getDateStart() + " " + this.getTimeStart();
        text += " - ";
        text += this.getDateEnd() + " " + this.getTimeEnd();

        return text;
    }

    /**
     * Same as above without the end; a null short name prints as null.
     */
    public String getShortNameWithStart() {
        return this.getShortName() + "\n" + this.getDateStart() + " " + this.getTimeStart();
    }

    /**
     * Returns the first row with this server id, or null when none is stored.
     */
    public static Program getProgramById(int programId) {
        List<Program> programs = Program.find(Program.class, "program_id = ?", String.valueOf(programId));
        if(!programs.isEmpty()) {
            return programs.get(0);
        }

        return null;
    }

    @Override
    public String toString() {
        return "id:" + this.getId() + ": shortName: " + this.getShortName() + "name: " + this.getName() + ", programId: " + this.getProgramId();
    }
}
