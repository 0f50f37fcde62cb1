/*
 * Stand-in for ijkplayer's tv.danmaku.ijk.media.player.MediaPlayerProxy (not served): a holder of
 * the wrapped player, which is all StatsOverlay reads from it.
 */
package tv.danmaku.ijk.media.player;

public class MediaPlayerProxy {
    protected final IMediaPlayer mBackEndMediaPlayer;

    public MediaPlayerProxy(IMediaPlayer backEndMediaPlayer) {
        mBackEndMediaPlayer = backEndMediaPlayer;
    }

    public IMediaPlayer getInternalMediaPlayer() {
        return mBackEndMediaPlayer;
    }
}
