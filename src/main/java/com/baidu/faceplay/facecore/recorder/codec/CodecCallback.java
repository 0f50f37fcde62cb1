/*
 * Base of every callback handed to MediaPipeline for one track. onRenderStart runs on the decoding
 * thread once the track's output format is known and before its first frame; onRenderEnd runs
 * there when the track reaches its end. Frames arrive through ImageFrameListener or
 * ByteBufferFrameListener, whichever the subclass implements.
 */
package com.baidu.faceplay.facecore.recorder.codec;

public abstract class CodecCallback {
    /** MediaCodec dequeue timeout in microseconds. */
    private int timeoutUs = 10000;
    /** Extractor track to decode; -1 takes the first track of the part's kind (video or audio). */
    private int trackIndex = -1;

    public void setTimeout(int timeoutUs) {
        this.timeoutUs = timeoutUs;
    }

    public int getTimeout() {
        return timeoutUs;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public void onRenderStart() {
    }

    public void onRenderEnd() {
    }
}
