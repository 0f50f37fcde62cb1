/*
 * Runs a live camera pipeline that turns each preview frame into ARGB pixels, tracks a face in it,
 * passes the face landmarks to the template holder and shows the resulting bitmap in an
 * aspect-fitted view. Camera frames come in through onFrame and wait in a single pendingFrame
 * slot. Each FrameLoop onTick takes that slot, converts, tracks and fuses the frame, then queues
 * updateUiTask through postToMain to put the new bitmap on screen. Two FPS counters, one ticked
 * per camera frame and one per UI task run, share one status line. onCreate must construct the
 * pool, camera, loop, tracker and template holder before loadTemplate and initViews run, and
 * onResume and onPause start and stop the camera and loop together.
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
import com.baidu.faceplay.facecore.template.FuseRequest;
import com.baidu.faceplay.facecore.template.TemplateHolder;
import com.baidu.faceplay.facecore.utils.BitmapDebugger;
import com.baidu.idl.facesdk.FaceInfo;
import com.baidu.idl.facesdk.FaceSDK;
import com.fantasy.fancyu.R;
import com.taldatec.common.file.FileUtils;
import com.taldatec.common.ui.base.BaseActivity;

/**
 * The activity is both ends of the frame handoff: onFrame fills pendingFrame and onTick empties
 * it.
 */
