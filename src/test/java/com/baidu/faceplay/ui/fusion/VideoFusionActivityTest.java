package com.baidu.faceplay.ui.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.baidu.faceplay.facecore.model.VideoSource;
import com.baidu.faceplay.ui.compose.VideoComposeActivity;
import com.fantasy.fancyu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * VideoFusionActivity.start hands the material over under "video_info"; the screen reads it back,
 * and btn_compose opens VideoComposeActivity with the same material.
 * Pending, NOT YET RUN: VideoFusionActivity is excluded until PhotoStrip, FaceAlbumActivity,
 * FaceCaptureActivity and VideoComposeActivity compile; move this file
 * to src/test/java then. (Application: android.app.Application until FacePlayApp compiles.)
 */
@RunWith(RobolectricTestRunner.class)
public class VideoFusionActivityTest {

    @Test
    public void opensWithTheMaterialAndComposeCarriesIt() {
        VideoSource source = new VideoSource();
        source.id = 7;
        source.videoPath = "/sdcard/none.mp4";
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        VideoFusionActivity.start(from, source);
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(VideoFusionActivity.class.getName(), started.getComponent().getClassName());

        Activity fusion = Robolectric.buildActivity(VideoFusionActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        fusion.findViewById(R.id.btn_compose).performClick();

        Intent compose = shadowOf(fusion).getNextStartedActivity();
        assertEquals(VideoComposeActivity.class.getName(), compose.getComponent().getClassName());
        VideoSource passed = compose.getParcelableExtra("video_info");
        assertNotNull(passed);
        assertEquals(7, passed.id);
        assertEquals(source.videoPath, passed.videoPath);
    }
}
