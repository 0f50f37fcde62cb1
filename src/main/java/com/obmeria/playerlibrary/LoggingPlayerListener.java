/*
 * Logging decorator for player events. Each callback first writes a debug log line when debug
 * logging is on, then forwards the same arguments to one downstream listener if one is set. Each
 * PlayerProxyHolder owns one of these, so every player sharing a holder reports through the same
 * instance. PlayerContainerView sets the downstream listener through setListener and clears it on
 * detach. With no downstream listener, events are only logged, or dropped entirely when debug is
 * off.
 */
package com.obmeria.playerlibrary;

import android.util.Log;

import com.taldatec.common.utils.GlobalConfig;
import com.obmeria.playerlibrary.sniffer.SniffingInfo;

public class LoggingPlayerListener implements PlayerEventListener {
    /**
     * Copied once when the class is initialised, so changing GlobalConfig.debug later does not
     * turn logging on or off here.
     */
    private static final boolean DEBUG = GlobalConfig.debug;
    private static final String TAG = LoggingPlayerListener.class.getSimpleName();

    /**
     * Single downstream target; null means events stop here after logging.
     */
    private PlayerEventListener listener;

    @Override
    public void onPlayerRetry(PlayerState.ErrorInfo errorInfo, int oldStub, int retryStub) {
        if (DEBUG) {
            Log.d(TAG, "onPlayerRetry error=" + errorInfo + " oldStub=" + oldStub + " retryStub=" + retryStub);
        }

        // Every callback repeats this null check because the container clears the listener on
        // detach.
        if (listener != null) {
            listener.onPlayerRetry(errorInfo, oldStub, retryStub);
        }
    }

    @Override
    public void onSeekToPosition(long timeMills, boolean isCompleted) {
        if (DEBUG) {
            Log.d(TAG, "onSeekToPosition position=" + timeMills + " isCompleted=" + isCompleted);
        }

        if (listener != null) {
            listener.onSeekToPosition(timeMills, isCompleted);
        }
    }

    @Override
    public void onPlayerStateChange(PlayerState playerState, Object arg) {
        if (DEBUG) {
            Log.d(TAG, "onPlayerStateChange state=" + playerState + " info=" + arg);
        }

        if (listener != null) {
            listener.onPlayerStateChange(playerState, arg);
        }
    }

    @Override
    public void onEnterFullScreen(boolean isEnter) {
        if (DEBUG) {
            Log.d(TAG, "onEnterFullScreen isEnter=" + isEnter);
        }
        if (listener != null) {
            listener.onEnterFullScreen(isEnter);
        }
    }

    @Override
    public void onBuffering(boolean start) {
        if (DEBUG) {
            Log.d(TAG, "onBuffering isBuffering=" + start);
        }
        if (listener != null) {
            listener.onBuffering(start);
        }
    }

    @Override
    public void onPlayerChosen(PlayInfo.PlaySource source, String url, int playerType) {
        if (DEBUG) {
            Log.d(TAG, "onPlayerChosen source=" + source + " sourceUrl=" + url + " player=" + playerType);
        }

        if (listener != null) {
            listener.onPlayerChosen(source, url, playerType);
        }
    }

    @Override
    public void onSnifferProcess(PlayInfo.PlaySource source, String url, SniffingInfo result) {
        if (DEBUG) {
            Log.d(TAG, "onSnifferProcess source=" + source + " sourceUrl=" + url + " result=" + result);
        }

        if (listener != null) {
            listener.onSnifferProcess(source, url, result);
        }
    }

    @Override
    public void onPlayerControl(PlayerControlType controlType, Object arg) {
        if (DEBUG) {
            Log.d(TAG, "onPlayerControl control=" + controlType + " info=" + arg);
        }

        if (listener != null) {
            listener.onPlayerControl(controlType, arg);
        }
    }

    /**
     * Replaces any previous listener rather than adding one; passing null stops forwarding.
     */
    public void setListener(PlayerEventListener playerEventListener) {
        this.listener = playerEventListener;
    }
}
