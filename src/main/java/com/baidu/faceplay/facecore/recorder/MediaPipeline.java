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
    private SurfaceEncoder videoDecoder;
    private AudioRecorder audioDecoder;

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
     * The audio decoder exists only when useAudio is true, and every audio call below checks it
     * for null. wireListeners must come after the decoder is created so that the decoder
     * receives the gates too.
     */
    public MediaPipeline(String sourcePath, Surface previewSurface, CodecCallback videoCallback, ByteBufferFrameListener frameListener, boolean useAudio) throws IOException {
        videoDecoder = new SurfaceEncoder(sourcePath, previewSurface, videoCallback);
        if(useAudio) {
            audioDecoder = new AudioRecorder(sourcePath, frameListener);
        }
        wireListeners();
    }


    /**
     * The shorter constructors pass null for the preview surface or the frame listener, and they
     * enable audio unless a flag says otherwise.
     */
    public MediaPipeline(String sourcePath, Surface previewSurface, CodecCallback videoCallback) throws IOException {
        this(sourcePath, previewSurface, videoCallback, null, true);
    }

    public MediaPipeline(String sourcePath, CodecCallback videoCallback) throws IOException {
        this(sourcePath, null, videoCallback, null, true);
    }

    public MediaPipeline(String sourcePath, CodecCallback videoCallback, ByteBufferFrameListener frameListener) throws IOException {
        this(sourcePath, null, videoCallback, frameListener, true);
    }

    public MediaPipeline(String sourcePath, CodecCallback videoCallback, boolean useAudio) throws IOException {
        this(sourcePath, null, videoCallback, null, useAudio);
    }

    private void wireListeners() {
        inputGate.setListener(startCallback);
        outputGate.setListener(stopCallback);
        videoDecoder.setInputGate(inputGate);
        videoDecoder.setOutputGate(outputGate);
        if(audioDecoder != null) {
            audioDecoder.setInputGate(inputGate);
            audioDecoder.setOutputGate(outputGate);
        }
    }


    public int getState() {
        return videoDecoder.getState();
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

    public boolean isDecoding() {
        return videoDecoder.getState() == 2;
    }

    public MediaFormatInfo getVideoFormat() {
        return videoDecoder.getFormat();
    }

    public MediaFormatInfo getFormatInfo() {
        return getVideoFormat();
    }

    /**
     * Without audio this returns a new, empty MediaFormatInfo whose valid flag is false.
     */
    public MediaFormatInfo getAudioFormat() {
        if (audioDecoder != null) {
            return audioDecoder.getFormat();
        } else {
            return new MediaFormatInfo();
        }
    }

    public long getPositionMs() {
        return videoDecoder != null ? videoDecoder.getPositionMs() : 0;
    }


    public long getDurationMs() {
        return videoDecoder != null ? videoDecoder.getDurationMs() : 0;
    }

    public void start() {
        videoDecoder.start();
        if(audioDecoder != null) {
            audioDecoder.start();
        }
    }

    public void stop() {
        // Closing the gates first wakes any party waiting inside exit and makes later exit calls
        // return at once, so neither part stays blocked on the other while stopping.
        inputGate.close();
        outputGate.close();

        videoDecoder.stop();
        if(audioDecoder != null) {
            audioDecoder.stop();
        }
    }


    public void togglePause() {
        if(videoDecoder.isPaused()) {
            videoDecoder.resume();
            if(audioDecoder != null) {
                audioDecoder.resume();
            }
        } else {
            // Resetting drops both counts to zero and wakes waiting parties before pausing, so no
            // side stays blocked in a gate across the pause.
            inputGate.reset();
            outputGate.reset();
            videoDecoder.pause();
            if(audioDecoder != null) {
                audioDecoder.pause();
            }
        }
    }

    public void flush() {
        videoDecoder.flush();
        if(audioDecoder != null) {
            audioDecoder.flush();
        }
    }

    /**
     * Stops both parts and waits for their decoding threads to end, so no frame is delivered
     * after this returns.
     */
    public void release() {
        stop();
        videoDecoder.release();
        if(audioDecoder != null) {
            audioDecoder.release();
        }
    }

}
