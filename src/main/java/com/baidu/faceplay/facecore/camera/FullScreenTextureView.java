/*
 * A FilterTextureView that fills its whole area with the camera preview by scaling and cropping
 * it. After the parent binds the camera, applyCenterCrop builds a transform matrix from the view
 * size and the preview size.
 */
package com.baidu.faceplay.facecore.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.io.IOException;

public class FullScreenTextureView extends FilterTextureView {

    public FullScreenTextureView(final Context context) {
        this(context, null);
    }

    public FullScreenTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FullScreenTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 裁剪texture显示
     */
    private void applyCenterCrop(int width, int height) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are swapped so the buffer's long side runs vertically.
        RectF bufferRect = new RectF(0, 0, height, width);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
        // Example with a 1080x1920 view and a 640x480 preview. The rect mapping scales x by
        // 480/1080 and y by 640/1920, and max(1920/640, 1080/480) = 3 turns these into 1.33 and
        // 1.0. The image thus covers the height and its sides are cropped.
        float scale = Math.max(
                (float) viewHeight / width,
                (float) viewWidth / height);
        matrix.postScale(scale, scale, centerX, centerY);
        setTransform(matrix);
    }

    @Override
    public void bindCamera(CameraDevice device, int width, int height) throws IOException {
        super.bindCamera(device, width, height);
        applyCenterCrop(width, height);
    }
}
