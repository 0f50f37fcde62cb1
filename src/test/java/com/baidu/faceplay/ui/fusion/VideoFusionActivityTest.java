/*
 * Tests the material screen through the intents it receives and sends. The first test starts
 * VideoFusionActivity through its static start method from a plain launcher activity. It rebuilds
 * the screen from the captured intent and checks that compose passes the same VideoSource on. The
 * second test taps entries in the photo strip's RecyclerView and feeds back an album result
 * through the shadow activity. It then checks the selection state and the face_photo extra that
 * compose sends.
 */
package com.baidu.faceplay.ui.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.baidu.faceplay.facecore.model.VideoSource;
import com.baidu.faceplay.ui.compose.VideoComposeActivity;
import com.baidu.faceplay.ui.photo.FaceAlbumActivity;
import com.baidu.faceplay.ui.photo.FaceCaptureActivity;
import com.baidu.faceplay.ui.photo.cache.DefaultPhotoFiles;
import com.baidu.faceplay.ui.photo.info.PhotoInfo;
import com.fantasy.fancyu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * VideoFusionActivity.start hands the material over under "video_info"; the screen reads it back,
 * and btn_compose opens VideoComposeActivity with the same material. Taps on the photo strip's
 * camera, album and face entries open their screens or choose the face.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoFusionActivityTest {

    @Test
    public void opensWithTheMaterialAndComposeCarriesIt() {
        VideoSource source = new VideoSource();
        source.id = 7;
        source.videoPath = "/sdcard/none.mp4";
        // A plain Activity serves as the launcher, so the intent that start sends can be captured
        // from its shadow.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        VideoFusionActivity.start(from, source);
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(VideoFusionActivity.class.getName(), started.getComponent().getClassName());

        // Building the screen from the captured intent is what lets it read "video_info" as a real
        // launch would.
        Activity fusion = Robolectric.buildActivity(VideoFusionActivity.class, started).setup().get();
        // Runs the work the screen posted to the main thread during setup, such as filling the
        // photo strip.
        shadowOf(Looper.getMainLooper()).idle();
        fusion.findViewById(R.id.btn_compose).performClick();

        Intent compose = shadowOf(fusion).getNextStartedActivity();
        assertEquals(VideoComposeActivity.class.getName(), compose.getComponent().getClassName());
        // The material comes back through Parcelable, so id and path are compared by value, not by
        // identity.
        VideoSource passed = compose.getParcelableExtra("video_info");
        assertNotNull(passed);
        assertEquals(7, passed.id);
        assertEquals(source.videoPath, passed.videoPath);
    }

    @Test
    public void photoStripTapsOpenCameraAndAlbumAndChooseAFace() {
        // Launched with no material extra, since only the photo strip is under test.
        Activity fusion = Robolectric.buildActivity(VideoFusionActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView strip = (RecyclerView) fusion.findViewById(R.id.photo_recycler_view);

        // Position 0 is the camera entry and position 1 the album entry.
        strip.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(FaceCaptureActivity.class.getName(),
                shadowOf(fusion).getNextStartedActivity().getComponent().getClassName());
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent album = shadowOf(fusion).getNextStartedActivity();
        assertEquals(FaceAlbumActivity.class.getName(), album.getComponent().getClassName());

        // The album's face goes in front of the default photo and is chosen; a tap on the
        // default photo chooses it again.
        PhotoInfo picked = new PhotoInfo();
        picked.path = "/sdcard/picked.jpg";
        // Delivers the album's answer as if FaceAlbumActivity had finished with RESULT_OK and the
        // picked photo.
        shadowOf(fusion).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("face_photo", picked));
        // Advances the main clock 300 ms so that work posted with a delay after the result, such
        // as the strip update, runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Order after the insert: camera 0, album 1, picked face 2, default photo 3.
        RecyclerView.ViewHolder defaultPhoto = strip.findViewHolderForAdapterPosition(3);
        // The picked face holds the selection, so the default photo starts unselected.
        assertFalse(defaultPhoto.itemView.isSelected());
        defaultPhoto.itemView.performClick();
        assertTrue(defaultPhoto.itemView.isSelected());
        fusion.findViewById(R.id.btn_compose).performClick();
        // Compose sends the chosen face under face_photo, so this shows which face the last tap
        // chose.
        PhotoInfo face = shadowOf(fusion).getNextStartedActivity().getParcelableExtra("face_photo");
        assertEquals(DefaultPhotoFiles.getDefaultPhoto().path, face.path);
    }
}
