/*
 * Base of the frame pipeline. onFrame converts a pooled YUV frame to ARGB in a pooled int buffer,
 * using the rotation and mirror set beforehand, and swaps the dimensions when the rotation is a
 * quarter turn. It then hands the result to the subclass's processFrame and releases both buffers.
 * Rotation and mirror default to 0 until set, and convertYuv can be overridden to change the
 * conversion.
 */
package com.baidu.faceplay.facecore.frame;

import android.content.Context;

import com.baidu.faceplay.common.cache.IntArrayPool;
import com.baidu.faceplay.common.cache.PooledBytes;
import com.baidu.faceplay.common.cache.PooledInts;
import com.baidu.faceplay.facecore.util2.StepTimer;
import com.baidu.idl.facesdk.FaceSDK;

/**
 * The base class which process a frame data.
 */
public abstract class FrameProcessor {
    // for convert
    protected IntArrayPool imageCache;
    protected StepTimer timer = new StepTimer();
    private int rotation;
    private int mirror;
    protected Context context;

    public FrameProcessor(Context context) {
        this.context = context;
        imageCache = new IntArrayPool(4 * 1048576);
        timer = new StepTimer();
        timer.setLogEnabled(false);
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setMirror(int mirror) {
        this.mirror = mirror;
    }

    /**
     * Takes ownership of pooled and releases it before returning, so the caller must not use it
     * afterwards.
     */
    public void onFrame(PooledBytes pooled, int width, int height, Object extra) {
        byte[] yuv = pooled.getBytes();
        PooledInts pooledInts = imageCache.obtain(width * height);
        int[] rgba = pooledInts.getInts();
        convertYuv(yuv, rgba, width, height, rotation, mirror);
        int outWidth;
        int outHeight;
        // Rotations of 90, 270 or -90 swap the output dimensions, so a 640 by 480 frame rotated 90
        // becomes 480 wide and 640 tall; 0 and 180 keep them.
        if (Math.abs(rotation) % 180 == 90) {
            outWidth = height;
            outHeight = width;
        } else {
            outWidth = width;
            outHeight = height;
        }
        processFrame(rgba, outWidth, outHeight, extra);
        // processFrame must not keep rgba past its return, because the array goes back to the pool
        // here.
        pooledInts.release();
        pooled.release();
    }

    protected void convertYuv(
            byte[] srcYuv,
            int[] tarRgba,
            int width,
            int height,
            int rotation,
            int mirror) {
        FaceSDK.getARGBFromYUVimg(srcYuv, tarRgba, width, height, rotation, mirror);
    }

    protected abstract void processFrame(int[] rgba, int width, int height, Object extra);
}
