/*
 * Shows a live camera preview with tracked face landmarks drawn on it. The camera's frame
 * callback, onFrame, parks only the newest pooled YUV frame in pendingFrame, and the lock on this
 * guards that hand-off. The FrameLoop calls onTick, which takes that frame, converts it to ARGB
 * with the stored rotation and mirror, runs the tracker, and paints landmarks into a new Bitmap.
 * It then posts updateFrameTask to the main thread to display it, while two FPS counters report
 * camera and draw rates in infoText. onResume opens camera 0 and starts the loop, onPause closes
 * and stops them, and onDestroy also releases both.
 */
package com.baidu.faceplay.facecore.demo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.faceplay.common.cache.IntArrayPool;
import com.baidu.faceplay.common.cache.PooledBytes;
import com.baidu.faceplay.common.cache.PooledInts;
import com.baidu.faceplay.common.view.widget.AspectImageView;
import com.baidu.faceplay.facecore.camera.AutoFitTextureView;
import com.baidu.faceplay.facecore.camera.CameraDevice;
import com.baidu.faceplay.facecore.camera.CameraProxy;
import com.baidu.faceplay.facecore.detection.FaceDetector;
import com.baidu.faceplay.facecore.util2.FpsCounter;
import com.baidu.faceplay.facecore.util2.FrameLoop;
import com.baidu.faceplay.facecore.util2.StepTimer;
import com.baidu.faceplay.facecore.utils.BitmapDebugger;
import com.baidu.idl.facesdk.FaceInfo;
import com.baidu.idl.facesdk.FaceSDK;
import com.fantasy.fancyu.R;
import com.taldatec.common.ui.base.BaseActivity;

