/*
 * Stand-in for ijkplayer's tv.danmaku.ijk.media.player.misc.IjkMediaFormat (not served): reads a
 * track's android.media.MediaFormat, as reported by android.media.MediaPlayer.
 */
package tv.danmaku.ijk.media.player.misc;

import android.media.MediaFormat;

public class IjkMediaFormat implements IMediaFormat {
    public static final String KEY_IJK_FRAME_RATE_UI = "ijk-frame-rate-ui";

    private final MediaFormat mediaFormat;

    public IjkMediaFormat(MediaFormat mediaFormat) {
        this.mediaFormat = mediaFormat;
    }

    @Override
    public String getString(String name) {
        if (mediaFormat == null) {
            return null;
        }
        if (KEY_IJK_FRAME_RATE_UI.equals(name)) {
            name = MediaFormat.KEY_FRAME_RATE;
        }
        if (!mediaFormat.containsKey(name)) {
            return null;
        }
        // The frame rate is stored as an int or a float depending on the source.
        Object value = mediaFormat.getNumber(name);
        return value != null ? String.valueOf(value) : mediaFormat.getString(name);
    }
}
