package com.baidu.faceplay.facecore.recorder.codec;

import android.media.Image;
import android.media.MediaCodec;

/**
 * Receives each decoded video frame as an Image (decoders without an output Surface only); the
 * Image is closed once the call returns.
 */
public interface ImageFrameListener {
    void onFrame(MediaCodec.BufferInfo info, Image image);
}
