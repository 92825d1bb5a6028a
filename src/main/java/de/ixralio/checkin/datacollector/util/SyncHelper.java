/*
 * Uploads all stored records to the server and replaces the local programs and categories with the
 * server's reply. sync builds the JSON, posts it with the shared HTTP client and hands a
 * successful reply to save. save rewrites the tables and marks the app as configured.
 */
package de.ixralio.checkin.datacollector.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.ixralio.checkin.datacollector.activity.base.BaseActivity;
import de.ixralio.checkin.datacollector.model.Category;
import de.ixralio.checkin.datacollector.model.DataItem;
import de.ixralio.checkin.datacollector.model.Program;
import de.ixralio.checkin.datacollector.model.SyncResponse;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The sync of the sync screen without a screen. It blocks, so callers run it off the main thread.
 */
public class SyncHelper {
    private final Settings settings;

    public SyncHelper(Context context) {
        this.settings = new Settings(context.getApplicationContext());
    }

    /**
     * Posts every record and stores the reply as the sync screen does. False when no URL is
     * stored, on any failure and when the server answers without success.
     */
    public boolean sync() {
        final String url = settings.getUrl();
        // A missing URL ends here without touching the network or the database.
        if (url == null || url.isEmpty()) {
            return false;
        }

        final JsonArray data = new JsonArray();
        for (DataItem dataItem : DataItem.listAll(DataItem.class)) {
            data.add(dataItem.getJsonObject());
        }
        final JsonObject syncData = new JsonObject();
        // The body sent is {"event": id, "data": [records]}, posted as the form field "json".
        syncData.addProperty("event", settings.getEventId());
        syncData.add("data", data);

        final Request request = new Request.Builder()
                .url(url + "datacollector/")
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .post(new FormBody.Builder().add("json", syncData.toString()).add("token", "YOUR_API_TOKEN").build())
                .build();

        // try-with-resources closes the response, and with it the body, on every path.
        try (Response response = BaseActivity.getNewHttpClient().newCall(request).execute()) {
            final ResponseBody body = response.body();
            // Gson returns null for a null or empty body, which the next check turns into false.
            final SyncResponse syncResponse = new Gson().fromJson(body != null ? body.string() : null, SyncResponse.class);
            if (syncResponse == null || !syncResponse.isSuccess()) {
                return false;
            }
            save(syncResponse);
        } catch (Exception e) {
            // Also reached when save fails partway; the tables it already cleared stay cleared.
            return false;
        }
        return true;
    }

    private void save(SyncResponse response) {
        // Programs are replaced wholesale: all are deleted, then the reply's getCount programs are
        // saved.
        Program.deleteAll(Program.class);
        for (int i = 0; i < response.getCount(); i++) {
            response.getProgram(i).save();
        }

        Category.deleteAll(Category.class);
        for (int i = 0; i < response.getCountCategory(); i++) {
            response.getCategory(i).save();
        }

        // Only records whose ids the server lists are deleted; an id with no matching record is
        // skipped.
        if (settings.getDeleteRecordAfterSync() && response.getTransfered() != null) {
            for (Long id : response.getTransfered()) {
                final DataItem item = DataItem.findById(DataItem.class, id);
                if (item != null) {
                    item.delete();
                }
            }
        }

        settings.setConfigured(true);
    }
}
