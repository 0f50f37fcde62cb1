/*
 * Queues device-level records (activation, daily alive, periodic recycle and upgrade) into an
 * on-disk pending file and uploads them over HTTP. Records go into the current file through a
 * shared ThrottledWriter. An upload check flushes the writer, renames the current file to the
 * backup name and uploads the backup, so new records go to a fresh current file while a batch is
 * being sent. The upload and writer callbacks delete sent files and schedule the next check,
 * either with AlarmManager broadcasts to StatReceiver or with Debouncer. init must run before any
 * other method, since the others use the context, files, writer and uploader it creates.
 */
package com.taldatec.statistic.report;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.taldatec.statistic.StatAgent;
import com.taldatec.statistic.receive.StatReceiver;
import com.taldatec.statistic.transport.Debouncer;
import com.taldatec.statistic.transport.Dispatcher;
import com.taldatec.statistic.transport.HttpUploader;
import com.taldatec.statistic.transport.StatFile;
import com.taldatec.statistic.transport.ThrottledWriter;
import com.taldatec.statistic.util.StatPrefs;
import com.taldatec.statistic.util.StatUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class UserReporter implements HttpUploader.UploadListener, ThrottledWriter.Listener {
    private static final String tag = "Stat-" + UserReporter.class.getSimpleName();

    private static final boolean debug = StatAgent.isLogEnabled();

    /**
     * The on-disk names are the Base64 form of readable names, built once at class load;
     * renameDataFileToBackup moves the current file to the backup name.
     */
    public static final String userFileName = StatUtils.base64Encode("stat_user");
    public static final String userBakFileName = StatUtils.base64Encode("stat_user_bak");

    /**
     * Lazily created singleton; getInstance is synchronized so concurrent first calls still share
     * one object.
     */
    private static UserReporter instance;

    private Context context;

    //用户行为数据-当前
    private PendingEvents dataFile;
    /**
     * Shared by every current data file, including each new one created after a rename; its
     * onWritten and onOverLimit callbacks come back to this class.
     */
    private ThrottledWriter dataWriter;
    //用户行为数据-备份
    private PendingEvents bakDataFile;

    //http 上传
    private HttpUploader dataUploader;
    private String uploadUrl;

    /**
     * Optional subclasses created by reflection in the factory methods below; when null, or when
     * creation fails, the base message class is used.
     */
    private Class<? extends ActivationMessage> activationType;
    private Class<? extends AliveMessage> aliveType;
    private Class<? extends UpdateMessage> upgradeType;

    /**
     * Set when a backup upload starts while the current file also holds data; onSuccess then
     * clears it and schedules another check 8 seconds later so the second file is sent too.
     */
    private volatile boolean recheckPending = false;
    /**
     * Set by recycleRunnable before writing a record; the next onWritten clears it and runs the
     * upload check through Debouncer instead of arming the 8-second alarm.
     */
    private volatile boolean reportPending = false;


    /**
     * Guards the swap of dataFile and bakDataFile during a rename and the clearing of the backup
     * after deletion.
     */
    private final Object lock = new Object();

    private UserReporter() {
    }

    public static synchronized UserReporter getInstance() {
        if (instance == null) {
            instance = new UserReporter();
        }
        return instance;
    }

    /**
     * Arms a repeating wake-up alarm that first fires recycleTime from now and then every
     * recycleTime. The request code and intent are the same on each call and FLAG_UPDATE_CURRENT
     * is set, so a later call replaces the existing repeating alarm instead of adding a second
     * one.
     */
    private void setDailyReportAlarm(long recycleTime) {
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, StatReceiver.class);
        i.setAction("com.taldatec.statistic.RECYCLE_REPORT_USER_DATA");
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context,
                84542343, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                + recycleTime, recycleTime, alarmIntent);
        if (debug) {
            Log.d(tag, "setDailyReportAlarm interval " + recycleTime);
        }
    }

    /**
     * The argument is a delay, not an absolute time. Every call uses the same request code, so a
     * new call replaces any pending check: an 8-second check armed after a write overrides a
     * pending 20-minute retry from a failed upload, and the reverse also holds.
     */
    private void setCheckUploadAlarm(long triggerAtMillis) {
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, StatReceiver.class);
        i.setAction("com.taldatec.statistic.CHECK_USER_DATA_UPLOAD");
        PendingIntent pi = PendingIntent
                .getBroadcast(context,
                        55236596, i,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        am.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + triggerAtMillis, pi);
        if (debug) {
            Log.d(tag, "setCheckUploadAlarm interval " + triggerAtMillis);
        }
    }

    /**
     * Seeds the stored end-of-day time and the version name only if they are missing, then arms
     * the 6-hour recycle alarm (1000 × 60 × 60 × 6 = 21,600,000 ms).
     */
    private void scheduleInitialTasks() {
        ensureTodayEndTime();
        ensureVersionRecorded();

        long recycleTime = 1000L * 60 * 60 * 6;
        setDailyReportAlarm(recycleTime);
    }

    /**
     * Any reflection failure, such as a missing no-argument constructor, is swallowed and falls
     * back to a plain ActivationMessage, so the result is never null.
     */
    private ActivationMessage newActivationReport() {
        ActivationMessage createdActive = null;
        if (activationType != null) {
            try {
                createdActive = activationType.newInstance();
            } catch (Exception ignored) {
            }
        }
        if (createdActive == null) {
            createdActive = new ActivationMessage();
        }
        return createdActive;
    }

    /**
     * Same fallback rule as for activation: a null type or a failed instantiation yields a plain
     * AliveMessage.
     */
    private AliveMessage newAliveReport() {
        AliveMessage createdAlive = null;
        if (aliveType != null) {
            try {
                createdAlive = aliveType.newInstance();
            } catch (Exception ignored) {
            }
        }
        if (createdAlive == null) {
            createdAlive = new AliveMessage();
        }
        return createdAlive;
    }

    /**
     * Same fallback rule: a null type or a failed instantiation yields a plain UpdateMessage.
     */
    private UpdateMessage newUpgradeReport() {
        UpdateMessage createdUpgrade = null;
        if (upgradeType != null) {
            try {
                createdUpgrade = upgradeType.newInstance();
            } catch (Exception ignored) {
            }
        }
        if (createdUpgrade == null) {
            createdUpgrade = new UpdateMessage();
        }
        return createdUpgrade;
    }

    /**
     * Records the installed version name only when none is stored yet; reportUpgrade overwrites it
     * after queuing an upgrade record.
     */
    private void ensureVersionRecorded() {
        String version = StatPrefs.getInstance().getLastVersionName();
        if (TextUtils.isEmpty(version)) {
            String versionName = StatUtils.getVersionName(context);
            StatPrefs.getInstance().setLastVersionName(versionName);
        }
    }

    /**
     * A stored value of 0 is the StatPrefs default and means no day window has been set yet.
     */
    private void ensureTodayEndTime() {
        long todayEndTime = StatPrefs.getInstance().getTodayEndTime();

        if (todayEndTime == 0) {
            todayEndTime = computeTodayEndTime();
            StatPrefs.getInstance().setTodayEndTime(todayEndTime);
        }
    }

    /**
     * Works in the fixed GMT+08:00 zone whatever the device zone: setTimeZone makes the get calls
     * read the date there, and the time is then moved to 23:59:59 on that date. Milliseconds are
     * not cleared and carry over from now. Example: at 22:00:00.250 GMT+8 the result is 1 h 59 min
     * 59 s later, at 23:59:59.250.
     */
    private long computeTodayEndTime()  {
        Calendar todayEnd = Calendar.getInstance();
        todayEnd.setTimeZone(TimeZone.getTimeZone("GMT+0800"));
        todayEnd.set(todayEnd.get(Calendar.YEAR), todayEnd.get(Calendar.MONTH),
                todayEnd.get(Calendar.DATE), 23, 59, 59);
        return todayEnd.getTimeInMillis();
    }

    /**
     * check today end time, reset the daily report status when it is passed
     *
     * @return check over time
     */
    private boolean checkOverTodayEndTime() {
        boolean overTime = false;
        long currentTime = System.currentTimeMillis();
        long todayEndTime = StatPrefs.getInstance().getTodayEndTime();
        if (debug) {
            Log.d(tag, "current=(" + new Date(currentTime) + ") todayEnd=("
                    + new Date(todayEndTime) + ")");
        }
        // The stored day window is (end − 24 h, end], where 24 h is 86,400,000 ms. Outside that
        // window the alive and active flags are cleared, a new end is computed for the current
        // GMT+8 day and the Dispatcher is asked to flush. Example: with end at 23:59:59 and now at
        // 00:00:05 the next day, now > end, so everything is reset.
        if (!(currentTime <= todayEndTime && currentTime > todayEndTime - 1000 * 60 * 60 * 24)) {
            if (debug) {
                Log.d(tag, "reset report status and today end time");
            }
            StatPrefs.getInstance().setHasActiveToday(false);
            StatPrefs.getInstance().setHasAliveToday(false);

            long todayEndTimeNew = computeTodayEndTime();

            StatPrefs.getInstance().setTodayEndTime(todayEndTimeNew);

            if (debug) {
                Log.d(tag, "reset TodayEndTime=("
                        + new Date(todayEndTimeNew) + ")");
            }
            Dispatcher.getInstance().notifyFlush();

            // A current time a full day or more before the stored end means the stored end is
            // ahead of the clock; the repeating alarm is re-armed so its next firing is computed
            // from the current time.
            if (currentTime <= todayEndTime - 1000 * 60 * 60 * 24) {
                long recycleTime = 1000L * 60 * 60 * 6;
                setDailyReportAlarm(recycleTime);
                if (debug) {
                    Log.d(tag, "current < today - oneday, reset recycle report alarm");
                }
            }
            overTime = true;
        } else {
            if (debug) {
                Log.d(tag, "checkOverTodayEndTime false");
            }
        }
        return overTime;
    }


    private void flushDataWriter() {
        dataWriter.flush();
    }

    /**
     * Reads the field under lock so callers see the object that renameDataFileToBackup swapped in.
     */
    private PendingEvents currentDataFile() {
        synchronized (lock) {
            return dataFile;
        }
    }

    /**
     * On success the renamed object becomes the backup and a new, empty current object is created
     * with the shared writer. On failure both references stay unchanged and false is returned.
     */
    private boolean renameDataFileToBackup() {
        synchronized (lock) {
            boolean success = dataFile.rename(userBakFileName);
            if (success) {
                if (debug) {
                    Log.d(tag, "rename BaseDataFile file as " + userBakFileName);
                }
                bakDataFile = dataFile;
                dataFile = new PendingEvents(context, userFileName, dataWriter);
                return true;
            }
            return false;
        }
    }

    /**
     * Nulls the reference after deleting the file; checkUserDataUpload treats a null backup as
     * absent, and the next rename sets it again.
     */
    private void deleteBackupFile() {
        synchronized (lock) {
            if (bakDataFile != null) {
                bakDataFile.delete();
                bakDataFile = null;
            }
        }
    }

    /**
     * Keeps the application context rather than the caller's. The backup object gets no writer
     * because records are only appended to the current file. The upload URL is the agent base URL
     * followed by query parameters that carry the agent's encryption mode.
     */
    public UserReporter init(Context context) {
        this.context = context.getApplicationContext();

        dataWriter = new ThrottledWriter(this.context, "UserWriter", this);

        dataFile = new PendingEvents(this.context, userFileName, dataWriter);
        bakDataFile = new PendingEvents(this.context, userBakFileName, null);

        dataUploader = new HttpUploader("UserUploader", this);
        uploadUrl = StatAgent.getBaseUrl()
                + "?ty=basicdata&enc="
                + StatAgent.getEncryptMode() + "&bt=1";
        scheduleInitialTasks();
        return this;
    }

    @Override
    public void onSuccess(StatFile statFile) {
        if (debug) {
            Log.d(tag, "onUploadSuccess");
        }
        // Matched by identity: the backup goes through deleteBackupFile so the field is cleared
        // under lock, while any other file is simply deleted.
        if (statFile == bakDataFile) {
            deleteBackupFile();
        } else {
            statFile.delete();
        }
        // The current file still held data when this upload began, so another check is run 8
        // seconds later to send it.
        if (recheckPending) {
            recheckPending = false;
            if (debug) {
                Log.d(tag, "need recheck upload.");
            }
            setCheckUploadAlarm(8000);
        }
    }

    @Override
    public void onOverLimit(ThrottledWriter writer) {
        if (debug) {
            Log.d(tag, "onOverSizeLimit");
        }
    }

    /**
     * The has_activation preference allows only one activation record while it stays true. Unlike
     * reportAlive, this method does not flush the writer after adding the record.
     */
    public void reportActivation() {
        if (!StatPrefs.getInstance().hasActivation()) {
            if (debug) {
                Log.d(tag, "reportActivation");
            }
            ActivationMessage activation = newActivationReport();
            activation.init(context);
            currentDataFile().addMessage(activation);
            activation.onSent();
            StatPrefs.getInstance().setHasActivation(true);
        } else {
            if (debug) {
                Log.d(tag, "not reportActivation, hasActivation");
            }
        }
    }

    @Override
    public void onFailure(StatFile statFile) {
        if (debug) {
            Log.d(tag, "onUploadFailed");
        }
        // Retries 20 minutes later (1,200,000 ms). The file is not deleted, so the next check
        // finds the backup and uploads it again.
        setCheckUploadAlarm(20 * 60 * 1000);
    }

    @Override
    public void onWritten(ThrottledWriter writer) {
        if (debug) {
            Log.d(tag, "onWriteFinished");
        }
        // Normally an upload check is scheduled by alarm 8 seconds after a write; when
        // recycleRunnable has asked for a report, the check runs through Debouncer instead.
        if (reportPending) {
            reportPending = false;
            Debouncer.debounce(new Runnable() {
                @Override
                public void run() {
                    checkUserDataUpload();
                }
            });
        } else {
            setCheckUploadAlarm(8000);
        }
    }

    /**
     * Rolls the day window first so the daily flag reflects today, then queues at most one alive
     * record per day and flushes it at once.
     */
    public void reportAlive() {
        checkOverTodayEndTime();
        if (!StatPrefs.getInstance().hasAliveToday()) {
            if (debug) {
                Log.d(tag, "reportAlive");
            }
            AliveMessage alive = newAliveReport();
            alive.init(context);
            currentDataFile().addMessage(alive);
            flushDataWriter();
            alive.onSent();
            StatPrefs.getInstance().setHasAliveToday(true);
        } else {
            if (debug) {
                Log.d(tag, "not reportAlive, hasAliveToday");
            }
        }
    }

    @Override
    public void onEmpty(StatFile statFile) {
        if (debug) {
            Log.d(tag, "onUploadNeedless");
        }
        // An empty file is removed in the same way as after a successful upload, but no recheck is
        // scheduled.
        if (statFile == bakDataFile) {
            deleteBackupFile();
        } else {
            statFile.delete();
        }
    }

    /**
     * Queues an upgrade record on every call, then stores the installed version name as the last
     * recorded one.
     */
    public void reportUpgrade() {
        if (debug) {
            Log.d(tag, "reportUpgrade");
        }
        UpdateMessage upgrade = newUpgradeReport();
        upgrade.init(context);
        currentDataFile().addMessage(upgrade);
        upgrade.onSent();
        String versionName = StatUtils.getVersionName(context);
        StatPrefs.getInstance().setLastVersionName(versionName);
    }

    /**
     * Unlike reportAlive, writes an alive record whatever the daily flag says, after rolling the
     * day window, and then passes the 6-hour interval to the Dispatcher.
     */
    public void reportRecycleData() {
        checkOverTodayEndTime();
        recycleReport();
        long recycleTime = 1000L * 60 * 60 * 6;
        Dispatcher.getInstance().notifyTick(recycleTime);
    }

    /**
     * Does not read or set has_alive_today, so it can run several times in one day.
     */
    private void recycleReport() {
        if (debug) {
            Log.d(tag, "recycleReportActive");
        }
        AliveMessage recycle = newAliveReport();
        recycle.init(context);
        currentDataFile().addMessage(recycle);
        flushDataWriter();
        recycle.onSent();
    }

    /**
     * When a fresh alive message reports itself needless, a record is still written with
     * reportPending set, so the following onWritten runs the upload check; otherwise the check
     * runs directly.
     */
    private Runnable recycleRunnable = new Runnable() {

        @Override
        public void run() {
            AliveMessage reportRecycle = newAliveReport();
            if (reportRecycle.isNeedless()) {
                reportPending = true;
                recycleReport();
            } else {
                checkUserDataUpload();
            }
        }
    };

    /**
     * Runs only if an earlier check stopped because there was no network. The flag is shared with
     * EventReporter, whose retry StatReceiver posts right after this one with the same delay: that
     * one clears it, so a deferred event upload is not dropped here.
     */
    private Runnable networkRetryRunnable = new Runnable() {
        @Override
        public void run() {
            if (StatPrefs.getInstance().isUploadWaitingNetwork()) {
                checkUserDataUpload();
            }
        }
    };

    public void scheduleNetworkCheck() {
        Debouncer.debounceWithDelay(networkRetryRunnable, 1500);
    }

    /**
     * Synchronized on this instance, so two checks never select and rename files at the same time.
     * Each call starts at most one upload, and the backup always goes first; while it exists the
     * current file waits for a later check. Without a network the call only records that an upload
     * is waiting. The writer is flushed first so that buffered records reach the current file
     * before its existence is tested.
     */
    public synchronized void checkUserDataUpload() {
        if (debug) {
            Log.d(tag, "checkUserDataUpload");
        }

        if (!StatUtils.isNetworkConnected(context)) {
            StatPrefs.getInstance().setUploadWaitingNetwork(true);
            if (debug) {
                Log.d(tag, "checkUserDataUpload, but waiting for network connection");
            }
            return;
        }

        flushDataWriter();

        if (bakDataFile != null && bakDataFile.exists()) {
            dataUploader.upload(uploadUrl, bakDataFile);

            if (dataFile.exists()) {
                if (debug) {
                    Log.d(tag, "basicdata exist, need recheck upload.");
                }
                recheckPending = true;
            }
        } else if (dataFile.exists()) {
            // Renaming before the upload lets new records go to a fresh current file while this
            // batch is sent; a failed rename leaves the data in place for a later check.
            if (renameDataFileToBackup()) {
                if (debug) {
                    Log.d(tag, "checkUserDataUpload, rename succ ,wait upload.");
                }
                if (bakDataFile.exists()) {
                    dataUploader.upload(uploadUrl, bakDataFile);
                }
            } else {
                if (debug) {
                    Log.d(tag, "checkUserDataUpload, rename actionbak failed");
                }
            }
        } else {
            if (debug) {
                Log.d(tag, "checkUserDataUpload, not file");
            }
        }
    }
}
