/*
 * Holds the channel count, sample rate and bit rate, fixed in the constructor and read only
 * through getters; no value is range-checked, so zero or negative input passes through unchanged.
 */
package com.baidu.faceplay.facecore.recorder.core;

/**
 * Fixed audio encoding settings.
 */
public class AudioConfig {
    private final int channelCount;
    private final int sampleRate;
    private final int bitRate;

    public AudioConfig(int channelCount, int sampleRate, int bitRate) {
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.bitRate = bitRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getBitRate() {
        return bitRate;
    }
}
