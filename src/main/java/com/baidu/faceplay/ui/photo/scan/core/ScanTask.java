/*
 * Base scan task used by DirectoryScanner: it carries the walk's counters and flags, and relays
 * every ScanCallback event to a single outer callback. Each relay drops the event when no callback
 * is set or the task is cancelled; with a handler it posts the call and checks both conditions
 * again when the post runs, otherwise it calls straight through on the calling thread. Subclasses
 * override shouldSkipDirectory and createFileInfo to choose folders and files.
 */
package com.baidu.faceplay.ui.photo.scan.core;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScanTask implements ScanCallback {

    private List<ScanFileInfo> pendingFiles = new ArrayList<ScanFileInfo>();

    /**
     * Volatile because the scanner thread reads these while another thread may set them.
     */
    private volatile boolean paused;
    private volatile boolean cancelled;

    /**
     * Counts the root folder as level 1; DirectoryScanner stops listing below this level.
     */
    public int maxDepth = 8;
    /**
     * These counters are written only by DirectoryScanner during a walk; lastProgress and
     * lastUpdateTime throttle the progress events.
     */
    public long bytesToScan;
    public long bytesScanned;
    public long lastUpdateTime;
    public int lastProgress;
    public long storageTotal;

    private ScanCallback callback;
    /**
     * When null, every event reaches callback on the scanner's worker thread, so a callback
     * touching UI must post work itself.
     */
    private Handler handler;

    protected void addPendingFile(ScanFileInfo file) {
        pendingFiles.add(file);
    }

    @Override
    public void onStart() {
        if (callback == null) {
            return;
        }

        if (cancelled) {
            return;
        }

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Rechecked because cancel or a callback change can happen between posting and
                    // running.
                    if (callback == null || cancelled) {
                        return;
                    }

                    callback.onStart();
                }
            });
        } else {
            callback.onStart();
        }
    }

    @Override
    public void onFinished() {
        if (callback == null) {
            return;
        }

        if (cancelled) {
            return;
        }

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback == null || cancelled) {
                        return;
                    }

                    callback.onFinished();
                }
            });
        } else {
            callback.onFinished();
        }
    }

    @Override
    public void onFileFound(final ScanFileInfo info) {
        if (callback == null) {
            return;
        }

        if (cancelled) {
            return;
        }

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback == null || cancelled) {
                        return;
                    }

                    callback.onFileFound(info);
                }
            });
        } else {
            callback.onFileFound(info);
        }
    }

    @Override
    public void onProgress(final File currentDir, final int totalPercent) {
        if (callback == null) {
            return;
        }

        if (cancelled) {
            return;
        }

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback == null || cancelled) {
                        return;
                    }

                    callback.onProgress(currentDir, totalPercent);
                }
            });
        } else {
            callback.onProgress(currentDir, totalPercent);
        }
    }

    @Override
    public void onCancelled() {
        if (callback == null) {
            return;
        }

        if (cancelled) {
            return;
        }

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback == null || cancelled) {
                        return;
                    }

                    callback.onCancelled();
                }
            });
        } else {
            callback.onCancelled();
        }
    }

    /**
     * Must be set before the walk starts, since events arriving while callback is null are
     * dropped, not queued.
     */
    public void setCallback(ScanCallback callback) {
        this.callback = callback;
    }

    public boolean shouldSkipDirectory(Context context, File dir) {
        return false;
    }

    /**
     * type is 0 for a file and 1 for a folder; DirectoryScanner only calls this for regular files,
     * and a path that is neither keeps type 0.
     */
    public ScanFileInfo createFileInfo(Context context, File file) {
        ScanFileInfo fileInfo;
        fileInfo = new ScanFileInfo();
        fileInfo.path = file.getPath();
        fileInfo.size = file.length();
        fileInfo.name = file.getName();
        fileInfo.lastModified = file.lastModified();
        if (file.isFile()) {
            fileInfo.type = 0;
        } else if (file.isDirectory()) {
            fileInfo.type = 1;
        }
        return fileInfo;
    }

    public boolean isPaused() {
        return paused;
    }

    public void cancel() {
        // The walk sees this before its next entry, and events already posted are dropped when
        // they run.
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
