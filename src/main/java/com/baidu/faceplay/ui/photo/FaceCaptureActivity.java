/*
 * Runs a camera preview whose frames go to a PictureCapturer for face detection, lets the user
 * capture one face, and returns it as the "face_photo" extra. Capture is asynchronous: takePicture
 * only registers a result listener, and a valid FaceFrame then replaces the live preview with a
 * still image and closes the camera. Retry restarts the preview; done builds a PhotoInfo on a
 * background thread and finishes with RESULT_OK. The hasCaptured flag stops onResume from
 * reopening the camera while a still is shown, and firstStart makes only the first preview open
 * camera 0.
 */
package com.baidu.faceplay.ui.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.faceplay.app.AppPrefs;
import com.baidu.faceplay.facecore.camera.CameraDevice;
import com.baidu.faceplay.facecore.camera.CameraProxy;
import com.baidu.faceplay.facecore.camera.FrameProcessor;
import com.baidu.faceplay.facecore.camera.FullScreenTextureView;
import com.baidu.faceplay.facecore.camera.PictureCapturer;
import com.baidu.faceplay.facecore.model.FaceFrame;
import com.baidu.faceplay.ui.photo.helper.PhotoHelper;
import com.baidu.faceplay.ui.photo.info.PhotoInfo;
import com.fantasy.fancyu.R;
import com.taldatec.common.ui.base.BaseActivity;
import com.taldatec.common.utils.ThreadUtils;
import com.taldatec.statistic.StatAgent;

/**
 * 拍摄人脸页面
 */
public class FaceCaptureActivity extends BaseActivity implements FrameProcessor.FaceStateListener, CameraDevice.CameraStateListener {

    private Activity activity;
    private FullScreenTextureView previewView;
    private PictureCapturer faceDetector;
    private CameraProxy cameraController;
    private ImageView capturedView;
    private ImageView takePictureButton;
    private ImageView retryButton;
    private ImageView doneButton;
    private ImageView switchCameraButton;
    private TextView takeTipsText;
    /**
     * Last valid capture; null means the done button has nothing to confirm.
     */
    private FaceFrame capturedFace;
    private boolean hasCaptured;
    private TextView faceTipsText;
    /**
     * Set from onFaceStateChanged; takePicture refuses to capture while it is false.
     */
    private boolean detectorReady = false;
    private boolean firstStart = true;

