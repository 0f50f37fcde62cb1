/*
 * Rows reach a worker through scan, which runs on one background thread whenever the service is
 * started or a change under the downloads URI is reported. It queues each unclaimed pending or
 * running row id on a pool of two worker threads, and the shared running set keeps each row to one
 * worker. A worker's download reads the row, resolves the destination file, marks the row running
 * and calls transfer. transfer's returned status is then written by updateStatus. Inside transfer,
 * reportProgress writes current_bytes and isStopped re-reads the row, together, at most once per
 * PROGRESS_INTERVAL_MS.
 */
package com.taldatec.download.downloads.provider;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.taldatec.common.file.IoUtils;
import com.taldatec.download.MoboDownload;
import com.taldatec.download.downloads.DownloadEnqueuer;
import com.taldatec.download.downloads.provider.DownloadContract.Downloads;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the queued rows of the downloads provider: each pending row is fetched over HTTP into its
 * file, its status and bytes are written back, and DownloadEnqueuer tells the listeners
 * (notifyProgress with the percent, notifyInfoChanged on each status change). A paused row stops
 * its transfer; resuming continues from the bytes on disk.
 */
public class DownloadService extends Service {

    private static final String TAG = "DownloadService";
    private static final int BUFFER_SIZE = 8 * 1024;
    private static final long PROGRESS_INTERVAL_MS = 300;

    /**
     * Ids that have a queued or active worker. add returns false for an id already present, so
     * repeated scans never queue a second worker for a row. The worker's finally removes the id,
     * so a later scan can pick the row up again.
     */
    private final Set<Long> running = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * A single thread, so overlapping change notifications run their queries one after another
     * rather than racing.
     */
    private ExecutorService scanner;
    /**
     * At most two transfers run at once. Further rows wait in the pool's queue, with their ids
     * already held in running.
     */
    private ExecutorService workers;
    private ContentResolver resolver;
    private DownloadEnqueuer enqueuer;

    private ContentObserver observer;

