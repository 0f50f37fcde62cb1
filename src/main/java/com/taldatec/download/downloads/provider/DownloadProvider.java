/*
 * Serves one SQLite table through four URI forms. The "/#" forms add an _id condition to the
 * caller's selection, while the plain forms use the selection as given; my_downloads and
 * all_downloads are handled alike. Insert and update keep only the listed columns and stamp
 * lastmod. Insert also defaults status to pending.
 */
package com.taldatec.download.downloads.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.taldatec.download.downloads.provider.DownloadContract.Downloads;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The downloads provider behind {@link DownloadContract}: one table of download rows, written by
 * DownloadRequest (insert, pause, resume) and by DownloadService (status and bytes). Inserts and
 * status or control changes notify CONTENT_URI, which wakes the service.
 */
public class DownloadProvider extends ContentProvider {

    private static final int MY_DOWNLOADS = 1;
    private static final int MY_DOWNLOADS_ID = 2;
    private static final int ALL_DOWNLOADS = 3;
    private static final int ALL_DOWNLOADS_ID = 4;

    /**
     * Maps a URI to one of the four codes above, or to NO_MATCH, which checkUri turns into an
     * IllegalArgumentException.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(DownloadContract.AUTHORITY, "my_downloads", MY_DOWNLOADS);
        MATCHER.addURI(DownloadContract.AUTHORITY, "my_downloads/#", MY_DOWNLOADS_ID);
        MATCHER.addURI(DownloadContract.AUTHORITY, "all_downloads", ALL_DOWNLOADS);
        MATCHER.addURI(DownloadContract.AUTHORITY, "all_downloads/#", ALL_DOWNLOADS_ID);
    }

    /**
     * Text columns first, then integer columns; values for any other column are dropped on insert
     * and update.
     */
    private static final String[] TEXT_COLUMNS = {"uri", "_data", "hint", "notificationpackage",
            "title", "description", "mimetype", "sourcekey", "istoastinvisible", "referer",
            "mediaprovider_uri", "hostaddress", "destpath", "destfilename",
            "http_header_0", "http_header_1", "http_header_2", "http_header_3"};
    private static final String[] INTEGER_COLUMNS = {"destination", "is_public_api", "scanned",
            "visibility", "allowed_network_types", "allow_roaming", "allow_metered",
            "is_visible_in_downloads_ui", "control", "status", "no_integrity", "priority",
            "total_bytes", "current_bytes", "lastmod", "deleted"};
    /**
     * The union of both lists; knownColumns checks every incoming key against it.
     */
    private static final Set<String> COLUMNS = new HashSet<String>();

    static {
        COLUMNS.addAll(Arrays.asList(TEXT_COLUMNS));
        COLUMNS.addAll(Arrays.asList(INTEGER_COLUMNS));
    }

    private SQLiteOpenHelper helper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Uses the database file downloads.db at version 1; the table itself is built by
            // onCreate below.
            super(context, "downloads.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds "CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT,
            // ..., destination INTEGER DEFAULT 0, ...)". Integer columns left out of an insert
            // read as 0, and text columns as null.
            StringBuilder sql = new StringBuilder("CREATE TABLE ").append(Downloads.TABLE_NAME)
                    .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (String column : TEXT_COLUMNS) {
                sql.append(", ").append(column).append(" TEXT");
            }
            for (String column : INTEGER_COLUMNS) {
                sql.append(", ").append(column).append(" INTEGER DEFAULT 0");
            }
            sql.append(")");
            db.execSQL(sql.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Only creates the helper; the database file opens on the first getReadableDatabase or
        // getWritableDatabase call.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static ContentValues knownColumns(ContentValues values) {
        ContentValues filtered = new ContentValues();
        if (values != null) {
            for (String key : values.keySet()) {
                if (COLUMNS.contains(key)) {
                    Object value = values.get(key);
                    // Booleans become 1 or 0, since these columns store integers.
                    if (value instanceof Boolean) {
                        filtered.put(key, ((Boolean) value) ? 1 : 0);
                    } else if (value == null) {
                        filtered.putNull(key);
                    } else {
                        // Every other value is stored as its text. SQLite's INTEGER column
                        // affinity turns numeric text such as "192" back into an integer, so
                        // status still compares as a number.
                        filtered.put(key, value.toString());
                    }
                }
            }
        }
        return filtered;
    }

    /**
     * Adds "_id = ?" for a URI naming one row; the id goes in as an argument.
     */
    private static String whereWithId(Uri uri, String selection) {
        // Example: for .../my_downloads/7 with selection "status = ?", this gives "(status = ?)
        // AND _id = ?". The parentheses keep an OR in the caller's selection from escaping the id
        // check.
        int match = MATCHER.match(uri);
        if (match == MY_DOWNLOADS_ID || match == ALL_DOWNLOADS_ID) {
            return TextUtils.isEmpty(selection) ? "_id = ?" : "(" + selection + ") AND _id = ?";
        }
        return selection;
    }

    private static String[] argsWithId(Uri uri, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match != MY_DOWNLOADS_ID && match != ALL_DOWNLOADS_ID) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 0, n);
        }
        // The id goes last to match the "_id = ?" that whereWithId appends last; in the example
        // above, args ["192"] become ["192", "7"].
        args[n] = String.valueOf(ContentUris.parseId(uri));
        return args;
    }

    private static void checkUri(Uri uri) {
        if (MATCHER.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        ContentValues row = knownColumns(values);
        // A status given by the caller is kept; otherwise a new row starts as STATUS_PENDING
        // (190).
        if (!row.containsKey("status")) {
            row.put("status", Downloads.STATUS_PENDING);
        }
        // Set after filtering, so it replaces any lastmod the caller passed.
        row.put("lastmod", System.currentTimeMillis());
        long id = helper.getWritableDatabase().insert(Downloads.TABLE_NAME, null, row);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(Downloads.CONTENT_URI, null);
        // The returned URI is always under my_downloads, whichever form the insert came in on.
        return ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        checkUri(uri);
        // A null projection returns every column; closing the cursor is up to the caller.
        return helper.getReadableDatabase().query(Downloads.TABLE_NAME, projection,
                whereWithId(uri, selection), argsWithId(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkUri(uri);
        ContentValues row = knownColumns(values);
        // Checked before lastmod is added, so values holding only unlisted columns change nothing,
        // not even lastmod, and return 0.
        if (row.size() == 0) {
            return 0;
        }
        row.put("lastmod", System.currentTimeMillis());
        int count = helper.getWritableDatabase().update(Downloads.TABLE_NAME, row,
                whereWithId(uri, selection), argsWithId(uri, selectionArgs));
        // Byte counts alone do not wake the service; status and control changes do.
        if (count > 0 && (row.containsKey("status") || row.containsKey("control"))) {
            getContext().getContentResolver().notifyChange(Downloads.CONTENT_URI, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);
        // Returns the number of rows removed, with the same id rule as query.
        return helper.getWritableDatabase().delete(Downloads.TABLE_NAME,
                whereWithId(uri, selection), argsWithId(uri, selectionArgs));
    }
}
