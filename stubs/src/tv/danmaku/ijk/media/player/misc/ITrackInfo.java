/*
 * Stand-in for ijkplayer's tv.danmaku.ijk.media.player.misc.ITrackInfo (not served).
 */
package tv.danmaku.ijk.media.player.misc;

/**
 * Unlike ijkplayer's ITrackInfo, it lacks getLanguage, getInfoInline and the other track types.
 */
public interface ITrackInfo {
    int MEDIA_TRACK_TYPE_UNKNOWN = 0;
    int MEDIA_TRACK_TYPE_VIDEO = 1;
    int MEDIA_TRACK_TYPE_AUDIO = 2;

    IMediaFormat getFormat();

    int getTrackType();
}