public class FaceTrackActivity extends BaseActivity implements
        CameraDevice.CameraStateListener, CameraDevice.FrameCallback, FrameLoop.FrameLoopListener {
    /**
     * Alias of this, set in onCreate, used for view lookups and as the Context for the camera and
     * detector.
     */
    private Activity activity;
    private AutoFitTextureView previewView;
    /**
     * Pool of int buffers for converted frames; onTick obtains one per frame and releases it once
     * the Bitmap has been filled.
     */
    private IntArrayPool imageCache;
    private CameraProxy camera;
    /**
     * Newest camera frame not yet consumed, written by onFrame and cleared by onTick under the
     * lock on this; whichever side takes a frame out of this field is the one that releases it.
     */
    private volatile PooledBytes pendingFrame;
    /**
     * Set from the camera in onCameraOpened and passed unchanged to the YUV conversion, as is
     * mirror.
     */
    private int rotation;
    private int mirror;
    private int frameWidth;
    private int frameHeight;
    private FrameLoop renderLoop;
    private FaceDetector faceDetector;
    private TextView infoText;
    private AspectImageView previewImage;
    /**
     * Latest rendered frame, replaced by onTick each frame and read on the main thread by
     * updateFrameTask.
     */
    private Bitmap faceBitmap;

    /**
     * On each rate update it rewrites infoText with the other counter's last fps, so either update
     * shows both rates.
     */
    private FpsCounter cameraFpsCounter = new FpsCounter() {
        @Override
        protected void onFpsUpdated(int newFps) {
            infoText.setText("Camera Fps: " + newFps + " Draw Fps: " + drawFpsCounter.fps);
        }
    };
    private FpsCounter drawFpsCounter = new FpsCounter() {
        @Override
        protected void onFpsUpdated(int newFps) {
            infoText.setText("Camera Fps: " + cameraFpsCounter.fps + " Draw Fps: " + newFps);
        }
    };

    /**
     * Must run after setContentView; the click handlers read camera when clicked.
     */
    private void initViews() {
        final Button switchCameraModeButton = (Button) activity
                .findViewById(R.id.switch_camera_mode);
        final Button switchFlashModeButton = (Button) activity.findViewById(R.id.switch_flash_mode);
        infoText = (TextView) activity.findViewById(R.id.camera_info);
        switchCameraModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between camera ids 0 and 1; with any other id the click has no effect.
                if (camera.getCameraId() == 1) {
                    camera.openCamera(0);
                } else if (camera.getCameraId() == 0) {
                    camera.openCamera(1);
                }
            }
        });
        switchFlashModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flash clicks do nothing when the current camera lacks flash support; otherwise
                // they flip its state.
                if (camera.isFlashSupported()) {
                    if (camera.isFlashOn()) {
                        camera.disableFlash();
                    } else {
                        camera.enableFlash();
                    }
                }
            }
        });
        previewImage = (AspectImageView) activity.findViewById(R.id.face_track_preview);
    }

    private void tickCameraFps() {
        cameraFpsCounter.onFrame();
    }

    private void tickDrawFps() {
        drawFpsCounter.onFrame();
    }

    @Override
    public void onFrame(PooledBytes pooled, int frameWidth, int frameHeight, CameraDevice camera) {
        tickCameraFps();
        // Keeps only the newest frame: a frame not yet taken by onTick is released back to its
        // pool and replaced, so at most one frame is held at a time.
        synchronized (this) {
            if (pendingFrame != null) {
                pendingFrame.release();
            }
            pendingFrame = pooled;
        }
    }

    @Override
    public void onCameraOpened(CameraDevice camera) {
        // frameWidth and frameHeight are read as the converted image's height and width; onTick
        // swaps them back.
        this.frameWidth = camera.getPreviewWidth();
        this.frameHeight = camera.getPreviewHeight();
        this.rotation = camera.getFrameRotation();
        this.mirror = camera.getMirror();
        // Passes the preview height before its width, the same order onTick uses for the converted
        // image's width and height; a 640 by 480 preview gives 480, 640.
        this.previewImage.setAspectRatio(frameHeight, frameWidth);
    }

    @Override
    public void onCameraError(CameraDevice camera, int error, Object extra) {
    }

    @Override
    public void onTick(FrameLoop loop) {
        PooledBytes frame;
        // Takes the pending frame under the lock so onFrame can no longer release it; null means
        // no new frame arrived since the last tick, and the tick does nothing.
        synchronized (this) {
            frame = pendingFrame;
            pendingFrame = null;
        }
        if (frame != null) {
            StepTimer timer = new StepTimer();
            timer.setLogEnabled(false);
            byte[] yuv = frame.getBytes();
            // One int per pixel; width times height is the same after the swap below, so one
            // buffer size fits.
            PooledInts pooled = imageCache.obtain(frameWidth * frameHeight);
            int[] rgba = pooled.getInts();
            timer.start();
            FaceSDK.getARGBFromYUVimg(yuv, rgba, frameWidth, frameHeight, rotation, mirror);
            timer.logLap("FaceTrackActivity", "getARGBFromYUVimg take millis: ");
            // The converted image has the preview dimensions swapped: a 640 by 480 preview yields
            // an image 480 wide and 640 tall for tracking and drawing.
            int width = frameHeight;
            int height = frameWidth;
            timer.start();
            FaceInfo faceInfo = faceDetector.track(rgba, width, height);
            timer.logLap("FaceTrackActivity", "FaceTracker take millis: ");
            timer.start();
            // A new Bitmap is allocated each tick rather than overwriting the one that may be on
            // screen; setPixels copies the pixels, so the pooled int buffer can be released right
            // after.
            faceBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            faceBitmap.setPixels(rgba, 0, width, 0, 0, width, height);
            timer.logLap("FaceTrackActivity", "create Bitmap take millis: ");
            // Landmarks are drawn only when the tracker returned a face.
            if (faceInfo != null) {
                timer.start();
                BitmapDebugger.drawShape(faceInfo.landmarks, faceBitmap);
                timer.logLap("FaceTrackActivity", "drawShape take millis: ");
            }
            pooled.release();
            timer.start();
            // Display happens on the main thread through updateFrameTask, which reads faceBitmap
            // when it runs, so a later tick may already have replaced it.
            loop.postToMain(updateFrameTask);
            timer.logLap("FaceTrackActivity", "drawFrame take millis: ");
            // The YUV frame is released last, after every read of its bytes.
            frame.release();
        }
    }

    /**
     * Shows the latest faceBitmap and ticks the draw counter, so the draw rate counts posted
     * displays, not camera frames.
     */
    private Runnable updateFrameTask = new Runnable() {
        @Override
        public void run() {
            if (faceBitmap != null) {
                previewImage.setImageBitmap(faceBitmap);
            }
            tickDrawFps();
        }
    };

    public void resumeCamera() {
        // Always opens camera 0, so a switch to camera 1 does not survive a pause and resume.
        camera.openCamera(0);
        renderLoop.start();
    }

    public void pauseCamera() {
        camera.closeCamera();
        renderLoop.stop();
    }

    public void destroyCamera() {
        // Closes and stops first, then releases the camera and the loop.
        pauseCamera();
        camera.release();
        renderLoop.release();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_face_tracker);
        previewView = (AutoFitTextureView) findView(R.id.face_camera_preview);
        imageCache = new IntArrayPool(4 * 1048576);
        camera = new CameraProxy(activity, previewView);
        camera.setFrameCallback(this);
        camera.setStateListener(this);
        // The loop calls back onTick with this activity as its listener; it does not run until
        // resumeCamera starts it.
        renderLoop = new FrameLoop(this);
        faceDetector = new FaceDetector(activity);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeCamera();
    }
}
