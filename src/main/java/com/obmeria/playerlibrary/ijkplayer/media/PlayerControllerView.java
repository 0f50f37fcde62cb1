/*
 * Contract for the on-screen controls view. It covers showing and hiding, optionally with a
 * timeout, plus thumbnail and duration display, anchoring, and binding to a
 * MediaController.MediaPlayerControl.
 */
package com.obmeria.playerlibrary.ijkplayer.media;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.MediaController;

import com.obmeria.playerlibrary.PlayerControl;

public interface PlayerControllerView extends PlayerControl {

    void show();

    void showWithTimeout(int timeout);

    void setThumbnail(int position, Bitmap thumb);

    void setHideTimeout(int timeoutMillis);

    boolean isShowing();

    void hide();

    void setDuration(int durationMillis);

    void setAnchorView(View anchorView);

    void setEnabled(boolean enabled);

    void setMediaPlayer(MediaController.MediaPlayerControl player);
}
