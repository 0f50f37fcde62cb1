/*
 * Decodes one track of a media file with MediaExtractor and MediaCodec on its own thread. Video
 * goes to the given Surface when there is one; every output is also handed to the configured
 * CodecCallback as an Image or a ByteBuffer. The start callback runs once the output format is
 * known (before the first frame) and the stop callback once the end of stream has been output.
 * Output is paced to the presentation times, so a clip plays at its own speed.
 * States: 0 idle, 1 starting, 2 decoding, 3 held (pause), 5 ended or stopped.
 */
package com.baidu.faceplay.facecore.recorder.codec;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;

import com.baidu.faceplay.facecore.recorder.MediaFormatInfo;
import com.baidu.faceplay.facecore.recorder.OnStartListener;
import com.baidu.faceplay.facecore.recorder.OnStopListener;
import com.taldatec.common.log.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * start reads the callback's track index and the decoding thread reads its timeout once, so
 * configure must be called before start for either to take effect.
 */
public class SurfaceMediaCodec {
    private static final String TAG = "SurfaceMediaCodec";

    private final Surface surface;
    private final String path;
    private final String mimePrefix;
    private final MediaFormatInfo format = new MediaFormatInfo();
    /**
     * Guards changes to held and stopped so pause, resume and stop pair with the wait in
     * awaitRunning; notifyAll on it wakes a held decoding thread.
     */
    private final Object lock = new Object();

    private CodecCallback callback;
    private OnStartListener startCallback;
    private OnStopListener stopCallback;
    private MediaExtractor extractor;
    private MediaCodec codec;
    private Thread thread;

    /**
     * Written both by the decoding thread and by callers of pause, resume and stop; volatile so
     * getState sees the latest value from any thread.
     */
    private volatile int state;
    private volatile boolean held;
    private volatile boolean stopped;
    private volatile boolean signaledStart;
    /**
     * Set on the decoding thread once the end-of-stream output buffer has come out; it ends the
     * loop and selects the end callbacks.
     */
    private volatile boolean ended;
    /**
     * Presentation time of the last delivered frame, in the codec's microseconds; read by
     * getPositionMs.
     */
    private volatile long positionUs;

    /** Decodes the first video track (or the callback's track) of path onto surface. */
    public SurfaceMediaCodec(Surface surface, String path) {
        this(surface, path, "video/");
    }

    /** mimePrefix "audio/" decodes the audio track instead. */
    public SurfaceMediaCodec(Surface surface, String path, String mimePrefix) {
        this.surface = surface;
        this.path = path;
        this.mimePrefix = mimePrefix;
    }

    public void configure(CodecCallback callback) {
        this.callback = callback;
    }

    public void setStartCallback(OnStartListener startCallback) {
        this.startCallback = startCallback;
    }

    public void setStopCallback(OnStopListener stopCallback) {
        this.stopCallback = stopCallback;
    }

