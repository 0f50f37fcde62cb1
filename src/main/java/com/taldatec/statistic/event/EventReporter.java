/*
 * Collects statistic events into a buffered file and uploads them in batches. Record calls go
 * through the single shared instance, which init must give a context before anything else, and
 * land in the current EventBuffer. When the writer reports its size limit, or a scheduled check
 * runs, the current file is renamed to the backup name and handed to HttpUploader. The uploader's
 * callbacks delete the sent file and set the next alarm. The lock guards the swap of the current
 * and backup buffers, while checkEventDataUpload is synchronized on the instance.
 */
package com.taldatec.statistic.event;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.taldatec.statistic.StatAgent;
import com.taldatec.statistic.receive.StatReceiver;
import com.taldatec.statistic.transport.Debouncer;
import com.taldatec.statistic.transport.HttpUploader;
import com.taldatec.statistic.transport.StatFile;
import com.taldatec.statistic.transport.ThrottledWriter;
import com.taldatec.statistic.util.StatLog;
import com.taldatec.statistic.util.StatPrefs;
import com.taldatec.statistic.util.StatUtils;

public class EventReporter implements HttpUploader.UploadListener, ThrottledWriter.Listener {
    /**
     * Read once when the class loads, so changing the log setting later does not affect this
     * class's debug logs.
     */
    public static final boolean debug = StatAgent.isLogEnabled();
    public static final String TAG = "Stat-" + EventReporter.class.getSimpleName();

    /**
     * The file names pass through StatUtils.base64Encode rather than being used as plain text.
     */
    public static final String eventFileName = StatUtils.base64Encode("stat_event");
    public static final String backupFileName = StatUtils.base64Encode("stat_event_bak");

    private final Object lock = new Object();

    private ThrottledWriter eventWriter;

    private EventBuffer eventBuffer;
    private EventBuffer backupBuffer;
    private HttpUploader eventUploader;

    private Context context;
    private String uploadUrl;

    /**
     * Counts the short retries since the last success, empty upload or long wait; see onFailure.
     */
    private int retryCount = 0;

    /**
     * Both flags stay true until init copies the StatAgent settings, and isEnabled needs both.
     */
    private volatile boolean uploadEnabled = true;
    private volatile boolean reportEnabled = true;

    private static volatile EventReporter instance;

    private EventReporter() {
    }

    /**
     * Uses double-checked locking; the volatile field makes a fully built instance visible to
     * other threads.
     */
    public static EventReporter getInstance() {
        if (instance == null) {
            synchronized (EventReporter.class) {
                if (instance == null) {
                    instance = new EventReporter();
                }
            }
        }

        return instance;
    }

