/*
 * Thin wrapper over the system AlarmManager. Its set call writes each scheduled alarm to alarm.log
 * in debug builds, then passes the arguments through unchanged.
 */
package com.taldatec.common.task.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.taldatec.common.log.Logger;
import com.taldatec.common.utils.GlobalConfig;

/**
 * Provides access to the system alarm service.
 */
public class AlarmScheduler {
    private AlarmManager alarmManager;

    private AlarmScheduler(AlarmManager alarmManager) {
        this.alarmManager = alarmManager;
    }

    /**
     * Gets an instance of {@code AlarmScheduler}.
     */
    public static AlarmScheduler from(Context ctx) {
        // A new wrapper is built on every call. It holds only the service handle, so instances
        // share nothing.
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(
                Context.ALARM_SERVICE);
        return new AlarmScheduler(alarmManager);
    }

    /**
     * Schedules for an alarm.
     */
    public void set(int type, long triggerAtMillis, PendingIntent operation) {
        if (GlobalConfig.debug) {
            Logger.logToFile("alarm.log", "set type=" + type + " triggerAt=" + triggerAtMillis + " operation=" + operation);
        }
        alarmManager.set(type, triggerAtMillis, operation);
    }
}
