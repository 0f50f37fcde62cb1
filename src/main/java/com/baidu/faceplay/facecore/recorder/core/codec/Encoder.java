/*
 * A MediaCodec encoder fed with raw buffers whose output goes to one track of a shared Muxer.
 * The encoder registers with the muxer when built; its track is added when the codec reports its
 * output format, and finished when the end of stream has been drained.
 */
package com.baidu.faceplay.facecore.recorder.core.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.baidu.faceplay.facecore.recorder.MediaFormatInfo;
import com.baidu.faceplay.facecore.recorder.muxer.Muxer;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class Encoder {
    private static final long TIMEOUT_US = 10000;

    protected final MediaFormatInfo format = new MediaFormatInfo();
    private final MediaCodec codec;
    private final Muxer muxer;
    private final MediaCodec.BufferInfo outInfo = new MediaCodec.BufferInfo();
    private int track = -1;
    private boolean ended;
    private boolean released;

    protected Encoder(MediaFormat mediaFormat, Muxer muxer) throws IOException {
        this.muxer = muxer;
        String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        format.parseExtractorFormat(mime, mediaFormat);
        codec = MediaCodec.createEncoderByType(mime);
        try {
            codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (RuntimeException e) {
            codec.release();
            throw new IOException("cannot start encoder " + mime, e);
        }
        format.parseEncoderFormat(codec.getInputFormat());
        muxer.register();
    }

    public MediaFormatInfo getFormat() {
        return format;
    }

    /**
     * Queues data (cut to the input buffer's size) at the given presentation time and drains what
     * is ready. False when no input buffer came free in time or the encoder has ended.
     */
    public synchronized boolean input(byte[] data, MediaCodec.BufferInfo info) {
        if (ended || released) {
            return false;
        }
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            drain(false);
            return false;
        }
        ByteBuffer buffer = codec.getInputBuffer(index);
        buffer.clear();
        int size = Math.min(data.length, buffer.remaining());
        buffer.put(data, 0, size);
        codec.queueInputBuffer(index, 0, size, info.presentationTimeUs, 0);
        drain(false);
        return true;
    }

    /** Queues the end of stream and drains until it comes out, then finishes the track. */
    public synchronized void signalEnd() {
        if (ended || released) {
            return;
        }
        int index;
        do {
            index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                drain(false);
            }
        } while (index < 0);
        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        drain(true);
    }

    private void drain(boolean untilEnd) {
        while (!ended) {
            int index = codec.dequeueOutputBuffer(outInfo, untilEnd ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(codec.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer out = codec.getOutputBuffer(index);
                boolean config = (outInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (outInfo.size > 0 && !config && out != null) {
                    if (track < 0) {
                        track = muxer.addTrack(codec.getOutputFormat());
                    }
                    muxer.writeSampleData(track, out, outInfo);
                }
                codec.releaseOutputBuffer(index, false);
                if ((outInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    ended = true;
                    muxer.finishTrack(track);
                }
            } else if (!untilEnd) {
                return;
            }
        }
    }

    public synchronized void release() {
        if (released) {
            return;
        }
        released = true;
        try {
            codec.stop();
        } catch (RuntimeException e) {
            // already stopped or in error
        }
        codec.release();
    }
}