    /**
     * Sets a one-shot wake-up alarm that broadcasts the check action to StatReceiver after
     * interval milliseconds. The same request code and intent are used every time, so with
     * FLAG_UPDATE_CURRENT each call replaces the pending alarm instead of adding another.
     */
    private void scheduleCheck(long interval) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, StatReceiver.class);
        intent.setAction("com.taldatec.statistic.CHECK_EVENT_DATA_UPLOAD");
        PendingIntent pi = PendingIntent.getBroadcast(context, 28370169, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pi);
        if (debug) Log.d(TAG, "setCheckUploadAlarm interval " + interval);
    }

    /**
     * Only an empty key is rejected; a key outside 4 to 16 characters, such as "ab", is logged and
     * still recorded.
     */
    private void checkEventKey(String key) {
        if (TextUtils.isEmpty(key))
            throw new IllegalArgumentException("Event Key should not been empty!");
        if (key.length() < 4 || key.length() > 16) {
            StatLog.logDebug(TAG, "The length of Event Key[" + key + "] is " + key.length() + ", should >=4 and <=16");
        }
    }


    private void scheduleDefault() {
        // 7200000 ms is two hours.
        scheduleCheck(7200000L);
    }

    private EventBuffer getCurrentBuffer() {
        synchronized (lock) {
            return eventBuffer;
        }
    }

    // Moves the current event file aside as the backup to upload and starts a fresh one.
    private boolean rotateBuffers() {
        synchronized (lock) {
            boolean ret = false;
            // If the rename fails, nothing changes, and the current file stays in place for the
            // next check.
            if (eventBuffer.rename(backupFileName)) {
                if (debug) Log.d(TAG, "rename statistics file as actionbak");
                backupBuffer = eventBuffer;
                // The new current buffer reuses the same writer, so further records go to a fresh
                // file under the original name.
                eventBuffer = new EventBuffer(context, eventFileName, eventWriter);
                ret = true;
            }
            return ret;
        }
    }

    private void deleteBackup() {
        synchronized (lock) {
            if (backupBuffer != null) {
                backupBuffer.delete();
                backupBuffer = null;
            }
        }
    }

    /**
     * Must run before any record or check call, since those use the context, buffers and uploader
     * created here. The backup buffer gets no writer because it is only read and deleted.
     */
    public EventReporter init(Context context) {
        this.context = context.getApplicationContext();
        eventWriter = new ThrottledWriter(this.context, "EventWriter", this);
        eventWriter.setMaxFileSize(64);

        eventBuffer = new EventBuffer(this.context, eventFileName, eventWriter);
        backupBuffer = new EventBuffer(this.context, backupFileName, null);

        eventUploader = new HttpUploader("EventUploader", this);
        uploadEnabled = StatAgent.isAutoUpload();
        reportEnabled = StatAgent.isRealtime();
        // The upload URL is built once here, so later changes to the StatAgent base URL or
        // encryption mode are not picked up.
        uploadUrl = StatAgent.getBaseUrl() + "?ty=act&enc=" + StatAgent.getEncryptMode() + "&bt=1";
        scheduleDefault();
        return this;
    }


    @Override
    public void onSuccess(StatFile file) {
        if (debug) Log.d(TAG, "onUploadSuccess");
        // Compares by identity; only the backup object is also cleared from its field, and any
        // other file is simply deleted.
        if (file == backupBuffer) {
            deleteBackup();
        } else {
            file.delete();
        }
        scheduleCheck(7200000L);
        retryCount = 0;
    }

    @Override
    public void onOverLimit(ThrottledWriter writer) {
        if (debug) Log.d(TAG, "onOverSizeLimit");
        // A backup still waiting for its upload is not renamed over; the next check sends it first.
        if ((backupBuffer == null || !backupBuffer.exists()) && rotateBuffers()) {
            // The result comes back through onSuccess, onFailure or onEmpty, which decide when the
            // next check runs.
            eventUploader.upload(uploadUrl, backupBuffer);
        }
    }

    /**
     * While either flag is off, recording does nothing, and events are not kept for later.
     */
    public void countEvent(String key) {
        if (isEnabled()) {
            checkEventKey(key);
            EventBuffer eb = getCurrentBuffer();
            eb.addCountEvent(key);
        }
    }

    public void recordIntList(String key, int value) {
        if (isEnabled()) {
            checkEventKey(key);
            EventBuffer eb = getCurrentBuffer();
            eb.addIntList(key, value);
        }
    }

    public void recordStringList(String key, String value) {
        if (isEnabled()) {
            checkEventKey(key);
            EventBuffer eb = getCurrentBuffer();
            eb.addStringList(key, value);
        }
    }

    @Override
    public void onFailure(StatFile file) {
        if (debug) Log.d(TAG, "onUploadFailed");
        // Up to five failures in a row retry after three minutes (180000 ms). The sixth, with
        // retryCount at 5, waits two hours and resets the count, so the cycle starts again.
        if (retryCount < 5) {
            scheduleCheck(180000L);
            retryCount++;
        } else {
            scheduleCheck(7200000L);
            retryCount = 0;
        }
    }

    @Override
    public void onWritten(ThrottledWriter writer) {

    }

    public boolean isEnabled() {
        return uploadEnabled && reportEnabled;
    }

    /**
     * A check runs from here only if an earlier checkEventDataUpload found no network and set the
     * waiting flag.
     */
    public void postNetworkCheck() {
        Debouncer.debounceWithDelay(networkRetryRunnable, 1500L);
    }

    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            checkEventDataUpload();
        }
    };

    private Runnable networkRetryRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before checking, so a later trigger starts another check only if
            // this one again finds no network.
            if (StatPrefs.getInstance().isUploadWaitingNetwork()) {
                StatPrefs.getInstance().setUploadWaitingNetwork(false);
                checkEventDataUpload();
            }
        }
    };

    @Override
    public void onEmpty(StatFile file) {
        // Handled like a success: the file had nothing to send, so it is removed and the normal
        // two-hour check resumes.
        if (debug) Log.d(TAG, "onUploadNeedless");
        scheduleCheck(7200000L);
        retryCount = 0;
        if (file == backupBuffer) {
            deleteBackup();
        } else {
            file.delete();
        }
    }

    public synchronized void checkEventDataUpload() {
        if (debug) Log.d(TAG, "checkEventDataUpload");
        // With no connection, no alarm is set, and the next attempt depends on postNetworkCheck or
        // another call to this method.
        if (!StatUtils.isNetworkConnected(context)) {
            StatPrefs.getInstance().setUploadWaitingNetwork(true);
            if (debug) Log.d(TAG, "checkEventDataUpload, but waiting for network connection");
            return;
        }
        // Flushing first moves buffered records to disk, so exists() and the rename see them.
        eventWriter.flush();
        // A backup left from an earlier failed upload is sent before the current file is rotated,
        // so it is never renamed over.
        if (backupBuffer != null && backupBuffer.exists()) {
            eventUploader.upload(uploadUrl, backupBuffer);
        } else if (eventBuffer.exists()) {
            if (rotateBuffers()) {
                eventUploader.upload(uploadUrl, backupBuffer);
            } else {
                if (debug) Log.d(TAG, "checkEventDataUpload, rename actionbak failed");
                scheduleCheck(7200000L);
            }
        } else {
            if (debug) Log.d(TAG, "checkEventDataUpload, not file");
            scheduleCheck(7200000L);
        }
    }
}
