/*
 * Describes one downloadable resource: its source type, file name, title, URL, md5 and size, on
 * top of the id, path, byte counts and status fields inherited from DownloadBase. It tracks two
 * states, the TaskState status and the coarser DownloadState. Their setters stamp startTime on
 * entering DOWNLOADING, stamp downloadedAt on entering DOWNLOADED, and add active time to
 * elapsedTime. getTaskKey derives the lookup key from source and fileName until enqueueing stores
 * sourceKey. copy carries only descriptive metadata, not ids, paths or state.
 */
package com.taldatec.download.manager;

import android.text.TextUtils;

import com.taldatec.common.db.dao.DownloadEntry;
import com.taldatec.common.file.FileUtils;
import com.taldatec.common.utils.CommonUtils;
import com.taldatec.download.downloads.DownloadBase;

import java.io.File;

public class DownloadRecord extends DownloadBase implements DownloadEntry {

    /**
     * Coarse lifecycle, kept separately from the finer TaskState in status.
     */
    public enum DownloadState {
        UNDOWNLOAD, DOWNLOADING, DOWNLOADED
    }

    private ResType source;
    private String fileName;
    private String title;
    private String subtitle;
    private String imageUrl;
    private long size;
    private long downloadedBytes;
    private int progress;

    private TaskState status = TaskState.UNDOWNLOAD;
    private DownloadState downloadState = DownloadState.UNDOWNLOAD;

    private long startTime;
    private long downloadedAt;
    /**
     * Starts at construction time, so the first closed interval is measured from creation if
     * RESUME was never set.
     */
    private long stateChangedAt = System.currentTimeMillis();
    private long elapsedTime; // ms

    private boolean broken;
    private boolean checked;

    private String md5;
    private String customFileName;

    public boolean isDownloaded() {
        return downloadState == DownloadState.DOWNLOADED;
    }

    void resetStateTimer() {
        stateChangedAt = System.currentTimeMillis();
    }

    // Adds the time since the last state change to the elapsed time
    void accumulateActiveTime() {
        long now = System.currentTimeMillis();
        // A zero timestamp or a clock that did not move forward adds nothing. For example,
        // stateChangedAt 1000 and now 4000 add 3000 ms.
        if (stateChangedAt != 0 && now > stateChangedAt) {
            elapsedTime += (now - stateChangedAt);
        }
        // Always restarts the interval, so the same span is never counted twice.
        stateChangedAt = now;
    }

    public boolean isFileAvailable() {
        return FileUtils.fileExists(filePath);
    }

