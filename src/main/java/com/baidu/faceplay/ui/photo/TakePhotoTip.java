/*
 * Shows a custom toast with a face picture and a hint. When guide is true it uses the smile hint
 * with a long duration; when false it uses the down hint with a short one.
 */
package com.baidu.faceplay.ui.photo;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fantasy.fancyu.R;

public class TakePhotoTip {

    public static void showTakePhotoTip(Activity activity, boolean guide) {

        View toastView = LayoutInflater.from(activity).inflate(R.layout.take_photo_toast, null);
        TextView tv = (TextView) toastView.findViewById(R.id.tv_tips);
        ImageView iv = (ImageView) toastView.findViewById(R.id.iv_face);
        int iv_bg = guide ? R.drawable.ca_smile : R.drawable.ca_down;
        tv.setText(guide ? R.string.take_tips_smile : R.string.take_tips_down);
        iv.setImageResource(iv_bg);

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int heightPixels = metrics.heightPixels;

        Toast toast = new Toast(activity);
        // The offset from the top is a quarter of the screen height, for example 480 px on a 1920
        // px tall display.
        toast.setGravity(Gravity.TOP, 0, heightPixels / 4);
        toast.setDuration(guide?Toast.LENGTH_LONG:Toast.LENGTH_SHORT);
        toast.setView(toastView);
        toast.show();

    }

}
