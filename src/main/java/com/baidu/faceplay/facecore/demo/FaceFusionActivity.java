/*
 * Runs the same camera-to-screen loop as the face change demo, except that the tracked face is
 * mapped onto a fixed template image and the template-sized result is shown. onFrame parks the
 * newest camera frame in pendingFrame, releasing any frame it replaces. onTick takes that frame,
 * converts it to ARGB in a pooled buffer and tracks a face. It then either fuses the face into the
 * template or falls back to the template's own pixels. The bitmap goes to the main thread through
 * updateUiTask. Camera and loop are started in onResume and stopped in onPause, and all fields
 * used by onTick are set in onCreate.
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
import com.baidu.faceplay.facecore.camera.CameraDevice.CameraStateListener;
import com.baidu.faceplay.facecore.camera.CameraDevice.FrameCallback;
import com.baidu.faceplay.facecore.camera.CameraProxy;
import com.baidu.faceplay.facecore.detection.FaceDetector;
import com.baidu.faceplay.facecore.util2.FpsCounter;
import com.baidu.faceplay.facecore.util2.FrameLoop;
import com.baidu.faceplay.facecore.util2.FrameLoop.FrameLoopListener;
import com.baidu.faceplay.facecore.util2.StepTimer;
import com.baidu.faceplay.facecore.tracking.TemplateFuser;
import com.baidu.faceplay.facecore.tracking.TemplateFuser.FaceTemplate;
import com.baidu.faceplay.facecore.utils.BitmapDebugger;
import com.baidu.idl.facesdk.FaceInfo;
import com.baidu.idl.facesdk.FaceSDK;
import com.fantasy.fancyu.R;
import com.taldatec.common.file.FileUtils;
import com.taldatec.common.ui.base.BaseActivity;

/**
 * Like FaceChangeActivity, but TemplateFuser maps the tracked face onto the template. The displayed
 * image always has the template size.
 */
