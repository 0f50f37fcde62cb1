/*
 * Shows the camera preview with a status line, plays a video file and starts or stops a video
 * recorder bound to the same camera. Frames from onFrame wait in pendingFrame as in the other
 * demos. Here each onTick only releases whatever is waiting and counts the tick, so no frame is
 * converted or analysed in this class. The recorder reports start, stop and error through the
 * RecordListener callbacks, which relabel the record button. When recording stops, the new file is
 * played in the VideoView. Camera and loop follow onResume and onPause, and onDestroy also
 * destroys the recorder.
 */
package com.baidu.faceplay.facecore.demo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.faceplay.common.cache.IntArrayPool;
import com.baidu.faceplay.common.cache.PooledBytes;
import com.baidu.faceplay.facecore.camera.AutoFitTextureView;
import com.baidu.faceplay.facecore.camera.CameraDevice;
import com.baidu.faceplay.facecore.camera.CameraDevice.CameraStateListener;
import com.baidu.faceplay.facecore.camera.CameraDevice.FrameCallback;
import com.baidu.faceplay.facecore.camera.CameraProxy;
import com.baidu.faceplay.facecore.detection.FaceDetector;
import com.baidu.faceplay.facecore.model.VideoSource;
import com.baidu.faceplay.facecore.player.VideoView;
import com.baidu.faceplay.facecore.recorder2.RecordSession;
import com.baidu.faceplay.facecore.recorder2.RecordSession.RecordListener;
import com.baidu.faceplay.facecore.recorder2.VideoRecorder;
import com.baidu.faceplay.facecore.util2.FpsCounter;
import com.baidu.faceplay.facecore.util2.FrameLoop;
import com.baidu.faceplay.facecore.util2.FrameLoop.FrameLoopListener;
import com.baidu.faceplay.facecore.tracking.TemplateFuser;
import com.baidu.faceplay.facecore.tracking.TemplateFuser.FaceTemplate;
import com.fantasy.fancyu.R;
import com.taldatec.common.file.FileUtils;
import com.taldatec.common.ui.base.BaseActivity;

import java.io.File;

/**
 * Acts as camera state listener, frame callback, recorder listener and loop listener at once, and
 * is registered with each in onCreate.
 */
