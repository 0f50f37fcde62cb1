package com.baidu.faceplay.facecore.encode;

import android.view.Surface;

import com.baidu.faceplay.facecore.recorder.codec.CodecCallback;
import com.baidu.faceplay.facecore.recorder.codec.SurfaceMediaCodec;

import java.io.IOException;

/**
 * Encodes into an MP4 at the given path from frames drawn onto the supplied Surface; the codec is
 * created only when encode runs.
 */
public class SurfaceEncoder extends BaseEncoder {
    private Surface  surface;
    private CodecCallback config;

    public SurfaceEncoder(String dstMp4Path, Surface surface, CodecCallback config) throws IOException {
        super(dstMp4Path);
        this.path = dstMp4Path;
        this.surface = surface;
        this.config = config;
    }

    @Override
    protected void encode() throws IOException {
        // Callbacks are attached before start so a start or stop event raised by start itself is
        // not missed.
        encoder = new SurfaceMediaCodec(surface, path);
        encoder.configure(config);
        encoder.setStartCallback(startCallback);
        encoder.setStopCallback(stopCallback);
        encoder.start();
    }
}
