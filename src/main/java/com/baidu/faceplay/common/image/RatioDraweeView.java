package com.baidu.faceplay.common.image;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Fresco image view kept at a width:height ratio; the dimension laid out as wrap_content follows
 * the other.
 */
public class RatioDraweeView extends SimpleDraweeView {

    public RatioDraweeView(Context context) {
        super(context);
    }

    public RatioDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int width, int height) {
        setAspectRatio((float) width / height);
    }
}