    /**
     * Deletes the file at filePath and reports whether the deletion succeeded.
     */
    public boolean deleteFile() {
        return FileUtils.deleteFile(filePath);
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public String getKey() {
        // Returns sourceKey as stored, which is empty until enqueueing, unlike getTaskKey.
        return sourceKey;
    }

    public void setDownloadKey(String key) {
        this.sourceKey = key;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    /**
     * The key every caller looks a task up by: DownloadUtils.buildKey(source, fileName), the same
     * value that is stored as sourceKey once the task is enqueued.
     */
    public String getTaskKey() {
        // For example, a source whose name is img and fileName a.png give img-a.png.
        if (TextUtils.isEmpty(sourceKey) && getSource() != null) {
            return DownloadUtils.buildKey(getSource(), fileName);
        }
        return sourceKey;
    }

    public String getResKey() {
        return getTaskKey();
    }

    public String getUrl() {
        return url;
    }

    public void setDownloadUrl(String url) {
        this.url = url;
    }

    public String getLocalPath() {
        return filePath;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public void setRowId(long rowId) {
    }

    public void setDownloadState(DownloadState downloadState) {
        // Only a transition into DOWNLOADING stamps startTime, so setting DOWNLOADING again keeps
        // the first stamp.
        if (this.downloadState != DownloadState.DOWNLOADING && downloadState == DownloadState.DOWNLOADING) {
            this.startTime = System.currentTimeMillis();
        }
        // Only a transition into DOWNLOADED stamps downloadedAt, so repeated sets keep the first
        // time.
        if (this.downloadState != DownloadState.DOWNLOADED && downloadState == DownloadState.DOWNLOADED) {
            this.downloadedAt = System.currentTimeMillis();
        }
        this.downloadState = downloadState;
    }

    /**
     * Copies descriptive fields only. Id, key, path, progress, states and timers keep their
     * defaults. A null record is ignored.
     */
    protected void copyFrom(DownloadRecord record) {
        if (record == null) {
            return;
        }

        this.url = record.url;
        this.source = record.source;
        this.fileName = record.fileName;
        this.title = record.title;
        this.subtitle = record.subtitle;
        this.size = record.size;
        this.md5 = record.md5;
        this.imageUrl = record.imageUrl;
        this.customFileName = record.customFileName;
    }

    public void setStatus(TaskState status) {
        // Entering RESUME restarts the timer without adding time, so waiting or paused time before
        // it is not counted.
        if (this.status != TaskState.RESUME && status == TaskState.RESUME) {
            resetStateTimer();
        }
        // Entering WAITING, PAUSED, FINISH or FAILED closes the current active interval into
        // elapsedTime. Setting the same status again adds nothing.
        if (this.status != TaskState.WAITING && status == TaskState.WAITING) {
            accumulateActiveTime();
        }
        if (this.status != TaskState.PAUSED && status == TaskState.PAUSED) {
            accumulateActiveTime();
        }
        if (this.status != TaskState.FINISH && status == TaskState.FINISH) {
            accumulateActiveTime();
        }
        if (this.status != TaskState.FAILED && status == TaskState.FAILED) {
            accumulateActiveTime();
        }
        this.status = status;
    }

    public void setSource(ResType source) {
        this.source = source;
    }

    public void copyFromBase(DownloadBase base) {
        if (base != null) {
            this.downloadId = base.downloadId;
            this.localUri = base.localUri;
            this.mediaType = base.mediaType;
            this.filePath = base.filePath;
            // A known total is kept unless the base reports a positive total, so an unknown total
            // of 0 or less does not erase it.
            if (base.totalBytes > 0) {
                this.totalBytes = base.totalBytes;
            }
            this.currentBytes = base.currentBytes;
            this.downloadStatus = base.downloadStatus;
            this.reason = base.reason;
            this.lastModified = base.lastModified;
        }
    }

    public void onStatusText(String status) {

    }

    public void setBroken(boolean broken) {
        this.broken = broken;
    }

    public ResType getSource() {
        return source;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * The copy has only the metadata from copyFrom, so callers must set its key, id and state
     * themselves.
     */
    public DownloadRecord copy() {
        DownloadRecord record = new DownloadRecord();
        record.copyFrom(this);
        return record;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getErrorMessage() {
        return null;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    protected int getRetryLimit() {
        // DownloadUtils passes this value to the request as its priority.
        return 1;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    protected boolean hasMd5() {
        return !TextUtils.isEmpty(md5);
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setDownloadedAt(long downloadedAt) {
        this.downloadedAt = downloadedAt;
    }

    protected boolean isMd5Matching() {
        boolean result = false;
        // A null path is replaced by an empty string and the result is false. A missing file or an
        // empty md5 also gives false.
        if (filePath == null) {
            filePath = "";
        } else if (FileUtils.fileExists(filePath)) {
            if (!TextUtils.isEmpty(md5)) {
                String md5File = CommonUtils.md5File(new File(filePath));
                // The comparison ignores case, so upper- and lower-case hex digests match.
                result = md5.equalsIgnoreCase(md5File);
            }
        }
        return result;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getFileName() {
        return fileName;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public long getSize() {
        return size;
    }

    public String getMd5() {
        return md5;
    }

    public boolean isBroken() {
        return broken;
    }

    public TaskState getStatus() {
        return status;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public int getProgress() {
        return progress;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDownloadedAt() {
        return downloadedAt;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public String getCustomFileName() {
        return customFileName;
    }

    public boolean isDownloading() {
        return downloadState == DownloadState.DOWNLOADING;
    }
}
