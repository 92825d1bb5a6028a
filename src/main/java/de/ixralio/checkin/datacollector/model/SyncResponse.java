/*
 * Gson target for the server's sync reply: programs under data, categories under category, the ids
 * of transferred items, and a success flag with a message. The indexed getters return null at or
 * past the end. The counts treat an absent list as empty, so the getters also return null then.
 */
package de.ixralio.checkin.datacollector.model;

import java.util.ArrayList;

public class SyncResponse {
    private ArrayList<Program> data;

    private ArrayList<Category> category;

    private ArrayList<Long> transfered;

    private boolean success;

    private String message;

    public Program getProgram(int index) {
        if(index < this.getCount()) {
            return this.data.get(index);
        }

        return null;
    }

    public Category getCategory(int index) {
        if(index < this.getCountCategory()) {
            return this.category.get(index);
        }

        return null;
    }

    /**
     * Null when the reply has no transfered key, since Gson leaves missing fields unset.
     */
    public ArrayList<Long> getTransfered() {
        return this.transfered;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public String getMessage() {
        return this.message;
    }

    public int getCount() {
        return this.data != null ? this.data.size(): 0;
    }

    public int getCountCategory() {
        return this.category != null ? this.category.size(): 0;
    }
}
