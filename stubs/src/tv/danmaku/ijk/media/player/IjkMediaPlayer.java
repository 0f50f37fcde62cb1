/*
 * Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkMediaPlayer (native ffmpeg player, not
 * served): there is no native library, so loading and profiling do nothing, and playback is
 * handed on to android.media.MediaPlayer. Decoder and cache statistics that MediaPlayer does not
 * report read as 0.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int FFP_PROPV_DECODER_AVCODEC = 1;
    public static final int FFP_PROPV_DECODER_MEDIACODEC = 2;

    private final MediaPlayer player = new MediaPlayer();

    /** The real library loads libijkffmpeg/libijksdl/libijkplayer through the loader. */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        player.setDisplay(sh);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        player.setDataSource(context, uri, headers);
    }

    @Override
    public void prepareAsync() {
        player.prepareAsync();
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void stop() {
        player.stop();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        player.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void seekTo(long msec) {
        // MediaPlayer.seekTo takes an int, so the millisecond position is narrowed here, where
        // ijkplayer's seekTo takes the long as it is.
        player.seekTo((int) msec);
    }

    @Override
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return player.getDuration();
    }

    @Override
    public void release() {
        player.release();
    }

    @Override
    public void reset() {
        player.reset();
    }

    @Override
    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    @Override
    public ITrackInfo[] getTrackInfo() {
        MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
        if (tracks == null) {
            return null;
        }
        ITrackInfo[] infos = new ITrackInfo[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            infos[i] = new IjkTrackInfo(tracks[i]);
        }
        return infos;
    }

    /** MediaPlayer decodes with MediaCodec. */
    public int getVideoDecoder() {
        return FFP_PROPV_DECODER_MEDIACODEC;
    }

    public float getVideoOutputFramesPerSecond() {
        return 0;
    }

    public float getVideoDecodeFramesPerSecond() {
        return 0;
    }

    public long getVideoCachedDuration() {
        return 0;
    }

    public long getAudioCachedDuration() {
        return 0;
    }

    public long getVideoCachedBytes() {
        return 0;
    }

    public long getAudioCachedBytes() {
        return 0;
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        player.setOnPreparedListener(listener == null ? null : new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared(IjkMediaPlayer.this);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        player.setOnCompletionListener(listener == null ? null : new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion(IjkMediaPlayer.this);
            }
        });
    }

    @Override
    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        player.setOnBufferingUpdateListener(listener == null ? null : new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                listener.onBufferingUpdate(IjkMediaPlayer.this, percent);
            }
        });
    }

    @Override
    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
        player.setOnVideoSizeChangedListener(listener == null ? null : new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                listener.onVideoSizeChanged(IjkMediaPlayer.this, width, height);
            }
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        player.setOnErrorListener(listener == null ? null : new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return listener.onError(IjkMediaPlayer.this, what, extra);
            }
        });
    }

    @Override
    public void setOnInfoListener(final OnInfoListener listener) {
        player.setOnInfoListener(listener == null ? null : new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // The what and extra values are MediaPlayer's own codes, passed on unchanged: its
                // buffering codes 701 and 702 equal the constants in IMediaPlayer, but codes that
                // only ijkplayer defines never arrive.
                return listener.onInfo(IjkMediaPlayer.this, what, extra);
            }
        });
    }
}
