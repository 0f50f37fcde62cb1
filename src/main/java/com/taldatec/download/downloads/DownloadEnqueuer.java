/*
 * Process-wide entry point that forwards enqueue, pause and resume to a DownloadRequest and fans
 * download events out to registered listeners. Progress and change notifications are posted to a
 * main-looper Handler, so listeners are always called on the main thread. The provider lookup in
 * notifyInfoChanged runs on the caller's thread. Each listener list is guarded by its own monitor
 * during both registration and delivery.
 */
package com.taldatec.download.downloads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.taldatec.download.downloads.provider.DownloadContract;

import java.util.ArrayList;
import java.util.List;

public class DownloadEnqueuer {

    private List<InfoListener> infoListeners = new ArrayList<InfoListener>();
    private List<ProgressListener> progressListeners = new ArrayList<ProgressListener>();
    private DownloadRequest manager;
    private ContentResolver resolver;
    private Context context;

    private static volatile DownloadEnqueuer instance;
    private Handler handler;

    /**
     * Creation is double-checked on the volatile field, and only the application context is kept,
     * so passing an activity does not hold on to it.
     */
    public static DownloadEnqueuer getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadEnqueuer.class) {
                if (instance == null) {
                    instance = new DownloadEnqueuer(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private DownloadEnqueuer(Context context) {
        this.context = context;
        this.resolver = this.context.getContentResolver();
        manager = new DownloadRequest(resolver, context.getPackageName());
        handler = new Handler(Looper.getMainLooper());
    }

    public long enqueue(DownloadRequest.Builder builder) {
        return manager.enqueue(builder);
    }

    /**
     * Queries one row through the all-downloads URI with every column, so the columns fromCursor
     * requires must exist or it throws. Returns null when no row matches, and the cursor is always
     * closed.
     */
    public DownloadBase getInfo(long downloadId) {
        DownloadBase downloadInfo = null;
        Cursor cursor = null;
        try {
            Uri uri = ContentUris.withAppendedId(DownloadContract.Downloads.ALL_DOWNLOADS_CONTENT_URI, downloadId);
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    downloadInfo = DownloadBase.fromCursor(cursor);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return downloadInfo;
    }

    /**
     * Delivery is asynchronous; listeners receive the values captured at the time of the call.
     */
    public void notifyProgress(final long downloadId, final int progress, final long currentBytes) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (progressListeners) {
                    for (ProgressListener progressListener : progressListeners) {
                        progressListener.onProgress(downloadId, progress, currentBytes);
                    }
                }
            }
        });
    }

    public static interface ProgressListener {
        public void onProgress(long downloadId, int progress, long currentBytes);
    }

    public void addProgressListener(ProgressListener listener) {
        if (listener != null) {
            synchronized (progressListeners) {
                // Registering the same listener again is ignored.
                if (!progressListeners.contains(listener)) {
                    progressListeners.add(listener);
                }
            }
        }
    }

    public void removeProgressListener(ProgressListener listener) {
        synchronized (progressListeners) {
            progressListeners.remove(listener);
        }
    }

    public static interface InfoListener {
        public void onInfoChanged(long downloadId, DownloadBase downloadInfo);
    }

    public void addInfoListener(InfoListener listener) {
        if (listener != null) {
            synchronized (infoListeners) {
                if (!infoListeners.contains(listener)) {
                    infoListeners.add(listener);
                }
            }
        }
    }

    public void removeInfoListener(InfoListener listener) {
        synchronized (infoListeners) {
            infoListeners.remove(listener);
        }
    }

    public void pause(long... ids) {
        manager.pause(ids);
    }


    public void notifyInfoChanged(final long downloadId) {
        // This provider lookup runs synchronously on the calling thread, before anything is
        // posted.
        DownloadBase downloadBase = getInfo(downloadId);
        // A missing row is reported as a placeholder DownloadBase with only its id set and status
        // CANCEL.
        if (downloadBase == null) {
            downloadBase = new DownloadBase();
            downloadBase.setId(downloadId);
            downloadBase.downloadStatus = DownloadBase.TaskStatus.CANCEL;
        }

        final DownloadBase downloadInfo = downloadBase;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The lock is held during the callbacks, so registration from other threads waits
                // until delivery finishes.
                synchronized (infoListeners) {
                    for (InfoListener infoListener : infoListeners) {
                        infoListener.onInfoChanged(downloadId, downloadInfo);
                    }
                }
            }
        });
    }

    public void resume(long... ids) {
        manager.resume(ids);
    }
}
