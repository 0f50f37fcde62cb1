/*
 * Contract for the on-screen controls view. It covers showing and hiding, optionally with a
 * timeout, plus thumbnail and buffer display, anchoring, and binding to a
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

    void setThumbnail(int visibility, Bitmap thumb);

    void setState(int state);

    boolean isShowing();

    void hide();

    void setBufferPercentage(int percent);

    void setAnchorView(View anchorView);

    void setEnabled(boolean enabled);

    void setMediaPlayer(MediaController.MediaPlayerControl player);
}