public class FaceFusionActivity extends BaseActivity implements CameraStateListener,
        FrameCallback, FrameLoopListener {

    /**
     * Set to this in onCreate so the anonymous listeners and loadTemplate can reach the activity.
     */
    private Activity                activity;

    private AutoFitTextureView      cameraPreview;
    private IntArrayPool            bufferPool;
    private CameraProxy             camera;
    private FrameLoop               renderer;
    /**
     * Written by onCameraOpened and read by each tick. volatile makes the new preview size visible
     * to the tick.
     */
    private volatile int            frameWidth;
    private volatile int            frameHeight;
    /**
     * Holds at most one frame. It is only read or replaced inside synchronized(this), which keeps
     * every frame released exactly once.
     */
    private volatile PooledBytes          pendingFrame;

    private FaceDetector         faceTracker;
    /**
     * Holds the template loaded in onCreate. onTick reads its pixels, width and height on every
     * frame.
     */
    private TemplateFuser templateFuser;

    private TextView                infoText;
    private AspectImageView         fusionPreview;
    private Bitmap                  resultBitmap;

    private FpsCounter cameraFpsCounter = new FpsCounter() {
        @Override
        protected void onFpsUpdated(int fps) {
            // Both counters write the same line and read the other's last fps value.
            infoText.setText("Camera Fps: " + fps + " Draw Fps: " + drawFpsCounter.fps);
        }
    };

    private FpsCounter drawFpsCounter = new FpsCounter() {
        @Override
        protected void onFpsUpdated(int fps) {
            infoText.setText("Camera Fps: " + cameraFpsCounter.fps + " Draw Fps: " + fps);
        }
    };

    /**
     * Counts a draw before setting the bitmap, so the draw rate is the rate at which this task
     * runs.
     */
    private Runnable                updateUiTask       = new Runnable() {
        @Override
        public void run() {
            tickDrawFps();
            if (resultBitmap != null) {
                fusionPreview.setImageBitmap(resultBitmap);
            }
        }
    };

    /**
     * Loads template.jpg from the assets together with its fixed landmark list into TemplateFuser.
     * A missing asset throws, so onCreate fails early.
     */
    private void loadTemplate() {
        Bitmap templateBMP = FileUtils.readAssetBitmap(activity, "template.jpg");
        if (templateBMP == null) {
            throw new NullPointerException("cannot read bitmap from assets [template.jpg]");
        }
        int width  = templateBMP.getWidth();
        int height = templateBMP.getHeight();
        int[] pixels = new int[width * height];
        templateBMP.getPixels(pixels, 0, width, 0, 0, width, height);
        // 144 fixed ints stored with the template pixels. Nothing here ties them to the asset's
        // size.
        int[] landmarks = new int[]{
                178, 252, 182, 294, 187, 337, 196, 379, 227, 426, 269, 461,
                313, 471, 354, 458, 394, 420, 422, 377, 431, 335, 439, 296,
                442, 257, 215, 263, 229, 252, 245, 249, 260, 255, 276, 270,
                261, 270, 244, 271, 227, 269, 244, 259, 196, 235, 215, 220,
                239, 221, 262, 225, 283, 241, 260, 237, 238, 231, 215, 229,
                344, 267, 359, 255, 375, 250, 391, 254, 404, 265, 393, 271,
                377, 273, 359, 272, 374, 261, 340, 241, 361, 226, 383, 222,
                404, 222, 423, 238, 405, 231, 384, 231, 362, 237, 293, 272,
                289, 296, 286, 320, 278, 344, 293, 345, 326, 345, 338, 345,
                334, 318, 331, 296, 328, 272, 310, 332, 259, 388, 284, 377,
                311, 377, 336, 378, 360, 387, 338, 407, 310, 412, 282, 406,
                285, 387, 311, 389, 333, 388, 334, 393, 310, 392, 285, 391
        };
        // Must happen before the first tick, because onTick uses getTemplate() without a null
        // check.
        templateFuser.setTemplate(new FaceTemplate(pixels, width, height, landmarks));
    }

    private void initViews() {
        Button switchCameraMode = (Button) activity.findViewById(R.id.switch_camera_mode);
        Button switchFlashMode = (Button) activity.findViewById(R.id.switch_flash_mode);
        infoText = (TextView) activity.findViewById(R.id.camera_info);
        switchCameraMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between ids 1 and 0 only. Any other id is left unchanged.
                if (camera.getCameraId() == 1) {
                    camera.openCamera(0);
                } else if (camera.getCameraId() == 0) {
                    camera.openCamera(1);
                }
            }
        });

        switchFlashMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without flash support the tap has no effect.
                if (camera.isFlashSupported()) {
                    if (camera.isFlashOn()) {
                        camera.disableFlash();
                    } else {
                        camera.enableFlash();
                    }
                }
            }
        });

        // 渲染面板
        fusionPreview = (AspectImageView) activity.findViewById(R.id.fusion_preview);
    }

    private void tickCameraFps() {
        cameraFpsCounter.onFrame();
    }

    private void tickDrawFps() {
        drawFpsCounter.onFrame();
    }

    @Override
    public void onFrame(PooledBytes bytes, int width, int height, CameraDevice camera) {
        // 相机fps计数
        tickCameraFps();
        synchronized (this) {
            if (pendingFrame != null) {
                // The replaced frame was never processed. It goes back to its pool here, so slow
                // ticks drop frames instead of queuing them.
                pendingFrame.release();
            }
            pendingFrame = bytes;
        }
    }

    @Override
    public void onCameraOpened(CameraDevice device) {
        // The view ratio follows the rotated preview, for example 480:640 for a 640x480 preview,
        // even though onTick shows template-sized bitmaps.
        frameWidth = device.getPreviewWidth();
        frameHeight = device.getPreviewHeight();
        // 设置渲染区域比例
        fusionPreview.setAspectRatio(frameHeight, frameWidth);
    }
    @Override
    public void onCameraError(CameraDevice device, int what, Object extra) {
    }
    @Override
    public void onTick(FrameLoop frameLoop) {
        PooledBytes frame;
        synchronized (this) {
            // Clearing the slot under the lock moves ownership of the frame to this tick, which
            // must release it.
            frame = pendingFrame;
            pendingFrame = null;
        }
        // Ticks without a new frame do nothing and post nothing.
        if (frame != null) {
            StepTimer stepTimer = new StepTimer();
            // Logging is off, so the laps are measured but nothing is written.
            stepTimer.setLogEnabled(false);
            byte[] data = frame.getBytes();
            // For example, a 1280x720 preview needs 921600 ints from the pool.
            int rgbCount = frameWidth * frameHeight;
            PooledInts pooledRgb = bufferPool.obtain(rgbCount);
            int[] rgb = pooledRgb.getInts();

            // YUV->RGB转换
            stepTimer.start();
            int direction = camera.getCameraId() == 0 ? 1 : 0;
            // Camera 0 gets direction 1. The camera's frame rotation (-90 front, 90 back) turns
            // the frame upright.
            FaceSDK.getARGBFromYUVimg(data, rgb, frameWidth, frameHeight,
                    camera.getFrameRotation(), direction);
            stepTimer.logLap("FaceTrackActivity", "getARGBFromYUVimg take millis: ");

            // For example, a 640x480 preview becomes a 480-wide, 640-high image for tracking and
            // fusion.
            int imgW = frameHeight; // 翻转90度后宽高需要互换
            int imgH = frameWidth;
            stepTimer.start();
            // Returns null when no face is found, which selects the template-only branch below.
            FaceInfo info = faceTracker.track(rgb, imgW, imgH);
            stepTimer.logLap("FaceTrackActivity", "FaceTracker take millis: ");
            int[] resultPixels = null;
            // Fetched on every frame because both branches rely on it for the output size.
            FaceTemplate template = templateFuser.getTemplate();
            if (info != null) {
                stepTimer.start();
                // The result is drawn with the template's width and height, so it must hold
                // template.width*template.height pixels, not imgW*imgH.
                resultPixels = templateFuser.fuseToTemplate(rgb, imgW, imgH, info.landmarks);
                stepTimer.logLap("FaceTrackActivity", "fuseToTemplate take millis: ");
            } else { // 未追踪到人脸直接使用模板画面渲染
                // The template's own array goes straight into the bitmap. setPixels only reads it,
                // so the template is not changed.
                resultPixels = template.pixels;
            }
            stepTimer.start();
            int width = template.width;
            int height = template.height;
            // The output is sized from the template whatever the preview size. For example, a
            // 600x800 template always gives a 600x800 bitmap.
            resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // setPixels copies the pixels into the bitmap, which lets rgb return to the pool
            // before the UI task draws.
            resultBitmap.setPixels(resultPixels, 0, width, 0, 0, width, height);
            BitmapDebugger.dump("Recognized: " + (info != null), resultBitmap);
            stepTimer.logLap("FaceTrackActivity", "create Bitmap take millis: ");

            // 释放公用缓冲区
            pooledRgb.release();

            // 更新UI渲染
            frameLoop.postToMain(updateUiTask);

            // 相机数据销毁
            frame.release();
        }
    }

    /**
     * Stops the camera and loop first, then frees the camera and loop. It runs from onDestroy.
     */
    public void releaseResources() {
        pauseCamera();
        camera.release();
        renderer.release();
    }

    public void resumeCamera() {
        // Always reopens camera id 0 on resume, so a switched camera is not remembered.
        camera.openCamera(0);
        renderer.start();
    }

    public void pauseCamera() {
        camera.closeCamera();
        renderer.stop();
    }

    /* Activity life cycle */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_face_fusion);

        cameraPreview = (AutoFitTextureView) findView(R.id.face_camera_preview);
        // The pool is created with 4194304 (4 * 1024 * 1024). Each tick obtains
        // frameWidth*frameHeight ints from it.
        bufferPool = new IntArrayPool(4 * 1024 * 1024);
        camera = new CameraProxy(activity, cameraPreview);
        camera.setFrameCallback(this);
        camera.setStateListener(this);
        // The loop calls onTick on this activity once resumeCamera starts it.
        renderer = new FrameLoop(this);
        faceTracker = new FaceDetector(activity);
        templateFuser = new TemplateFuser(activity);

        // Needs templateFuser from the line above. initViews then assigns infoText and
        // fusionPreview, which the counters and UI task use.
        loadTemplate();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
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
