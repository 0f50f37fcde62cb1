/*
 * Records raw frames into the EncoderConfig's MP4 through a MediaComposer, with the microphone
 * as the audio track (the composer always has one, and the muxer starts only once every track
 * has its format). start opens the composer and the microphone; stop ends both streams, which
 * finishes the file; release also frees the encoders.
 */
package com.baidu.faceplay.facecore.recorder.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;

import com.baidu.faceplay.facecore.recorder.EncoderConfig;
import com.baidu.faceplay.facecore.recorder.MediaComposer;
import com.taldatec.common.log.Logger;

import java.io.IOException;

public class VideoRecorder {
    private static final String TAG = "VideoRecorder";

    private final EncoderConfig config;
    private MediaComposer composer;
    private volatile boolean recording;
    private Thread audioThread;
    private long startNanos;

    public VideoRecorder(EncoderConfig config) {
        this.config = config;
    }

    public synchronized void start() throws IOException {
        if (recording) {
            return;
        }
        composer = new MediaComposer(config);
        startNanos = System.nanoTime();
        recording = true;
        audioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordAudio();
            }
        }, "VideoRecorder-audio");
        audioThread.start();
    }

    /** The NV12 (YUV 4:2:0 semi-planar) frame at config size, stamped with the time since start. */
    public boolean writeFrame(byte[] yuv, int length) {
        MediaComposer current = composer;
        if (!recording || current == null) {
            return false;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, length, (System.nanoTime() - startNanos) / 1000, 0);
        return current.writeVideo(yuv, info);
    }

    private void recordAudio() {
        int channelMask = config.getChannelCount() == 1 ? AudioFormat.CHANNEL_IN_MONO
                : AudioFormat.CHANNEL_IN_STEREO;
        int minSize = AudioRecord.getMinBufferSize(config.getSampleRate(), channelMask,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord mic;
        try {
            mic = new AudioRecord(MediaRecorder.AudioSource.MIC, config.getSampleRate(), channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 4096) * 2);
            mic.startRecording();
        } catch (RuntimeException e) {
            Logger.error(TAG, "no microphone: " + e.getMessage());
            return;
        }
        byte[] buffer = new byte[Math.max(minSize, 4096)];
        while (recording) {
            int read = mic.read(buffer, 0, buffer.length);
            if (read > 0) {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                info.set(0, read, (System.nanoTime() - startNanos) / 1000, 0);
                composer.writeAudio(buffer, info);
            }
        }
        mic.stop();
        mic.release();
    }

    public boolean isRecording() {
        return recording;
    }

    public synchronized void stop() {
        if (!recording) {
            return;
        }
        recording = false;
        try {
            audioThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        composer.signalEnd();
    }

    public synchronized void release() {
        stop();
        if (composer != null) {
            composer.cancel();
            composer = null;
        }
    }
}
