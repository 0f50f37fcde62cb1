/*
 * Callbacks for player events, retries, player choice, sniffing results and user controls.
 * LoggingPlayerListener implements it to log each one and relay it to another implementation.
 */
package com.obmeria.playerlibrary;

import com.obmeria.playerlibrary.sniffer.SniffingInfo;

public interface PlayerEventListener {
    void onPlayerRetry(PlayerState.ErrorInfo errorInfo, int oldStub, int retryStub);

    void onSeekToPosition(long positionMills, boolean isCompleted);

    void onPlayerStateChange(PlayerState playerState, Object arg);

    void onEnterFullScreen(boolean isEnter);

    void onBuffering(boolean start);

    void onPlayerChosen(PlayInfo.PlaySource source, String url, int playerType);

    void onSnifferProcess(PlayInfo.PlaySource source, String url, SniffingInfo result);

    void onPlayerControl(PlayerControlType controlType, Object arg);
}
