/*
 * Measures elapsed wall-clock milliseconds between consecutive calls, optionally logging each
 * interval.
 */
package com.baidu.faceplay.facecore.util2;

import android.util.Log;

/**
 * Used to calculate step cost.
 * <p>
 * eg.
 * StepTimer timer = new StepTimer();
 * timer.start();
 * ... job1 ...
 * timer.logLap(TAG, "job1 cost: ");
 * ... job2 ...
 * timer.logLap(TAG, "job2 cost: ");
 *
 */
public class StepTimer {

    private long lastTime;
    private boolean logEnabled = true;

    /**
     * Logs msg followed by the cost.
     *
     * @return Cost(ms)
     */
    public long logLap(String tag, String msg) {
        // With logging turned off, the cost is still measured and returned.
        long cost = lap();
        if (logEnabled) {
            Log.d(tag, msg + cost);
        }
        return cost;
    }

    /**
     * Start point for timer.
     */
    public void start() {
        lastTime = System.currentTimeMillis();
    }

    public void setLogEnabled(boolean enable) {
        logEnabled = enable;
    }

    /**
     * Calculate the time between last lapCost and now.
     */
    public long lap() {
        // Each lap resets the reference point, so successive laps measure back-to-back segments;
        // without an earlier start, the first lap counts from the epoch.
        long previousTime = lastTime;
        lastTime = System.currentTimeMillis();
        return lastTime - previousTime;
    }

}
