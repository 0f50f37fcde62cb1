/*
 * Follows a composed video from the database to the list screen, into the detail screen and back.
 * The test inserts one row whose video and thumbnail files exist, opens the list and waits for the
 * row, then clicks it. It builds the detail activity from the intent the list started for a
 * result. In the detail it plays the video and deletes it through the confirmation dialog, then
 * hands the detail's result back to the list and checks that the list is empty.
 */
package com.baidu.faceplay.ui.drawer.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.baidu.faceplay.facecore.player.VideoView;
import com.baidu.faceplay.ui.drawer.collect.dao.FaceVideoDao;
import com.baidu.faceplay.ui.drawer.collect.model.FaceVideoItem;
import com.fantasy.fancyu.R;
import com.obmeria.playerlibrary.ijkplayer.media.IjkVideoView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

// The manifest's FacePlayApp (TestFacePlayApp) starts the app as on a device.
@RunWith(RobolectricTestRunner.class)
public class CollectionActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Waits for up to 300 × 10 ms, about 3 s, until the adapter has items and the RecyclerView has
     * laid out at least one child. On timeout it returns quietly, so a missing row shows up as a
     * failed assertion afterwards.
     */
    private static void idleUntil(RecyclerView list) throws InterruptedException {
        for (int i = 0; i < 300 && (list.getAdapter().getItemCount() == 0 || list.getChildCount() == 0); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void listsAComposedVideoAndTheDetailPlaysAndDeletesIt() throws Exception {
        // The row's key is its video path, and both files are created empty so existence checks on
        // them pass.
        FaceVideoItem item = new FaceVideoItem();
        item.originPath = new File(app.getFilesDir(), "face.mp4").getPath();
        item.key = item.originPath;
        item.name = "face";
        item.thumbPath = new File(app.getFilesDir(), "face.jpg").getPath();
        item.createTime = System.currentTimeMillis();
        assertTrue(new File(item.originPath).createNewFile());
        assertTrue(new File(item.thumbPath).createNewFile());
        new FaceVideoDao(app).insert(item);
        // Registers the video path with Robolectric's media player shadow as 8000 ms long with no
        // preparation delay, so a player given that path can prepare and start instead of failing
        // on an unknown source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(item.originPath), null),
                new ShadowMediaPlayer.MediaInfo(8000, 0));

        CollectionActivity list = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.collect_recycler_view);
        idleUntil(recycler);
        assertEquals(1, recycler.getAdapter().getItemCount());
        assertEquals("face", ((TextView) recycler.getChildAt(0).findViewById(R.id.name)).getText().toString());

        recycler.getChildAt(0).performClick();
        // The list starts the detail for a result, so the intent comes from the for-result queue,
        // and receiveResult further down needs this same intent to match the request.
        Intent detailIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(CollectionDetailActivity.class.getName(), detailIntent.getComponent().getClassName());

        // The detail is built from the list's intent, so it sees the extras the list chose for
        // this row.
        ActivityController<CollectionDetailActivity> controller =
                Robolectric.buildActivity(CollectionDetailActivity.class, detailIntent).setup();
        CollectionDetailActivity detail = controller.get();
        detail.findViewById(R.id.btn_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        VideoView videoView = (VideoView) detail.findViewById(R.id.video_view);
        // The test expects the player view to be the VideoView's first child and to report playing
        // once the main looper has run the click's posted work.
        assertTrue(((IjkVideoView) videoView.getChildAt(0)).isPlaying());

        // delete: the top bar's icon asks first, "yes" removes the row and answers delete_success
        detail.findViewById(R.id.navigator_right_icon).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_yes).performClick();
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("delete_success", false));
        // A fresh DAO reads the database directly, showing the row was deleted and not just hidden
        // on screen.
        assertEquals(0, new FaceVideoDao(app).loadAll(null).size());

        // back on the list, delete_success reloads it: the row is gone and the empty view shows
        shadowOf(list).receiveResult(detailIntent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, recycler.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.collect_empty).getVisibility());
    }
}
