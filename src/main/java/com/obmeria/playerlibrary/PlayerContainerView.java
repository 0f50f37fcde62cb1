/*
 * Frame layout that hosts one swappable player and keeps a 16:9 shape. PlayerFactory builds the
 * player on attach, using the playerStub XML attribute and the current play info; detach destroys
 * it and leaves a DefaultPlayer placeholder in the field. New play info rebuilds the player when
 * source or strategy change. A retry request rebuilds it on the main thread with the retry
 * strategy, restoring play state and position. Every player shares one PlayerProxyHolder, whose
 * logging listener relays events to the listener given to setPlayerProxyListener.
 */
package com.obmeria.playerlibrary;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.fantasy.fancyu.R;
import com.taldatec.common.utils.MainThread;

public class PlayerContainerView extends FrameLayout implements PlayerView {

    private Player player;
    /**
     * True from createPlayer until releasePlayer; both methods check it, so repeated calls do
     * nothing.
     */
    private boolean playerCreated;
    private PlayInfo playInfo;
    private PlayerFactory playerFactory;
    /**
     * Before attach, new play info is only stored, and it is read when the player is built.
     */
    private boolean attached;
    private int playerStub;
    private PlayerProxyHolder playerProxy;
    private FullScreenMenuCallback fullScreenMenuCallback;
    protected boolean useHDWhenMobileNetwork;

    private boolean handleFullScreenLayoutByUser;
    /**
     * Reports the retry at once on the calling thread, then posts the rebuild to the main handler.
     */
    private PlayerRetryListener playerListener = new PlayerRetryListener() {
        @Override
        public void onPlayerRetry(final PlayerState.ErrorInfo errorInfo, int oldStub, final int retryStub) {
            playerProxy.getListener().onPlayerRetry(errorInfo, oldStub, retryStub);

            MainThread.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    playerProxy.setEnabled(true);
                    // Taken before release, because the DefaultPlayer swapped in would report not
                    // playing and position 0.
                    boolean isPlaying = player.isPlaying();
                    int position = player.getCurrentPosition();
                    releasePlayer();

                    if (playInfo != null) {
                        // The retry strategy goes into the shared play info, so a playerStub of 0
                        // builds the player that strategy names.
                        playInfo.strategy = retryStub;
                    }
                    // Passing true skips the onPlayerChosen report.
                    createPlayer(true);
                    if (player != null) {
                        if (isPlaying) {
                            player.play(true);
                        }
                        // Seeks only when the position is positive: a failure at 42000 ms resumes
                        // there, and one at 0 starts over.
                        if (position > 0) {
                            player.seekTo(position);
                        }
                    }
                }
            });
        }
    };

    public PlayerContainerView(Context context) {
        super(context);
        init(context, null);
    }

    public PlayerContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PlayerContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(21)
    public PlayerContainerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Leaves a DefaultPlayer in the field so queries keep working without null checks; does
     * nothing when no player was created.
     */
    private void releasePlayer() {
        if (playerCreated) {
            player.destroy();
            player.setFullScreenMenuCallback(null);
            player.setPlayerListener(null);
            player.setPlayerProxy(null);
            player = new DefaultPlayer((Activity) getContext());
            playerCreated = false;
        }
    }

    /**
     * Needs an Activity context; the casts here and in createPlayer throw ClassCastException
     * otherwise.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PlayerContainerView);
        playerStub = ta.getInt(R.styleable.PlayerContainerView_playerStub, 0);
        ta.recycle();

        player = new DefaultPlayer((Activity) getContext());
        playerFactory = new PlayerFactory();
        playerProxy = new PlayerProxyHolder();
    }

    /**
     * Rebuilds the player when either side is null or the source or strategy changed, resuming
     * play if it was playing; otherwise the existing player just takes the new info. Example: a
     * strategy change from 0 to 1 while playing gives release, create, then play(true).
     */
    private void onPlayInfoChanged(PlayInfo oldInfo, PlayInfo newInfo) {
        if (attached && playerCreated) {
            if (oldInfo == null || newInfo == null
                    || oldInfo.source != newInfo.source
                    || oldInfo.strategy != newInfo.strategy) {
                boolean isPlaying = player.isPlaying();//切换播放点之前判断，原先是否正在播放
                releasePlayer();
                createPlayer(false);
                if (player != null && isPlaying) {
                    player.play(true);//恢复播放
                }
            } else {
                player.setPlayInfo(newInfo);
            }

        }
    }

    /**
     * No-op while a player exists. Stored flags reach only players built after they are set; the
     * full-screen callback is also pushed to the live player.
     */
    private void createPlayer(boolean isRetry) {
        if (!playerCreated) {
            player = playerFactory.createPlayer((Activity) getContext(), playerStub, playInfo);
            if (playInfo != null && !isRetry) {
                playerProxy.getListener().onPlayerChosen(playInfo.source, playInfo.sourceUrl, player.getPlayerType());
            }
            player.setPlayerProxy(playerProxy);
            player.setPlayerListener(playerListener);
            player.setFullScreenMenuCallback(fullScreenMenuCallback);
            player.createView(this);
            player.setHandleFullScreenLayoutByUser(handleFullScreenLayoutByUser);
            player.setUseHDWhenMobileNetwork(useHDWhenMobileNetwork);

            playerCreated = true;
        }
    }

    @Override
    public void seekTo(int milliSecond) {
        if (player != null) {
            player.seekTo(milliSecond);
        }
    }

    @Override
    public boolean isPlaying() {
        return player != null ? player.isPlaying() : false;
    }

    @Override
    public int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    /**
     * A second attach without a detach in between throws IllegalStateException.
     */
    @Override
    protected void onAttachedToWindow() {
        if (attached) {
            throw new IllegalStateException(PlayerContainerView.class.getSimpleName() + " should not be attached to window repeatedly");
        }

        super.onAttachedToWindow();
        createPlayer(false);
        attached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releasePlayer();
        // A later attach, as in list or pager reuse, builds the player again.
        attached = false;

        // After detach, events are only logged until setPlayerProxyListener is called again.
        playerProxy.getListener().setListener(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);

        // An exact, positive width sets the height to width times 9/16, rounded: 1080 gives 607.5
        // + 0.5 = 608. Other modes keep the given height spec.
        if (modeWidth == MeasureSpec.EXACTLY && sizeWidth > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) ((float) sizeWidth * 9 / 16 + 0.5),
                    MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    public void setFullScreenMenuCallback(FullScreenMenuCallback fullScreenMenuCallback) {
        this.fullScreenMenuCallback = fullScreenMenuCallback;
        if (playerCreated) {
            player.setFullScreenMenuCallback(fullScreenMenuCallback);
        }
    }

    @Override
    public void setHandleFullScreenLayoutByUser(boolean handleFullScreenLayoutByUser) {
        this.handleFullScreenLayoutByUser = handleFullScreenLayoutByUser;
    }

    @Override
    public void setPlayInfo(PlayInfo playInfo) {
        PlayInfo oldInfo = this.playInfo;
        this.playInfo = playInfo;
        onPlayInfoChanged(oldInfo, playInfo);
    }

    public void setPlayerProxyListener(PlayerEventListener playerEventListener) {
        this.playerProxy.getListener().setListener(playerEventListener);
    }

    @Override
    public void setUseHDWhenMobileNetwork(boolean useHDWhenMobileNetwork) {
        this.useHDWhenMobileNetwork = useHDWhenMobileNetwork;
    }
}
