/*
 * A camera preview layout that converts each camera frame to ARGB pixels and tracks a face in it.
 * When a template face is set, it fuses the tracked face into the frame, then shows the result in
 * an ImageView. Frames arrive through onFrame and reach the FrameLoop's onTick through the single
 * pendingFrame slot, so only the newest frame is processed and older ones are released unseen.
 * onTick builds a bitmap and posts refreshRunnable to the main thread to display it.
 * onFinishInflate creates the camera, so it must run before the host calls resume, pause or
 * release to open, close and free the camera and the render loop.
 */
package com.baidu.faceplay.ui.fusion;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.faceplay.common.cache.IntArrayPool;
import com.baidu.faceplay.common.cache.PooledBytes;
import com.baidu.faceplay.common.cache.PooledInts;
import com.baidu.faceplay.facecore.camera.CameraDevice;
import com.baidu.faceplay.facecore.camera.CameraDevice.CameraStateListener;
import com.baidu.faceplay.facecore.camera.CameraDevice.FrameCallback;
import com.baidu.faceplay.facecore.camera.CameraPreview;
import com.baidu.faceplay.facecore.camera.CameraProxy;
import com.baidu.faceplay.facecore.detection.FaceDetector;
import com.baidu.faceplay.facecore.template.FuseRequest;
import com.baidu.faceplay.facecore.template.TemplateHolder;
import com.baidu.faceplay.facecore.util2.FpsCounter;
import com.baidu.faceplay.facecore.util2.FrameLoop;
import com.baidu.faceplay.facecore.util2.FrameLoop.FrameLoopListener;
import com.baidu.faceplay.facecore.util2.StepTimer;
import com.baidu.faceplay.facecore.utils.BitmapDebugger;
import com.baidu.faceplay.ui.photo.info.PhotoInfo;
import com.baidu.idl.facesdk.FaceInfo;
import com.baidu.idl.facesdk.FaceSDK;
import com.fantasy.fancyu.R;
import com.taldatec.common.log.Logger;

@Deprecated
public class FaceFusionPreviewView extends RelativeLayout implements CameraStateListener, FrameCallback, FrameLoopListener {
    private CameraPreview cameraPreview;
    private CameraProxy camera;
    private FaceDetector faceDetector;
    private TemplateHolder faceFuser;
    private TextView cameraInfo;
    /**
     * Pool of int arrays, sized by the 4 MB byte budget in init, that onTick borrows for each ARGB
     * frame and returns within the same tick.
     */
    private IntArrayPool bitmapPool;
    /**
     * Parts of the aspect ratio used by onMeasure; both stay 0 until setAspectRatio is called.
     */
    private int aspectWidth = 0;
    private int aspectHeight = 0;
    private ImageView fusionPreview;

    /**
     * Guards pendingFrame, which onFrame writes and onTick takes, so each pooled frame is released
     * exactly once.
     */
    private final Object lock = new Object();
    private FrameLoop renderer;
    /**
     * Holds at most one unprocessed frame and is null once onTick has taken it.
     */
    private volatile PooledBytes pendingFrame;
    /**
     * Preview size in the camera's own orientation, set in onCameraOpened and read in onTick.
     */
    private volatile int frameWidth;
    private volatile int frameHeight;

    private PhotoInfo selectedFace;

    /**
     * Each of the two counters rewrites the shared info text and reads the other's last fps, so
     * the line always shows both rates.
     */
    private FpsCounter cameraFpsCounter = new FpsCounter() {
        @Override
        protected void onFpsUpdated(int fps) {
            cameraInfo.setText("Camera Fps: " + fps + " Draw Fps: " + drawFpsCounter.fps);
        }
    };

    private FpsCounter drawFpsCounter = new FpsCounter() {
        @Override
        protected void onFpsUpdated(int fps) {
            cameraInfo.setText("Camera Fps: " + cameraFpsCounter.fps + " Draw Fps: " + fps);
        }
    };

    private void tickCameraFps() {
        cameraFpsCounter.onFrame();
    }

    private void tickDrawFps() {
        drawFpsCounter.onFrame();
    }

    public FaceFusionPreviewView(Context context) {
        super(context);
        init(context);
    }

    public FaceFusionPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FaceFusionPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FaceFusionPreviewView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Always opens the back camera, even if the front one was in use before pause.
     */
    public void resume() {
        camera.openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        renderer.start();
    }

