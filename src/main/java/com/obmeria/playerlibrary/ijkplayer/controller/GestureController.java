/*
 * Swipe to seek on the video view: while enabled, a horizontal swipe across the whole width of the
 * view moves the position by 90 s, in proportion for shorter swipes. Taps still reach the view.
 * isNetworkAvailable asks BusRegistry through the application context.
 */
package com.obmeria.playerlibrary.ijkplayer.controller;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.taldatec.common.app.AppContext;
import com.taldatec.common.bus.BusRegistry;

public class GestureController {
    /**
     * A swipe across the view's full width seeks by this many milliseconds, and shorter swipes
     * scale linearly.
     */
    private static final int FULL_SWIPE_MS = 90 * 1000;

    private final IjkMediaController.IjkPlayerControl playback;
    private final GestureDetector detector;
    /**
     * Position in ms at which the current horizontal swipe began, or -1 while no seek has started
     * in this gesture; onDown resets it for each new touch.
     */
    private int seekStart = -1;

    public GestureController(Activity activity, IjkMediaController.IjkPlayerControl playback) {
        this.playback = playback;
        detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                seekStart = -1;
                // Returning false leaves the down event unconsumed, so the view's own onTouchEvent
                // still gets it and a tap still toggles the controller.
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                View view = (View) GestureController.this.playback;
                if (e1 == null || view.getWidth() == 0 || !GestureController.this.playback.canSeekForward()) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                // The direction is judged only before seeking starts: a mostly vertical move is
                // ignored, but once a seek has begun, vertical drift no longer stops it.
                if (seekStart < 0 && Math.abs(dx) < Math.abs(e2.getY() - e1.getY())) {
                    return false;
                }
                if (seekStart < 0) {
                    seekStart = GestureController.this.playback.getCurrentPosition();
                }
                // The offset is taken from the gesture's start, not added to the current position,
                // so repeated onScroll calls do not compound. For example, 540 px on a 1080 px
                // view starting at 60000 ms gives 60000 + 45000 = 105000.
                int target = seekStart + (int) (dx / view.getWidth() * FULL_SWIPE_MS);
                int duration = GestureController.this.playback.getDuration();
                // The target is clamped to [0, duration]. A duration of 0 or less, which
                // IjkVideoView reports as -1 before it is prepared, leaves only the floor at 0, so
                // a swipe to -45000 becomes 0.
                GestureController.this.playback.seekTo(Math.max(0, duration > 0 ? Math.min(target, duration) : target));
                return true;
            }
        });
    }

    public void enable() {
        if (playback instanceof View) {
            ((View) playback).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return detector.onTouchEvent(event);
                }
            });
        }
    }

    public void disable() {
        if (playback instanceof View) {
            ((View) playback).setOnTouchListener(null);
        }
    }

    /**
     * Returns false before AppContext is set. The first call creates the BusRegistry singleton,
     * which registers its connectivity receiver.
     */
    public static boolean isNetworkAvailable() {
        return AppContext.get() != null && BusRegistry.getInstance(AppContext.get()).isConnected();
    }
}
