package com.taldatec.common.utils;

import com.taldatec.common.task.ExecutorHelper;

/**
 * Shortcuts that post runnables to the shared main-thread handler, now or after a delay in
 * milliseconds, or pass them to ExecutorHelper.
 */
public class ThreadUtils {
    public static void runOnMain(Runnable r) {
        MainThread.getMainHandler().post(r);
    }

    public static void runOnMainDelayed(Runnable r, long ms) {
        MainThread.getMainHandler().postDelayed(r, ms);
    }

    public static void runInBackground(Runnable r) {
        ExecutorHelper.runOnBackground(r);
    }
}
