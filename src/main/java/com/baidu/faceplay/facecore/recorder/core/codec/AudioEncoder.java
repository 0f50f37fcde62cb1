package com.baidu.faceplay.facecore.recorder.core.codec;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.baidu.faceplay.facecore.recorder.muxer.Muxer;

import java.io.IOException;

/**
 * AAC-LC encoder fed with 16-bit PCM.
 */
public class AudioEncoder extends Encoder {

    public AudioEncoder(int bitRate, int sampleRate, int channelCount, Muxer muxer) throws IOException {
        super(buildFormat(bitRate, sampleRate, channelCount), muxer);
    }

    private static MediaFormat buildFormat(int bitRate, int sampleRate, int channelCount) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // a source without a bit rate gives 0; the codec needs a real value
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate > 0 ? bitRate : 96000);
        return format;
    }
}
