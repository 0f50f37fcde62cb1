/*
 * Image button that shows a play, pause or replay icon, animating between play and pause on newer
 * Android versions. Each public setter returns early when the button is already in that state, so
 * repeated calls neither reload the drawable nor restart an animation. state starts at 0, which
 * falls through to the plain play icon.
 */
package com.obmeria.playerlibrary.ijkplayer.controller;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.taldatec.common.log.Logger;
import com.obmeria.playerlibrary.PlayerResources;

public class MediaImageButton extends ImageButton {
    private static final String TAG = MediaImageButton.class.getSimpleName();
    private Context context;
    // 1 = play, 2 = pause, 3 = replay
    public int state;

    public MediaImageButton(Context context) {
        this(context, null);
    }

    public MediaImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        state = 0;
        this.context = context;
    }

    /**
     * Replay returns 0, which setBackgroundResource treats as no background; every other state
     * uses the same button background.
     */
    private int backgroundForState(int newState) {
        if (newState == 2) {
            return PlayerResources.Drawables.pause_btn_bg;
        }
        if (newState == 1) {
            return PlayerResources.Drawables.pause_btn_bg;
        }
        if (newState == 3) {
            return 0;
        }
        return PlayerResources.Drawables.pause_btn_bg;
    }

    /**
     * An animated drawable is chosen only when animate is true, on API 21 and up, and when
     * switching directly between play and pause. For example, state 1 followed by
     * setPauseState(true) gives anim_play_to_pause, while coming from 0 or 3 gives the static
     * pause icon.
     */
    private int iconForTransition(int newState, int oldState, boolean animate) {
        if (newState == 2) {
            if (animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    oldState == 1) {
                return PlayerResources.Drawables.anim_play_to_pause;
            }
            return PlayerResources.Drawables.vector_pause_icon;
        }
        if (newState == 1) {
            if (animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    oldState == 2) {
                return PlayerResources.Drawables.anim_pause_to_play;
            }
            return PlayerResources.Drawables.vector_play_icon;
        }
        if (newState == 3) {
            return PlayerResources.Drawables.player_btn_replay_selector;
        }
        return PlayerResources.Drawables.vector_play_icon;
    }

    /**
     * The old state is kept locally to pick the transition before the field is overwritten. Both
     * the icon and the background are replaced, and an animatable icon is started at once.
     */
    private void updateDrawable(int newState, boolean animate) {
        int oldState = state;
        state = newState;
        Logger.log(TAG, "setupDrawable newState=" + newState +
                        " oldState=" + oldState + " withAnimation=" + animate
        );
        Drawable newDrawable = ContextCompat.getDrawable(context, iconForTransition(newState, oldState, animate));
        setImageDrawable(newDrawable);
        setBackgroundResource(backgroundForState(newState));
        if (newDrawable instanceof Animatable) {
            ((Animatable) newDrawable).start();
        }
    }

    public void setReplayState() {
        if (state != 3) {
            updateDrawable(3, false);
        }
    }

    public void setPauseState(boolean animate) {
        if (state != 2) {
            updateDrawable(2, animate);
        }
    }

    public void setPlayState(boolean animate) {
        if (state != 1) {
            updateDrawable(1, animate);
        }
    }
}
