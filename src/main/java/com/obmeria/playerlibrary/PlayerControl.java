package com.obmeria.playerlibrary;

/**
 * Callbacks used by ScreenOrientationController to pause and resume playback.
 */
public interface PlayerControl {
    boolean isPlaying();

    void pause();

    void resume();
}
