/*
 * Mutable holder of media track properties copied from an Android MediaFormat. Each parse method
 * copies only the keys it looks for and that the format actually contains, so values from an
 * earlier call, or the zero defaults, stay when a key is absent. Any call with a non-null format
 * sets valid and logs the result. Extractor parsing covers size, rates, duration, color format and
 * audio layout; decoder parsing adds stride and slice height; encoder parsing reads only the color
 * format.
 */
package com.baidu.faceplay.facecore.recorder;

import android.media.MediaFormat;

import com.taldatec.common.log.Logger;

public class MediaFormatInfo {

    public int width;
    public int height;
    public int bitRate;
    public int frameRate;
    public int sampleRate;
    public int channelCount;
    public long duration;
    public String mime = "";
    public int stride;
    public int sliceHeight;

    public int colorFormat;
    /**
     * Becomes true after any parse call with a non-null format, even if that format held none of
     * the keys; nothing in this class sets it back to false.
     */
    public boolean valid;

    /**
     * mime is stored even when the format is null, but the other fields and valid change only for
     * a non-null format. Example: a format holding only width 640 and height 480 sets those two
     * fields and valid, and bitRate stays 0.
     */
    public void parseExtractorFormat(String mime, MediaFormat format) {
        this.mime = mime;
        if (format != null) {
            if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                bitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
            }
            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                // Read with getLong, because MediaFormat stores KEY_DURATION as a long.
                duration = format.getLong(MediaFormat.KEY_DURATION);
            }
            if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
            }
            if (format.containsKey(MediaFormat.KEY_WIDTH)) {
                width = format.getInteger(MediaFormat.KEY_WIDTH);
            }
            if (format.containsKey(MediaFormat.KEY_HEIGHT)) {
                height = format.getInteger(MediaFormat.KEY_HEIGHT);
            }
            if (format.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
                colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
            }
            if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }
            if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }
            valid = true;
            Logger.log("FormatInfo", "Extractor " + this.toString());
        }
    }

    public void parseDecoderFormat(MediaFormat format) {
        if (format != null) {
            // "stride" and "slice-height" are read by their literal key strings; they give the row
            // pitch and row count of the decoder's raw output buffers.
            if (format.containsKey("stride")) {
                stride = format.getInteger("stride");
            }
            if (format.containsKey("slice-height")) {
                sliceHeight = format.getInteger("slice-height");
            }
            if (format.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
                colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
            }
            if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }
            if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }

            valid = true;
            Logger.log("FormatInfo", "Decoder " + this.toString());
        }
    }

    /**
     * Only the color format is taken here; width, height and the rates keep whatever values they
     * already had.
     */
    public void parseEncoderFormat(MediaFormat format) {
        if (format != null) {
            if (format.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
                colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
            }
            valid = true;
            Logger.log("FormatInfo", "Encoder " + this.toString());
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("FormatInfo: [")
                .append(" valid=").append(valid)
                .append(" mime=").append(mime)
                .append(" bitRate=").append(bitRate)
                .append(" duration=").append(duration)
                .append(" frameRate=").append(frameRate)
                .append(" width=").append(width)
                .append(" height=").append(height)
                .append(" colorFormat=").append(colorFormat)
                .append(" sampleRate=").append(sampleRate)
                .append(" channelCount=").append(channelCount)
                .append("]");
        return builder.toString();
    }
}
