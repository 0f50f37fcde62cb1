/*
 * Decodes a media file: a SurfaceEncoder decodes its video (to the Surface and/or the video
 * callback) and, when audio is on, an AudioRecorder decodes its audio, both from the same path. The two share two CountingLock gates. When every party has exited the input gate
 * the start listener fires, and when every party has exited the output gate the stop listener
 * fires. start, stop, pause/resume and flush are forwarded to both parts, video first.
 */
package com.baidu.faceplay.facecore.recorder;

import android.view.Surface;

import com.baidu.faceplay.facecore.recorder.codec.ByteBufferFrameListener;
import com.baidu.faceplay.facecore.recorder.codec.CodecCallback;
import com.baidu.faceplay.facecore.recorder.encode.AudioRecorder;
import com.baidu.faceplay.facecore.encode.SurfaceEncoder;

import java.io.IOException;

public class MediaPipeline {
    private final CountingLock inputGate = new CountingLock();
    private final CountingLock outputGate = new CountingLock();
    private OnStopListener stopListener;
    private OnStartListener startListener;
    private SurfaceEncoder encoder;
    private AudioRecorder muxer;

    /**
     * Runs inside CountingLock.exit while that lock is held, on the thread of the last party to
     * exit.
     */
    private CountingLock.OnIdleListener startCallback = new CountingLock.OnIdleListener() {
        @Override
        public void onIdle() {
            if(startListener != null) {
                startListener.onStart();
            }
        }
    };

    private CountingLock.OnIdleListener stopCallback = new CountingLock.OnIdleListener() {
        @Override
        public void onIdle() {
            if(stopListener != null) {
                stopListener.onStop();
            }
        }
    };

    /**
     * The audio recorder exists only when useAudio is true, and every audio call below checks it
     * for null. wireListeners must come after the recorder is created so that the recorder
     * receives the gates too.
     */
    public MediaPipeline(String outputPath, Surface previewSurface, CodecCallback vParams, ByteBufferFrameListener frameListener, boolean useAudio) throws IOException {
        encoder = new SurfaceEncoder(outputPath, previewSurface, vParams);
        if(useAudio) {
            muxer = new AudioRecorder(outputPath, frameListener);
        }
        wireListeners();
    }


    /**
     * The shorter constructors pass null for the preview surface or the frame listener, and they
     * enable audio unless a flag says otherwise.
     */
    public MediaPipeline(String outputPath, Surface previewSurface, CodecCallback vParams) throws IOException {
        this(outputPath, previewSurface, vParams, null, true);
    }

    public MediaPipeline(String outputPath, CodecCallback vParams) throws IOException {
        this(outputPath, null, vParams, null, true);
    }

    public MediaPipeline(String outputPath, CodecCallback vParams, ByteBufferFrameListener frameListener) throws IOException {
        this(outputPath, null, vParams, frameListener, true);
    }

    public MediaPipeline(String outputPath, CodecCallback vParams, boolean useAudio) throws IOException {
        this(outputPath, null, vParams, null, useAudio);
    }

    private void wireListeners() {
        inputGate.setListener(startCallback);
        outputGate.setListener(stopCallback);
        encoder.setInputGate(inputGate);
        encoder.setOutputGate(outputGate);
        if(muxer != null) {
            muxer.setInputGate(inputGate);
            muxer.setOutputGate(outputGate);
        }
    }


    public int getState() {
        return encoder.getState();
    }

    public void setOnStopListener(OnStopListener l) {
        stopListener = l;
    }

    /**
     * Sets the OnStartListener, which fires when the input gate goes idle.
     */
    public void setOnStartListener(OnStartListener l) {
        startListener = l;
    }

    public boolean isRecording() {
        return encoder.getState() == 2;
    }

    public MediaFormatInfo getVideoFormat() {
        return encoder.getFormat();
    }

    public MediaFormatInfo getFormatInfo() {
        return getVideoFormat();
    }

    /**
     * Without audio this returns a new, empty MediaFormatInfo whose valid flag is false.
     */
    public MediaFormatInfo getAudioFormat() {
        if (muxer != null) {
            return muxer.getFormat();
        } else {
            return new MediaFormatInfo();
        }
    }

    public long getVideoTime() {
        return encoder != null ? encoder.getVideoTime() : 0;
    }


    public long getAudioTime() {
        return encoder != null ? encoder.getAudioTime() : 0;
    }

    public void start() {
        encoder.start();
        if(muxer != null) {
            muxer.start();
        }
    }

    public void stop() {
        // Closing the gates first wakes any party waiting inside exit and makes later exit calls
        // return at once, so neither part stays blocked on the other while stopping.
        inputGate.close();
        outputGate.close();

        encoder.stop();
        if(muxer != null) {
            muxer.stop();
        }
    }


    public void togglePause() {
        if(encoder.isPaused()) {
            encoder.resume();
            if(muxer != null) {
                muxer.resume();
            }
        } else {
            // Resetting drops both counts to zero and wakes waiting parties before pausing, so no
            // side stays blocked in a gate across the pause.
            inputGate.reset();
            outputGate.reset();
            encoder.pause();
            if(muxer != null) {
                muxer.pause();
            }
        }
    }

    public void flush() {
        encoder.flush();
        if(muxer != null) {
            muxer.flush();
        }
    }

    /**
     * Stops both parts and waits for their decoding threads to end, so no frame is delivered
     * after this returns.
     */
    public void release() {
        stop();
        encoder.release();
        if(muxer != null) {
            muxer.release();
        }
    }

}
