package com.baidu.faceplay.facecore.recorder.core.writer;

import android.media.MediaCodec;

import com.baidu.faceplay.facecore.recorder.core.codec.Encoder;

/**
 * Feeds prepared raw buffers to one Encoder and ends its stream.
 */
public class MediaWriter {
    private final Encoder encoder;

    public MediaWriter(Encoder encoder) {
        this.encoder = encoder;
    }

    public boolean write(byte[] data, MediaCodec.BufferInfo info) {
        return encoder.input(data, info);
    }

    public void finish() {
        encoder.signalEnd();
    }
}
