/*
 * Tests IjkMediaController driving an IjkVideoView whose player is a ShadowMediaPlayer with a
 * 20000 ms clip registered at PATH. setUp attaches the view to an activity, binds the controller
 * and sets the path, then idles so the clip is prepared and playing before each test. The tests
 * cover pause toggling and seeking, the error overlay with retry, and moving the controller to a
 * new anchor.
 */
package com.obmeria.playerlibrary.ijkplayer.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.fantasy.fancyu.R;
import com.obmeria.playerlibrary.ijkplayer.media.IjkVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class IjkMediaControllerTest {
    private static final String PATH = "/sdcard/clip.mp4";

    private IjkVideoView videoView;
    private IjkMediaController controller;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The clip must be registered before setVideoPath so the shadow player finds info for it;
        // an unregistered path fails to open, which the retry test relies on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(PATH), null),
                new ShadowMediaPlayer.MediaInfo(20000, 0));
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        videoView = new IjkVideoView(activity);
        root.addView(videoView);
        controller = new IjkMediaController(activity, true);
        videoView.setMediaController(controller);
        videoView.setVideoPath(PATH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pauseButtonAndSeekBarDriveThePlayer() {
        assertTrue(videoView.isPlaying());
        View pause = controller.findViewById(R.id.pause);

        pause.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(videoView.isPlaying());
        assertTrue(videoView.isPaused());

        // The seek bar counts seconds.
        SeekBar seekBar = controller.findViewById(R.id.mediacontroller_progress);
        seekBar.setProgress(7);
        // The seek is committed when tracking stops, so the listener's stop callback is called by
        // hand after setProgress.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7000, videoView.getCurrentPosition());

        // The same button toggles, so a second click resumes playback.
        pause.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(videoView.isPlaying());
    }

    @Test
    public void unreadableSourceShowsErrorAndRetryReopensIt() {
        String later = "/sdcard/later.mp4";
        // later.mp4 has no media info yet, so opening it fails and the error overlay shows.
        videoView.setVideoPath(later);
        shadowOf(Looper.getMainLooper()).idle();
        View retry = videoView.findViewById(R.id.player_retry);
        // The retry button sits inside the overlay, so the overlay's visibility is read from its
        // parent.
        assertEquals(View.VISIBLE, ((View) retry.getParent()).getVisibility());
        assertFalse(videoView.isPlaying());

        // Registering the media before the retry click lets the reopen succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoView.getContext(), Uri.parse(later), null),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        retry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(videoView.isPlaying());
        assertEquals(View.GONE, ((View) retry.getParent()).getVisibility());
    }

    /** States posted before any anchor are taken without its views; a second anchor takes the whole overlay. */
    @Test
    public void statesBeforeTheAnchorAndASecondAnchor() {
        // This controller gets a player but no anchor, so the states it receives have no views to
        // update.
        IjkMediaController early = new IjkMediaController(videoView.getContext(), true);
        early.setMediaPlayer(videoView);
        early.setState(1);
        early.setState(3);
        shadowOf(Looper.getMainLooper()).idle();

        FrameLayout other = new FrameLayout(videoView.getContext());
        // The test controller is already anchored to videoView; re-anchoring moves it, and its
        // retry overlay, into the new FrameLayout.
        controller.setAnchorView(other);
        assertEquals(other, controller.getParent());
        assertNull(videoView.findViewById(R.id.player_retry));
        assertNotNull(other.findViewById(R.id.player_retry));
    }
}
