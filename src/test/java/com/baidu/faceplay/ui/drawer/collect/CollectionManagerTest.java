/*
 * Tests the collection manager's load and remove against the app database and real files in the
 * files folder. Two rows are stored: one whose video exists and one whose video was never written.
 * Loading must return only the first and clean up the second's row and thumbnail. Removing the
 * remaining video must then empty the database and the manager's list at once, with its files
 * deleted shortly after.
 */
package com.baidu.faceplay.ui.drawer.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.baidu.faceplay.ui.drawer.collect.dao.FaceVideoDao;
import com.baidu.faceplay.ui.drawer.collect.model.FaceVideoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CollectionManagerTest {

    private Application app;
    private File dir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dir = app.getFilesDir();
    }

    /**
     * Builds a row keyed by its video path; withFiles decides whether the empty video and
     * thumbnail files are created too.
     */
    private FaceVideoItem video(String name, boolean withFiles) throws Exception {
        FaceVideoItem item = new FaceVideoItem();
        item.originPath = new File(dir, name + ".mp4").getPath();
        item.key = item.originPath;
        item.name = name;
        item.thumbPath = new File(dir, name + ".jpg").getPath();
        item.createTime = System.currentTimeMillis();
        if (withFiles) {
            assertTrue(new File(item.originPath).createNewFile());
            assertTrue(new File(item.thumbPath).createNewFile());
        }
        return item;
    }

    /**
     * Turns the callback-based load into a return value, polling up to about 3 s with the main
     * looper idled; it returns null if the callback never comes.
     */
    private List<FaceVideoItem> load(CollectionManager manager) throws Exception {
        final Object[] got = new Object[1];
        manager.loadVideos(new CollectionManager.LoadCallback() {
            @Override
            public void onLoaded(List<FaceVideoItem> items) {
                got[0] = items;
            }
        });
        for (int i = 0; i < 300 && got[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        @SuppressWarnings("unchecked")
        List<FaceVideoItem> items = (List<FaceVideoItem>) got[0];
        return items;
    }

    @Test
    public void loadDropsRowsWhoseVideoIsGoneAndDeleteRemovesRowAndFiles() throws Exception {
        FaceVideoDao dao = new FaceVideoDao(app);
        FaceVideoItem kept = video("kept", true);
        FaceVideoItem gone = video("gone", false);
        // Only the missing video's thumbnail exists, so the test can see load delete it.
        assertTrue(new File(gone.thumbPath).createNewFile());
        dao.insert(kept);
        dao.insert(gone);

        CollectionManager manager = CollectionManager.getInstance(app);
        List<FaceVideoItem> items = load(manager);
        assertEquals(1, items.size());
        assertEquals("kept", items.get(0).name);
        // The dropped row's thumbnail is gone and its row removed, leaving one row in the table.
        assertFalse(new File(gone.thumbPath).exists());
        assertEquals(1, dao.loadAll(null).size());

        // removeVideo finds the entry by its video path and returns the removed item.
        assertEquals("kept", manager.removeVideo(kept.originPath).name);
        assertEquals(0, dao.loadAll(null).size());
        assertTrue(manager.getVideos().isEmpty());
        // File deletion lags behind removeVideo's return, so this waits up to about 3 s for the
        // video file to disappear, without idling the main looper.
        for (int i = 0; i < 300 && new File(kept.originPath).exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(new File(kept.originPath).exists());
        assertFalse(new File(kept.thumbPath).exists());
    }
}
