/*
 * Plays a file registered with the media shadow through VideoView inside a Robolectric activity.
 * It checks that a touch pauses playback, that the controller's pause button resumes it, that
 * release stops it, and that the controller's progress handler has nothing queued once the view
 * leaves the window. A second test moves a ControllerView from one IjkVideoView to another and
 * counts the children each one then holds.
 */
package com.baidu.faceplay.facecore.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.faceplay.facecore.model.VideoSource;
import com.fantasy.fancyu.R;
import com.obmeria.playerlibrary.ijkplayer.media.IjkVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {

    @Test
    public void playsTheGivenFileAndATapPausesIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String path = "/sdcard/collect/video.mp4";
        // MediaInfo gives an 8000 ms duration and no preparation delay for the exact data source
        // the view will open, so the shadow player can prepare that path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(path), null),
                new ShadowMediaPlayer.MediaInfo(8000, 0));
        VideoView view = new VideoView(activity);
        activity.setContentView(view);

        VideoSource source = new VideoSource();
        source.videoPath = path;
        view.setVideo(source);
        view.start();
        // Idling the main looper runs the posted prepare and start work, so isPlaying is checked
        // only after it has run.
        shadowOf(Looper.getMainLooper()).idle();
        // Child 0 of VideoView is taken as the player; the controller is later read as child 1 of
        // that player.
        IjkVideoView player = (IjkVideoView) view.getChildAt(0);
        assertTrue(player.isPlaying());

        // A tap asks ControllerView.isShowing, which pauses; the pause button plays again.
        long now = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
        player.findViewById(R.id.pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());

        view.release();
        // Release is expected to stop playback at once, with no looper idling in between.
        assertFalse(player.isPlaying());
        // Off the window, the controller's progress refresh stops rescheduling itself.
        activity.setContentView(new View(activity));
        // progressHandler is private, so reflection reads it; message code 2 must not stay queued
        // once the view is off the window.
        Field refresh = ControllerView.class.getDeclaredField("progressHandler");
        refresh.setAccessible(true);
        assertFalse(((Handler) refresh.get(player.getChildAt(1))).hasMessages(2));
    }

    @Test
    public void controllerMovesToASecondAnchor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IjkVideoView first = new IjkVideoView(activity);
        IjkVideoView second = new IjkVideoView(activity);
        ControllerView controller = new ControllerView(activity);
        first.setMediaController(controller);
        controller.setAnchorView(second);
        assertSame(second, controller.getParent());
        // After the controller moves, second holds four children, the controller among them.
        assertEquals(1, first.getChildCount()); // only its render surface
        assertEquals(4, second.getChildCount());
    }
}
