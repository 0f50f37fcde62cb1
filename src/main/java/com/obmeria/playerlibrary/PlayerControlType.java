/*
 * Kinds of user control actions reported through PlayerEventListener.onPlayerControl.
 */
package com.obmeria.playerlibrary;

public enum PlayerControlType {
    START_PLAY,
    PAUSE_PLAY,
    RETRY_PLAY,
    REPLAY_PLAY,
    ENTER_FULLSCREEN,
    EXIT_FULLSCREEN,
    CLICK_RESOLUTION,
    CHANGE_RESOLUTION,
    SEEK_TO_POSITION,
}
