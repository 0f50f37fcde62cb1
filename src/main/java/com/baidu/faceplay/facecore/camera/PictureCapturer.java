/*
 * Replaces FrameProcessor's next-frame capture with a still taken from the preview view.
 * setResultListener copies the view's current bitmap through its transform matrix and halves it
 * when large. A FaceDetector pass on that still then runs in an AsyncTask. The task posts a
 * FaceFrame, with landmarks when a face is found, to the listener on the main thread. Live
 * detection and face-state callbacks otherwise work as in FrameProcessor.
 */
package com.baidu.faceplay.facecore.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.baidu.faceplay.facecore.detection.FaceDetector;
import com.baidu.faceplay.facecore.model.FaceFrame;
import com.baidu.idl.facesdk.FaceInfo;
import com.taldatec.common.log.Logger;
import com.taldatec.common.utils.ThreadUtils;

public class PictureCapturer extends FrameProcessor {

    private FilterTextureView textureView;
    private Context context;

    public PictureCapturer(Context context, CameraDevice device, FaceStateListener listener,
                           FilterTextureView textureView) {
        super(context, device, listener);
        this.context = context;
        this.textureView = textureView;
    }

    /**
     * Unlike the parent's processFrame, the listener arrives as an argument and no field is
     * cleared after delivery.
     */
    private void postFaceResult(Bitmap bitmap, FaceInfo faceInfo, final ResultListener listener) {
        final FaceFrame frame;
        if (faceInfo != null) {
            frame = new FaceFrame(bitmap, faceInfo.landmarks, faceInfo.mWidth);
        } else {
            frame = new FaceFrame(bitmap);
        }
        ThreadUtils.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResult(frame);
                }
            }
        });
    }

    @Override
    public void setResultListener(final ResultListener listener) {
        // The parent is not called, so resultRequested stays false and live frames produce no
        // capture.
        Matrix matrix = new Matrix();
        textureView.getTransform(matrix);
        final Bitmap viewBitmap = textureView.getBitmap();
        Logger.d("BeautyFaceCapture", "source bitmap: " + viewBitmap.getWidth() + "x" + viewBitmap.getHeight());

        // Both limits are inclusive; with an identity view transform, a 1080x1920 bitmap becomes a
        // 540x960 still.
        if (viewBitmap.getWidth() >= 720 || viewBitmap.getHeight() >= 1200) {
            matrix.postScale(0.5f, 0.5f);
        }
        final Bitmap transformBitmap = Bitmap.createBitmap(viewBitmap, 0, 0, textureView.getWidth(),
                textureView.getHeight(), matrix, true);
        Logger.d("BeautyFaceCapture", "transform bitmap: " + transformBitmap.getWidth()
                + "x" + transformBitmap.getHeight());
        // The frame loop pauses while detection runs on the still; startDetect() in the background
        // task resumes it.
        stopDetect();

        new AsyncTask<Bitmap, Bitmap, Object>() {
            @Override
            protected Object doInBackground(Bitmap... params) {
                Bitmap bitmap = params[0];
                long now = System.currentTimeMillis();
                Logger.i("BeautyFaceCapture", "start findFace on captured picture");
                FaceInfo face = FaceDetector.detectFace(bitmap, 150);
                // Called from the AsyncTask's worker thread before the FaceFrame is posted.
                startDetect();
                postFaceResult(bitmap, face, listener);
                long takeMillis = System.currentTimeMillis() - now;
                Logger.i("BeautyFaceCapture", "findFace: " + (face != null) + " take millis:"
                        + takeMillis);
                return null;
            }
        }.execute(transformBitmap);
    }
}
