/*
 * Wraps a ContentResolver to create, look up, pause and resume downloads stored as rows of the
 * downloads provider. Builder collects request options and turns them into ContentValues, which
 * enqueue inserts; pause and resume rewrite the status and control columns of rows picked by an id
 * selection. Query builds the selection and sort order for reads. TranslatingCursor wraps the
 * result so raw status codes come back as single-bit flags, with derived reason and local_uri
 * values. A static helper keeps a running byte total in shared preferences and debounces its
 * writes.
 */
package com.taldatec.download.downloads;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.taldatec.download.MoboDownload;
import com.taldatec.download.bridge.DownloadConfig;
import com.taldatec.download.downloads.provider.DownloadContract;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages downloads through the downloads content provider: enqueue, query, pause and resume.
 */
@SuppressLint("NewApi")
public class DownloadRequest {
    private ContentResolver resolver;
    private String packageName;
    /**
     * Target of query, pause and resume; setAllDownloads swaps it, while enqueue always inserts
     * into CONTENT_URI.
     */
    private Uri baseUri = DownloadContract.Downloads.CONTENT_URI;

    /**
     * Intent action strings are prefixed with the host package from DownloadConfig.
     */
    public static final String ACTION_DOWNLOAD_COMPLETE = DownloadConfig.hostPackage + ".intent.action.DOWNLOAD_COMPLETE";
    public static final String ACTION_NOTIFICATION_CLICKED = DownloadConfig.hostPackage + ".intent.action.DOWNLOAD_NOTIFICATION_CLICKED";
    public static final String ACTION_VIEW_DOWNLOADS = DownloadConfig.hostPackage + ".intent.action.VIEW_DOWNLOADS";

