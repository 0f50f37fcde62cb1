/*
 * Runs face detection on camera preview frames at a throttled pace and reports face presence and
 * captured frames on the main thread. The camera delivers pooled frames to onFrame, which keeps
 * only the newest under a lock. Each FrameLoop tick takes that frame and hands it to an inner
 * detector, together with the preview size recorded in onCameraOpened. The detector's detectFace
 * override updates the face flag and, when setResultListener has armed a request, turns the pixels
 * into a Bitmap and posts a FaceFrame. startDetect and stopDetect run and pause the loop, and
 * release tears it down.
 */
package com.baidu.faceplay.facecore.camera;

import android.content.Context;
import android.graphics.Bitmap;

import com.baidu.faceplay.common.cache.IntArrayPool;
import com.baidu.faceplay.common.cache.PooledBytes;
import com.baidu.faceplay.facecore.model.FaceFrame;
import com.baidu.faceplay.facecore.frame.DetectFrameProcessor;
import com.baidu.faceplay.facecore.util2.FrameLoop;
import com.baidu.idl.facesdk.FaceInfo;
import com.taldatec.common.utils.ThreadUtils;

public class FrameProcessor implements CameraDevice.CameraStateListener, CameraDevice.FrameCallback,
        FrameLoop.FrameLoopListener {

    private static final String TAG = FrameProcessor.class.getSimpleName();

    private IntArrayPool frameCache;
    private CameraDevice camera;
    private FrameLoop frameLoop;
    /**
     * Stay zero until onCameraOpened copies them from the device.
     */
    private int previewWidth;
    private int previewHeight;

    private final Object lock = new Object();
    /**
     * Holds at most one frame; onFrame writes it and onTick swaps it out, both under lock.
     */
    private volatile PooledBytes pendingFrame;

    private DetectFrameProcessor detector;
    private FaceStateListener faceStateListener;
    /**
     * Last reported face state; setFaceDetected compares against it so listeners hear only about
     * changes.
     */
    private boolean faceDetected;

    /**
     * Armed by setResultListener and cleared by processFrame once a frame has been posted.
     */
    private volatile boolean resultRequested;
    private ResultListener resultListener;

    public interface FaceStateListener {
        void onFaceStateChanged(boolean hasFaceDetected);
    }


    public interface ResultListener {
        void onResult(FaceFrame faceData);
    }

    public FrameProcessor(Context context, CameraDevice camera, FaceStateListener listener) {
        this.camera = camera;
        this.faceStateListener = listener;
        this.detector = new InnerDetector(context);
        this.frameCache = new IntArrayPool(4 * 1024 * 1024);
        this.frameLoop = new FrameLoop(this);
        this.frameLoop.setTickRate(15);
    }

    private void processFrame(int[] pixels, int width, int height, FaceInfo faceInfo) {
        if (resultRequested) {
            // Copies the detector's pixel array into a new bitmap of the frame size, using the
            // width as row stride.
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            result.setPixels(pixels, 0, width, 0, 0, width, height);

            final FaceFrame frame;
            if (faceInfo != null) {
                frame = new FaceFrame(result, faceInfo.landmarks, faceInfo.mWidth);
            } else {
                frame = new FaceFrame(result);
            }
            // The listener that asked for this frame; a request made before the post runs keeps
            // its own listener for the next detection.
            final ResultListener listener = resultListener;
            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onResult(frame);
                        if (resultListener == listener) {
                            resultListener = null;
                        }
                    }
                }
            });
            // Cleared after posting, so each request yields one frame unless setResultListener
            // arms it again.
            resultRequested = false;
        }
    }

    public void startDetect() {
        frameLoop.start();
    }

    @Override
    public void onFrame(PooledBytes buffer, int width, int height, CameraDevice camera) {
        synchronized (lock) {
            // A newer frame supersedes one the tick has not yet taken, and the old buffer goes
            // back to its pool.
            if (pendingFrame != null) {
                pendingFrame.release();
            }
            pendingFrame = buffer;
        }
    }

    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
        this.resultRequested = true;
    }

    @Override
    public void onCameraOpened(CameraDevice device) {
        previewWidth = device.getPreviewWidth();
        previewHeight = device.getPreviewHeight();
        detector.setMirror(device.getMirror());
        detector.setRotation(device.getFrameRotation());
    }

    @Override
    public void onCameraError(CameraDevice device, int code, Object data) {

    }

    @Override
    public void onTick(FrameLoop loop) {
        PooledBytes pendingFrame;
        synchronized (lock) {
            // Takes the frame and empties the slot in one locked step, so each delivered frame is
            // detected at most once.
            pendingFrame = this.pendingFrame;
            this.pendingFrame = null;
        }
        if (pendingFrame != null) {
            detector.onFrame(pendingFrame, previewWidth, previewHeight, null);
        }
    }

    public void setFaceDetected(final boolean detected) {
        // Only a change of state posts to the main thread, so a face that stays in view causes no
        // repeated callbacks.
        if (faceDetected != detected) {
            faceDetected = detected;
            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (faceStateListener != null) {
                        faceStateListener.onFaceStateChanged(detected);
                    }
                }
            });
        }
    }

    public void stopDetect() {
        frameLoop.stop();
    }

    public void release() {
        stopDetect();
        frameLoop.release();
        faceStateListener = null;
        resultRequested = false;
        resultListener = null;
        frameCache = null;
        pendingFrame = null;
    }

    public boolean canCapture() {
        return faceDetected;
    }

    private class InnerDetector extends DetectFrameProcessor {

        public InnerDetector(Context context) {
            super(context);
        }

        @Override
        protected FaceInfo detectFace(int[] pixels, int width, int height) {
            FaceInfo faceInfo = super.detectFace(pixels, width, height);
            // Runs for every detected frame, so canCapture follows the latest detection result.
            setFaceDetected(faceInfo != null);
            if (resultRequested) {
                processFrame(pixels, width, height, faceInfo);
            }
            return faceInfo;
        }

        @Override
        protected Bitmap drawFrame(int[] pixels, int width, int height, FaceInfo faceInfo,
                                   Object extra) {
            // Returns no drawing; this processor only detects.
            return null;
        }
    }
}
