package com.baidu.faceplay.facecore.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.concurrent.Semaphore;

/**
 * The first open of the front camera, on a device whose back camera is listed after it, mirrors
 * the preview and rotates it as a front camera; an open whose wait for the lock is interrupted
 * leaves the lock as it found it.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyCameraTest {

    @Test
    public void firstOpenDescribesTheWantedCamera() throws Exception {
        // The ids are cached across instances; clear what an earlier test left.
        for (String name : new String[] {"frontCameraId", "backCameraId"}) {
            Field field = LegacyCamera.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(1, back);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraProxy camera = new CameraProxy(activity, preview());
        camera.openCamera(0);
        assertEquals(1, camera.getMirror());
        assertEquals(-90, camera.getFrameRotation());
    }

    @Test
    public void anInterruptedOpenGivesBackNoPermit() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LegacyCamera camera = new LegacyCamera(activity, preview());
        Thread.currentThread().interrupt();
        assertThrows(RuntimeException.class, () -> camera.onSizeChanged(480, 640));
        Field lock = LegacyCamera.class.getDeclaredField("cameraLock");
        lock.setAccessible(true);
        assertEquals(1, ((Semaphore) lock.get(camera)).availablePermits());
    }

    public static CameraPreview preview() {
        return new CameraPreview() {
            public int getWidth() {
                return 480;
            }

            public int getHeight() {
                return 640;
            }

            public boolean isAvailable() {
                return true;
            }

            public void attachSurfaceListener() {
            }

            public void setSizeListener(FilterSizeListener sizeListener) {
            }

            public void bindCamera(CameraDevice camera, int previewWidth, int previewHeight) {
            }
        };
    }
}
