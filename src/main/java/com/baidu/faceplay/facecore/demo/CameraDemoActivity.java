/*
 * Demo screen for the camera pipeline. A CameraProxy drives the preview view from the layout and
 * delivers each frame to frameCallback, which estimates frames per second and shows it with the
 * frame size. The camera is opened in onResume and closed in onPause, so it is held only while the
 * screen is in front, and is released in onDestroy. Buttons switch between cameras 0 and 1, toggle
 * the flash, turn on the beauty filter and show a snapshot of the preview.
 */
package com.baidu.faceplay.facecore.demo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.faceplay.common.cache.PooledBytes;
import com.baidu.faceplay.facecore.camera.AutoFitTextureView;
import com.baidu.faceplay.facecore.camera.CameraDevice;
import com.baidu.faceplay.facecore.camera.CameraPreview;
import com.baidu.faceplay.facecore.camera.CameraProxy;
import com.fantasy.fancyu.R;

public class CameraDemoActivity extends AppCompatActivity {
    private CameraProxy cameraManager;
    /**
     * Frames seen since the screen was created; lastFrameCount is its value at the last FPS
     * update.
     */
    private int frameCount;
    private int lastFrameCount;
    /**
     * Time of the last FPS update in nanoseconds from System.nanoTime; 0 at first, so the first
     * frame always triggers an update.
     */
    private long lastFrameTime;
    private TextView cameraInfoText;
    private CameraDevice.FrameCallback frameCallback = new CameraDevice.FrameCallback() {
        @Override
        public void onFrame(PooledBytes bytes, final int width, final int height, CameraDevice camera) {
            frameCount++;

            long nowTime = System.nanoTime();
            // Updates at most about twice a second: only when 500 ms have passed since the last
            // update.
            if (nowTime - lastFrameTime >= 500 * 1000 * 1000) {
                // Doubling the frames counted since the last update treats the window as half a
                // second; for example 15 new frames give an FPS of 30.
                final int fps = (frameCount - lastFrameCount) << 1;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cameraInfoText.setText(String.format("FPS=%d\nwidth=%d\nheight=%d", fps, width, height));
                    }
                });
                lastFrameCount = frameCount;
                lastFrameTime = nowTime;
            }
            // Releases the frame bytes once counted, since nothing here reads the pixel data.
            bytes.release();
        }
    };
    private CameraDevice.CameraStateListener cameraStateListener = new CameraDevice.CameraStateListener() {
        @Override
        public void onCameraOpened(CameraDevice camera) {
            Log.d("CameraDemoActivity", "onCameraSuccess");
        }

        @Override
        public void onCameraError(CameraDevice camera, int errorCode, Object msg) {
            Log.d("CameraDemoActivity", "onCameraError error=" + errorCode + " info=" + msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_demo);
        // The layout's texture_view must implement CameraPreview; the beauty and snapshot buttons
        // also cast it to AutoFitTextureView and throw ClassCastException if it is not one.
        final CameraPreview preview = (CameraPreview) this.findViewById(R.id.texture_view);
        cameraManager = new CameraProxy(this, preview);
        cameraManager.setFrameCallback(frameCallback);
        cameraManager.setStateListener(cameraStateListener);
        Button switchCameraBtn = (Button) findViewById(R.id.switch_camera_mode);
        Button flashModeBtn = (Button) findViewById(R.id.switch_flash_mode);
        Button beautyBtn = (Button) findViewById(R.id.use_beauty);
        Button snapshotBtn = (Button) findViewById(R.id.snapshot);
        cameraInfoText = (TextView) findViewById(R.id.camera_info);
        final ImageView captureView = (ImageView) findViewById(R.id.iv_capture);
        switchCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps camera 1 for 0 and 0 for 1; any other id makes the button do nothing.
                if (cameraManager.getCameraId() == 1) {
                    cameraManager.openCamera(0);
                } else if (cameraManager.getCameraId() == 0) {
                    cameraManager.openCamera(1);
                }
            }
        });
        beautyBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((AutoFitTextureView) preview).setBeautyLevel(0.2f);
            }
        });
        flashModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flash is only toggled when the open camera reports flash support; otherwise
                // the click is ignored.
                if (cameraManager.isFlashSupported()) {
                    if (cameraManager.isFlashOn()) {
                        cameraManager.disableFlash();
                    } else {
                        cameraManager.enableFlash();
                    }
                }
            }
        });
        snapshotBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureView.setImageBitmap(((AutoFitTextureView) preview).getBitmap());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraManager.release();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closing here and reopening camera 0 in onResume means a resumed screen always starts on
        // camera 0, whichever camera was in use before.
        cameraManager.closeCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraManager.openCamera(0);
    }
}
