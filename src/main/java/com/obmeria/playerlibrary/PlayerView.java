package com.obmeria.playerlibrary;

/**
 * Operations shared by the container view and the players it hosts.
 */
public interface PlayerView {

    void setHandleFullScreenLayoutByUser(boolean handleFullScreenLayoutByUser);

    void setPlayInfo(PlayInfo info);

    void seekTo(int milliSecond);

    boolean isPlaying();

    int getCurrentPosition();

    int getDuration();

    void setFullScreenMenuCallback(FullScreenMenuCallback fullScreenMenuCallback);

    void setUseHDWhenMobileNetwork(boolean useHDWhenMobileNetwork);
}
