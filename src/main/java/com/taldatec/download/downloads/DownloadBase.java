/*
 * Holds a snapshot of one download row and maps the provider's numeric status codes onto the small
 * TaskStatus enum. fromCursor reads the row's columns and takes the downloaded size from the file
 * on disk rather than from the cursor. It converts the status through statusFromCode and keeps the
 * raw code as reason only when the task failed.
 */
package com.taldatec.download.downloads;

import android.database.Cursor;
import android.net.Uri;

import com.taldatec.download.downloads.provider.DownloadContract;

import java.io.File;

public class DownloadBase {

    /**
     * Task states with fixed integer codes 0 to 6; statusFromCode never produces CANCEL or
     * UNKNOWN, so those appear only when a caller sets status directly.
     */
    public static enum TaskStatus {
        WAITING(0), DOWNLOADING(1), PAUSE(2), FAILED(3), CANCEL(4), FINISH(5), UNKNOWN(6);

        public int code;

        private TaskStatus(int code) {
            this.code = code;
        }
    }

    public String sourceKey = null;
    public long downloadId = -1;
    public String url = null;
    public String uri = null;
    public String storedFileName = null;
    public String filePath = "";
    public String localUri = null;
    public String mediaType = null;
    public long lastModified = 0;
    public long totalBytes = 0;
    public long currentBytes = 0;
    public TaskStatus downloadStatus = TaskStatus.UNKNOWN;
    /**
     * -1 means no failure; otherwise it holds the raw provider status code of a failed row.
     */
    public int reason = -1;


    public String hostAddress;

    /**
     * Several raw codes collapse into WAITING, and any code not listed, such as 404, becomes
     * FAILED. The assert runs only when assertions are enabled, so unexpected codes still end up
     * as FAILED.
     */
    private static TaskStatus statusFromCode(int status) {
        TaskStatus taskStatus;
        switch (status) {
            case 190:
				/* FALLTHROUGH */
            case 194:
				/* FALLTHROUGH */
            case 195:
				/* FALLTHROUGH */
            case 196:
                taskStatus = TaskStatus.WAITING;
                break;

            case 192:
                taskStatus = TaskStatus.DOWNLOADING;
                break;

            case 193:
                taskStatus = TaskStatus.PAUSE;
                break;

            case 200:
                taskStatus = TaskStatus.FINISH;
                break;

            default:
                assert DownloadContract.Downloads.isStatusError(status);
                taskStatus = TaskStatus.FAILED;
                break;
        }
        return taskStatus;
    }

    public static DownloadBase fromCursor(Cursor cursor) {
        DownloadBase task = new DownloadBase();
        task.sourceKey = cursor.getString(cursor.getColumnIndexOrThrow("sourcekey"));
        task.downloadId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        task.uri = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
        // storedFileName and filePath are both read from the same _data column, so storedFileName
        // holds the full path.
        task.storedFileName = cursor.getString(cursor.getColumnIndexOrThrow(
                "_data"));
        task.filePath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        task.mediaType = cursor.getString(cursor.getColumnIndexOrThrow("mimetype"));
        task.lastModified = cursor.getLong(cursor.getColumnIndexOrThrow("lastmod"));
        if (task.filePath != null) {
            task.localUri = Uri.fromFile(new File(task.filePath)).toString();
        }
        task.totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow("total_bytes"));
        // Progress is the file's current length on disk, and a missing file reports 0. A null path
        // makes new File throw; the exception is ignored and currentBytes stays 0.
        try {
            File file = new File(task.filePath);
            task.currentBytes = file.length();
        } catch (Exception e) {
        }
        int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        task.downloadStatus = statusFromCode(status);
        task.hostAddress = cursor.getString(cursor.getColumnIndexOrThrow("hostaddress"));

        // Example: status 404 gives FAILED with reason 404; status 192 gives DOWNLOADING with
        // reason -1.
        if (task.downloadStatus == TaskStatus.FAILED) {
            task.reason = status;
        } else {
            task.reason = -1;
        }
        return task;
    }

    public void setId(long id) {
        this.downloadId = id;
    }

    public void setSourceKey(String sourceKey) {
        this.sourceKey = sourceKey;
    }

    public void setRequestUri(String requestUri) {
        this.url = requestUri;
    }

    public String getSourceKey() {
        return this.sourceKey;
    }

    public long getId() {
        return this.downloadId;
    }

    public String getRequestUri() {
        return this.url;
    }

    public TaskStatus getBaseStatus() {
        return this.downloadStatus;
    }

    @Override
    public String toString() {
        java.lang.StringBuilder builder = new java.lang.StringBuilder();
        builder.append("[Id=").append(downloadId).append("]")
                .append("[Uri=").append(url).append("]")
                .append("[FileName=").append(storedFileName).append("]")
                .append("[SavePath=").append(filePath).append("]")
                .append("[TotalBytes=").append(totalBytes).append("]")
                .append("[CurrentBytes=").append(currentBytes).append("]")
                .append("[Status=").append(downloadStatus.toString()).append("]");
        return builder.toString();
    }
}
