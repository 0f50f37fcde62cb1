/*
 * Walks a folder tree on a background thread and feeds a ScanTask, which decides which folders to
 * skip and which files to report. startScan fills the task's byte counters from the volume's used
 * space, then scanDirectory recurses depth-first, checking cancel and pause before every entry.
 * Each reported file is added to the task's pending list and passed to onFileFound, and progress
 * is recomputed after every file. At the end the walk reports onFinished, reports onCancelled
 * after a pause, and reports nothing after a cancel.
 */
package com.baidu.faceplay.ui.photo.scan.core;

import android.content.Context;
import android.os.Process;

import com.baidu.faceplay.common.storage.StorageUtils;
import com.taldatec.common.utils.FileList;

import java.io.File;

public class DirectoryScanner {
    /**
     * The application context is kept, so the scanner does not hold an Activity.
     */
    private Context context;

    public DirectoryScanner(Context context) {
        this.context = context.getApplicationContext();
    }

    /** @return 0成功，1暂停，2取消 */
    private int scanDirectory(File folder, ScanTask scanTask, int depth) {
        int result = 0;
        // The root is depth 1, so with maxDepth 8 folders nested up to eight levels, counting the
        // root, are listed and the ninth returns at once.
        depth++;

        if (depth > scanTask.maxDepth) {
            return result;
        }

        FileList list = new FileList(folder);
        File[] fileList = list.listFiles();
        // An unreadable or empty folder returns 0, so the walk continues with its siblings.
        if (fileList == null || fileList.length == 0) {
            return result;
        }

        for (int i = 0; i < fileList.length; i++) {
            // Checked before each entry, so a cancel or pause stops the walk within one file or
            // one nested call.
            if (scanTask.isCancelled()) {
                return 2;
            }
            if (scanTask.isPaused()) {
                return 1;
            }

            File file = fileList[i];

            if (file.isDirectory()) {
                if (scanTask.shouldSkipDirectory(this.context, file)) {
                    continue;
                }

                // A nonzero result from any subfolder unwinds the whole recursion without visiting
                // the remaining entries.
                result = scanDirectory(file, scanTask, depth);
                if (result != 0) {
                    return result;
                }
            } else if (file.isFile()) {
                ScanFileInfo fileInfo = scanTask.createFileInfo(
                        this.context, file);
                if (fileInfo != null) {
                    // The file is added to the pending list before the event is sent.
                    scanTask.addPendingFile(fileInfo);
                    scanTask.onFileFound(fileInfo);
                }

                // Notify file progress
                long fileLen = file.length();
                // Bytes are counted for every regular file, reported or not, because bytesToScan
                // is the whole used space of the volume.
                scanTask.bytesScanned += fileLen;
                long now = System.currentTimeMillis();
                // With bytesScanned 335 and bytesToScan 1000, 33.5 + 0.5 gives 34; with 333 it
                // gives 33.8, truncated to 33.
                int percent = (int) (scanTask.bytesScanned * 100.0
                        / scanTask.bytesToScan + 0.5);
                // A progress event goes out whenever the percent changes, and otherwise at most
                // once per 100 ms.
                if (now - scanTask.lastUpdateTime > 100
                        || percent != scanTask.lastProgress) {
                    scanTask.lastUpdateTime = System.currentTimeMillis();
                    scanTask.lastProgress = percent;
                    scanTask.onProgress(file, percent);
                }
            }
        }

        return result;
    }

    /**
     * Start scanning path in a separate thread
     * 
     * @param file
     *            Start path
     * @param task
     *            ScanTask instance
     */
    public void startScan(final File file, final ScanTask task) {
        if (task == null) {
            throw new IllegalArgumentException("scanTask should not be null");
        }

        // Each call starts its own thread, so two calls walk in parallel with separate tasks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                int result = 0;

                task.onStart();

                long totalSpace = StorageUtils.getTotalSpace(file);
                long availableSpace = StorageUtils
                        .getAvailableSpace(file);
                task.storageTotal = totalSpace;
                // Used space is the estimate of bytes to walk, which makes the percent
                // approximate.
                task.bytesToScan = totalSpace - availableSpace;
                task.bytesScanned = 0;

                // Scan whole directory recursively.
                result = scanDirectory(file, task, 0);

                // A cancelled walk ends without any callback.
                if (result == 2) {
                    return;
                }

                if (result == 1) {
                    task.onCancelled();
                    return;
                } else if (0 == result) {
                    task.onFinished();
                }
            }
        }).start();
    }
}
