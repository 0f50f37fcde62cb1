/*
 * Player type 2, meant to embed the YouTube Android Player API. That API is not in this build
 * (its availability check, com.c.a.b.a.a_2, always answers that the service is missing), so this
 * player shows nothing: on createView it reports the error state to the host's listener.
 */
package com.obmeria.playerlibrary.youtube;

import android.app.Activity;
import android.view.ViewGroup;

import com.obmeria.playerlibrary.BasePlayer;
import com.obmeria.playerlibrary.PlayerState;

public class YouTubePlayerStub extends BasePlayer {

    public YouTubePlayerStub(Activity activity) {
        super(activity);
    }

    @Override
    public void createView(ViewGroup container) {
        super.createView(container);
        getProxyListener().onPlayerStateChange(PlayerState.ERROR,
                new PlayerState.ErrorInfo(1, "YouTube player API unavailable"));
    }

    @Override
    public int getPlayerType() {
        return 2;
    }
}
