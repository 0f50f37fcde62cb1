/*
 * Stand-in for ijkplayer's tv.danmaku.ijk.media.player.misc.IjkTrackInfo (not served): one track
 * of android.media.MediaPlayer.getTrackInfo().
 */
package tv.danmaku.ijk.media.player.misc;

import android.media.MediaPlayer;

public class IjkTrackInfo implements ITrackInfo {
    private final MediaPlayer.TrackInfo trackInfo;

    public IjkTrackInfo(MediaPlayer.TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }

    @Override
    public IMediaFormat getFormat() {
        return new IjkMediaFormat(trackInfo.getFormat());
    }

    @Override
    public int getTrackType() {
        switch (trackInfo.getTrackType()) {
            case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO:
                return MEDIA_TRACK_TYPE_VIDEO;
            case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                return MEDIA_TRACK_TYPE_AUDIO;
            // Timed-text, subtitle and metadata tracks end up here as unknown, where ijkplayer
            // gives each of them its own track type.
            default:
                return MEDIA_TRACK_TYPE_UNKNOWN;
        }
    }
}
