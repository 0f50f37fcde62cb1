/*
 * One decoding part of a MediaPipeline (video or audio): a subclass's decode() builds and starts
 * its SurfaceMediaCodec. The part takes one place in each CountingLock gate it is given: its start
 * callback exits the input gate when its output format is known, and its stop callback exits the
 * output gate when its track has ended, so the pipeline's listeners fire once every part got there.
 * Until started, or once ended, the part counts as paused, so resume starts a (new) run.
 */
package com.baidu.faceplay.facecore.encode;

import com.baidu.faceplay.facecore.recorder.CountingLock;
import com.baidu.faceplay.facecore.recorder.MediaFormatInfo;
import com.baidu.faceplay.facecore.recorder.OnStartListener;
import com.baidu.faceplay.facecore.recorder.OnStopListener;
import com.baidu.faceplay.facecore.recorder.codec.SurfaceMediaCodec;
import com.taldatec.common.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class BaseEncoder {
    protected String path;
    protected volatile SurfaceMediaCodec decoder;
    private CountingLock inputGate;
    private CountingLock outputGate;
    private boolean gatesUsed;
    private boolean gatesReset;

    protected final OnStartListener startCallback = new OnStartListener() {
        @Override
        public void onStart() {
            if (inputGate != null) {
                inputGate.exit();
            }
        }
    };

    protected final OnStopListener stopCallback = new OnStopListener() {
        @Override
        public void onStop() {
            if (outputGate != null) {
                outputGate.exit();
            }
        }
    };

    /** Throws when the source file cannot be read. */
    public BaseEncoder(String path) throws IOException {
        if (path == null || !new File(path).canRead()) {
            throw new FileNotFoundException("cannot read " + path);
        }
        this.path = path;
    }

    /** Builds, configures and starts the codec. */
    protected abstract void decode() throws IOException;

    public void setInputGate(CountingLock gate) {
        inputGate = gate;
        gate.enter();
    }

    public void setOutputGate(CountingLock gate) {
        outputGate = gate;
        gate.enter();
    }

    /** Starts a run unless one is going; a run after an earlier one takes its gate places again. */
    public synchronized void start() {
        SurfaceMediaCodec current = decoder;
        if (current != null && current.getState() != 5) {
            return;
        }
        if (gatesUsed) {
            enterGates(true, true);
        }
        gatesUsed = true;
        gatesReset = false;
        try {
            decode();
        } catch (IOException e) {
            Logger.error("BaseEncoder", "cannot decode " + path, e);
            // a part that cannot run counts as started and ended, so the other parts go on
            new Thread(new Runnable() {
                @Override
                public void run() {
                    startCallback.onStart();
                    stopCallback.onStop();
                }
            }, "AVDecoder-skip").start();
        }
    }

    private void enterGates(boolean input, boolean output) {
        if (input && inputGate != null) {
            inputGate.enter();
        }
        if (output && outputGate != null) {
            outputGate.enter();
        }
    }

    public synchronized void stop() {
        if (decoder != null) {
            decoder.stop();
        }
    }

    /** Stops and waits for the decoding thread to end (unless called on it). */
    public void release() {
        stop();
        SurfaceMediaCodec current = decoder;
        if (current != null) {
            current.join();
        }
    }

    /** Holds decoding; the pipeline has reset the gates just before. */
    public synchronized void pause() {
        if (decoder != null) {
            decoder.pause();
            gatesReset = true;
        }
    }

    /** Holds decoding where it is, gates untouched. */
    public synchronized void flush() {
        if (decoder != null) {
            decoder.pause();
        }
    }

    public synchronized void resume() {
        SurfaceMediaCodec current = decoder;
        if (current == null || current.getState() == 5) {
            start();
            return;
        }
        if (gatesReset) {
            // the reset dropped this part's places; take back the ones it has not passed yet
            enterGates(!current.hasSignaledStart(), !current.isEnded());
            gatesReset = false;
        }
        current.resume();
    }

    public boolean isPaused() {
        SurfaceMediaCodec current = decoder;
        return current == null || current.isHeld() || current.getState() == 5;
    }

    public int getState() {
        SurfaceMediaCodec current = decoder;
        return current != null ? current.getState() : 0;
    }

    public MediaFormatInfo getFormat() {
        SurfaceMediaCodec current = decoder;
        return current != null ? current.getFormat() : new MediaFormatInfo();
    }

    /** Presentation time of the last decoded output, in milliseconds. */
    public long getPositionMs() {
        SurfaceMediaCodec current = decoder;
        return current != null ? current.getPositionMs() : 0;
    }

    /** Duration of the track, in milliseconds. */
    public long getDurationMs() {
        SurfaceMediaCodec current = decoder;
        return current != null ? current.getDurationMs() : 0;
    }
}
