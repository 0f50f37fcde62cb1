/*
 * The player view: a FrameLayout holding a SurfaceView sized by AspectRatioMeasurer, with one
 * IMediaPlayer behind it. It is the IjkPlayerControl that controllers drive, and it reports its
 * state to the controller as the codes 0 loading, 1 playing, 2 paused, 3 completed, 4 error
 * (through setState), and to the PlayerProxyHolder's listener as PlayerState.
 */
package com.obmeria.playerlibrary.ijkplayer.media;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.obmeria.playerlibrary.PlayerProxyHolder;
import com.obmeria.playerlibrary.PlayerState;
import com.obmeria.playerlibrary.ijkplayer.controller.IjkMediaController;
import com.taldatec.common.log.Logger;

import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

public class IjkVideoView extends FrameLayout implements IjkMediaController.IjkPlayerControl {
    private static final String TAG = "IjkVideoView";

    /**
     * Internal player states, which getInitializeState maps to the controller's 0 to 4 codes.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_COMPLETED = 5;

    /**
     * currentState is what the player has reached, and targetState is what callers asked for.
     * onPrepared applies targetState, so a start() or pause() called during preparation takes
     * effect once the player is ready.
     */
    private int currentState = STATE_IDLE;
    private int targetState = STATE_IDLE;

    private Uri uri;
    private Map<String, String> headers;
    private IMediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private final RenderSurface renderView;
    private PlayerControllerView mediaController;
    /**
     * Starts as a fresh holder, and setPlayerContext(null) also falls back to a fresh one, so
     * setState always has a holder to ask for its listener.
     */
    private PlayerProxyHolder playerContext = new PlayerProxyHolder();
    /** Whether playback starts by itself once prepared. */
    private boolean autoStart = true;
    /**
     * Position in ms that seekTo stored while not in a playback state, to be applied in
     * onPrepared; 0 means no pending seek.
     */
    private int seekWhenPrepared;
    /**
     * The last percent from the buffering listener, reset to 0 for each new player in openVideo.
     */
    private int bufferPercentage;

