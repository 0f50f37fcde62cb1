/*
 * Checks the cache cleaner end to end on the real file system. It fills the downloads folder and
 * one video material folder, checks the size text, then shows the confirmation dialog twice.
 * Answering no must delete nothing and fire no callback. Answering yes must fire the callback once
 * and remove both folders, and the test waits for that because the deletion is not complete when
 * the click returns.
 */
package com.baidu.faceplay.ui.drawer.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.baidu.faceplay.ui.videomaterial.path.VideoMaterial;
import com.fantasy.fancyu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

// The manifest's FacePlayApp (TestFacePlayApp) starts the app as on a device.
@RunWith(RobolectricTestRunner.class)
public class CacheCleanerTest {

    @Test
    public void sizesTheDownloadsAndOnYesOnlyEmptiesDownloadsAndVideoMaterial() throws Exception {
        File downloads = new File(CacheCleaner.DOWNLOADS_DIR);
        File material = new File(VideoMaterial.getCacheDir(), "7");
        // The non-short-circuit | runs isDirectory even when mkdirs returns false, so the check
        // passes whether the folder is new or already there.
        assertTrue(downloads.mkdirs() | downloads.isDirectory());
        assertTrue(material.mkdirs() | material.isDirectory());
        try (FileOutputStream out = new FileOutputStream(new File(downloads, "a.zip"))) {
            // 2048 zero bytes make 2048 / 1024 = 2 KB, which the size text below expects with two
            // decimals.
            out.write(new byte[2048]);
        }
        assertTrue(new File(material, "7.mp4").createNewFile());

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CacheCleaner cleaner = new CacheCleaner(activity);
        assertEquals("2.00KB", cleaner.getFormattedSize(CacheCleaner.DOWNLOADS_DIR));
        // A one-slot array lets the anonymous callback count calls, since it can only capture
        // effectively final locals.
        final int[] confirmed = {0};
        cleaner.setCleanCallback(new CacheCleaner.CleanCallback() {
            @Override
            public void onConfirm() {
                confirmed[0]++;
            }
        });

        // "no" keeps everything
        cleaner.showDialog();
        // getLatestDialog returns the dialog shown most recently, which is why it is looked up
        // again after the second showDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_no).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, confirmed[0]);
        assertTrue(new File(downloads, "a.zip").exists());

        cleaner.showDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
        assertEquals(1, confirmed[0]);
        // Polls for up to 300 × 10 ms, about 3 s, idling the main looper on each pass so results
        // posted back to it run; the loop ends early once both folders are gone.
        for (int i = 0; i < 300 && (downloads.exists() || material.exists()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(downloads.exists());
        assertFalse(material.exists());
    }
}