public class FaceChangeActivity extends BaseActivity implements CameraStateListener, FrameCallback,
        FrameLoopListener {

    private Activity activity;

    private AutoFitTextureView cameraPreview;
    private IntArrayPool       bufferPool;
    private CameraProxy        camera;
    private FrameLoop          renderer;
    /**
     * Preview size in the camera's own orientation. It is written in onCameraOpened and read on
     * every tick, and volatile makes the tick see the latest values.
     */
    private volatile int       frameWidth;
    private volatile int       frameHeight;
    /**
     * The newest unprocessed frame, at most one at a time. Both accesses go through
     * synchronized(this), so each frame is released once: by onFrame when a newer frame replaces
     * it, or by onTick after it has been processed.
     */
    private volatile PooledBytes     pendingFrame;

    private FaceDetector faceTracker;
    private TemplateHolder faceFuser;

    private TextView infoText;
    private AspectImageView fusionPreview;
    private Bitmap resultBitmap;

    // 相机fps统计
    private FpsCounter cameraFpsCounter = new FpsCounter() {
        @Override
        protected void onFpsUpdated(int fps) {
            // Each counter's callback reads the other counter's last fps field, so both rates stay
            // on one line.
            infoText.setText("Camera Fps: " + fps + " Draw Fps: " + drawFpsCounter.fps);
        }
    };

    // 绘制fps统计
    private FpsCounter drawFpsCounter   = new FpsCounter() {
        @Override
        protected void onFpsUpdated(int fps) {
            infoText.setText("Camera Fps: " + cameraFpsCounter.fps + " Draw Fps: " + fps);
        }
    };

    /**
     * Reads resultBitmap when it runs, not when it is posted, so the newest bitmap is shown. The
     * draw counter therefore counts runs of this task, not processed frames.
     */
    private Runnable   updateUiTask               = new Runnable() {
        @Override
        public void run() {
            if (resultBitmap != null) {
                fusionPreview.setImageBitmap(resultBitmap);
            }
            tickDrawFps();
        }
    };

    private void loadTemplate() {
        Bitmap templateBMP = FileUtils.readAssetBitmap(activity, "template.jpg");
        if (templateBMP == null) {
            // Throwing here aborts onCreate, so a missing template.jpg fails at start-up rather
            // than on the first fused frame.
            throw new NullPointerException("cannot read bitmap from assets [template.jpg]");
        }
        int width  = templateBMP.getWidth();
        int height = templateBMP.getHeight();
        // ARGB colour ints with a row stride equal to the width, which is the layout FuseRequest
        // receives along with width and height.
        int[] pixels = new int[width * height];
        templateBMP.getPixels(pixels, 0, width, 0, 0, width, height);
        // 144 fixed ints handed over with the pixels. Nothing here checks them against the
        // template's width or height.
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
        faceFuser.setTemplate(new FuseRequest(pixels, width, height, landmarks));
    }

    private void initViews() {
        Button switchCameraMode = (Button) activity.findViewById(R.id.switch_camera_mode);
        Button switchFlashMode = (Button) activity.findViewById(R.id.switch_flash_mode);
        infoText = (TextView) activity.findViewById(R.id.camera_info);
        switchCameraMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles only between ids 0 and 1. With any other id a tap does nothing.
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
                // A tap on a camera without flash is ignored.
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
                // This older frame was never processed. Releasing it before overwriting returns it
                // to its pool, and frames that arrive between ticks are dropped so processing
                // always gets the newest one.
                pendingFrame.release();
            }
            pendingFrame = bytes;
        }
    }

    @Override
    public void onCameraOpened(CameraDevice camera) {
        // The view ratio below and the image size in onTick both swap width and height, because
        // conversion turns frames by 90 degrees. For example, a 640x480 preview gives the view a
        // 480:640 ratio.
        frameWidth = camera.getPreviewWidth();
        frameHeight = camera.getPreviewHeight();
        // 设置渲染区域比例
        fusionPreview.setAspectRatio(frameHeight, frameWidth);
    }

    @Override
    public void onCameraError(CameraDevice camera, int code, Object why) {
    }


    @Override
    public void onTick(FrameLoop renderer) {
        PooledBytes frame;
        synchronized (this) {
            // Taking the frame and clearing the slot under the same lock moves ownership to this
            // tick. onFrame can no longer release it, so this tick has to.
            frame = pendingFrame;
            pendingFrame = null;
        }
        // With no new frame since the last tick, nothing is converted and no UI task is posted.
        if (frame != null) {
            StepTimer stepTimer = new StepTimer(); // 计时器集合
            // Logging is on, so every start/logLap pair below writes its stage time under the tag
            // FaceTrackActivity.
            stepTimer.setLogEnabled(true);
            byte[] data = frame.getBytes();
            int rgbCount = frameWidth * frameHeight;
            // For example, 640x480 gives 307200 ints from the pool. The buffer must go back
            // through pooledRgb.release().
            PooledInts pooledRgb = bufferPool.obtain(rgbCount);
            int[] rgb = pooledRgb.getInts();

            // YUV->RGB转换
            stepTimer.start();
            // Camera id 0 (front) gets direction 1 and every other id gets 0; the camera's frame
            // rotation (-90 front, 90 back) turns the frame upright.
            int direction = camera.getCameraId() == 0 ? 1 : 0;
            // Fills rgb from the YUV bytes using the rotation and direction chosen above, so rgb
            // must hold at least frameWidth*frameHeight ints.
            FaceSDK.getARGBFromYUVimg(data, rgb, frameWidth, frameHeight,
                    camera.getFrameRotation(), direction);
            stepTimer.logLap("FaceTrackActivity", "getARGBFromYUVimg take millis: ");

            // For example, a 640x480 preview yields an image 480 wide and 640 high.
            int imgW = frameHeight; // 翻转90度后宽高需要互换
            int imgH = frameWidth;
            stepTimer.start();
            // Null means no face was found. The frame is still drawn, just without fusion.
            FaceInfo info = faceTracker.track(rgb, imgW, imgH);
            stepTimer.logLap("FaceTrackActivity", "FaceTracker take millis: ");
            if (info != null) {
                stepTimer.start();
                // The bitmap is built from rgb after this call whether or not a face was found, so
                // only what remains in rgb reaches the screen.
                faceFuser.fuseFace(rgb, imgW, imgH, info.landmarks);
                stepTimer.logLap("FaceTrackActivity", "fuseToTemplate take millis: ");
            }
            stepTimer.start();
            // A new bitmap is made for every processed frame and replaces the field the UI task
            // reads.
            resultBitmap = Bitmap.createBitmap(imgW, imgH, Bitmap.Config.ARGB_8888);
            resultBitmap.setPixels(rgb, 0, imgW, 0, 0, imgW, imgH);
            BitmapDebugger.dump("Recognized: " + (info != null), resultBitmap);
            stepTimer.logLap("FaceTrackActivity", "create Bitmap take millis: ");
            // setPixels has already copied rgb into the bitmap, so the buffer can go back to the
            // pool before the UI task draws it.
            pooledRgb.release(); // 释放缓冲区

            // 更新UI渲染
            stepTimer.start();
            // postToMain only queues the task, so this lap times the post, not the drawing. The
            // camera frame is released last, after every use of its bytes.
            renderer.postToMain(updateUiTask);
            stepTimer.logLap("FaceTrackActivity", "drawFrame take millis: ");
            // 相机数据销毁
            frame.release();
        }
    }

    /**
     * Stops the camera and loop first, then frees them. Called from onDestroy after
     * super.onDestroy.
     */
    public void releaseResources() {
        pauseCamera();
        camera.release();
        renderer.release();
    }

    public void resumeCamera() {
        // Always opens camera id 0, so a camera chosen with the switch button is not kept across
        // pause and resume.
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
        setContentView(R.layout.activity_face_change);

        cameraPreview = (AutoFitTextureView) findView(R.id.face_camera_preview);
        // 4 * 1024 * 1024 = 4194304 is passed to the pool. Each tick then obtains
        // frameWidth*frameHeight ints from it, for example 921600 for a 1280x720 preview.
        bufferPool = new IntArrayPool(4 * 1024 * 1024);
        camera = new CameraProxy(activity, cameraPreview);
        camera.setFrameCallback(this);
        camera.setStateListener(this);
        // The loop calls onTick on this activity. It only starts running in resumeCamera.
        renderer = new FrameLoop(this);
        faceTracker = new FaceDetector(activity);
        faceFuser = new TemplateHolder(activity);

        // loadTemplate uses faceFuser, so it must follow the constructors above. initViews then
        // finds the views that the FPS counters and the UI task write to.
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
