/*
 * Wraps a Snackbar anchored to the view given at construction. Each show() builds a new Snackbar,
 * registers this object as its callback, applies padding, a background and message and action
 * colors taken from resources, then shows it. The styling setters act on the most recent Snackbar
 * and do nothing before the first show().
 */
package com.baidu.faceplay.common.view.widget;

import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.fantasy.fancyu.R;

public class SnackbarWrapper extends Snackbar.Callback {
    private Snackbar snackbar;
    private Snackbar.SnackbarLayout snackbarLayout;
    private View anchorView;


    public SnackbarWrapper(View view) {
        anchorView = view;
    }

    public void dismiss() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    public void setBackgroundRes(int resId) {
        if (snackbarLayout != null) {
            snackbarLayout.setBackgroundResource(resId);
        }
    }

    @Override
    public void onShown(Snackbar transientBottomBar) {
        super.onShown(transientBottomBar);
    }

    @Override
    public void onDismissed(Snackbar snackbar, int event) {
        super.onDismissed(snackbar, event);
    }

    public void show(String text, int duration, String actionText, View.OnClickListener
            onClickListener) {
        snackbar = Snackbar.make(anchorView, text, duration);
        snackbar.addCallback(this);
        // Assumes the Snackbar's view is a SnackbarLayout; the layout is kept so the styling
        // setters can reach it.
        snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        // The action is added only when both the text is non-empty and a listener is given;
        // otherwise no action button appears.
        if (!TextUtils.isEmpty(actionText) && onClickListener != null) {
            snackbar.setAction(actionText, onClickListener);
        }

        // Padding values are raw pixels, so the spacing differs across screen densities.
        snackbarLayout.setPadding(30, 0, 30, 0);

        // Styling runs after the action is set and before show(), so the action color applies to
        // the button just added.
        setBackgroundRes(R.color.snack_bg);
        setMessageColor(snackbarLayout.getResources().getColor(R.color.snack_message));
        setActionColor(snackbarLayout.getResources().getColor(R.color.snack_action));

        snackbar.show();
    }

    public void setMessageColor(int color) {
        if (snackbarLayout != null) {
            TextView tv = (TextView) snackbarLayout.findViewById(R.id.snackbar_text);
            tv.setTextColor(color);
        }
    }

    public void setActionColor(int color) {
        if (snackbar != null) {
            snackbar.setActionTextColor(color);
        }
    }

}
