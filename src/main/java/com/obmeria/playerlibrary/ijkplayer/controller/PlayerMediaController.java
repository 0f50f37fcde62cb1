/*
 * Holds the control interface that a media controller overlay drives when the player is not an
 * IjkVideoView (the face-fusion preview): Android's MediaPlayerControl, the state code the
 * overlays share (see IjkMediaController.IjkPlayerControl), and three overlay hooks.
 */
package com.obmeria.playerlibrary.ijkplayer.controller;

import android.widget.MediaController;

public class PlayerMediaController {

    public interface MediaPlayerControl extends MediaController.MediaPlayerControl {

        int getInitializeState();

        void onShowController();

        void onHideController();

        void onToggleFullScreen();
    }
}
