/*
 * Counts frames and, about every half second, turns the count since the last update into frames
 * per second and hands it to onFpsUpdated through ThreadUtils.runOnMain.
 */
package com.baidu.faceplay.facecore.util2;

import com.taldatec.common.utils.ThreadUtils;

/**
 * Frame rate counter.
 *
 *
 */
public abstract class FpsCounter {

    public int fps;
    private long lastTimeNanos;
    private int frameCount;
    private int lastFrameCount;

    public void onFrame() {
        frameCount++;
        long currentTime = System.nanoTime();
        long delta = currentTime - lastTimeNanos;
        if (delta >= 500000000L) {
            // For example, 16 frames over 0.5 s gives 1e9 * 16 / 5e8 = 32.
            fps = (int) (1000000000L * (frameCount - lastFrameCount) / delta);
            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    onFpsUpdated(fps);
                }
            });
            lastFrameCount = frameCount;
            lastTimeNanos = currentTime;
        }
    }

    protected abstract void onFpsUpdated(int fps);


}
