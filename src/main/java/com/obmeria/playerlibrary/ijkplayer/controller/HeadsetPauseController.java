/*
 * Pauses playback when a headset-plug broadcast reports that the headset was unplugged.
 * registerHeadsetReceiver and unregisterHeadsetReceiver must be called in pairs on the same
 * context. unregisterHeadsetReceiver nulls the receiver, so a second unregister does nothing.
 */
package com.obmeria.playerlibrary.ijkplayer.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class HeadsetPauseController {
    private Context context;
    private IjkMediaController.IjkPlayerControl player;
    private HeadsetReceiver receiver;

    public HeadsetPauseController(Context context, IjkMediaController.IjkPlayerControl player) {
        this.context = context;
        this.player = player;
        receiver = new HeadsetReceiver();
    }

    public void registerHeadsetReceiver() {
        receiver = new HeadsetReceiver();

        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        context.registerReceiver(receiver, filter);
    }

    public void unregisterHeadsetReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a state extra are ignored, and pause is sent only while the
            // player is playing.
            if (intent.hasExtra("state")) {
                int state = intent.getIntExtra("state", 0);
                // 0 means the headset was unplugged
                if (state == 0) {
                    if (player.isPlaying()) {
                        player.pause();
                    }
                }
            }
        }
    }
}
