/*
 * One output container shared by several encoders. Each encoder registers itself when built, adds
 * its track once its output format is known, writes samples, and finishes its track. The container
 * starts when every registered encoder has added its track (samples written before that are kept
 * until then) and stops when every track has finished.
 */
package com.baidu.faceplay.facecore.recorder.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface Muxer {

    enum MuxerType {
        MPEG4
    }

    /** Reserves a track for an encoder that will add it later. */
    void register();

    /** Returns the track index. */
    int addTrack(MediaFormat format);

    void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info);

    void finishTrack(int track);
}
