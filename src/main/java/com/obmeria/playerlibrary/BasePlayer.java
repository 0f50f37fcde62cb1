/*
 * Base class for the concrete players. It stores the activity, container view, play info,
 * callbacks and flags that PlayerContainerView pushes in through the Player setters, and gives
 * every playback query a neutral answer. Playback calls do nothing, and queries report not
 * playing, position 0 and duration 0, so a subclass that overrides none of them, like
 * DefaultPlayer, is an inert placeholder. The proxy holder starts as a fresh instance and is
 * replaced by the container's shared one; subclasses reach its listener through getProxyListener.
 */
package com.obmeria.playerlibrary;

import android.app.Activity;
import android.view.ViewGroup;

import com.taldatec.common.log.Logger;

public abstract class BasePlayer implements Player {
    protected Activity activity;
    protected ViewGroup container;
    /**
     * Taken from the runtime class, so each subclass logs under its own simple name.
     */
    protected String TAG = this.getClass().getSimpleName();
    protected boolean paused;
    protected boolean handleFullScreenLayoutByUser;
    protected boolean destroyed;
    protected PlayerRetryListener playerListener;
    protected PlayInfo playInfo;
    protected FullScreenMenuCallback fullScreenMenuCallback;
    protected PlayerProxyHolder playerProxy;
    protected boolean useHDWhenMobileNetwork;

    public BasePlayer(Activity activity) {
        this.activity = activity;
        playerProxy = new PlayerProxyHolder();
    }

    @Override
    public void destroy() {
        // Only marks the player destroyed and logs; nothing else is released here.
        destroyed = true;
        Logger.log(getClass().getSimpleName(), "onDestroyPlayerView");
    }

    @Override
    public void setHandleFullScreenLayoutByUser(boolean handleFullScreenLayoutByUser) {
        this.handleFullScreenLayoutByUser = handleFullScreenLayoutByUser;
    }

    @Override
    public void createView(ViewGroup container) {
        this.container = container;
        Logger.log(getClass().getSimpleName(), "onCreatePlayerView");
    }

    @Override
    public void play(boolean force) {

    }

    @Override
    public void setPlayInfo(PlayInfo playInfo) {
        this.playInfo = playInfo;
    }

    protected LoggingPlayerListener getProxyListener() {
        return playerProxy.getListener();
    }

    @Override
    public void seekTo(int milliSecond) {

    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public int getCurrentPosition() {
        return 0;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public void setFullScreenMenuCallback(FullScreenMenuCallback fullScreenMenuCallback) {
        this.fullScreenMenuCallback = fullScreenMenuCallback;
    }

    @Override
    public void setUseHDWhenMobileNetwork(boolean useHDWhenMobileNetwork) {
        this.useHDWhenMobileNetwork = useHDWhenMobileNetwork;
    }

    @Override
    public void setPlayerProxy(PlayerProxyHolder playerProxy) {
        // A null holder is swapped for a new one, so getProxyListener still returns a listener
        // after PlayerContainerView detaches a player by passing null.
        this.playerProxy = playerProxy != null ? playerProxy : new PlayerProxyHolder();
    }

    @Override
    public void setPlayerListener(PlayerRetryListener playerListener) {
        this.playerListener = playerListener;
    }
}
