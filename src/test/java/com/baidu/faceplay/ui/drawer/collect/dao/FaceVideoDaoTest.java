/*
 * Exercises the face video DAO on the app's database. Rows written through insert come back
 * through loadAll with every field intact, and delete removes a row by key. loadAsync runs a query
 * with a per-row transformer and reports the list on the main thread.
 */
package com.baidu.faceplay.ui.drawer.collect.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.faceplay.ui.drawer.collect.model.FaceVideoItem;
import com.taldatec.common.db.dao.AsyncLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceVideoDaoTest {

    private FaceVideoDao dao;

    @Before
    public void setUp() {
        dao = new FaceVideoDao(RuntimeEnvironment.getApplication());
    }

    /**
     * Each field is derived from the key so a row read back can be matched to the one written;
     * createTime is a fixed 42.
     */
    private static FaceVideoItem item(String key) {
        FaceVideoItem item = new FaceVideoItem();
        item.key = key;
        item.name = "name-" + key;
        item.originPath = "/v/" + key + ".mp4";
        item.createTime = 42L;
        item.thumbPath = "/v/" + key + ".jpg";
        return item;
    }

    @Test
    public void insertsQueriesAndDeletesThroughTheAppDatabase() {
        FaceVideoItem a = item("a");
        dao.insert(a);
        dao.insert(item("b"));
        // insert is expected to write the new row id back into the item it was given.
        assertTrue(a.rowId > 0);

        List<FaceVideoItem> rows = dao.loadAll(null);
        assertEquals(2, rows.size());
        // The first row read is expected to be a, the first one inserted.
        FaceVideoItem read = rows.get(0);
        assertEquals("a", read.key);
        assertEquals("name-a", read.name);
        assertEquals("/v/a.mp4", read.originPath);
        assertEquals(42L, read.createTime);
        // The path written as thumbPath is read back as a Uri whose path equals it.
        assertEquals("/v/a.jpg", read.thumbUri.getPath());
        assertEquals(a.rowId, read.rowId);

        dao.delete("a");
        rows = dao.loadAll(null);
        assertEquals(1, rows.size());
        assertEquals("b", rows.get(0).key);
    }

    @Test
    public void loadAsyncDropsNullsAndAnswersOnTheMainThread() throws Exception {
        dao.insert(item("a"));
        dao.insert(item("b"));
        dao.insert(item("c"));
        final Object[] got = new Object[2];
        // The transformer returns null for b, and the callback's list is expected to leave that
        // null out, while the "_id DESC" ordering argument puts later inserts first.
        dao.loadAsync(new AsyncLoader.Transformer<FaceVideoItem>() {
            @Override
            public FaceVideoItem transform(FaceVideoItem source) {
                return "b".equals(source.key) ? null : source;
            }
        }, new AsyncLoader.ResultCallback<List<FaceVideoItem>>() {
            @Override
            public void onResult(boolean success, List<FaceVideoItem> result, Throwable error) {
                got[0] = result;
                // got[1] records whether onResult ran on the main looper.
                got[1] = Looper.myLooper() == Looper.getMainLooper();
            }
        }, null, null, null, null, "_id DESC", null);

        // Waits up to 200 × 10 ms, about 2 s, idling the main looper so the posted callback can
        // run.
        for (int i = 0; i < 200 && got[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        @SuppressWarnings("unchecked")
        List<FaceVideoItem> result = (List<FaceVideoItem>) got[0];
        // Of a, b and c, b was dropped, and _id DESC orders the rest as c then a.
        assertEquals(2, result.size());
        assertEquals("c", result.get(0).key);
        assertEquals("a", result.get(1).key);
        assertEquals(Boolean.TRUE, got[1]);
    }
}