    /**
     * Switches to the still-image state and closes the camera; hasCaptured stays true until
     * resetCapture runs.
     */
    private void showCapturedPreview(final Bitmap faceFrame, boolean enableConfirm) {
        capturedView.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.VISIBLE);
        takePictureButton.setVisibility(View.GONE);
        switchCameraButton.setVisibility(View.GONE);
        faceTipsText.setVisibility(View.GONE);
        takeTipsText.setVisibility(View.GONE);
        capturedView.setImageBitmap(faceFrame);
        doneButton.setEnabled(enableConfirm);
        hasCaptured = true;
        stopPreview();
    }

    private void showTakePhotoTip(boolean guide) {
        TakePhotoTip.showTakePhotoTip(this, guide);
    }

    /**
     * Clears the stored capture first so an old frame cannot be confirmed, then reopens the camera
     * on the current id. The shutter is enabled only if the detector reports it can capture at
     * this moment.
     */
    private void resetCapture() {
        capturedFace = null;
        startPreview();
        hasCaptured = false;
        capturedView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
        takePictureButton.setVisibility(View.VISIBLE);
        switchCameraButton.setVisibility(View.VISIBLE);
        boolean capture = faceDetector.canCapture();
        faceTipsText.setVisibility(View.VISIBLE);
        takeTipsText.setVisibility(View.VISIBLE);
        takePictureButton.setEnabled(capture);
    }

    /**
     * With a ready detector the outcome arrives later in onResult; an invalid frame is handled
     * like an unready detector and only shows the tip and logs ca_err.
     */
    private void takePicture() {
        StatAgent.append("ca_clk");
        // 判断检测器是否正常
        if (detectorReady) {
            faceDetector.setResultListener(new FrameProcessor.ResultListener() {
                @Override
                public void onResult(FaceFrame faceFrame) {
                    if (faceFrame.isValid()) {
                        capturedFace = faceFrame;
                        // enableConfirm is always true here, since this branch has already checked
                        // isValid.
                        showCapturedPreview(faceFrame.bitmap, faceFrame.isValid());
                    } else {
                        showTakePhotoTip(false);
                        StatAgent.append("ca_err");
                    }
                }
            });
        } else {
            showTakePhotoTip(false);
            StatAgent.append("ca_err");
        }
    }

    /**
     * PhotoHelper.buildFacePhoto runs off the main thread, and the result and finish are posted
     * back to the main thread. A null PhotoInfo leaves the page open with no message.
     */
    private void confirmCapturedFace() {
        if (capturedFace != null) {
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    final PhotoInfo photoInfo = PhotoHelper.buildFacePhoto(capturedFace);
                    ThreadUtils.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if(photoInfo != null) {
                                Intent data = new Intent();
                                data.putExtra("face_photo", photoInfo);
                                setResult(Activity.RESULT_OK, data);
                                finish();
                            }

                        }
                    });
                }
            });
        }
    }

    /**
     * Relies on switchCameraButton and the camera objects already being set by onCreate. The guide
     * tip shows only once because the first-in flag is cleared before the tip is shown.
     */
    private void initViews() {

        ((ImageView) findView(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 在摄像头 0 与 1 之间切换
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between camera ids 0 and 1, reopening with 720; any other id leaves the
                // camera as it is.
                if(cameraController.getCameraId() == 1) {
                    cameraController.openCamera(0, 720);
                } else if(cameraController.getCameraId() == 0) {
                    cameraController.openCamera(1, 720);
                }
            }
        });

        takePictureButton = (ImageView) findView(R.id.camera_take_picture);
        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });

        retryButton = (ImageView) findView(R.id.camera_capture_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetCapture();
            }
        });

        doneButton = (ImageView) findView(R.id.camera_capture_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (capturedFace != null) {
                    confirmCapturedFace();
                }
            }
        });

        faceTipsText = (TextView) findView(R.id.face_tips);

        takeTipsText = (TextView) findView(R.id.take_tips);
        if (isGuideNeeded()) {
            AppPrefs.getInstance(this).setTakePhotoFirstIn(false);
            showTakePhotoTip(true);
        }
    }

    private boolean isGuideNeeded() {
       return  AppPrefs.getInstance(this).isTakePhotoFirstIn();
    }

    @Override
    public void onCameraOpened(CameraDevice cameraDevice) {
        faceDetector.onCameraOpened(cameraDevice);
    }

    @Override
    public void onCameraError(CameraDevice cameraDevice, int error, Object ex) {
        faceDetector.onCameraError(cameraDevice, error, ex);
        Toast.makeText(this, R.string.cannot_open_camera, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFaceStateChanged(boolean ready) {
        faceTipsText.setVisibility(View.VISIBLE);
        detectorReady = ready;
    }

    /**
     * The first call opens camera 0; later calls reopen the current id, so a switched camera is
     * kept across pause, resume and retry.
     */
    public void startPreview() {
        cameraController.openCamera(firstStart ? 0 :
                cameraController.getCameraId(), 720);
        previewView.setBeautyLevel(0.3f);
        faceDetector.startDetect();
        firstStart = false;
    }

    /**
     * Closes the camera and stops detection, but unlike releaseCamera keeps both objects for a
     * later startPreview.
     */
    public void stopPreview() {
        cameraController.closeCamera();
        faceDetector.stopDetect();
    }

    /**
     * Stops the preview first, then releases the controller and the detector; it is called from
     * onDestroy.
     */
    public void releaseCamera() {
        stopPreview();
        cameraController.release();
        faceDetector.release();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_face_camera);
        previewView = (FullScreenTextureView) findView(R.id.face_camera_preview);
        capturedView = (ImageView) findView(R.id.captured_picture_view);
        // Looked up here rather than in initViews, because initViews attaches its click listener
        // without looking it up.
        switchCameraButton = (ImageView) findView(R.id.switch_camera_mode);

        cameraController = new CameraProxy(activity, previewView);
        // The capturer takes the controller, so the controller must exist first; setFrameCallback
        // then routes camera frames into the capturer.
        faceDetector = new PictureCapturer(activity, cameraController, this, previewView);

        cameraController.setStateListener(this);
        cameraController.setFrameCallback(faceDetector);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopPreview();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips reopening the camera while a captured still is on screen, so returning to the page
        // keeps the confirm state.
        if( !hasCaptured ) {
            startPreview();
        }
    }
}
