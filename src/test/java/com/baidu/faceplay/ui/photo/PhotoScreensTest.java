/*
 * Tests the capture screen, the face album, the photo strip and the scan manager, with the face
 * SDK's licence refused. Most work here answers on the main thread from background threads, so the
 * tests poll: each round sleeps in real time and then drains the main looper. Some state is set up
 * or read through private fields by reflection: the cache's static instance, the storage root the
 * scan manager walks, and the scan task's pending list and counter. Files are placed under the
 * app's cache, files and storage folders, and some steps accept leftovers from an earlier run.
 */
package com.baidu.faceplay.ui.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.baidu.faceplay.ui.photo.cache.FacePhotoCache;
import com.baidu.faceplay.ui.photo.info.PhotoInfo;
import com.baidu.faceplay.ui.photo.scan.PhotoScanManager;
import com.baidu.faceplay.ui.photo.scan.core.ScanFileInfo;
import com.fantasy.fancyu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoScreensTest {

    /**
     * The Robolectric application, used for its cache and files folders.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs all work that is already due on the main looper, without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The caches load on a background thread and answer on the main thread.
    private static int countWhenSettled(RecyclerView list, int expected) throws InterruptedException {
        // Polls for up to 50 rounds of 50 ms, about 2.5 s. It returns the count reached either
        // way, so a failed assertion shows the real number.
        for (int i = 0; i < 50 && list.getAdapter().getItemCount() != expected; i++) {
            Thread.sleep(50);
            idle();
        }
        return list.getAdapter().getItemCount();
    }

    @Test
    public void captureWithoutLicenceReportsNoFace() {
        FaceCaptureActivity activity = Robolectric.buildActivity(FaceCaptureActivity.class).setup().get();
        idle();
        // The shutter takes a picture, and detection then runs on it.
        activity.findViewById(R.id.camera_take_picture).performClick();
        idle();
        // The licence is refused, so the shutter falls back to the tip toast and nothing returns.
        assertNotNull(ShadowToast.getLatestToast());
        // No face was returned, so the screen stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void albumListsCachedFaces() throws Exception {
        File crop = new File(app.getCacheDir(), "face.jpg");
        // The second check allows a file left by an earlier run.
        assertTrue(crop.createNewFile() || crop.exists());
        File original = new File(app.getFilesDir(), "a.jpg");
        assertTrue(original.createNewFile() || original.exists());
        PhotoInfo photo = new PhotoInfo();
        // the cache keeps a row only while its original file (displayName) exists
        photo.path = PhotoInfo.buildKey(original.getPath(), 1);
        photo.displayName = original.getPath();
        photo.filePath = crop.getPath();
        photo.uri = Uri.fromFile(crop);
        photo.lastModified = 1;
        // Adding the photo writes it to the cache's table, which the album reads after the reset
        // below.
        FacePhotoCache.getInstance(app).add(photo);
        // a fresh process: the album reads the table, not the cache's memory
        ReflectionHelpers.setStaticField(FacePhotoCache.class, "instance", null);

        FaceAlbumActivity activity = Robolectric.buildActivity(FaceAlbumActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        assertEquals(1, countWhenSettled(list, 1));
    }

    @Test
    public void deletedHistoryFaceLeavesTheAdapter() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        // A PhotoStrip fills the list it is given, so a bare RecyclerView is enough.
        PhotoStrip strip = new PhotoStrip(activity, list);
        // camera, album and the default face of a first run
        assertEquals(3, countWhenSettled(list, 3));
        // Position 2 is the default face, so removing it leaves camera and album.
        strip.removeAt(2);
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void scannedFolderAndPickedImageWithoutLicenceShowNoFace() throws Exception {
        // the scan walks the external storage root the manager read when it was loaded
        File camera = new File((String) ReflectionHelpers.getStaticField(PhotoScanManager.class, "storagePath"),
                "DCIM/Camera");
        // The second check allows a folder left by an earlier run.
        assertTrue(camera.mkdirs() || camera.isDirectory());
        File image = new File(camera, "IMG_0001.jpg");
        FileOutputStream out = new FileOutputStream(image);
        // A real 64x64 JPEG, so that only face detection can fail, not decoding.
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        // Opening the album starts the scan of the storage root.
        FaceAlbumActivity activity = Robolectric.buildActivity(FaceAlbumActivity.class).setup().get();
        View empty = activity.findViewById(R.id.face_album_empty);
        // Polls for up to 100 rounds of 50 ms, about 5 s, until the scan ends with no face and
        // shows the empty view.
        for (int i = 0; i < 100 && empty.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }
        // the native listing found the placed image; the refused licence leaves the album empty
        Object scanTask = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "scanManager"), "scanTask");
        boolean found = false;
        // The scan task's pending list holds each file the listing queued for analysis.
        for (ScanFileInfo info : (List<ScanFileInfo>) ReflectionHelpers.getField(scanTask, "pendingFiles")) {
            found |= image.getPath().equals(info.path);
        }
        assertTrue(found);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The tip shows face_detect_finish once the scan is over.
        assertEquals(activity.getString(R.string.face_detect_finish),
                ((TextView) activity.findViewById(R.id.detect_tip)).getText().toString());

        // The right-hand button of the top bar asks the system picker for an image.
        activity.findViewById(R.id.navigator_right_text).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns the placed image as the picker's answer, which starts face detection on it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        String noFace = activity.getString(R.string.detect_fail);
        // Detection runs in the background, so the test polls until the detect_fail toast shows.
        for (int i = 0; i < 100 && !noFace.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(noFace, ShadowToast.getTextOfLatestToast());
        // A failed pick adds nothing, so the album stays empty and open.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void restartedScanEndsOnceAndOnlyCountsItsOwnFiles() throws Exception {
        // Two empty files named .jpg: they are listed, but they hold no image.
        File dir = new File((String) ReflectionHelpers.getStaticField(PhotoScanManager.class, "storagePath"),
                "DCIM/Restart");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        assertTrue(new File(dir, "a.jpg").createNewFile() || new File(dir, "a.jpg").exists());
        assertTrue(new File(dir, "b.jpg").createNewFile() || new File(dir, "b.jpg").exists());
        final int[] done = new int[1];
        PhotoScanManager manager = new PhotoScanManager(app);
        // The first scan runs with no listener, so its results are never reported.
        manager.start(null);
        // the first walk queues its analysis; their results wait on the main thread
        for (int i = 0; i < 100 && (int) ReflectionHelpers.getField(manager, "pendingCount") < 2; i++) {
            Thread.sleep(50);
        }
        // Stops the first scan while its results are still queued, then starts a second one with a
        // listener.
        manager.stop();
        manager.start(new PhotoScanManager.ScanListener() {
            public void onPhotoScanned(PhotoInfo photo) {
            }

            public void onAllDone() {
                done[0]++;
            }
        });
        for (int i = 0; i < 100 && done[0] == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        // An extra 300 ms and a drain give a late onAllDone, from either scan, time to arrive
        // before the count is checked.
        Thread.sleep(300);
        idle();
        assertEquals(1, done[0]);
        // With one onAllDone and no work left, the manager reports idle.
        assertTrue(manager.isIdle());
    }
}
