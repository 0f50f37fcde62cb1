/*
 * Pauses the player when the screen is locked and resumes it on unlock, but only if this helper
 * was the one that paused it. start creates and registers a ScreenStateMonitor once and stop tears
 * it down; the two can be called repeatedly. Screen on, screen off and user-present events are
 * ignored.
 */
package com.obmeria.playerlibrary.ijkplayer.controller;

import android.content.Context;

import com.taldatec.common.log.Logger;
import com.taldatec.common.monitor.ScreenStateMonitor;

public class ScreenLockHelper {

    private volatile ScreenStateMonitor screenLock;

    private Context context;

    private IjkMediaController.IjkPlayerControl player;

    /**
     * Set only when handleScreenOff paused a player that was playing, so unlocking never starts
     * playback the user had stopped. stop leaves this flag unchanged.
     */
    private boolean paused;

    public ScreenLockHelper(Context context, IjkMediaController.IjkPlayerControl player) {
        this.context = context;
        this.player = player;
    }

    private void handleScreenOff() {
        if(player.isPlaying()) {
            Logger.log("ScreenLockHelper", "handleScreenOff pause");

            paused = true;

            player.pause();
        }
    }

    private void handleScreenOn() {
        if(paused) {
            Logger.log("ScreenLockHelper", "handleScreenOn start");

            paused = false;

            player.start();
        }
    }

    public void start() {
        // Double-checked locking on a volatile field means concurrent calls create at most one
        // monitor.
        if(screenLock == null) {
            synchronized (this) {
                if(screenLock == null) {
                    Logger.log("ScreenLockHelper", "start");
                    screenLock = new ScreenStateMonitor(context);
                    screenLock.setDelay(0);
                    screenLock.setStateListener(new ScreenStateMonitor.ScreenStateListener() {
                        @Override
                        public void onScreenOn() {

                        }

                        @Override
                        public void onScreenOff() {

                        }

                        @Override
                        public void onScreenLocked() {
                            handleScreenOff();
                        }

                        @Override
                        public void onScreenUnlocked() {
                            handleScreenOn();
                        }

                        @Override
                        public void onUserPresent() {

                        }
                    });
                }
            }
        }
    }

    public void stop() {
        if(screenLock != null) {
            synchronized (this) {
                if(screenLock != null) {
                    Logger.log("ScreenLockHelper", "stop");
                    screenLock.stop();
                    // Clearing the field lets a later start create a fresh monitor.
                    screenLock = null;
                }
            }
        }
    }
}
