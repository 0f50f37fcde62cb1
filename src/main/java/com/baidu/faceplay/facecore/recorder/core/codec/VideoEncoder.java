/*
 * Sets up an H.264 encoder that takes NV12 frames at the given size; the base Encoder then starts
 * the codec and registers it with the muxer.
 */
package com.baidu.faceplay.facecore.recorder.core.codec;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.baidu.faceplay.facecore.recorder.muxer.Muxer;

import java.io.IOException;

/**
 * H.264 encoder fed with raw YUV 4:2:0 frames; getFormat().colorFormat tells which layout.
 */
public class VideoEncoder extends Encoder {

    public VideoEncoder(int width, int height, int bitRate, float frameRate, Muxer muxer) throws IOException {
        super(buildFormat(width, height, bitRate, frameRate), muxer);
    }

    private static MediaFormat buildFormat(int width, int height, int bitRate, float frameRate) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // a source without these keys gives 0; the codec needs real values
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate > 0 ? bitRate : width * height * 3);
        // Fractional rates are rounded, so 29.97 gives 30, and 0 or less also gives 30; the
        // bit-rate fallback above gives 1280 x 720 x 3 = 2,764,800 bits per second.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate > 0 ? Math.round(frameRate) : 30);
        // One key frame per second of video.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        return format;
    }
}
