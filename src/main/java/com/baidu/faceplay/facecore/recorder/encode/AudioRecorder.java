/*
 * The audio part of a MediaPipeline: decodes the file's audio track and hands each decoded buffer
 * to the frame listener (nothing is played).
 */
package com.baidu.faceplay.facecore.recorder.encode;

import com.baidu.faceplay.facecore.encode.BaseEncoder;
import com.baidu.faceplay.facecore.recorder.codec.ByteBufferFrameListener;
import com.baidu.faceplay.facecore.recorder.codec.CodecCallback;
import com.baidu.faceplay.facecore.recorder.codec.SurfaceMediaCodec;

import java.io.IOException;

public class AudioRecorder extends BaseEncoder {
    private final ByteBufferFrameListener frameListener;

    public AudioRecorder(String srcPath, ByteBufferFrameListener frameListener) throws IOException {
        super(srcPath);
        this.frameListener = frameListener;
    }

    @Override
    protected void decode() throws IOException {
        decoder = new SurfaceMediaCodec(null, path, "audio/");
        if (frameListener instanceof CodecCallback) {
            decoder.configure((CodecCallback) frameListener);
        }
        decoder.setStartCallback(startCallback);
        decoder.setStopCallback(stopCallback);
        decoder.start();
    }

}
