/*
 * Moves the player view out of its layout into the window's decor view for full screen and puts it
 * back afterwards. enterFullScreen records the view's parent, layout params and index, reparents
 * the view with match-parent params, sets translucent bars and the fullscreen flag, optionally
 * hides navigation and starts listening for system UI changes. exitFullScreen undoes each step
 * using the recorded fields, so it must only follow an enterFullScreen call.
 */
package com.obmeria.playerlibrary.ijkplayer.controller;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.taldatec.common.log.Logger;
import com.obmeria.playerlibrary.ijkplayer.media.UiVisibilityListener;

class FullScreenHelper {
    private int originalIndex;
    private final Activity activity;
    private final ViewGroup decorView;
    private final View playerView;
    private final View contentView;
    private ViewGroup originalParent;
    private ViewGroup.LayoutParams originalLayoutParams;
    private final UiVisibilityListener listener;

    FullScreenHelper(Activity activity, View playerView, View contentView, UiVisibilityListener listener) {
        this.activity = activity;
        this.playerView = playerView;
        this.contentView = contentView;
        this.listener = listener;
        decorView = (ViewGroup) activity.getWindow().getDecorView();
    }

    void enterFullScreen(boolean showUi) {
        // This cast requires the view to be attached to a parent when full screen is entered.
        originalParent = (ViewGroup) playerView.getParent();
        originalLayoutParams = playerView.getLayoutParams();
        originalIndex = originalParent.indexOfChild(playerView);

        originalParent.removeView(playerView);
        decorView.addView(playerView, new FrameLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        applyLayoutFlags(true);
        setFullscreenFlag();
        if (!showUi) {
            hideSystemUi();
        }
        registerUiVisibilityListener();
    }

    void exitFullScreen() {
        // The current parent is normally the decor view, but the view is detached from whatever
        // holds it.
        if (playerView.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) playerView.getParent();
            parent.removeView(playerView);
        }

        final int childCount = originalParent.getChildCount();
        // If the old parent now has too few children for the saved index, -1 appends the view at
        // the end. For example, index 3 with 2 children becomes -1.
        originalIndex = (originalIndex < childCount ? originalIndex : -1);
        originalParent.addView(playerView, originalIndex, originalLayoutParams);

        applyLayoutFlags(false);
        clearFullscreenFlag();
        showSystemUi();
        unregisterUiVisibilityListener();
    }

    void setFullscreenFlag() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Acts only on API 19 and up; on older versions the translucent flags and fitsSystemWindows
     * are left alone.
     */
    void applyLayoutFlags(boolean fullscreen) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            if (fullscreen) {
                contentView.setFitsSystemWindows(true);
                window.addFlags(WindowManager.LayoutParams.
                        FLAG_TRANSLUCENT_STATUS);
                window.addFlags
                        (WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            } else {
                contentView.setFitsSystemWindows(false);
                // Padding is cleared on exit because fitting system windows can leave insets as
                // padding.
                contentView.setPadding(0, 0, 0, 0);
                window.clearFlags(WindowManager.LayoutParams.
                        FLAG_TRANSLUCENT_STATUS);
                window.clearFlags(WindowManager.LayoutParams.
                        FLAG_TRANSLUCENT_NAVIGATION);
            }
        }
    }

    void clearFullscreenFlag() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    void showSystemUi() {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    void hideSystemUi() {
        // Only the navigation bar is hidden here; the status bar is hidden through
        // FLAG_FULLSCREEN.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private void registerUiVisibilityListener() {
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                Logger.log("IjkMediaController", "onSystemUiVisibilityChange visibility=" + visibility);

                // The listener hears "shown" whenever the hide-navigation bit is clear and
                // "hidden" otherwise, and a null listener is skipped.
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    if (listener != null) {
                        listener.onNavigationShown();
                    }
                } else {
                    if (listener != null) {
                        listener.onNavigationHidden();
                    }
                }
            }
        });
    }

    private void unregisterUiVisibilityListener() {
        decorView.setOnSystemUiVisibilityChangeListener(null);
    }
}
