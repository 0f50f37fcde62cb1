/*
 * Runs the tracker on each converted frame and then builds a Bitmap from its pixels. processFrame
 * chains detectFace and drawFrame, both protected so a subclass can replace either step, and one
 * FaceDetector is reused for every frame.
 */
package com.baidu.faceplay.facecore.frame;

import android.content.Context;
import android.graphics.Bitmap;

import com.baidu.faceplay.facecore.detection.FaceDetector;
import com.baidu.idl.facesdk.FaceInfo;

/**
 * Detect face from frames.
 */
public class DetectFrameProcessor extends FrameProcessor {

    protected FaceDetector faceDetector;

    public DetectFrameProcessor(Context context) {
        super(context);
        faceDetector = new FaceDetector(context);
    }


    /**
     * Copies the pixels into a new ARGB Bitmap; faceInfo and extra are not read here.
     */
    protected Bitmap drawFrame(int[] rgba, int width, int height, FaceInfo faceInfo, Object extra) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(rgba, 0, width, 0, 0, width, height);
        timer.logLap("FrameFaceChange", "create Bitmap take millis: ");
        return bitmap;
    }

    protected FaceInfo detectFace(int[] rgba, int width, int height) {
        return faceDetector.track(rgba, width, height);
    }

    @Override
    protected void processFrame(int[] rgba, int width, int height, Object extra) {
        FaceInfo faceInfo = detectFace(rgba, width, height);
        drawFrame(rgba, width, height, faceInfo, extra);
    }
}
