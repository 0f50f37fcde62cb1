/*
 * Shows the camera preview on a GL surface and links a PreviewRenderer to the CameraProxy for mp4
 * recording, snapshots, random filters and a fixed beauty level. onCreate wires it all: the proxy
 * gets the frame and state listeners, the renderer gets an EncoderConfig whose output path is also
 * kept in recordPath, and each button calls into the proxy or the renderer. The lifecycle keeps a
 * fixed order: onResume resumes the renderer and then opens camera 0, onPause pauses it and then
 * closes the camera, and onDestroy releases the camera before stopping the renderer.
 */
package com.baidu.faceplay.facecore.demo;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.baidu.faceplay.common.cache.PooledBytes;
import com.baidu.faceplay.facecore.camera.AutoFitGLSurfaceView;
import com.baidu.faceplay.facecore.camera.CameraDevice;
import com.baidu.faceplay.facecore.camera.CameraProxy;
import com.baidu.faceplay.facecore.recorder.EncoderConfig;
import com.baidu.faceplay.facecore.recorder.PreviewRenderer;
import com.baidu.faceplay.facecore.recorder.ResultCallback;
import com.fantasy.fancyu.R;
import com.taldatec.common.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Random;

/**
 * Demo screen that previews the camera on a GL surface, measures frame rate from the frame
 * callback and drives a PreviewRenderer for recording, snapshots, filters and beauty level.
 */
public class CameraEncodeDemoActivity extends AppCompatActivity {

    private AutoFitGLSurfaceView glSurfaceView;

    private CameraProxy cameraController;

    /**
     * Total frames the camera has delivered since creation; lastFrameCount and lastFrameTimeNanos
     * hold that total and the time at the last rate sample.
     */
    private int frameCount;

    private int lastFrameCount;

    private long lastFrameTimeNanos;

    private PreviewRenderer recorder;

    private ToggleButton recordToggle;

    private String recordPath;

    /**
     * Only counts frames for the rate sample; the frame bytes are never read, and release is
     * called on every frame before the callback returns.
     */
    private CameraDevice.FrameCallback frameListener = new CameraDevice.FrameCallback() {
        @Override
        public void onFrame(PooledBytes data, int width, int height,
                      CameraDevice device) {
            frameCount++;

            final long t = System.nanoTime();
            // frame rate over the last half second
            if (t - lastFrameTimeNanos >= 500000000) {
                // The new frames since the last sample are doubled because the window is half a
                // second: 15 new frames give 15 << 1 = 30 per second.
                final int frameRate = (frameCount - lastFrameCount) << 1;
                lastFrameCount = frameCount;
                lastFrameTimeNanos = t;
            }
            data.release();
        }
    };

    /**
     * Only logs open and error events; the error code and message are logged as the camera layer
     * passes them.
     */
    private CameraDevice.CameraStateListener cameraListener = new CameraDevice.CameraStateListener() {
        @Override
        public void onCameraOpened(final CameraDevice camera) {
            Log.d("CameraDemoActivity","onCameraSuccess");
        }

        @Override
        public void onCameraError(final CameraDevice camera, final int error,
                                  final Object message) {
            Log.d("CameraDemoActivity","onCameraError error=" + error +" info="+message);
        }
    };

    /**
     * mkdirs creates the facePlay folder under external storage if needed, and the file is named
     * after the current epoch milliseconds. The config is 1280x720, bit rate 2097152 (2 x 1024 x
     * 1024) and 30 fps. This is called only from onCreate, so every recording in one activity
     * instance targets the same recordPath.
     */
    public EncoderConfig buildRecordConfig() {
        File path = new File(Environment.getExternalStorageDirectory()+"/facePlay/");
        path.mkdirs();
        recordPath = path.getAbsolutePath() + "/" + System.currentTimeMillis() + ".mp4";
        return new EncoderConfig.Builder(recordPath).setSize(1280,
                720).setBitRate(
                2097152).setFrameRate(
                30.0F).build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_encde_demo);
        glSurfaceView = (AutoFitGLSurfaceView) findViewById(R.id.glsurface_view);
        // Both listeners are set before any openCamera call; the first open happens in onResume.
        cameraController = new CameraProxy(this, glSurfaceView);
        cameraController.setFrameCallback(frameListener);
        cameraController.setStateListener(cameraListener);
        try {
            recorder = new PreviewRenderer(buildRecordConfig(), cameraController);
        } catch (IOException e) {
            e.printStackTrace();
        }
        recorder.setSurfaceView(glSurfaceView);

        final Button switchCameraMode =
                (Button) this.findViewById(R.id.switch_camera_mode);
        final Button switchFlashMode = (Button) this.findViewById(R.id.switch_flash_mode);
        final Button snapshot = (Button) this.findViewById(R.id.snapshot);
        final Button changefilter = (Button) this.findViewById(R.id.changefilter);
        final Button beautyfilter = (Button) this.findViewById(R.id.beauty_filter);
        recordToggle = (ToggleButton) this.findViewById(R.id.switch_record_mode);
        // Checking starts a recording into recordPath with null as the second and fourth arguments
        // and 0 as the third. Unchecking releases the renderer and shows recordPath in a toast.
        recordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                if (isChecked) {
                    recorder.startRecording(recordPath, null, 0, null);
                } else {

                    recorder.release();
                    Toast.makeText(CameraEncodeDemoActivity.this, "已录制结束，保存视频到：" + recordPath,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        switchCameraMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps between camera ids 0 and 1; for any other id the click does nothing.
                if (cameraController.getCameraId() == 1) {
                    cameraController.openCamera(0);
                } else if (cameraController.getCameraId() == 0) {
                    cameraController.openCamera(1);
                }
            }
        });
        snapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses startRecording with 1 as the third argument, the facePlay folder, a
                // millisecond timestamp as the name and a callback that receives the resulting
                // path. The toast is posted with runOnUiThread so it works whichever thread calls
                // onSuccess.
                recorder.startRecording(Environment.getExternalStorageDirectory()+"/facePlay/",
                        System.currentTimeMillis()+"",1,new ResultCallback<String>() {
                    @Override
                    public void onError(Exception e) {
                        Logger.debug("exception:"+e.getMessage());
                    }

                    @Override
                    public void onSuccess(final String path) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CameraEncodeDemoActivity.this, "已截图保持："+path, Toast.LENGTH_LONG).show();
                            }
                        });
                        Logger.debug("onSuccess path:"+path);
                    }
                });
            }
        });
        changefilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new Random seeded with the current milliseconds picks a filter index from 0 to
                // 14 on each click.
                recorder.setFilter(new Random(System.currentTimeMillis()).nextInt(15));
            }
        });
        beautyfilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Always sets the same level, 0.2, so clicks after the first change nothing.
                recorder.setBeautyLevel(0.2f);
            }
        });
        switchFlashMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flash is toggled only when the proxy reports support; otherwise the click is
                // ignored.
                if (cameraController.isFlashSupported()) {
                    if (cameraController.isFlashOn()) {
                        cameraController.disableFlash();
                    } else {
                        cameraController.enableFlash();
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraController.release();
        recorder.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        recorder.pause();
        cameraController.closeCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        recorder.resume();
        // Always reopens camera 0, so a switch to camera 1 does not last across a pause and
        // resume.
        cameraController.openCamera(0);
    }
}
