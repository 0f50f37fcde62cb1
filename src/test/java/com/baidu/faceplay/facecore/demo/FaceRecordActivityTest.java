/*
 * Drives FaceRecordActivity end to end under Robolectric: a shadow front camera is registered, the
 * preview surface is made available, and the test waits until the camera previews. Two taps on the
 * record button then take the MediaRecorder from recording to released, and the recorded file,
 * created by the test and given 3000 ms of media info, must play in the video view. The camera,
 * the recorder and its MediaRecorder are read through reflection.
 */
package com.baidu.faceplay.facecore.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;

import com.baidu.faceplay.facecore.camera.CameraDevice;
import com.baidu.faceplay.facecore.player.VideoView;
import com.baidu.faceplay.facecore.recorder2.VideoRecorder;
import com.fantasy.fancyu.R;
import com.obmeria.playerlibrary.ijkplayer.media.IjkVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;

/**
 * FaceRecord: once the preview surface opens the camera, the record button takes MediaRecorder
 * through prepare/start with the recorder's output path, and a second tap stops it and plays that
 * path in the screen's VideoView. The host's MediaRecorder writes no file, so the test writes it.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceRecordActivityTest {

    @Test
    public void recordsToTheOutputPathAndPlaysItBack() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front); // orientation 0: display orientation 0
        FaceRecordActivity activity = Robolectric.buildActivity(FaceRecordActivity.class).setup().get();
        TextureView preview = activity.findViewById(R.id.texture_view);
        SurfaceTexture surface = new SurfaceTexture(0);
        preview.setSurfaceTexture(surface);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 480, 640);
        // The view's GL thread posts the size that opens the camera.
        CameraDevice camera = getField(activity, "camera", CameraDevice.class);
        // The camera opens off the test thread, so the loop idles the main looper and sleeps in 20
        // ms steps for up to 5 seconds; on timeout the later assertions fail instead.
        long until = SystemClock.uptimeMillis() + 5000;
        while (!camera.isPreviewing() && SystemClock.uptimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        Button button = activity.findViewById(R.id.camera_record_switcher);
        button.performClick();
        // The button text turns to Recording once the first tap has started the recorder.
        assertEquals("Recording", button.getText().toString());
        VideoRecorder recorder = getField(activity, "recorder", VideoRecorder.class);
        MediaRecorder mediaRecorder = getField(recorder, "recorder", MediaRecorder.class);
        ShadowMediaRecorder shadow = shadowOf(mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        String path = recorder.getOutputFile().getPath();
        // The shadow keeps the output path it was given, so matching it ties the recorder's file
        // to the MediaRecorder.
        assertEquals(path, shadow.getOutputPath());
        // The asserted rate is 15 frames per second.
        assertEquals(15, shadow.getVideoFrameRate());

        new File(path).createNewFile();
        // Robolectric's shadow player needs media info registered for a source before it can
        // prepare it; here the clip is 3000 ms long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        button.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        // Idling runs the playback work posted to the main looper before the view is checked.
        shadowOf(Looper.getMainLooper()).idle();
        VideoView videoView = activity.findViewById(R.id.video_view);
        assertEquals(View.VISIBLE, videoView.getVisibility());
        // The player is taken as the VideoView's first child.
        IjkVideoView player = (IjkVideoView) videoView.getChildAt(0);
        assertTrue(player.isPlaying());
    }

    /**
     * Looks the field up only on the object's runtime class, so a field declared in a superclass
     * throws NoSuchFieldException; type.cast throws ClassCastException on a mismatched type.
     */
    private static <T> T getField(Object owner, String name, Class<T> type) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return type.cast(field.get(owner));
    }
}
