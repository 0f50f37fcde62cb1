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
    protected void encode() throws IOException {
        encoder = new SurfaceMediaCodec(null, path, "audio/");
        if (frameListener instanceof CodecCallback) {
            encoder.configure((CodecCallback) frameListener);
        }
        encoder.setStartCallback(startCallback);
        encoder.setStopCallback(stopCallback);
        encoder.start();
    }

}
