/*
 * A FilterTextureView that reshapes itself to the camera preview's aspect ratio once its parent
 * has bound the camera. bindCamera passes the preview size to setAspectRatio, swapped in portrait,
 * and the requestLayout there drives onMeasure. onMeasure then shrinks one side so the view keeps
 * that ratio within the space its parent offers.
 */
package com.baidu.faceplay.facecore.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;

import java.io.IOException;

public class AutoFitTextureView extends FilterTextureView {


    private int aspectWidth = 0;
    private int aspectHeight = 0;

    public AutoFitTextureView(final Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        Log.d("AutoFitTextureView", "setAspectRatio=" + width + ":" + height);
        aspectWidth = width;
        aspectHeight = height;
        requestLayout();
    }

    @Override
    public void bindCamera(CameraDevice device, int width, int height) throws IOException {
        // The parent binding runs first, so an IOException from it leaves the ratio unchanged.
        super.bindCamera(device, width, height);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setAspectRatio(width, height);
        } else {
            setAspectRatio(height, width);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        if (aspectWidth == 0 || aspectHeight == 0) {
            setMeasuredDimension(width, height);
        } else {
            // Otherwise the full height is kept. A 480:640 ratio in a 1440x1440 spec gives
            // 1440*480/640 = 1080, so the view measures 1080x1440.
            if (width < height * aspectWidth / aspectHeight) {
                setMeasuredDimension(width, width * aspectHeight / aspectWidth);
            } else {
                setMeasuredDimension(height * aspectWidth / aspectHeight, height);
            }
        }
    }
}
