/*
 * Runs the material preview activity under Robolectric and checks four things: the material strip,
 * the drawer and back handling, the stored visit list, and the toast for a failed download. Each
 * test builds the activity with setup(). It then moves the main looper on, either by a fixed idle
 * or through waitForItems, until the strip's adapter holds the expected count, and lays the bar
 * out so titleAt has children to read. Most tests point the static ApiConfig.apiUrl at an
 * unreachable address and seed or read VideoMaterialPrefs. That makes the strip's content depend
 * on the cached home list and the stored visit list.
 */
package com.baidu.faceplay.ui.videomaterial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import com.baidu.faceplay.common.net.ApiConfig;
import com.baidu.faceplay.ui.videomaterial.path.VideoMaterial;
import com.fantasy.fancyu.R;
import com.taldatec.download.manager.TaskState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VideoMaterialPreviewActivityTest {

    /**
     * Reads the title view of the strip child at a given position. Children exist only after a
     * measure and layout pass, so every caller lays the bar out first.
     */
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
        // The layout pass is what gives the bar children for titleAt to read; the 2000 px width
        // leaves room for the first entries checked below.
        bar.measure(0, 0);
        bar.layout(0, 0, 2000, 300);

        // The check is a lower bound rather than an exact count, because visited and fetched
        // entries may follow the library entry and the two bundled ones.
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

        // With no frames drawn, the slide only moves when computeScroll is called: 60 steps of 16
        // ms give the drawer about 960 ms of simulated time to settle open.
        activity.findViewById(R.id.menu_layout).performClick();
        // the drawer slides in frame by frame; the host draws no frames, so its scroll is stepped here
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerVisible(GravityCompat.START));

        // The first back press must leave the activity running; only the second one finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Idles the main looper until the bar holds count items or 5 s have passed. */
    private static void waitForItems(VideoMaterialBar bar, int count) throws InterruptedException {
        // The loop runs at most 50 rounds, each a 100 ms real sleep plus a 100 ms looper idle. The
        // real sleep lets background work deliver results, and the idle runs what it posted. A
        // timeout does not fail here; the caller's assertions catch a short count.
        for (int i = 0; i < 50 && bar.getAdapter().getItemCount() < count; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        bar.measure(0, 0);
        // The wider 4000 px layout keeps later positions, such as 3 and 4, laid out as children.
        bar.layout(0, 0, 4000, 300);
    }

    @Test
    public void homeListKeepsHeadOrderAndReplacesAKnownItemInPlace() throws Exception {
        // Nothing listens on port 1: the request fails and the saved reply (assets/cache_home_list:
        // 1001..1004) is used.
        ApiConfig.apiUrl = "http://127.0.0.1:1";
        // The seeded visit entry shares id 1001 with the first cached entry, so the fetched copy
        // should take its slot.
        VideoMaterial visited = new VideoMaterial();
        visited.videoId = "1001";
        visited.title = "Old title";
        visited.videoUrl = "http://127.0.0.1:1/material/1001.zip";
        VideoMaterialPrefs.getInstance(RuntimeEnvironment.getApplication())
                .setVisitList(VideoMaterial.toJsonArray(Collections.singletonList(visited)));
        VideoMaterialPreviewActivity activity =
                Robolectric.buildActivity(VideoMaterialPreviewActivity.class).setup().get();
        VideoMaterialBar bar = (VideoMaterialBar) activity.findViewById(R.id.vm_bar);
        // library + 2 bundled + visited 1001 (replaced by the fetched one) + 1002..1004
        waitForItems(bar, 7);

        // Trace: library 1 + bundled 2 + fetched 1001..1004 gives 7. A separate visited 1001 would
        // have made 8.
        assertEquals(7, bar.getAdapter().getItemCount());
        assertEquals("Bundled Wave", titleAt(bar, 2));
        // Position 3 holds the fetched title, not "Old title", so the replacement stayed at the
        // visited entry's place after the bundled ones.
        assertEquals("Sunny Walk", titleAt(bar, 3));
        assertEquals("Rainy Talk", titleAt(bar, 4));
    }

    @Test
    public void pickedMaterialIsRecordedAsVisitedAfterTheBundledOnes() throws Exception {
        ApiConfig.apiUrl = "http://127.0.0.1:1";
        ActivityController<VideoMaterialPreviewActivity> controller =
                Robolectric.buildActivity(VideoMaterialPreviewActivity.class).setup();
        VideoMaterialBar bar = (VideoMaterialBar) controller.get().findViewById(R.id.vm_bar);
        // Three items means the library entry and both bundled materials are in place before the
        // pick arrives.
        waitForItems(bar, 3);

        VideoMaterial picked = new VideoMaterial();
        picked.videoId = "1005";
        picked.title = "Picked";
        picked.videoUrl = "http://127.0.0.1:1/material/1005.zip";
        // newIntent delivers the picked material under "extra_material" to the running activity,
        // which both shows it and records it.
        controller.newIntent(new Intent().putExtra("extra_material", picked));
        waitForItems(bar, 4);

        assertEquals("Picked", titleAt(bar, 3));
        String visited = VideoMaterialPrefs.getInstance(controller.get()).getVisitList();
        // The id is matched with its quotes so it only counts as a whole JSON string value; a
        // longer id containing 1005 would not pass.
        assertTrue(visited, visited.contains("\"1005\""));
    }

    /**
     * Builds a material whose title and URL are derived from its id, e.g. "2001" gives title
     * "m2001".
     */
    private static VideoMaterial material(String id) {
        VideoMaterial material = new VideoMaterial();
        material.videoId = id;
        material.title = "m" + id;
        material.videoUrl = "http://127.0.0.1:1/material/" + id + ".zip";
        return material;
    }

    @Test
    public void pickedMaterialReplacesTheOldestVisitedOne() throws Exception {
        ApiConfig.apiUrl = "http://127.0.0.1:1";
        // newest first, as recordVisit stores them
        VideoMaterialPrefs.getInstance(RuntimeEnvironment.getApplication()).setVisitList(
                VideoMaterial.toJsonArray(Arrays.asList(material("2001"), material("2002"))));
        ActivityController<VideoMaterialPreviewActivity> controller =
                Robolectric.buildActivity(VideoMaterialPreviewActivity.class).setup();
        // library + 2 bundled + 2 visited + 1001..1004 from the saved reply
        waitForItems((VideoMaterialBar) controller.get().findViewById(R.id.vm_bar), 9);

        // Expected trace: [2001, 2002] plus the pick 1005 becomes a list holding 1005 and 2001.
        // The oldest entry, 2002, drops out and the list keeps two entries.
        controller.newIntent(new Intent().putExtra("extra_material", material("1005")));
        String visited = VideoMaterialPrefs.getInstance(controller.get()).getVisitList();
        assertTrue(visited, visited.contains("\"1005\"") && visited.contains("\"2001\""));
        assertFalse(visited, visited.contains("\"2002\""));
    }

    /** As ResStateManager reports it: a download that fails after it started says so. */
    @Test
    public void failedDownloadIsReported() throws Exception {
        ApiConfig.apiUrl = "http://127.0.0.1:1";
        VideoMaterialPreviewActivity activity =
                Robolectric.buildActivity(VideoMaterialPreviewActivity.class).setup().get();
        waitForItems((VideoMaterialBar) activity.findViewById(R.id.vm_bar), 7);

        VideoMaterial material = new VideoMaterial();
        material.videoId = "1001";
        // The download key is whatever getTitle returns for a material with only videoId 1001 set;
        // the callbacks below use that same key.
        String key = material.getTitle();
        // The sequence starts, reports 40 progress, then fails. The toast must name the strip's
        // fetched title for 1001, so the activity maps the key back to that material.
        activity.onStateChanged(key, TaskState.DOWNLOADING);
        activity.onProgressChanged(key, 40);
        activity.onStateChanged(key, TaskState.FAILED);
        assertEquals(activity.getString(R.string.download_failed, "Sunny Walk"),
                ShadowToast.getTextOfLatestToast());
    }
}
