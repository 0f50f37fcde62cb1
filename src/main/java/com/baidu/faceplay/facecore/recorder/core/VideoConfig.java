/*
 * Holds the frame width, height, bit rate and frame rate, all fixed at construction and read only
 * through getters; frame rate is a float so fractional rates fit, and nothing is validated, so
 * zero or negative sizes pass through unchanged.
 */
package com.baidu.faceplay.facecore.recorder.core;

/**
 * Fixed video encoding settings.
 */
public class VideoConfig {
    private final int width;
    private final int height;
    private final int bitRate;
    private final float frameRate;

    public VideoConfig(int width, int height, int bitRate, float frameRate) {
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
        this.frameRate = frameRate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBitRate() {
        return bitRate;
    }

    public float getFrameRate() {
        return frameRate;
    }
}
