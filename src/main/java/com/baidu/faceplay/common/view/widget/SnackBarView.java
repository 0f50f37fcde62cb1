package com.baidu.faceplay.common.view.widget;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.fantasy.fancyu.R;

/**
 * Place in a screen layout (id snack_bar) from which the screen's snack bar is shown: flag 1 says
 * the network is gone and stays until dismissed, flag 3 shows the message given by setMessage.
 */
public class SnackBarView extends FrameLayout {

    private final SnackbarWrapper snackbar = new SnackbarWrapper(this);
    private String message;

    public SnackBarView(Context context) {
        super(context);
    }

    public SnackBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void show(int flag) {
        switch (flag) {
            case 1:
                snackbar.show(getResources().getString(R.string.snack_no_network),
                        Snackbar.LENGTH_INDEFINITE, null, null);
                break;
            case 3:
                snackbar.show(message, Snackbar.LENGTH_LONG, null, null);
                break;
            default:
                break;
        }
    }

    public void dismiss() {
        snackbar.dismiss();
    }
}
