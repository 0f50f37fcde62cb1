/*
 * Builds a video encoder and an audio encoder from one EncoderConfig, both bound to the config's
 * container, and feeds already prepared buffers to each through its own MediaWriter. writeVideo
 * and writeAudio pass data through until cancel marks the composer stopped and releases both
 * encoders. signalEnd instead finishes both writers, audio first.
 */
package com.baidu.faceplay.facecore.recorder;

import android.media.MediaCodec;

import com.baidu.faceplay.facecore.recorder.core.writer.MediaWriter;
import com.baidu.faceplay.facecore.recorder.core.codec.AudioEncoder;
import com.baidu.faceplay.facecore.recorder.core.codec.Encoder;
import com.baidu.faceplay.facecore.recorder.core.codec.VideoEncoder;
import com.baidu.faceplay.facecore.util.Preconditions;
import com.taldatec.common.log.Logger;

import java.io.IOException;

public class MediaComposer {
    private static String TAG = "AVComposer";
    private MediaWriter videoWriter;
    private MediaWriter audioWriter;
    private Encoder audioEncoder;
    private Encoder videoEncoder;

    /**
     * Volatile so that a cancel made on one thread is seen by writers running on another thread.
     */
    private volatile boolean stopped;

    /**
     * A null config is rejected before any encoder exists, and an IOException from creating either
     * encoder propagates to the caller.
     */
    public MediaComposer(EncoderConfig config) throws IOException {
        Preconditions.checkNotNull(config);

        videoEncoder = new VideoEncoder(config.getVideoWidth(),
                config.getVideoHeight(),
                config.getVideoBitRate(),
                config.getFrameRate(),
                config.getContainer());
        videoWriter = new MediaWriter(videoEncoder);

        audioEncoder = new AudioEncoder(config.getAudioBitRate(),
                config.getSampleRate(),
                config.getChannelCount(),
                config.getContainer());
        audioWriter = new MediaWriter(audioEncoder);
    }

    public MediaFormatInfo getVideoFormat() {
        return videoEncoder.getFormat();
    }


    public boolean writeVideo(byte[] data, MediaCodec.BufferInfo info) {
        // After cancel the write returns false without touching the released encoder; writeAudio
        // follows the same rule.
        if(stopped) {
            return false;
        }
        return videoWriter.write(data, info);
    }

    public void signalEnd() {
        Logger.log(TAG, "signalEnd");
        audioWriter.finish();
        videoWriter.finish();
    }

    public boolean writeAudio(byte[] data, MediaCodec.BufferInfo info) {
        if(stopped) {
            return false;
        }
        return audioWriter.write(data, info);
    }

    public void cancel() {
        stopped = true;
        videoEncoder.release();
        audioEncoder.release();
    }
}