    public IjkVideoView(Context context) {
        super(context);
        renderView = new RenderSurface(context);
        renderView.getHolder().addCallback(surfaceCallback);
        // The surface takes the size its onMeasure computes and sits centered in this frame.
        addView(renderView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setAspectRatio(int aspectRatio) {
        renderView.measurer.setResizeMode(aspectRatio);
        // The new mode only takes effect when the surface is measured again, so a layout pass is
        // requested.
        renderView.requestLayout();
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setPlayerContext(PlayerProxyHolder playerContext) {
        this.playerContext = playerContext != null ? playerContext : new PlayerProxyHolder();
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    public void setVideoURI(Uri uri) {
        setVideoURI(uri, null);
    }

    public void setVideoURI(Uri uri, Map<String, String> headers) {
        this.uri = uri;
        this.headers = headers;
        // A pending seek from the previous source is dropped. With autoStart off, targetState is
        // left as it was, so a source set after start() still plays.
        seekWhenPrepared = 0;
        if (autoStart) {
            targetState = STATE_PLAYING;
        }
        openVideo();
        requestLayout();
        invalidate();
    }

    public void setMediaController(PlayerControllerView controller) {
        if (mediaController != null) {
            // The old controller is hidden before it is dropped.
            mediaController.hide();
        }
        mediaController = controller;
        if (mediaController != null) {
            mediaController.setMediaPlayer(this);
            mediaController.setAnchorView(this);
            // The controller stays disabled until the player is prepared; setState updates this at
            // every transition.
            mediaController.setEnabled(isInPlaybackState());
        }
    }

    private void openVideo() {
        if (uri == null) {
            return;
        }
        // release(false) drops any previous player but keeps targetState, so a pending play or
        // pause request survives the reopen.
        release(false);
        try {
            mediaPlayer = new IjkMediaPlayer();
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(sizeChangedListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnInfoListener(infoListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            bufferPercentage = 0;
            mediaPlayer.setDataSource(getContext(), uri, headers);
            // The surface may not exist yet. surfaceCreated attaches it when it appears, so either
            // order works.
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            mediaPlayer.setScreenOnWhilePlaying(true);
            // Preparation is asynchronous: preparedListener later moves the state to PREPARED and,
            // if targeted, starts playback.
            mediaPlayer.prepareAsync();
            setState(STATE_PREPARING);
        } catch (Exception ex) {
            Logger.w(TAG, "Unable to open content: " + uri + " " + ex);
            // A failure while creating the player or setting its source also sets the target to
            // ERROR, so it ends in the error state.
            targetState = STATE_ERROR;
            setState(STATE_ERROR);
        }
    }

    /** Tells the controller and the listener; the controller's codes are documented at the top. */
    private void setState(int state) {
        currentState = state;
        if (mediaController != null) {
            mediaController.setEnabled(isInPlaybackState());
            mediaController.setState(getInitializeState());
        }
        // IDLE has no PlayerState and is not reported. stopPlayback and release set currentState
        // directly, so the listener and controller are not told of those changes.
        switch (state) {
            case STATE_PREPARING:
                playerContext.getListener().onPlayerStateChange(PlayerState.PREPARING, uri);
                break;
            case STATE_PREPARED:
                playerContext.getListener().onPlayerStateChange(PlayerState.PREPARED, uri);
                break;
            case STATE_PLAYING:
                playerContext.getListener().onPlayerStateChange(PlayerState.PLAYING, uri);
                break;
            case STATE_PAUSED:
                playerContext.getListener().onPlayerStateChange(PlayerState.PAUSED, uri);
                break;
            case STATE_COMPLETED:
                playerContext.getListener().onPlayerStateChange(PlayerState.COMPLETED, uri);
                break;
            case STATE_ERROR:
                playerContext.getListener().onPlayerStateChange(PlayerState.ERROR, uri);
                break;
            default:
                break;
        }
    }

    /**
     * PREPARED, PLAYING, PAUSED and COMPLETED count as playback states. Player calls are made only
     * in these states.
     */
    private boolean isInPlaybackState() {
        return mediaPlayer != null
                && currentState != STATE_ERROR
                && currentState != STATE_IDLE
                && currentState != STATE_PREPARING;
    }

    @Override
    public int getInitializeState() {
        switch (currentState) {
            case STATE_PLAYING:
                return 1;
            case STATE_PAUSED:
                return 2;
            case STATE_COMPLETED:
                return 3;
            case STATE_ERROR:
                return 4;
            case STATE_PREPARED:
                // A prepared player about to autostart shows as loading (0), and one waiting for
                // start() shows as paused (2).
                return targetState == STATE_PLAYING ? 0 : 2;
            default:
                return 0;
        }
    }

    @Override
    public void start() {
        // Before preparation, only targetState is recorded. onPrepared calls start() again, and
        // that call reaches the player.
        if (isInPlaybackState()) {
            mediaPlayer.start();
            setState(STATE_PLAYING);
        }
        targetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        // The pause is remembered as the target even when nothing is playing, so a view paused
        // while preparing does not autostart.
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            setState(STATE_PAUSED);
        }
        targetState = STATE_PAUSED;
    }

    public boolean isPaused() {
        return currentState == STATE_PAUSED;
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    @Override
    public void seekTo(int msec) {
        // Outside playback the seek is deferred. For example, seekTo(30000) while preparing stores
        // 30000, and onPrepared calls seekTo again, which now reaches the player and clears the
        // stored value.
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 outside playback, while getDuration returns -1 there.
        return isInPlaybackState() ? (int) mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return isInPlaybackState() ? (int) mediaPlayer.getDuration() : -1;
    }

    public int getDurationMs() {
        // Turns the -1 for an unknown duration into 0.
        return Math.max(getDuration(), 0);
    }

    @Override
    public int getBufferPercentage() {
        return mediaPlayer != null ? bufferPercentage : 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
    }

    public ITrackInfo[] getTrackInfo() {
        return mediaPlayer != null ? mediaPlayer.getTrackInfo() : null;
    }

    /** Opens the current source again, keeping whether it should play. */
    @Override
    public void retry() {
        // A PAUSED target stays paused after reopening. Any other target, including ERROR or
        // COMPLETED, becomes PLAYING, so the reopened source starts once prepared.
        if (targetState != STATE_PAUSED) {
            targetState = STATE_PLAYING;
        }
        openVideo();
    }

    /** The controller moves this view into and out of the decor view; nothing to do here. */
    @Override
    public void enterFullScreenMode() {
    }

    @Override
    public void exitFullScreenMode() {
    }

    public void stopPlayback() {
        // Unlike release(boolean), this stops the player before releasing it and always clears
        // targetState; uri and headers are kept.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            targetState = STATE_IDLE;
        }
    }

    /** Keeps the source, so start() or retry() can open it again. */
    public void suspend() {
        release(false);
    }

    public void release() {
        release(true);
    }

    /**
     * Releases the player; the state it was in is lost, so read isPlaying()/isPaused() before.
     */
    public void release(boolean clearTargetState) {
        // With no player, nothing changes, so targetState is kept even when clearTargetState is
        // true.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            if (clearTargetState) {
                targetState = STATE_IDLE;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN toggles the controller, and only once the player is prepared. Returning
        // true for every event keeps this view the touch target for the rest of the gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && isInPlaybackState() && mediaController != null) {
            if (mediaController.isShowing()) {
                mediaController.hide();
            } else {
                mediaController.show();
            }
        }
        return true;
    }

    private final IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // The state is set first so that isInPlaybackState is true when the pending seek and
            // start() run below.
            setState(STATE_PREPARED);
            // The surface is sized to the video as soon as the player is prepared.
            renderView.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            if (seekWhenPrepared != 0) {
                seekTo(seekWhenPrepared);
            }
            if (targetState == STATE_PLAYING) {
                start();
            }
        }
    };

    private final IMediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
            renderView.setVideoSize(width, height);
        }
    };

