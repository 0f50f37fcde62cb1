/*
 * Opens a front camera through CameraProxy and records with VideoRecorder to check the output file
 * is still named after stop. It then puts a MediaRecorder whose stop throws into the private
 * recorder field and checks, through its shadow, that the recorder still ends released.
 */
package com.baidu.faceplay.facecore.recorder2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;

import com.baidu.faceplay.facecore.camera.CameraProxy;
import com.baidu.faceplay.facecore.camera.LegacyCameraTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.lang.reflect.Field;

/**
 * A stopped recording still names the file it was written to, and a stop that MediaRecorder
 * refuses (as a device does before the first frame) still releases the recorder.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRecorderTest {

    @Test
    public void stopKeepsTheFileAndReleasesTheRecorderEvenWhenItThrows() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera id 0 is registered as front-facing so that openCamera(0) finds a camera.
        ShadowCamera.addCameraInfo(0, front);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraProxy camera = new CameraProxy(activity, LegacyCameraTest.preview());
        camera.openCamera(0);
        VideoRecorder recorder = new VideoRecorder(15);
        recorder.setCamera(camera);

        recorder.start();
        // The file is read before stop so it can be compared with what the recorder names
        // afterwards.
        File recorded = recorder.getOutputFile();
        recorder.stop();
        assertEquals(recorded, recorder.getOutputFile());

        MediaRecorder failing = new MediaRecorder() {
            @Override
            public void stop() {
                throw new RuntimeException("stop failed");
            }
        };
        // recorder is private, so reflection puts the failing instance in place before the second
        // start.
        Field field = VideoRecorder.class.getDeclaredField("recorder");
        field.setAccessible(true);
        field.set(recorder, failing);
        recorder.start();
        recorder.stop();
        // The shadow of the injected instance reports STATE_RELEASED, showing release ran even
        // though stop threw.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(failing).getState());
    }
}