    @Override
    public void onCreate() {
        super.onCreate();
        resolver = getContentResolver();
        enqueuer = DownloadEnqueuer.getInstance(this);
        scanner = Executors.newSingleThreadExecutor();
        workers = Executors.newFixedThreadPool(2);
        MoboDownload.getDownloadListener().prepare(this);
        // Callbacks arrive on the main looper, but onChange only submits work to scanner, so the
        // main thread never runs the query.
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                scan();
            }
        };
        // The true flag also delivers changes made to single row URIs below CONTENT_URI.
        resolver.registerContentObserver(Downloads.CONTENT_URI, true, observer);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        scan();
        // The intent is not read; every start just rescans the table.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        resolver.unregisterContentObserver(observer);
        // shutdownNow drops workers that have not started yet. Their rows keep their stored
        // status, so a later scan, which also selects running rows, finds them again.
        scanner.shutdownNow();
        workers.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts a worker for every pending row (and every running row left without one).
     */
    void scan() {
        scanner.execute(new Runnable() {
            @Override
            public void run() {
                // Running rows are selected as well as pending ones, so a row left running without
                // a worker is resumed. Ascending ids queue older rows first.
                Cursor cursor = resolver.query(Downloads.ALL_DOWNLOADS_CONTENT_URI, new String[]{"_id"},
                        "(status = ? OR status = ?) AND deleted != 1",
                        new String[]{String.valueOf(Downloads.STATUS_PENDING),
                                String.valueOf(Downloads.STATUS_RUNNING)}, "_id ASC");
                if (cursor == null) {
                    return;
                }
                try {
                    while (cursor.moveToNext()) {
                        final long id = cursor.getLong(0);
                        // Only the first scan to see an id queues a worker for it.
                        if (running.add(id)) {
                            workers.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        download(id);
                                    } finally {
                                        // In a finally block, so a RuntimeException in download
                                        // still frees the id.
                                        running.remove(id);
                                    }
                                }
                            });
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        });
    }

    private Uri rowUri(long id) {
        return ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, id);
    }

    /**
     * Every final outcome of a download goes through here: the status is stored first, then
     * listeners are told.
     */
    private void updateStatus(long id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        resolver.update(rowUri(id), values, null, null);
        enqueuer.notifyInfoChanged(id);
    }

    /**
     * True when the row was paused (control 1) or deleted since the transfer started.
     */
    private boolean isStopped(long id) {
        Cursor cursor = resolver.query(rowUri(id), new String[]{"control", "deleted"}, null, null, null);
        if (cursor == null) {
            // A null cursor counts as stopped, so transfer ends the row with STATUS_PAUSED_BY_APP.
            return true;
        }
        try {
            // A row that no longer exists (moveToFirst is false) also counts as stopped.
            return !cursor.moveToFirst() || cursor.getInt(0) == Downloads.CONTROL_PAUSED
                    || cursor.getInt(1) == 1;
        } finally {
            cursor.close();
        }
    }

    private File destinationOf(String url, String path, String fileName, long id) {
        File dir = MoboDownload.getConfig().getStorage().getDownloadDir(this);
        if (!TextUtils.isEmpty(path)) {
            dir = new File(dir, path);
        }
        if (TextUtils.isEmpty(fileName)) {
            fileName = Uri.parse(url).getLastPathSegment();
            if (TextUtils.isEmpty(fileName)) {
                fileName = "download-" + id;
            }
        }
        return new File(dir, fileName);
    }

    void download(long id) {
        String url;
        String path;
        String fileName;
        // Filled from the columns http_header_0 to http_header_3.
        String headers[] = new String[4];
        Cursor cursor = resolver.query(rowUri(id), null, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            if (!cursor.moveToFirst()) {
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            // The row may have changed between the scan and the worker starting, for example by
            // being paused or finished. Only pending or running rows go on.
            if (status != Downloads.STATUS_PENDING && status != Downloads.STATUS_RUNNING) {
                return;
            }
            url = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
            path = cursor.getString(cursor.getColumnIndexOrThrow(Downloads.COLUMN_DESTINATION_PATH));
            fileName = cursor.getString(cursor.getColumnIndexOrThrow(Downloads.COLUMN_DESTINATION_FILE_NAME));
            for (int i = 0; i < headers.length; i++) {
                headers[i] = cursor.getString(cursor.getColumnIndexOrThrow("http_header_" + i));
            }
        } finally {
            cursor.close();
        }

        File file = destinationOf(url, path, fileName, id);
        // The listener sees the target folder, not the file. A refusal cancels the row.
        if (!MoboDownload.getDownloadListener().shouldHandle(this, url, file.getParent())) {
            updateStatus(id, Downloads.STATUS_CANCELED);
            return;
        }
        File dir = file.getParentFile();
        // An existing folder needs nothing. A failed mkdirs ends the row with a file error before
        // any network work.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            updateStatus(id, Downloads.STATUS_FILE_ERROR);
            return;
        }
        // The file path is stored together with the running status, so the row names its file even
        // if the transfer then fails.
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("status", Downloads.STATUS_RUNNING);
        resolver.update(rowUri(id), values, null, null);
        enqueuer.notifyInfoChanged(id);

        // The value transfer returns becomes the row's final status.
        updateStatus(id, transfer(id, url, headers, file));
    }

    /**
     * Returns the row's next status: 200 when the file is complete, 193 when paused meanwhile, an
     * HTTP code for a refused request, or 495 / 492 for a broken transfer or file.
     */
    private int transfer(long id, String url, String[] headers, File file) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        // File.length is 0 for a missing file, so a new download starts from byte 0. A leftover
        // file makes this a resume.
        long done = file.length();
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            for (String header : headers) {
                // Only "Name: value" entries are sent, split at the first colon: "X-A: b:c" gives
                // name X-A and value "b:c". Null entries, entries with no colon and entries that
                // start with a colon are skipped.
                int colon = header == null ? -1 : header.indexOf(':');
                if (colon > 0) {
                    connection.addRequestProperty(header.substring(0, colon).trim(),
                            header.substring(colon + 1).trim());
                }
            }
            if (done > 0) {
                // For example, 1000 bytes on disk sends "bytes=1000-".
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = connection.getResponseCode();
            boolean append;
            // A 206 reply on a fresh start (done is 0) falls through to the error branch. A 200
            // reply means the server sent the whole file, so the file is overwritten and the count
            // restarts at 0.
            if (code == HttpURLConnection.HTTP_PARTIAL && done > 0) {
                append = true;
            } else if (code == HttpURLConnection.HTTP_OK) {
                append = false;
                done = 0;
            } else if (code == 416 && done > 0) {
                // the whole file is already on disk
                return Downloads.STATUS_SUCCESS;
            } else {
                // Codes that Downloads counts as errors are stored as they are. Any other
                // unexpected code, such as a redirect, becomes STATUS_HTTP_DATA_ERROR.
                return Downloads.isStatusError(code) ? code : Downloads.STATUS_HTTP_DATA_ERROR;
            }
            long length = connection.getContentLength();
            // When resuming, the total includes the bytes already held: 1000 on disk plus a
            // Content-Length of 4000 gives 5000. An unknown length stays -1.
            long total = length < 0 ? -1 : done + length;
            ContentValues values = new ContentValues();
            values.put("total_bytes", total);
            resolver.update(rowUri(id), values, null, null);

            in = connection.getInputStream();
            // If the file cannot be opened, the input stream already opened is still closed by the
            // finally block.
            try {
                out = new FileOutputStream(file, append);
            } catch (IOException e) {
                return Downloads.STATUS_FILE_ERROR;
            }
            byte[] buffer = new byte[BUFFER_SIZE];
            // Starting at 0 makes the first chunk report at once.
            long lastReport = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                // This throttles progress to one row write and one isStopped query per 300 ms. A
                // pause or delete is therefore seen only at the next report after the next chunk
                // arrives.
                if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                    lastReport = now;
                    reportProgress(id, done, total);
                    if (isStopped(id)) {
                        // The bytes written so far stay on disk, so a resume sends a Range request
                        // from the file's length.
                        return Downloads.STATUS_PAUSED_BY_APP;
                    }
                }
            }
            out.flush();
            // A known length that does not match ends in a data error, for example a stream that
            // stops at 4500 of 5000. The partial file is kept for a later resume.
            if (total >= 0 && done != total) {
                return Downloads.STATUS_HTTP_DATA_ERROR;
            }
            // Passing done as the total reports 100 percent, even when the length was unknown.
            reportProgress(id, done, done);
            return Downloads.STATUS_SUCCESS;
        } catch (IOException e) {
            Log.w(TAG, "download " + id + " failed: " + e);
            return Downloads.STATUS_HTTP_DATA_ERROR;
        } finally {
            // This runs on every path, including the early returns above.
            IoUtils.close(in);
            IoUtils.close(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void reportProgress(long id, long done, long total) {
        ContentValues values = new ContentValues();
        values.put("current_bytes", done);
        resolver.update(rowUri(id), values, null, null);
        // The long multiplication cannot overflow an int: 2500 of 5000 gives 50. A total of -1 or
        // 0 reports 0 percent.
        int percent = total > 0 ? (int) (done * 100 / total) : 0;
        enqueuer.notifyProgress(id, percent, done);
    }
}
