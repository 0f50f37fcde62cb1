/*
 * Process-wide store for the statistics flags and cached values, kept in the private "stat_cache"
 * SharedPreferences file. init must run before any getter or setter, because the preferences are
 * opened lazily from the saved context on first use. Setters use apply, so disk writes are
 * asynchronous while reads in the same process see the new value at once. Missing keys read as "",
 * false or 0.
 */
package com.taldatec.statistic.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldatec.statistic.StatAgent;

public class StatPrefs {
    public static final String TAG = StatPrefs.class.getSimpleName();

    private static final boolean DEBUG = StatAgent.isLogEnabled();

    private static StatPrefs instance;

    private SharedPreferences prefs;
    private Context context;

    private StatPrefs() {
    }

    /**
     * Lazy singleton; synchronized so concurrent first calls share one instance.
     */
    public static synchronized StatPrefs getInstance() {
        if (instance == null) {
            instance = new StatPrefs();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = context.getSharedPreferences("stat_cache", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public String getLastVersionName() {
        return getPrefs().getString("last_version_name", "");
    }

    public void setLastVersionName(String lastVersionName) {
        getPrefs().edit().putString("last_version_name", lastVersionName).apply();
    }

    /**
     * Stored under the key app_itself_name; StatUtils.getSignMd5Myself treats an empty value as
     * not yet computed.
     */
    public String getSignMd5() {
        return getPrefs().getString("app_itself_name", "");
    }

    public void setSignMd5(String signMd5) {
        getPrefs().edit().putString("app_itself_name", signMd5).apply();
    }

    public boolean isUploadWaitingNetwork() {
        return getPrefs().getBoolean("upload_waiting_network", false);
    }

    public void setUploadWaitingNetwork(boolean uploadWaitingNetwork) {
        getPrefs().edit().putBoolean("upload_waiting_network", uploadWaitingNetwork).apply();
    }

    public boolean hasActivation() {
        return getPrefs().getBoolean("has_activation", false);
    }

    public void setHasActivation(boolean hasActive) {
        getPrefs().edit().putBoolean("has_activation", hasActive).apply();
    }

    /**
     * UserReporter clears this flag whenever its day window rolls over.
     */
    public boolean hasAliveToday() {
        return getPrefs().getBoolean("has_alive_today", false);
    }

    public void setHasAliveToday(boolean hasAliveToday) {
        getPrefs().edit().putBoolean("has_alive_today", hasAliveToday).apply();
    }

    public void setHasActiveToday(boolean hasActiveToday) {
        getPrefs().edit().putBoolean("has_active_today", hasActiveToday).apply();
    }

    /**
     * 0 is the "not set" value that UserReporter checks before computing a new end time.
     */
    public long getTodayEndTime() {
        return getPrefs().getLong("today_end_time", 0);
    }

    public void setTodayEndTime(long todayEndTime) {
        getPrefs().edit().putLong("today_end_time", todayEndTime).apply();
    }


}
