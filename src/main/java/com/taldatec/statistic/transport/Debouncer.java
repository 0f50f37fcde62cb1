/*
 * Delays a Runnable on the main thread and restarts the delay on each call with the same instance,
 * so a burst runs it once (default 100 ms).
 */
package com.taldatec.statistic.transport;

import android.os.Handler;
import android.os.Looper;

/**
 * 防抖函数，可以在指定的延时后调用传入的Runnable
 */
public class Debouncer {

    private static Handler handler = new Handler(Looper.getMainLooper());

    public static void debounce(Runnable r) {
        handler.removeCallbacks(r);
        handler.postDelayed(r, 100);
    }

    public static void debounceWithDelay(Runnable r, long delay) {
        handler.removeCallbacks(r);
        handler.postDelayed(r, delay);
    }


}
