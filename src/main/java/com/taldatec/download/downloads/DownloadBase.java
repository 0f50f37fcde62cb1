/*
 * Holds a snapshot of one download row and maps the provider's numeric status codes onto the small
 * TaskStatus enum. fromCursor reads the row's columns and takes the downloaded size from the file
 * on disk rather than from the cursor. It converts the status through statusFromCode and keeps the
 * raw code as failureReason only when the task failed.
 */
package com.taldatec.download.downloads;

import android.database.Cursor;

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
    public long id = -1;
    public String requestUri = null;
    public String uri = null;
    public String fileName = null;
    public String savePath = "";
    public long totalBytes = 0;
    public long currentBytes = 0;
    public TaskStatus status = TaskStatus.UNKNOWN;
    /**
     * -1 means no failure; otherwise it holds the raw provider status code of a failed row.
     */
    public int failureReason = -1;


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
        task.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        task.uri = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
        // fileName and savePath are both read from the same _data column, so fileName holds the
        // full path.
        task.fileName = cursor.getString(cursor.getColumnIndexOrThrow(
                "_data"));
        task.savePath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        task.totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow("total_bytes"));
        // Progress is the file's current length on disk, and a missing file reports 0. A null path
        // makes new File throw; the exception is ignored and currentBytes stays 0.
        try {
            File file = new File(task.savePath);
            task.currentBytes = file.length();
        } catch (Exception e) {
        }
        int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        task.status = statusFromCode(status);
        task.hostAddress = cursor.getString(cursor.getColumnIndexOrThrow("hostaddress"));

        // Example: status 404 gives FAILED with failureReason 404; status 192 gives DOWNLOADING
        // with failureReason -1.
        if (task.status == TaskStatus.FAILED) {
            task.failureReason = status;
        } else {
            task.failureReason = -1;
        }
        return task;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setSourceKey(String sourceKey) {
        this.sourceKey = sourceKey;
    }

    public void setRequestUri(String requestUri) {
        this.requestUri = requestUri;
    }

    public String getSourceKey() {
        return this.sourceKey;
    }

    public long getId() {
        return this.id;
    }

    public String getRequestUri() {
        return this.requestUri;
    }

    public TaskStatus getStatus() {
        return this.status;
    }

    @Override
    public String toString() {
        java.lang.StringBuilder builder = new java.lang.StringBuilder();
        builder.append("[Id=").append(id).append("]")
                .append("[Uri=").append(requestUri).append("]")
                .append("[FileName=").append(fileName).append("]")
                .append("[SavePath=").append(savePath).append("]")
                .append("[TotalBytes=").append(totalBytes).append("]")
                .append("[CurrentBytes=").append(currentBytes).append("]")
                .append("[Status=").append(status.toString()).append("]");
        return builder.toString();
    }
}