    public void setAspectRatio(int x, int y) {
        // Zero is accepted; only negative parts are rejected.
        if (x < 0 || y < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        Log.d(TAG, "setAspectRatio=" + x + ":" + y);
        aspectWidth = x;
        aspectHeight = y;
        requestLayout();
    }

    public void init(Context context) {
        final int bitmapCacheByteSize = 4 * 1024 * 1024;
        bitmapPool = new IntArrayPool(bitmapCacheByteSize);
        renderer = new FrameLoop(this);
        faceDetector = new FaceDetector(getContext());
        faceFuser = new TemplateHolder(getContext());
    }

    @Override
    public void onFrame(PooledBytes frame, int captureRotation, int captureIndex,
            CameraDevice device) {
        // Counts each arriving frame for the camera fps.
        tickCameraFps();
        synchronized (lock) {
            // A frame that onTick has not yet taken is returned to its pool before being replaced,
            // so a slow renderer skips frames instead of queuing them.
            if (pendingFrame != null) {
                pendingFrame.release();
            }
            pendingFrame = frame;
        }

    }

    @Override
    public void onCameraOpened(CameraDevice device) {
        // The preview size is captured on every open, so a reopen such as a camera switch
        // refreshes it.
        frameWidth = device.getPreviewWidth();
        frameHeight = device.getPreviewHeight();
    }

    @Override
    public void onCameraError(CameraDevice device, int code, Object info) {
        Toast.makeText(getContext(), R.string.cannot_open_camera, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onTick(FrameLoop loop) {
        final PooledBytes frame;
        synchronized (lock) {
            // Taking the frame and clearing the slot under the lock hands ownership to this tick,
            // so onFrame can store a new frame without releasing this one.
            frame = pendingFrame;
            pendingFrame = null;
        }

        if (frame != null) {
            StepTimer timer = new StepTimer();
            timer.setLogEnabled(false);
            // The frame is rotated by -90 degrees, so width and height swap
            int width = frameHeight;
            int height = frameWidth;

            byte[] pixelBuffer = frame.getBytes();
            // The ARGB buffer holds frameWidth * frameHeight ints, the same count as the rotated
            // width * height; a 640x480 preview needs 307200 ints.
            PooledInts pooledInts = bitmapPool.obtain(frameWidth * frameHeight);
            int[] pixels = pooledInts.getInts();

            timer.start();
            // Mirroring depends on the current camera id: id 0 gives 1 and any other id gives 0.
            final int isFlip = camera.getCameraId() == 0 ? 1 : 0;
            FaceSDK.getARGBFromYUVimg(pixelBuffer, pixels, frameWidth, frameHeight,
                    - 90, isFlip);
            timer.logLap(TAG, "getARGBFromYUVimg take millis: ");

            FaceInfo faceInfo = null;
            // Tracking and fusion run only while a template is set; otherwise the converted frame
            // is shown as it is.
            if (faceFuser.getTemplate() != null) {
                timer.start();
                faceInfo = faceDetector.track(pixels, width, height);
                timer.logLap(TAG, "FaceTracker take millis: ");
                if (faceInfo != null) {
                    timer.start();
                    faceFuser.fuseFace(pixels, width, height, faceInfo.landmarks);
                    timer.logLap(TAG, "fuseToTemplate take millis: ");
                }
            }

            timer.start();
            // A new bitmap is created for every frame from the rotated size, and refreshRunnable
            // later reads it through resultBitmap on the main thread.
            resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            resultBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            BitmapDebugger.dump("Recognized: " + (faceInfo != null), resultBitmap);
            timer.logLap(TAG, "create Bitmap take millis: ");

            // The int buffer goes back to the pool once its pixels are copied into the bitmap, and
            // the camera frame is released last, after the display is posted.
            pooledInts.release();
            loop.postToMain(refreshRunnable);
            frame.release();
        }
    }

    private Bitmap resultBitmap;
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            tickDrawFps();
            if (resultBitmap != null) {
                fusionPreview.setImageBitmap(resultBitmap);
            }
        }
    };

    public void setSelectedFace(PhotoInfo selectedFace) {
        this.selectedFace = selectedFace;
        // A null face, or a file that cannot be decoded, clears the template, which stops fusion
        // in onTick.
        if (this.selectedFace == null) {
            faceFuser.setTemplate(null);
        } else {
            Bitmap template = BitmapFactory.decodeFile(this.selectedFace.filePath);
            if (template == null) {
                Logger.error("cannot read bitmap from: " + this.selectedFace.filePath);
                faceFuser.setTemplate(null);
            } else {
                int width = template.getWidth();
                int height = template.getHeight();
                // The template's pixels are copied into a fresh array of width * height ints with
                // a row stride equal to width, and passed on with the photo's landmarks.
                final int[] pixels = new int[width * height];
                template.getPixels(pixels, 0, width, 0, 0, width, height);
                faceFuser.setTemplate(new FuseRequest(pixels, width, height, this.selectedFace.landmarks));
            }
        }
    }

    /**
     * Closes the camera and stops the loop but keeps both objects, so resume can restart them;
     * release also frees them.
     */
    public void pause() {
        camera.closeCamera();
        renderer.stop();
    }

    public void release() {
        pause();
        camera.release();
        renderer.release();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        cameraPreview = (CameraPreview) findViewById(R.id.face_camera_preview);
        // The proxy needs the host Activity, so the cast throws ClassCastException if this view is
        // inflated with any other context; this view then receives both frame and state callbacks.
        camera = new CameraProxy(((Activity) getContext()), cameraPreview);
        camera.setFrameCallback(this);
        camera.setStateListener(this);

        Button switchCameraButton = (Button) findViewById(R.id.switch_camera_mode);
        Button switchFlashButton = (Button) findViewById(R.id.switch_flash_mode);
        switchCameraButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the front and back cameras, and an id that is neither leaves the
                // camera as it is.
                if (camera.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    camera.openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                } else if (camera.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    camera.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
                }
            }
        });

        switchFlashButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flash toggling does nothing on cameras that report no flash support.
                if (camera.isFlashSupported()) {
                    if (camera.isFlashOn()) {
                        camera.disableFlash();
                    } else {
                        camera.enableFlash();
                    }
                }
            }
        });

        cameraInfo = (TextView) findViewById(R.id.camera_info);
        fusionPreview = (ImageView) findViewById(R.id.fusion_preview);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // For example, width 1080 with a 1:1 ratio gives 1080 * 1 / 1 + .5 = 1080.5, truncated to
        // 1080; any other width mode keeps the parent's height spec.
        if (widthMode == MeasureSpec.EXACTLY && width > 0) {
            // With an exact width, derive the height from the aspect ratio
            int calculatedHeight = (int) ((float) width * aspectHeight / aspectWidth + .5);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private static final String TAG = "FaceTrackActivity";
}
