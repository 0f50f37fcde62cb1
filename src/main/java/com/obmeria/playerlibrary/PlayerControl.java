package com.obmeria.playerlibrary;

/**
 * Full-screen switch of a controller, used by ScreenOrientationController and the players.
 */
public interface PlayerControl {
    boolean isFullScreen();

    void enterFullScreen();

    void exitFullScreen();
}
