/*
 * Posts runnables to the main thread after a delay; removing the same runnable first keeps at most
 * one pending run and restarts its countdown on each call.
 */
package com.taldatec.common.utils;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHelper {

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void postDelayed(Runnable runnable, long delay) {
        mainHandler.removeCallbacks(runnable);
        mainHandler.postDelayed(runnable, delay);
    }

}
