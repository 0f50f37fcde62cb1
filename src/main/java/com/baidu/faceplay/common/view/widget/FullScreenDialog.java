/*
 * Dialog base class that applies a fixed style and, in its constructor, configures its window:
 * full width, wrapped height, a 0.7 dim behind it and resizing for the soft keyboard. Gravity and
 * window animation come from two overridable hooks, which default to the bottom edge and a slide
 * animation.
 */
package com.baidu.faceplay.common.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.fantasy.fancyu.R;

/**
 * 全屏显示的Dialog基类
 */
public class FullScreenDialog extends Dialog {
    public FullScreenDialog(Context context) {
        super(context, R.style.style_fullscreen_dialog);
        applyWindowConfig();
    }

    private void applyWindowConfig() {
        final Window window = getWindow();
        final View decorView = window.getDecorView();
        decorView.setPadding(0, 0, 0, 0); // 去除padding
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT; // 强制宽度撑满全屏
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT; // 高度自动包裹
        layoutParams.dimAmount = 0.7f; // 背景暗色幅度
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // ADJUST_RESIZE makes the window shrink when the soft keyboard opens instead of being
        // covered by it.
        layoutParams.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        layoutParams.gravity = getGravity();
        window.setAttributes(layoutParams);
        int animStyle = getAnimationStyle();
        // Overriding getAnimationStyle to return 0 or less keeps the window animations from the
        // dialog style.
        if (animStyle > 0) {
            window.setWindowAnimations(animStyle);
        }
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own fields are
     * assigned and must not rely on them.
     */
    protected int getGravity() {
        return Gravity.BOTTOM;
    }

    protected int getAnimationStyle() {
        return R.style.DialogSlideAnimation;
    }
}
