package com.baidu.faceplay.facecore.encode;

import android.view.Surface;

import com.baidu.faceplay.facecore.recorder.codec.CodecCallback;
import com.baidu.faceplay.facecore.recorder.codec.SurfaceMediaCodec;

import java.io.IOException;

/**
 * Decodes the video track of the file at the given path onto the supplied Surface; the codec is
 * created only when decode runs.
 */
public class SurfaceEncoder extends BaseEncoder {
    private Surface  surface;
    private CodecCallback config;

    public SurfaceEncoder(String srcPath, Surface surface, CodecCallback config) throws IOException {
        super(srcPath);
        this.path = srcPath;
        this.surface = surface;
        this.config = config;
    }

    @Override
    protected void decode() throws IOException {
        // Callbacks are attached before start so a start or stop event raised by start itself is
        // not missed.
        decoder = new SurfaceMediaCodec(surface, path);
        decoder.configure(config);
        decoder.setStartCallback(startCallback);
        decoder.setStopCallback(stopCallback);
        decoder.start();
    }
}
