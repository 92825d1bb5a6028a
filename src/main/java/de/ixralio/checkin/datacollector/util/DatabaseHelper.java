/*
 * Copies the Sugar ORM database file to and from a backup file, and copies content from a URI into
 * a file. Each of these copies runs through copy, which closes Sugar before writing and reopens it
 * in a finally block, so the ORM is reopened even when the copy fails.
 */
package de.ixralio.checkin.datacollector.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.orm.SugarContext;
import com.orm.util.ManifestHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Backs up the Sugar ORM database to a fixed file in the public Downloads folder and brings it
 * back. Sugar's database is closed while its file is copied and opened again afterwards, so a
 * backup holds every stored record and an import is read at once.
 */
public class DatabaseHelper {
    /**
     * A fixed name, so each export overwrites the previous backup.
     */
    private static final String BACKUP_NAME = "datacollector.backup.db";

    public static File getDatabaseFile(Context context) {
        return context.getDatabasePath(ManifestHelper.getDatabaseName(context));
    }

    public static File getBackupFile() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), BACKUP_NAME);
    }

    public static boolean databaseBackupExists() {
        return getBackupFile().exists();
    }

    public static boolean exportDB(Context context) {
        try {
            // A missing database file throws from the stream constructor and gives false before
            // Sugar is closed.
            return copy(context, new FileInputStream(getDatabaseFile(context)), getBackupFile());
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean importDB(Context context) {
        try {
            // Overwrites the live database with the backup; when no backup exists the result is
            // false and nothing changes.
            return copy(context, new FileInputStream(getBackupFile()), getDatabaseFile(context));
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean copyFile(Context context, Uri uri, File file) {
        try {
            final InputStream in = context.getContentResolver().openInputStream(uri);
            // A null stream from the resolver gives false without calling copy.
            return in != null && copy(context, in, file);
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    private static boolean copy(Context context, InputStream in, File file) throws IOException {
        final File parent = file.getParentFile();
        // Fails early, closing the stream, when the target folder is missing and cannot be
        // created; Sugar stays open in that case.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            in.close();
            return false;
        }
        SugarContext.terminate();
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            SugarContext.init(context.getApplicationContext());
        }
        return true;
    }
}