    /**
     * Set lazily by addTotalBytes; saveTotalBytesTask reads it and is only posted after it has
     * been set.
     */
    private static volatile SharedPreferences sharedPrefs;
    /**
     * -1 marks a total that has not yet been loaded from preferences.
     */
    private static volatile long pendingTotalBytes = -1;
    /**
     * Writes the in-memory total with a synchronous commit on the thread of whichever handler
     * posted it.
     */
    private static Runnable saveTotalBytesTask = new Runnable() {
        @Override
        public void run() {
            try {
                SharedPreferences.Editor edit = sharedPrefs.edit();
                edit.putLong("total_bytes", pendingTotalBytes);
                edit.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Adds total to the running byte count and returns the new sum. The first call seeds the count
     * from the stored value, so totals carry over across process restarts. Example: with 1000
     * stored, calls with 200 and then 300 return 1200 and then 1500.
     */
    public static long addTotalBytes(Context context, Handler handler, long total) {
        if (sharedPrefs == null) {
            sharedPrefs = context.getApplicationContext().getSharedPreferences("downloads_prefs", Context.MODE_PRIVATE);
        }
        if (pendingTotalBytes == -1) {
            long lastPendingTotalBytes = sharedPrefs.getLong("total_bytes", 0);
            if (pendingTotalBytes == -1) {
                pendingTotalBytes = lastPendingTotalBytes;
            }
        }
        pendingTotalBytes += total;
        // Removing the pending save before posting it again debounces writes: calls less than 800
        // ms apart produce a single write of the final total.
        handler.removeCallbacks(saveTotalBytesTask);
        handler.postDelayed(saveTotalBytesTask, 800);
        return pendingTotalBytes;
    }

    /**
     * Columns to request from DownloadProvider.
     */
    public static final String[] COLUMNS = new String[]{"_id",
            "_data AS local_filename",
            "mediaprovider_uri", "destination",
            "title", "description", "uri",
            "status", "hint",
            "mimetype AS media_type",
            "total_bytes AS total_size",
            "lastmod AS last_modified_timestamp",
            "'placeholder' AS local_uri",
            "'placeholder' AS reason"};

    /**
     * Holds the parameters of a new download request. The URI is the only required parameter.
     */
    public static class Builder {

        private Uri uri;
        private Uri localDestUri;

        /**
         * Kept in insertion order; putHeaders numbers them from 0 in that order.
         */
        private List<Pair<String, String>> requestHeaders = new ArrayList<Pair<String, String>>();
        private CharSequence title;
        private CharSequence description;
        private boolean startPaused;
        private String sourceKey;
		private String hint;
		private boolean hideToast;
        private String mimeType;
        /**
         * ~0 sets every bit, allowing all network types.
         */
        private int allowedNetworkTypes = ~0;

        private boolean allowRoaming = true;
        private boolean allowMetered = true;

        private boolean visibleInDownloadsUi = true;
        private String referer;
        private boolean skipMediaScan = false;
        private boolean useExternalStorage = false;

        private int visibility = 0;
        private int priority;
        /**
         * The file is written as destinationPath/destinationFileName under the download folder.
         */
        private String destinationFileName;
        private String destinationPath;

        /**
         * Each header becomes its own column http_header_N holding "Name: value"; for example, two
         * headers fill http_header_0 and http_header_1.
         */
        private void putHeaders(ContentValues values) {
            int c = 0;
            for (Pair<String, String> pair : requestHeaders) {
                String key = pair.first;
                String value = pair.second;
                String header = key + ": " + value;
                values.put("http_header_" + c++, header);
            }
        }

        /**
         * Stores the value's toString form, so a boolean such as hideToast is written as the text
         * true or false. Null values are left out, so the provider's defaults apply.
         */
        private void putIfNotNull(ContentValues values, String columnName, Object v) {
            if (v != null) {
                values.put(columnName, v.toString());
            }
        }

        /**
         * @param uri the HTTP URI to download.
         */
        public Builder(Uri uri) {
            // Only non-null http or https URIs are accepted, so a bad URI fails here rather than
            // at enqueue time.
            if (uri == null) {
                throw new NullPointerException();
            }
            String scheme = uri.getScheme();
            if (scheme == null || (!scheme.equals("http") && !scheme.equals("https"))) {
                throw new IllegalArgumentException("Can only download HTTP/HTTPS URIs: " + uri);
            }
            this.uri = uri;
        }

        public Builder setVisibility(int visibility) {
            this.visibility = visibility;
            return this;
        }

        /**
         * Set a title for this download.
         */
        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /**
         * Set a description for this download.
         */
        public Builder setDescription(CharSequence description) {
            this.description = description;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setDestinationFileName(String fileName) {
            this.destinationFileName = fileName;
            return this;
        }

        public Builder setDestinationPath(String path) {
            this.destinationPath = path;
            return this;
        }

        /**
         * Unlike the other setters, this returns nothing and cannot be chained.
         */
        public void setHint(String hint) {
            this.hint = hint;
        }

        /**
         * Also returns nothing, so it cannot be chained.
         */
        public void setSourceKey(String sourceKey) {
            this.sourceKey = sourceKey;
        }

        /**
         * Package-private method to write the ContentValues for a request to the
         * underlying downloads provider.
         */
        ContentValues toContentValues(String ownerPackage) {
            ContentValues values = new ContentValues();
            assert uri != null;
            values.put("uri", uri.toString());

            // Every row is flagged as a public API request owned by ownerPackage.
            values.put("is_public_api", true);
            values.put("notificationpackage", ownerPackage);
            // An explicit destination URI selects destination 4 and is stored in hint; otherwise
            // useExternalStorage chooses 5 or 0.
            if (localDestUri != null) {
                values.put("destination", 4);
                values.put("hint", localDestUri.toString());
            } else {
                values.put("destination",
                        (useExternalStorage ? 5 : 0));
            }

            // scanned is 0 when media scanning is skipped and 2 otherwise.
            values.put("scanned", skipMediaScan ? 0 : 2);
            if (!requestHeaders.isEmpty()) {
                putHeaders(values);
            }

            putIfNotNull(values, "title", title);
            putIfNotNull(values, "description", description);
            putIfNotNull(values, "mimetype", mimeType);
            putIfNotNull(values, "sourcekey", sourceKey);
            // Written after the destination hint, so a non-null hint from setHint replaces the
            // localDestUri value.
            putIfNotNull(values, "hint", hint);
            putIfNotNull(values, "istoastinvisible", hideToast);
            putIfNotNull(values, "referer", referer);
            putIfNotNull(values, "destfilename", destinationFileName);
            putIfNotNull(values, "destpath", destinationPath);
            values.put("priority", priority);


            values.put("visibility", visibility);

            values.put("allowed_network_types",
                    allowedNetworkTypes);
            values.put("allow_roaming", allowRoaming);
            values.put("allow_metered", allowMetered);
            values.put("is_visible_in_downloads_ui", visibleInDownloadsUi);

            // A request that starts paused gets control 1 and status 193, the same pair pause
            // writes to existing rows.
            if (startPaused) {
                values.put("control", DownloadContract.Downloads.CONTROL_PAUSED);
                values.put("status", DownloadContract.Downloads.STATUS_PAUSED_BY_APP);
            }

            return values;
        }
    }

    /**
     * packageName becomes the notificationpackage of every enqueued row.
     */
    public DownloadRequest(ContentResolver resolver,
                                   String packageName) {
        this.resolver = resolver;
        this.packageName = packageName;
    }

    /**
     * Selects whether queries and updates go through the all-downloads URI.
     */
    public void setAllDownloads(boolean allDownloads) {
        if (allDownloads) {
            baseUri = DownloadContract.Downloads.ALL_DOWNLOADS_CONTENT_URI;
        } else {
            baseUri = DownloadContract.Downloads.CONTENT_URI;
        }
    }

    /**
     * Pause the given downloads.
     */
    public void pause(long... ids) {

        if (ids == null || ids.length == 0) {
            return;
        }
        // The state check runs only in debug builds and only logs; the update below still applies
        // to every id. The cursor is a TranslatingCursor, so 1 and 2 are the translated flags for
        // raw codes 190 and 192.
        if (MoboDownload.debug) {
            Cursor cursor = query(new Query().setFilterIds(ids));
            if (cursor == null) {
                return;
            }
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    if (status != 2 && status != 1) {
                        Log.w("DownloadManager", "Can only pause a running download: " + cursor.getLong(cursor.getColumnIndex("_id")));
                    }
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        // Marks the rows paused with status 193 and control 1, and sets no_integrity alongside.
        ContentValues values = new ContentValues();
        values.put("status", DownloadContract.Downloads.STATUS_PAUSED_BY_APP);
        values.put("control", DownloadContract.Downloads.CONTROL_PAUSED);
        values.put("no_integrity", 1);
        try {
            resolver.update(baseUri, values, buildIdSelection(ids),
                    buildIdArgs(ids));
        } catch (IllegalArgumentException e) {
            // Any other IllegalArgumentException, including one with no message, is rethrown in
            // every build.
            String msg = e.getMessage();
            if (msg == null || !msg.startsWith("Unknown URI")) {
                throw e;
            }
            // an unknown URI is only rethrown in debug builds
            if (MoboDownload.debug) {
                throw e;
            }
        }
    }

    public void resume(long... ids) {
        if (ids == null || ids.length == 0) {
            return;
        }
        // Unlike pause, this state check always runs, but it still only logs. A null cursor makes
        // resume return without updating anything.
        Cursor cursor = query(new Query().setFilterIds(ids));
        if (cursor == null) {
            return;
        }
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                int status = cursor.getInt(cursor.getColumnIndex("status"));
                // 4 is the translated flag that covers raw codes 193 to 196.
                if (status != 4) {
                    Log.w("DownloadManager", "Cann only resume a paused download: " + cursor.getLong(cursor.getColumnIndex("_id")));
                }
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }


        // Resuming sets the rows back to status 190 with control 0, clearing the pair written by
        // pause or startPaused.
        ContentValues values = new ContentValues();
        values.put("status", DownloadContract.Downloads.STATUS_PENDING);

        values.put("control", DownloadContract.Downloads.CONTROL_RUN);
        try {
            resolver.update(baseUri, values, buildIdSelection(ids), buildIdArgs(ids));
        } catch (IllegalArgumentException e) {
            String msg = e.getMessage();
            if (msg == null || !msg.startsWith("Unknown URI")) {
                throw e;
            }
            // an unknown URI is only rethrown in debug builds
            if (MoboDownload.debug) {
                throw e;
            }
        }
    }

    /**
     * Start a download
     */
    public long enqueue(Builder request) {
        // The insert returns the new row URI, whose last segment is the numeric id; a null URI or
        // a non-numeric segment makes this throw.
        ContentValues values = request.toContentValues(packageName);
        Uri downloadUri = resolver.insert(DownloadContract.Downloads.CONTENT_URI, values);
        return Long.parseLong(downloadUri.getLastPathSegment());
    }

    /**
     * Query the download manager about downloads that have been requested.
     */
    public Cursor query(Query query) {
        // The caller must close the returned cursor, or TranslatingCursor logs a leak when it is
        // finalized. A null provider result is passed on as null.
        Cursor underlyingCursor = query.runQuery(resolver, COLUMNS, baseUri);
        if (underlyingCursor == null) {
            return null;
        }
        return new TranslatingCursor(underlyingCursor, baseUri);
    }

    /**
     * Filter and sort options for querying downloads. By default it matches all downloads
     * that are not deleted, newest first.
     */
    public static class Query {

        /**
         * null means no id filter.
         */
        private long[] ids = null;
        /**
         * Bit mask: 1 selects status 190, 2 selects 192, 4 selects 193 to 196, 8 selects 200, and
         * 0x10 selects 400 to 599. null means no status filter.
         */
        private Integer statusFlags = null;
        private String orderByColumn = "lastmod";
        /**
         * Any value other than 1 sorts descending, so the default of 2 puts the newest first.
         */
        private int orderDirection = 2;
        private boolean onlyIncludeVisibleInDownloadsUi = false;

        /**
         * @param ids the IDs of the downloads to be returned. By default, downloads are returned
         * regardless of their IDs.
         */
        public Query setFilterIds(long... ids) {
            this.ids = ids;
            return this;
        }

        /**
         * The value is quoted, giving for example status='190'.
         */
        private String statusClause(String operator, int value) {
            return "status" + operator + "'" + value + "'";
        }

        private String joinStrings(String joiner, Iterable<String> parts) {
            StringBuilder builder = new StringBuilder();
            boolean first = true;
            for (String part : parts) {
                if (!first) {
                    builder.append(joiner);
                }
                builder.append(part);
                first = false;
            }
            return builder.toString();
        }

        /**
         * Selection parts are ANDed in this order: id filter, status filter, visibility, then the
         * deleted check that is always present. Example: ids {5, 7} with no other filters gives
         * (_id = ? OR _id = ? ) AND deleted != '1' with args 5 and 7, ordered by lastmod DESC.
         */
        Cursor runQuery(ContentResolver resolver, String[] projection, Uri baseUri) {
            List<String> selectionParts = new ArrayList<String>();
            String[] selectionArgs = null;

            if (ids != null) {
                selectionParts.add(buildIdSelection(ids));
                selectionArgs = buildIdArgs(ids);
            }

            if (statusFlags != null) {
                List<String> parts = new ArrayList<String>();
                if ((statusFlags & 1) != 0) {
                    parts.add(statusClause("=", 190));
                }
                if ((statusFlags & 2) != 0) {
                    parts.add(statusClause("=", 192));
                }
                if ((statusFlags & 4) != 0) {
                    parts.add(statusClause("=", 193));
                    parts.add(statusClause("=", 194));
                    parts.add(statusClause("=", 195));
                    parts.add(statusClause("=", 196));
                }
                if ((statusFlags & 8) != 0) {
                    parts.add(statusClause("=", 200));
                }
                if ((statusFlags & 0x10) != 0) {
                    parts.add("(" + statusClause(">=", 400) +
                            " AND " + statusClause("<", 600) + ")");
                }
                selectionParts.add(joinStrings(" OR ", parts));
            }

            if (onlyIncludeVisibleInDownloadsUi) {
                selectionParts.add("is_visible_in_downloads_ui != '0'");
            }


            // Added unconditionally, so rows flagged as deleted never appear in any query.
            selectionParts.add("deleted != '1'");


            String selection = joinStrings(" AND ", selectionParts);
            String orderDirection = (this.orderDirection == 1 ? "ASC" : "DESC");
            String orderBy = orderByColumn + " " + orderDirection;

            return resolver.query(baseUri, projection, selection, selectionArgs, orderBy);
        }
    }

    /**
     * Cursor that reports simplified status and reason values and a computed local URI,
     * and logs when it is collected without having been closed.
     */
    private static class TranslatingCursor extends CursorWrapper {
        /**
         * Used by getLocalUri to build content URIs for downloads not kept at a file path.
         */
        private Uri baseUri;
        /**
         * Created in the constructor, so a leak report shows the stack where the cursor was made.
         */
        private Throwable mStackTrace;
        private boolean mIsClosed = false;

        public TranslatingCursor(Cursor cursor, Uri baseUri) {
            super(cursor);
            this.baseUri = baseUri;
            mStackTrace = new Throwable("Explicit termination method 'close()' not called");
        }

        @Override
        public int getInt(int columnIndex) {
            // Routing through getLong makes getInt return the same translated status and reason
            // values.
            return (int) getLong(columnIndex);
        }

        @Override
        public long getLong(int columnIndex) {
            // The reason column holds a placeholder literal; its value is derived from the row's
            // raw status.
            if (getColumnName(columnIndex).equals("reason")) {
                return translateReason(super.getInt(getColumnIndex("status")));
            } else if (getColumnName(columnIndex).equals("status")) {
                return translateStatus(super.getInt(getColumnIndex("status")));
            } else {
                return super.getLong(columnIndex);
            }
        }

        @Override
        public String getString(int columnIndex) {
            // local_uri is also a placeholder literal and is computed for each row.
            if (getColumnName(columnIndex).equals("local_uri")) {
                return getLocalUri();
            } else {
                return super.getString(columnIndex);
            }
        }

        /**
         * Raw provider codes collapse to the same single-bit flags that Query's statusFlags uses;
         * any code not listed counts as 16.
         */
        private int translateStatus(int status) {
            switch (status) {
                case 190:
                    return 1;

                case 192:
                    return 2;

                case 193:
                case 194:
                case 195:
                case 196:
                    return 4;

                case 200:
                    return 8;

                default:
                    assert DownloadContract.Downloads.isStatusError(status);
                    return 16;
            }
        }

        /**
         * Only paused and failed rows carry a reason; every other row reports 0.
         */
        private long translateReason(int status) {
            switch (translateStatus(status)) {
                case 4:
                    return getPausedReason(status);

                case 16:
                    return getErrorCode(status);

                default:
                    return 0; // arbitrary value when status is not an error
            }
        }

        /**
         * Example: 195 gives 2, while 193 falls through to the default 4.
         */
        private long getPausedReason(int status) {
            switch (status) {
                case 194:
                    return 1;

                case 195:
                    return 2;

                case 196:
                    return 3;

                default:
                    return 4;
            }
        }

        private long getErrorCode(int status) {
            // Codes from 400 to 487 and from 500 to 599 are returned unchanged, and the switch
            // handles the rest. Example: 404 stays 404, 492 becomes 1001, and 490 falls to 1000.
            if ((400 <= status && status < 488) || (500 <= status && status < 600)) {
                return status;
            }

            switch (status) {
                case 198:
                    return 1006;

                case 199:
                    return 1007;

                case 488:
                    return 1009;

                case 489:
                    return 1008;

                case 492:
                    return 1001;

                case 493:
				/* FALLTHROUGH */
                case 494:
                    return 1002;

                case 495:
                    return 1004;

                case 497:
                    return 1005;

                default:
                    return 1000;
            }
        }

        private String getLocalUri() {
            // Read through getLong, which returns the destination column untranslated.
            long destinationType = getLong(getColumnIndex("destination"));
            // Destinations 0, 4 and 6 give a file URI built from local_filename. Any other
            // destination gives baseUri with the row id appended.
            if (destinationType != 4 &&
                    destinationType != 0 &&
                    destinationType != 6) {
                long downloadId = getLong(getColumnIndex("_id"));
                return ContentUris.withAppendedId(baseUri, downloadId).toString();
            }
            String localPath = getString(getColumnIndex("local_filename"));
            // null when the row has no file path yet.
            if (localPath == null) {
                return null;
            }
            return Uri.fromFile(new File(localPath)).toString();
        }

        @Override
        public void close() {
            super.close();
            // finalize checks this flag to decide whether to report a leak.
            mIsClosed = true;
        }

        @Override
        protected void finalize() throws Throwable {
            try {
                if (!mIsClosed) {
                    Log.e("CursorTranslator", "Cursor leaks", mStackTrace);
                }
            } finally {
                super.finalize();
            }
        }
    }


    /**
     * Builds one placeholder per id, joined by OR inside parentheses, to pair with buildIdArgs.
     * pause and resume return early on empty arrays, which would otherwise give ().
     */
    static String buildIdSelection(long[] ids) {
        StringBuilder selection = new StringBuilder();
        selection.append("(");
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                selection.append("OR ");
            }
            selection.append("_id").append(" = ? ");
        }
        selection.append(")");
        return selection.toString();
    }


    /**
     * Positional arguments in the same order as the placeholders from buildIdSelection.
     */
    static String[] buildIdArgs(long[] ids) {
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            args[i] = Long.toString(ids[i]);
        }
        return args;
    }
}
