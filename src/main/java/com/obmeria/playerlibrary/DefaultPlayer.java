/*
 * Placeholder player that keeps all of BasePlayer's do-nothing behaviour and reports player type
 * 1.
 */
package com.obmeria.playerlibrary;

import android.app.Activity;

public class DefaultPlayer extends BasePlayer {

    public DefaultPlayer(Activity activity) {
        super(activity);
    }

    @Override
    public int getPlayerType() {
        return 1;
    }
}