    /**
     * Opens the track and the codec on the calling thread (so failures throw here), then decodes on
     * a new thread.
     */
    public void start() throws IOException {
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            // A non-negative index from the callback wins; -1, or no callback at all, falls
            // through to the scan for the first track whose MIME type starts with mimePrefix.
            int track = callback != null ? callback.getTrackIndex() : -1;
            if (track < 0) {
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith(mimePrefix)) {
                        track = i;
                        break;
                    }
                }
            }
            // Rejects both a scan that found nothing and an explicit index out of range, such as
            // index 3 in a two-track file.
            if (track < 0 || track >= extractor.getTrackCount()) {
                throw new IOException("no " + mimePrefix + " track in " + path);
            }
            extractor.selectTrack(track);
            MediaFormat trackFormat = extractor.getTrackFormat(track);
            String mime = trackFormat.getString(MediaFormat.KEY_MIME);
            format.parseExtractorFormat(mime, trackFormat);
            codec = MediaCodec.createDecoderByType(mime);
            // With a null surface the decoder keeps its output in codec buffers, which deliver
            // then hands out as an Image or a ByteBuffer.
            codec.configure(trackFormat, surface, null, 0);
            codec.start();
        } catch (IOException | RuntimeException e) {
            releaseCodec();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        // Set only after the codec has started, so a failed start leaves the state at 0.
        state = 1;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    decodeLoop();
                } catch (RuntimeException e) {
                    Logger.error(TAG, "decoding " + path + " failed", e);
                } finally {
                    state = 5;
                    releaseCodec();
                }
            }
        }, "AVDecoder-" + mimePrefix);
        thread.start();
    }

    private void decodeLoop() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Read once, so a later setTimeout does not affect a stream already decoding.
        long timeoutUs = callback != null ? callback.getTimeout() : 10000;
        boolean inputDone = false;
        // -1 marks that no frame has been output yet; the first delivered frame anchors the wall
        // clock to its presentation time.
        long clockStartMs = -1;
        long firstPtsUs = 0;
        // awaitRunning blocks while paused and returns false once stop is called, so a stop ends
        // the loop without the end callbacks.
        while (!ended && awaitRunning()) {
            long holdStartMs = SystemClock.elapsedRealtime();
            if (!inputDone) {
                int in = codec.dequeueInputBuffer(timeoutUs);
                if (in >= 0) {
                    ByteBuffer buffer = codec.getInputBuffer(in);
                    int size = extractor.readSampleData(buffer, 0);
                    // readSampleData returns a negative size once the track has no samples left;
                    // an empty buffer flagged end of stream is then queued once and input stops.
                    if (size < 0) {
                        codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            int out = codec.dequeueOutputBuffer(info, timeoutUs);
            // The decoder's output format is recorded here, and the start callbacks run.
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                format.parseDecoderFormat(codec.getOutputFormat());
                signalStart();
            } else if (out >= 0) {
                // Also signals start when a buffer arrives with no format change before it;
                // signalStart runs its callbacks only once.
                signalStart();
                boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // An empty end-of-stream buffer is released without pacing or delivery, while a
                // last buffer that still carries data is delivered.
                if (info.size > 0 || !eos) {
                    if (clockStartMs < 0) {
                        clockStartMs = SystemClock.elapsedRealtime();
                        firstPtsUs = info.presentationTimeUs;
                    }
                    // Media time since the first frame minus wall time since it: a frame at
                    // 1,400,000 µs after a first at 1,000,000 µs, reached 250 ms after the clock
                    // started, waits 150 ms.
                    long waitMs = (info.presentationTimeUs - firstPtsUs) / 1000
                            - (SystemClock.elapsedRealtime() - clockStartMs);
                    if (waitMs > 0) {
                        // Caps a single sleep at one second, so a large gap between timestamps
                        // plays as at most a one-second pause.
                        SystemClock.sleep(Math.min(waitMs, 1000));
                    }
                    positionUs = info.presentationTimeUs;
                    deliver(out, info);
                } else {
                    codec.releaseOutputBuffer(out, false);
                }
                if (eos) {
                    ended = true;
                }
            }
            if (held) {
                // time spent held does not count against the presentation clock
                clockStartMs += SystemClock.elapsedRealtime() - holdStartMs;
            }
        }
        // Only a natural end, not a stop, fires onRenderEnd and then onStop, both on the decoding
        // thread.
        if (ended && !stopped) {
            state = 5;
            if (callback != null) {
                callback.onRenderEnd();
            }
            if (stopCallback != null) {
                stopCallback.onStop();
            }
        }
    }

    private void signalStart() {
        if (signaledStart) {
            return;
        }
        signaledStart = true;
        // When paused before the first output the state stays 3; resume then moves it to 2 because
        // signaledStart is already set.
        if (!held) {
            state = 2;
        }
        if (callback != null) {
            callback.onRenderStart();
        }
        if (startCallback != null) {
            startCallback.onStart();
        }
    }

    /**
     * A callback that implements both listener interfaces gets both calls for one buffer, the
     * Image first.
     */
    private void deliver(int index, MediaCodec.BufferInfo info) {
        if (surface != null) {
            // rendered first, so a listener reading the Surface's consumer sees this frame
            codec.releaseOutputBuffer(index, true);
            if (callback instanceof ByteBufferFrameListener) {
                ((ByteBufferFrameListener) callback).onFrame(info, null);
            }
            return;
        }
        if (callback instanceof ImageFrameListener) {
            Image image = codec.getOutputImage(index);
            if (image != null) {
                ((ImageFrameListener) callback).onFrame(info, image);
                image.close();
            }
        }
        if (callback instanceof ByteBufferFrameListener) {
            ByteBuffer buffer = codec.getOutputBuffer(index);
            if (buffer != null) {
                // The limit is set before the position because offset never exceeds offset plus
                // size; setting the position first could pass the old limit and throw.
                buffer.limit(info.offset + info.size);
                buffer.position(info.offset);
            }
            ((ByteBufferFrameListener) callback).onFrame(info, buffer);
        }
        // The buffer returns to the codec here, so listeners must finish with the Image or
        // ByteBuffer before their call returns.
        codec.releaseOutputBuffer(index, false);
    }

    /** Blocks while held; false once stopped. */
    private boolean awaitRunning() {
        synchronized (lock) {
            while (held && !stopped) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // An interrupt ends decoding just as a stop would.
                    return false;
                }
            }
        }
        return !stopped;
    }

    private void releaseCodec() {
        // Each field is nulled after release so a repeated call skips it.
        if (codec != null) {
            try {
                // stop can throw when configure failed and the codec never started; release must
                // still run.
                codec.stop();
            } catch (RuntimeException e) {
                // not started or already in error
            }
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    public void pause() {
        synchronized (lock) {
            // Takes effect at the next pass of the decode loop; a stream already ended keeps state
            // 5.
            held = true;
            if (state != 5) {
                state = 3;
            }
        }
    }

    public void resume() {
        synchronized (lock) {
            held = false;
            // Returns to 2 once start has been signalled, otherwise to 1 because the stream is
            // still starting.
            if (state == 3) {
                state = signaledStart ? 2 : 1;
            }
            lock.notifyAll();
        }
    }

    public void stop() {
        synchronized (lock) {
            // Does not wait for the codec to be freed; call join for that.
            stopped = true;
            lock.notifyAll();
        }
    }

    /** Waits for the decoding thread to finish, unless called on that thread. */
    public void join() {
        Thread t = thread;
        // Joining from the decoding thread itself, for example from onRenderEnd, would wait
        // forever, so that case returns at once.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isHeld() {
        return held;
    }

    public boolean hasSignaledStart() {
        return signaledStart;
    }

    public boolean isEnded() {
        return ended;
    }

    public int getState() {
        return state;
    }

    public MediaFormatInfo getFormat() {
        return format;
    }

    public long getPositionMs() {
        // Integer division truncates, so 1,999 µs reads as 1 ms.
        return positionUs / 1000;
    }

    public long getDurationMs() {
        return format.duration / 1000;
    }
}
