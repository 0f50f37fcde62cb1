/*
 * Process-wide singleton that acts as the DatabaseCallback for a DbOpenHelper. It names the SQLite
 * file, reports schema version 1, and creates or drops the single ResDownloadTable table when
 * asked. getWritableDatabase first goes through the helper. If that throws SQLiteException, it
 * opens the database file directly by path, and it returns null when that also fails. Callers get
 * the object through getInstance, which builds it at most once from the application context.
 */
package com.taldatec.download.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import com.taldatec.common.db.DatabaseCallback;
import com.taldatec.common.db.DbOpenHelper;
import com.taldatec.download.MoboDownload;
import com.taldatec.download.state.dao.ResDownloadTable;

public class DownloaderDatabase implements DatabaseCallback {

    public static final Uri CONTENT_URI = Uri.parse("content://com.taldatec.downloader.database");

    /**
     * volatile is required by the double-checked locking in getInstance, so other threads never
     * see a partly constructed instance.
     */
    private volatile static DownloaderDatabase instance = null;

    private DbOpenHelper helper = null;
    private Context context;

    private DownloaderDatabase(Context context) {
        this.context = context;
        // The helper receives this object as its callback, so the name, version, create and drop
        // methods below supply its schema.
        helper = new DbOpenHelper(context, this, null);
    }

    public static DownloaderDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloaderDatabase.class) {
                if (instance == null) {
                    // The application context is kept rather than the caller's, so the long-lived
                    // singleton does not hold on to an Activity.
                    instance = new DownloaderDatabase(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public String getDatabaseName() {
        return "mobo_downloader.db";
    }

    @Override
    public void createTables(SQLiteDatabase db) {

        if (MoboDownload.debug) {
            Log.d("DownloaderDatabase", "onCreateTables");
        }

        // A null or closed database is skipped silently, and no table is created.
        if (db != null && db.isOpen()) {
            if (MoboDownload.debug) {
                Log.d("DownloaderDatabase", "onCreateTables execSQL getCreateSQL");
            }

            db.execSQL(ResDownloadTable.INSTANCE.createTableSql());
        }
    }

    @Override
    public void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public int getDatabaseVersion() {
        // Raising this needs upgradeTables to migrate, because upgradeTables currently leaves the schema
        // unchanged.
        return 1;
    }

    @Override
    public void dropTables(SQLiteDatabase db) {

        if (MoboDownload.debug) {
            Log.d("DownloaderDatabase", "onDeleteTables");
        }

        if (db != null && db.isOpen()) {

            if (MoboDownload.debug) {
                Log.d("DownloaderDatabase", "onDeleteTables execSQL getDropSQL");
            }

            db.execSQL(ResDownloadTable.INSTANCE.getDropSql());
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        try {
            return helper.getWritableDatabase();
        } catch (SQLiteException e) {
            try {
                String dbPath = context.getDatabasePath(getDatabaseName()).getPath();
                // This fallback has no CREATE_IF_NECESSARY flag, so it only succeeds if the
                // database file already exists.
                return SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            } catch (Throwable throwable) {

            }
        }
        // Reached only when both open attempts failed, so callers must be prepared for null.
        return null;
    }
}
