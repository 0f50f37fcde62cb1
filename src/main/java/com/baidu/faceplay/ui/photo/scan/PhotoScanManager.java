package com.baidu.faceplay.ui.photo.scan;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.baidu.faceplay.ui.photo.cache.FacePhotoCache;
import com.baidu.faceplay.ui.photo.detect.PhotoCreator;
import com.baidu.faceplay.ui.photo.helper.PhotoHelper;
import com.baidu.faceplay.ui.photo.info.PhotoInfo;
import com.baidu.faceplay.ui.photo.scan.core.DirectoryScanner;
import com.baidu.faceplay.ui.photo.scan.core.ScanCallback;
import com.baidu.faceplay.ui.photo.scan.core.ScanFileInfo;
import com.taldatec.common.utils.ThreadUtils;

import java.io.File;

/**
 * Walks external storage for photo files and analyzes each one on an AsyncTask. onAllDone fires
 * once the directory walk has finished and no analysis is pending.
 */
public class PhotoScanManager {
    private static final String TAG = PhotoScanManager.class.getSimpleName();

    public interface ScanListener {
        void onPhotoScanned(PhotoInfo photo);

        void onAllDone();
    }

    private Context context;

    /**
     * Set on the main thread by the runnable that onFinished posts, and read there too.
     */
    private volatile boolean scanFinished = false;
    private volatile int pendingCount;
    private volatile boolean running = false;
    /**
     * Counts start() calls; a task or walk of an earlier scan sees another number and drops out.
     */
    private volatile int session;

    private ScanListener listener;

    private final static String storagePath = Environment
            .getExternalStorageDirectory().getPath();

    private PhotoFileScanTask scanTask;
    private DirectoryScanner fileScanner;
    private PhotoCreator photoAnalyzer;

    public PhotoScanManager(Context context) {
        this.context = context;
        this.photoAnalyzer = new PhotoCreator(context);
        this.fileScanner = new DirectoryScanner(context);
    }

    /**
     * Counts the file before queuing its task, so isIdle cannot report zero while an analysis is
     * still outstanding.
     */
    private void processFile(ScanFileInfo file) {
        synchronized (this) {
            pendingCount += 1;
        }
        final int taskSession = session;

        AsyncTask<ScanFileInfo, Void, PhotoInfo> task = new AsyncTask<ScanFileInfo, Void, PhotoInfo>() {

            @Override
            protected PhotoInfo doInBackground(ScanFileInfo... params) {
                return analyze(params);
            }

            private PhotoInfo analyze(ScanFileInfo[] param) {
                PhotoInfo result = null;

                // A stop() that lands before the background step runs skips the analysis, and
                // onResult then returns before decrementing pendingCount.
                if (!running || taskSession != session) {
                    return result;
                }

                ScanFileInfo photo = param[0];
                result = photoAnalyzer.createItem(photo);

                return result;
            }

            @Override
            protected void onPostExecute(PhotoInfo result) {
                onResult(result);
            }

            protected void onResult(PhotoInfo result) {
                // After stop(), pendingCount is left raised on purpose. start() resets it to zero
                // anyway, so a task of an earlier scan neither counts nor reports here.
                if (!running || taskSession != session) {
                    return;
                }

                if (null != result) {
                    FacePhotoCache cache = FacePhotoCache
                            .getInstance(context);
                    cache.add(result);
                    // running is checked again because add runs between the two checks.
                    if (running) {
                        if (listener != null) {
                            listener.onPhotoScanned(result);
                        }
                    }
                }

                synchronized (PhotoScanManager.this) {
                    pendingCount -= 1;
                }

                // Whichever comes last, the final result or the scanner's onFinished, triggers
                // onAllDone. Both run on the main thread.
                notifyIfDone();
            }
        };

        task.execute(file);

    }

    private void notifyIfDone() {
        if (isScanFinished() && isIdle() && running && listener != null) {
            listener.onAllDone();
        }
    }

    /**
     * Clears the listener before the flag, so no callback reaches the old listener after this call
     * returns.
     */
    public void stop() {
        listener = null;
        running = false;

        if (scanTask != null) {
            scanTask.cancel();
        }
    }

    /**
     * 开始扫描，如果已经启动，则无操作
     * 
     * @param callback
     *            扫描结果回调
     */
    public void start(ScanListener callback) {
        // Repeated starts are ignored until stop() is called.
        if (running) {
            return;
        }

        running = true;
        this.listener = callback;
        final int scanSession = ++session;

        PhotoHelper.createPhotoDir();

        scanFinished = false;
        pendingCount = 0;

        scanTask = new PhotoFileScanTask();
        scanTask.setCallback(new ScanCallback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onFileFound(ScanFileInfo info) {
                processFile(info);
            }

            @Override
            public void onProgress(File currentDir, int percent) {
            }

            // Called on the scanner thread. Completion is posted to the main thread, where the flag
            // is set and checked, so the last result and this check cannot both see the scan done.
            @Override
            public void onFinished() {
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (scanSession == session) {
                            scanFinished = true;
                            notifyIfDone();
                        }
                    }
                });
            }

            @Override
            public void onCancelled() {
            }

        });

        // The walk starts at the external storage root.
        File start = new File(storagePath);
        fileScanner.startScan(start, scanTask);
    }

    public boolean isScanFinished() {
        return scanFinished;
    }

    public boolean isIdle() {
        return pendingCount == 0;
    }

}
