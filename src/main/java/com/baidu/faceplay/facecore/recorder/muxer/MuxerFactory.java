/*
 * Wraps android.media.MediaMuxer so several encoders can share one container, coordinated by three
 * counters. register raises the expected track count, and addTrack opens the MediaMuxer on first
 * use and adds the track. Once the added count reaches the registered count, addTrack starts the
 * container and replays the samples kept in pending. writeSampleData writes straight through after
 * start, copies into pending before it, and drops samples after stop. finishTrack stops and
 * releases once finishes reach the registered count. Every public method is synchronized on the
 * instance, so encoder threads share the counters and pending safely.
 */
package com.baidu.faceplay.facecore.recorder.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.taldatec.common.log.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds Muxers over android.media.MediaMuxer. The MediaMuxer is opened when the first track is
 * added, so building one creates no file.
 */
public class MuxerFactory {

    /**
     * Returns a new muxer writing MPEG-4 to path; each call has its own counters and container, so
     * encoders sharing one file must share the returned instance.
     */
    public static Muxer create(String path, Muxer.MuxerType type) {
        return new AndroidMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    private static class AndroidMuxer implements Muxer {
        private final String path;
        private final int format;
        /**
         * Samples written before start, each stored as {Integer track, ByteBuffer copy,
         * BufferInfo} and replayed in arrival order once the container starts.
         */
        private final List<Object[]> pending = new ArrayList<>();
        private MediaMuxer muxer;
        /**
         * Compared against each other: start happens when added reaches registered, and stop
         * happens when finished reaches registered.
         */
        private int registered;
        private int added;
        private int finished;
        private boolean started;
        private boolean stopped;

        AndroidMuxer(String path, int format) {
            this.path = path;
            this.format = format;
        }

        @Override
        public synchronized void register() {
            registered++;
        }

        @Override
        public synchronized int addTrack(MediaFormat trackFormat) {
            try {
                if (muxer == null) {
                    muxer = new MediaMuxer(path, format);
                }
            } catch (IOException e) {
                // The IOException becomes unchecked; muxer stays null, so a later addTrack tries
                // to open the file again.
                throw new IllegalStateException("cannot create " + path, e);
            }
            int track = muxer.addTrack(trackFormat);
            added++;
            // With two registered encoders, the first addTrack leaves added at 1 and nothing
            // starts; the second makes it 2, which starts the container and flushes pending. With
            // none registered, the first addTrack starts it at once, and MediaMuxer rejects any
            // track added after start.
            if (added >= registered) {
                muxer.start();
                started = true;
                for (Object[] sample : pending) {
                    muxer.writeSampleData((Integer) sample[0], (ByteBuffer) sample[1],
                            (MediaCodec.BufferInfo) sample[2]);
                }
                pending.clear();
            }
            return track;
        }

        @Override
        public synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
            // After stop the MediaMuxer is released and null, so late samples are dropped.
            if (stopped) {
                return;
            }
            if (started) {
                muxer.writeSampleData(track, data, info);
                return;
            }
            // kept until every track is added; the codec reuses its buffer, so it is copied
            ByteBuffer copy = ByteBuffer.allocate(info.size);
            // Changes the caller's buffer position and limit; for example, offset 16 and size 100
            // copy bytes 16 through 115.
            data.position(info.offset);
            data.limit(info.offset + info.size);
            copy.put(data);
            copy.flip();
            MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
            // Offset is 0 because the copy holds only the sample, starting at index 0 after flip.
            copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
            pending.add(new Object[]{track, copy, copyInfo});
        }

        @Override
        public synchronized void finishTrack(int track) {
            finished++;
            // The stopped flag makes stop and release happen at most once, even if more
            // finishTrack calls arrive.
            if (finished >= registered && !stopped) {
                stopped = true;
                if (muxer != null) {
                    try {
                        // MediaMuxer.stop throws if start never ran, for example when one of two
                        // registered encoders never added its track; in that case the file is only
                        // released.
                        if (started) {
                            muxer.stop();
                        }
                    } catch (IllegalStateException e) {
                        // A failed stop is logged and release still runs, so the MediaMuxer is not
                        // left open.
                        Logger.error("Muxer", "stop " + path + ": " + e.getMessage());
                    }
                    muxer.release();
                    muxer = null;
                }
            }
        }
    }
}
