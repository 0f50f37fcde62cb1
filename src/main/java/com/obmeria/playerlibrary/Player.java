/*
 * Contract between PlayerContainerView and a concrete player, covering view creation, starting
 * playback, teardown, wiring of the shared proxy and retry listener, and a type number.
 */
package com.obmeria.playerlibrary;

import android.view.ViewGroup;

public interface Player extends PlayerView {

    void createView(ViewGroup container);

    void play(boolean force);

    void destroy();

    void setPlayerProxy(PlayerProxyHolder playerProxy);

    void setPlayerListener(PlayerRetryListener playerRetryListener);

    int getPlayerType();
}
