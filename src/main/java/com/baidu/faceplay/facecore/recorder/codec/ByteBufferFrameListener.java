package com.baidu.faceplay.facecore.recorder.codec;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * Receives each decoded buffer, positioned on its data. When the decoder renders to a Surface the
 * frame has already been sent to that Surface and buffer is null.
 */
public interface ByteBufferFrameListener {
    void onFrame(MediaCodec.BufferInfo info, ByteBuffer buffer);
}
