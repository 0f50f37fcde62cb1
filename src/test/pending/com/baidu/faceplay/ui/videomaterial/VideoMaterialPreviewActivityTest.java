package com.baidu.faceplay.ui.videomaterial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import com.fantasy.fancyu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * Pending: VideoMaterialPreviewActivity does not compile yet (download manager, FacePlayApp,
 * NavigationDrawerFragment, VideoFusionActivity, FootageActivity). Move to src/test/java once it
 * does. Application: until FacePlayApp compiles the plain Application is used; then drop the
 * @Config, since StatAgent (called once a bundled copy finishes) needs FacePlayApp's init.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VideoMaterialPreviewActivityTest {

    private static String titleAt(VideoMaterialBar bar, int position) {
        return ((TextView) bar.getChildAt(position).findViewById(R.id.vm_title)).getText().toString();
    }

    @Test
    public void stripShowsLibraryEntryThenBundledMaterials() {
        VideoMaterialPreviewActivity activity =
                Robolectric.buildActivity(VideoMaterialPreviewActivity.class).setup().get();
        // Visited and fetched materials are added 500 ms after onCreate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        VideoMaterialBar bar = (VideoMaterialBar) activity.findViewById(R.id.vm_bar);
        bar.measure(0, 0);
        bar.layout(0, 0, 2000, 300);

        assertTrue(bar.getAdapter().getItemCount() >= 3);
        assertEquals(activity.getString(R.string.menu_library), titleAt(bar, 0));
        assertEquals("Bundled Walk", titleAt(bar, 1));
        assertEquals("Bundled Wave", titleAt(bar, 2));
    }

    @Test
    public void menuOpensDrawerAndBackTwiceExits() {
        ActivityController<VideoMaterialPreviewActivity> controller =
                Robolectric.buildActivity(VideoMaterialPreviewActivity.class).setup();
        VideoMaterialPreviewActivity activity = controller.get();

        activity.findViewById(R.id.menu_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerVisible(GravityCompat.START));

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