    private final IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            // Completion also sets the target, so nothing restarts by itself; retry() turns it
            // back to PLAYING.
            targetState = STATE_COMPLETED;
            setState(STATE_COMPLETED);
        }
    };

    private final IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Logger.w(TAG, "Error: " + what + "," + extra);
            // The target becomes ERROR too, and returning true reports the error as handled.
            targetState = STATE_ERROR;
            setState(STATE_ERROR);
            return true;
        }
    };

    private final IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            // Only buffering start and end are forwarded; other info codes are dropped.
            if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                playerContext.getListener().onBuffering(true);
            } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                playerContext.getListener().onBuffering(false);
            }
            return true;
        }
    };

    private final IMediaPlayer.OnBufferingUpdateListener bufferingListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            bufferPercentage = percent;
            if (mediaController != null) {
                mediaController.setBufferPercentage(percent);
            }
        }
    };

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The holder is kept so that a player created later in openVideo can attach to it.
            surfaceHolder = holder;
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceHolder = null;
            if (mediaPlayer != null) {
                // The player is detached from the destroyed surface; surfaceCreated attaches the
                // next one.
                mediaPlayer.setDisplay(null);
            }
        }
    };

    /** The render surface, measured to the video's aspect by AspectRatioMeasurer. */
    private static final class RenderSurface extends SurfaceView {
        final AspectRatioMeasurer measurer = new AspectRatioMeasurer(this);

        RenderSurface(Context context) {
            super(context);
        }

        void setVideoSize(int width, int height) {
            // Non-positive sizes are ignored, so the measurer keeps its last video size.
            if (width > 0 && height > 0) {
                measurer.setVideoSize(width, height);
                // The surface buffer matches the video's pixel size, while onMeasure decides the
                // size of the view on screen.
                getHolder().setFixedSize(width, height);
                requestLayout();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The measurer works from the parent's measure specs and the video size it was given;
            // its result becomes this view's size.
            measurer.measure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(measurer.getMeasuredWidth(), measurer.getMeasuredHeight());
        }
    }
}