public class FaceRecordActivity extends BaseActivity implements
        CameraStateListener, FrameCallback, RecordListener, FrameLoopListener {

    private Activity                activity;
    private AutoFitTextureView      cameraPreview;
    private IntArrayPool            bufferPool;
    private CameraProxy             camera;
    private FrameLoop               renderer;
    private volatile int            frameWidth;
    private volatile int            frameHeight;
    /**
     * Holds at most one unprocessed frame. It is swapped under the monitor of this activity, as in
     * the other demos, and the render tick only releases it.
     */
    private volatile PooledBytes          pendingFrame;

    /**
     * Created with 15 and bound to camera in onCreate. It is started and stopped only from
     * recordButton.
     */
    private VideoRecorder           recorder;
    private FaceDetector         faceTracker;
    private TemplateFuser templateFuser;

    private TextView infoText;
    /**
     * Plays either the start-up video or the latest recording. It is hidden when the requested
     * file does not exist.
     */
    private VideoView videoView;
    private Button                  recordButton;

    private FpsCounter cameraFpsCounter = new FpsCounter() {
        @Override
        protected void onFpsUpdated(int fps) {
            // Shows the camera frame rate next to the loop tick rate. Each counter reads the
            // other's last fps value.
            infoText.setText("Camera Fps: " + fps + " Tick Fps: " + tickFpsCounter.fps);
        }
    };

    private FpsCounter tickFpsCounter   = new FpsCounter() {
        @Override
        protected void onFpsUpdated(int fps) {
            infoText.setText("Camera Fps: " + cameraFpsCounter.fps + " Tick Fps: " + fps);
        }
    };

    /**
     * Hides the player instead of failing when the file is missing. Otherwise it sets the path as
     * the new source and starts playback.
     */
    private void playVideo(String path) {
        if (!new File(path).exists()) {
            videoView.setVisibility(View.GONE);
        } else {
            videoView.setVisibility(View.VISIBLE);
            VideoSource videoSource = new VideoSource();
            videoSource.videoPath = path;
            videoView.setVideo(videoSource);
            videoView.start();
        }

    }

    /**
     * Loads template.jpg and its landmarks into TemplateFuser. A missing asset throws during
     * onCreate.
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
        templateFuser.setTemplate(new FaceTemplate(pixels, width, height, landmarks));
    }

    private void initViews() {
        Button switchCameraMode = (Button) activity.findViewById(R.id.switch_camera_mode);
        Button switchFlashMode = (Button) activity.findViewById(R.id.switch_flash_mode);
        infoText = (TextView) activity.findViewById(R.id.camera_info);
        switchCameraMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                if (camera.isFlashSupported()) {
                    if (camera.isFlashOn()) {
                        camera.disableFlash();
                    } else {
                        camera.enableFlash();
                    }
                }
            }
        });

        // 视频播放
        videoView = (VideoView) activity.findViewById(R.id.video_view);
        // The 16:9 ratio is fixed whatever video is played.
        videoView.setAspectRatio(16, 9);
        String sdCardPath = Environment.getExternalStorageDirectory().getPath();
        // Plays a fixed file name at the external storage root. If that file is absent the player
        // is simply hidden.
        playVideo(sdCardPath + "/face_demo_video.mp4");

        recordButton = (Button) activity.findViewById(R.id.camera_record_switcher);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is made from isRecording at tap time. The label changes only later,
                // when onStarted, onStopped or onError is called.
                if (recorder.isRecording()) {
                    recorder.stop();
                } else {
                    recorder.start();
                }
            }
        });
    }

    private void tickCameraFps() {
        cameraFpsCounter.onFrame();
    }

    private void tickLoopFps() {
        tickFpsCounter.onFrame();
    }

    @Override
    public void onFrame(PooledBytes bytes, int width, int height, CameraDevice camera) {
        // 相机fps计数
        tickCameraFps();
        synchronized (this) {
            // A replaced frame is released before the new one is stored, so this activity never
            // holds more than one frame.
            if (pendingFrame != null) {
                pendingFrame.release();
                pendingFrame = null;
            }
            pendingFrame = bytes;
        }
    }


    @Override
    public void onCameraOpened(CameraDevice device) {
        // Only stores the preview size. This activity sets no view ratio from it.
        frameWidth = device.getPreviewWidth();
        frameHeight = device.getPreviewHeight();
    }

    @Override
    public void onCameraError(CameraDevice device, int what, Object extra) {
    }

    @Override
    public void onTick(FrameLoop frameLoop) {
        // Counts every tick, shown as Tick Fps, whether or not a frame was waiting.
        tickLoopFps();
        synchronized (this) {
            // Frames are only drained here so they return to their pool. Without this, each frame
            // would stay held until the next onFrame replaced it.
            if (pendingFrame != null) {
                pendingFrame.release();
                pendingFrame = null;
            }
        }
    }


    @Override
    public void onStarted(RecordSession session) {
        // Green text marks an active recording.
        recordButton.setText("Recording");
        recordButton.setTextColor(Color.GREEN); // 绿色
    }

    @Override
    public void onStopped(RecordSession session) {
        recordButton.setText("Start Recording");
        recordButton.setTextColor(Color.BLUE);
        // Plays the finished recording. playVideo hides the view if the output file does not
        // exist.
        playVideo(session.getOutputFile().getPath());
    }

    @Override
    public void onError(RecordSession session) {
        // Only the label changes. The next tap still chooses start or stop through isRecording.
        recordButton.setText("Retry Recording");
        recordButton.setTextColor(Color.RED);
    }

    public void resumeCamera() {
        // Always reopens camera id 0, so a camera switch is not kept across pause and resume.
        camera.openCamera(0);
        renderer.start();
    }

    public void releaseResources() {
        pauseCamera();
        camera.release();
        // The recorder is destroyed after the camera it was bound to is closed and released, and
        // before the loop is released.
        recorder.destroy();
        renderer.release();
    }

    public void pauseCamera() {
        // Closes the camera and stops the loop together. resumeCamera undoes both.
        camera.closeCamera();
        renderer.stop();
    }



    /* Activity life cycle */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_face_record);
        cameraPreview = (AutoFitTextureView) findView(R.id.texture_view);
        // The pool is created with 4194304 (4 * 1024 * 1024).
        bufferPool = new IntArrayPool(4 * 1024 * 1024);
        camera = new CameraProxy(activity, cameraPreview);
        camera.setFrameCallback(this);
        camera.setStateListener(this);
        // 15 is passed to the recorder's constructor. setCamera connects it to the same
        // CameraProxy that delivers frames here.
        recorder = new VideoRecorder(15);
        // The recorder uses the same CameraProxy that sends frames to onFrame. Its listener
        // callbacks update recordButton, which initViews assigns.
        recorder.setCamera(camera);
        recorder.setListener(this);
        renderer = new FrameLoop(this);
        faceTracker = new FaceDetector(activity);
        templateFuser = new TemplateFuser(activity);
        // loadTemplate needs templateFuser from the line above. initViews also starts the start-up
        // video.
        loadTemplate();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and stops, then frees, camera, recorder and loop.
        releaseResources();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops camera and loop whenever the activity leaves the foreground.
        pauseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens camera id 0 and restarts the loop on every return to the foreground.
        resumeCamera();
    }

}
