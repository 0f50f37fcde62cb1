/*
 * Presents a GLSurfaceView as a camera preview target that sizes itself to the camera's aspect
 * ratio. When no texture exists yet, the camera side calls attachSurfaceListener. When the texture
 * later reaches onSurfaceTextureAvailable, it is stored and, if that request was made, the view
 * size goes to the FilterSizeListener so the camera can open. bindCamera then points the camera at
 * the stored texture and sets the ratio, whose requestLayout drives onMeasure.
 */
package com.baidu.faceplay.facecore.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import com.baidu.faceplay.facecore.recorder.core.render.TextureSource.PreviewSurface;

import java.io.IOException;

public class AutoFitGLSurfaceView extends GLSurfaceView implements PreviewSurface, CameraPreview {

    private int aspectWidth = 0;
    private int aspectHeight = 0;

    public AutoFitGLSurfaceView(final Context context) {
        this(context, null);
    }

    public AutoFitGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private FilterSizeListener sizeListener;
    private boolean pendingSizeUpdate;
    private SurfaceTexture surfaceTexture;
    private boolean textureAvailable;

    @Override
    public void setSizeListener(FilterSizeListener listener) {
        this.sizeListener = listener;
    }

    @Override
    public void attachSurfaceListener() {
        pendingSizeUpdate = true;
    }

    /**
     * Zero for either side turns the ratio off, and onMeasure then takes the full measure spec;
     * negative values are rejected before any state changes.
     */
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        Log.d("FaceCamera", "setAspectRatio=" + width + ":" + height);
        aspectWidth = width;
        aspectHeight = height;
        requestLayout();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture) {
        textureAvailable = true;
        this.surfaceTexture = surfaceTexture;
        if (pendingSizeUpdate) {
            sizeListener.onSizeChanged(getWidth(), getHeight());
        }
    }

    @Override
    public void bindCamera(CameraDevice device, int width, int height) throws IOException {
        Camera camera = device.getCamera();
        camera.setPreviewTexture(surfaceTexture);
        // In portrait the preview pair is swapped, so a 640x480 preview gives a 480:640 ratio.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setAspectRatio(width, height);
        } else {
            setAspectRatio(height, width);
        }
    }

    @Override
    public boolean isAvailable() {
        return textureAvailable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        if (aspectWidth == 0 || aspectHeight == 0) {
            setMeasuredDimension(width, height);
        } else {
            // Fits the largest box of the ratio inside the spec, using integer division. For a
            // 480:640 ratio in 1080x1920, 1920*480/640 = 1440 exceeds 1080, so the view measures
            // 1080x1440.
            if (width < height * aspectWidth / aspectHeight) {
                setMeasuredDimension(width, width * aspectHeight / aspectWidth);
            } else {
                setMeasuredDimension(height * aspectWidth / aspectHeight, height);
            }
            Log.d("FaceCamera", "setMeasuredDimension=" + getMeasuredWidth() + ":" + getMeasuredHeight());
        }
    }
}
