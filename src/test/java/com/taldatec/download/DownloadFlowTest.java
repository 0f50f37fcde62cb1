/*
 * Runs material downloads end to end under Robolectric: each test queues a record with
 * DownloadUtils.startDownload, starts DownloadService by hand, then polls ResStateManager for KEY
 * while idling the main looper. setUp clears the material cache directory, registers the provider,
 * initialises DownloadManager, hooks state and progress listeners that fill the two lists, and
 * serves a freshly built zip from a local HttpServer; tearDown stops the server and destroys the
 * service. The cases cover success with unpacking, deletion, checksum mismatch, pause and resume,
 * a 404, low storage and listener removal on DownloadEnqueuer.
 */
package com.taldatec.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.baidu.faceplay.download.DownloadConfig;
import com.baidu.faceplay.ui.videomaterial.download.VideoMaterialDownloadTask;
import com.baidu.faceplay.ui.videomaterial.path.VideoMaterial;
import com.sun.net.httpserver.HttpServer;
import com.taldatec.download.downloads.DownloadEnqueuer;
import com.taldatec.download.downloads.provider.DownloadContract;
import com.taldatec.download.downloads.provider.DownloadProvider;
import com.taldatec.download.downloads.provider.DownloadService;
import com.taldatec.download.manager.DownloadManager;
import com.taldatec.download.manager.DownloadRecord;
import com.taldatec.download.manager.DownloadUtils;
import com.taldatec.download.manager.ResStateManager;
import com.taldatec.download.manager.TaskState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A material download from a local HTTP server through DownloadUtils, the provider and
 * DownloadService to DownloadManager's completed tasks. MoboDownload is set up by FacePlayApp
 * (TestFacePlayApp), with its LowStorageListener filter.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest {

    /**
     * The resource key that every state and task lookup uses; record() always builds the same
     * material, file name "12", which the assertions expect under this key.
     */
    private static final String KEY = "videomaterial-12";

    private HttpServer server;
    private byte[] zip;
    private File materialDir;
    private ServiceController<DownloadService> service;
    /**
     * Filled by the ResStateManager listeners on every notification; JUnit makes a new test
     * instance per test, so each test starts with empty lists.
     */
    private final List<TaskState> states = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        materialDir = new File(VideoMaterial.getCacheDir());
        // Removes files unpacked by an earlier run, so the isFile and exists checks see only this
        // test's work; a missing directory is fine because listFiles then gives null.
        deleteTree(materialDir);
        // The provider is registered before DownloadManager.init and before the service is
        // created, so both find it through the content resolver.
        Robolectric.setupContentProvider(DownloadProvider.class, DownloadContract.AUTHORITY);
        DownloadManager.getInstance(app).init();
        ResStateManager.getInstance(app).addStateListener((key, state) -> states.add(state), null);
        ResStateManager.getInstance(app).addProgressListener((key, p) -> progress.add(p), null);
        // Only create() is run here; each test calls startCommand itself, after queuing or pausing
        // its record.
        service = Robolectric.buildService(DownloadService.class).create();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip holds 200 KB of zeros as 12/12.mp4 and three bytes as 12/12.mp4.lmks; the
        // success test looks for both files under materialDir after unpacking.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("12/12.mp4"));
            out.write(new byte[200 * 1024]);
            out.putNextEntry(new ZipEntry("12/12.mp4.lmks"));
            out.write(new byte[]{1, 2, 3});
        }
        zip = bytes.toByteArray();
        // Port 0 lets the system pick a free port; record() reads it back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /m.zip has a handler, so a request for any other path, such as /missing.zip, gets
        // HttpServer's 404.
        server.createContext("/m.zip", exchange -> {
            // The exact body length goes out as Content-Length, so the client can tell a complete
            // download.
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(zip);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        service.destroy();
    }

    /**
     * Deletes children before their directory, since File.delete fails on a directory that is not
     * empty; failed deletes are ignored.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * Builds the task every test downloads: its size is the real zip length, the MD5 is the
     * caller's choice, and the URL points at the local server's port plus the given path.
     */
    private DownloadRecord record(String path, String md5) {
        VideoMaterialDownloadTask task = new VideoMaterialDownloadTask();
        task.setFileName("12");
        task.setSource(DownloadConfig.VIDEO_MATERIAL);
        task.setTitle("Cat");
        task.setSize(zip.length);
        task.setMd5(md5);
        task.setDownloadUrl("http://127.0.0.1:" + server.getAddress().getPort() + path);
        return task;
    }

    /**
     * Lowercase hex digest, two characters per byte, so byte 0x0a becomes "0a" and the result is
     * 32 characters long, the form set on the task.
     */
    private static String md5(byte[] data) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    /** Runs the main looper until the key reaches the state or the tries (50 ms each) run out. */
    private TaskState awaitState(TaskState wanted, int tries) throws InterruptedException {
        // Starts at null, so if KEY never gets a state the method returns null; it returns early
        // only on an exact match.
        TaskState state = null;
        for (int i = 0; i < tries && state != wanted; i++) {
            // Each round idles the main looper first, so callbacks posted by the service run
            // before the state is read.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            // The last state read is returned even when it is not the wanted one;
            // awaitState(FINISH, 20) on a paused task returns PAUSED after about one second.
            state = ResStateManager.getInstance(RuntimeEnvironment.getApplication()).getResState(KEY);
        }
        return state;
    }

    @Test
    public void downloadsChecksAndUnpacksMaterial() throws Exception {
        DownloadUtils.startDownload(record("/m.zip", md5(zip)));
        // Flags 0 and start id 1; the record was queued above, so the service has work when it
        // starts.
        service.startCommand(0, 1);

        assertEquals(TaskState.FINISH, awaitState(TaskState.FINISH, 200));
        DownloadRecord done = DownloadManager.getInstance(RuntimeEnvironment.getApplication()).getCompletedTask(KEY);
        assertNotNull(done);
        assertFalse(done.isBroken());
        // The downloaded zip stays whole at filePath besides being unpacked into materialDir.
        assertEquals(zip.length, new File(done.filePath).length());
        assertTrue(new File(materialDir, "12/12.mp4").isFile());
        assertTrue(new File(materialDir, "12/12.mp4.lmks").isFile());
        // The list is the failure message, so a failed run shows the whole state sequence.
        assertTrue(states.toString(), states.contains(TaskState.DOWNLOADING));
        assertTrue(states.contains(TaskState.CHECKING));
        assertTrue(progress.contains(100));
    }

    @Test
    public void deletedTaskIsGoneWithItsFile() throws Exception {
        DownloadUtils.startDownload(record("/m.zip", md5(zip)));
        service.startCommand(0, 1);
        assertEquals(TaskState.FINISH, awaitState(TaskState.FINISH, 200));
        DownloadManager manager = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
        File file = new File(manager.getCompletedTask(KEY).filePath);
        assertTrue(file.isFile());

        // The record and its file are already gone when deleteTask returns, while the DELETE state
        // arrives only through the looper, hence the short wait below.
        manager.deleteTask(KEY);
        assertEquals(null, manager.getCompletedTask(KEY));
        assertFalse(file.exists());
        assertEquals(TaskState.DELETE, awaitState(TaskState.DELETE, 20));
    }

    @Test
    public void removedEnqueuerListenersHearNothing() {
        DownloadEnqueuer enqueuer = DownloadEnqueuer.getInstance(RuntimeEnvironment.getApplication());
        List<Long> heard = new ArrayList<>();
        // Both listeners are removed before any notification, so nothing may reach heard even
        // after the main looper runs posted work.
        DownloadEnqueuer.ProgressListener onProgress = (id, percent, bytes) -> heard.add(id);
        DownloadEnqueuer.InfoListener onInfo = (id, info) -> heard.add(id);
        enqueuer.addProgressListener(onProgress);
        enqueuer.addInfoListener(onInfo);
        enqueuer.removeProgressListener(onProgress);
        enqueuer.removeInfoListener(onInfo);
        // Id 7, 50 percent and 10 bytes, by the lambda's parameter names; any id would do, since
        // no listener is left.
        enqueuer.notifyProgress(7, 50, 10);
        enqueuer.notifyInfoChanged(7);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.toString(), heard.isEmpty());
    }

    @Test
    public void md5MismatchMarksFileBroken() throws Exception {
        DownloadUtils.startDownload(record("/m.zip", "00000000000000000000000000000000"));
        service.startCommand(0, 1);

        // A failed checksum still ends in FINISH, but the record is marked broken, nothing is
        // unpacked, and the toast is built from the title "Cat".
        assertEquals(TaskState.FINISH, awaitState(TaskState.FINISH, 200));
        DownloadRecord done = DownloadManager.getInstance(RuntimeEnvironment.getApplication()).getCompletedTask(KEY);
        assertTrue(done.isBroken());
        assertFalse(new File(materialDir, "12/12.mp4").exists());
        assertEquals("Cat is broken, please download it again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pausedTaskWaitsUntilResumed() throws Exception {
        DownloadUtils.startDownload(record("/m.zip", md5(zip)));
        DownloadManager manager = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
        DownloadRecord active = manager.getActiveTask(KEY);
        // Pausing before startCommand means the service first sees this task paused.
        manager.pauseTask(active);
        service.startCommand(0, 1);
        // Asking for FINISH with only 20 tries shows the task stays PAUSED, and currentBytes at 0
        // shows nothing was fetched.
        assertEquals(TaskState.PAUSED, awaitState(TaskState.FINISH, 20));
        assertEquals(0, active.currentBytes);

        // The service is already running, so resumeTask alone must take the task on to FINISH.
        manager.resumeTask(active);
        assertEquals(TaskState.FINISH, awaitState(TaskState.FINISH, 200));
    }

    @Test
    public void httpErrorFailsTask() throws Exception {
        DownloadUtils.startDownload(record("/missing.zip", md5(zip)));
        service.startCommand(0, 1);

        assertEquals(TaskState.FAILED, awaitState(TaskState.FAILED, 200));
        // The failed task stays among the active tasks, with reason holding the HTTP code.
        DownloadRecord failed = DownloadManager.getInstance(RuntimeEnvironment.getApplication()).getActiveTask(KEY);
        assertEquals(404, failed.reason);
    }

    @Test
    public void lowStorageRefusesDownload() throws Exception {
        // mounted storage with one free 4 KB block, against a record of 1 MB
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Path, 100 blocks in total, 1 free and 1 available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
        DownloadRecord big = record("/m.zip", md5(zip));
        // Only the declared size grows to 1 MB; the check runs against this number before any byte
        // is fetched, so the service is never started.
        big.setSize(1024 * 1024);
        DownloadUtils.startDownload(big);
        // Idling runs the posted toast; the record never becomes an active task.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(DownloadManager.getInstance(RuntimeEnvironment.getApplication()).getActiveTask(KEY));
        assertEquals("Not enough storage space", ShadowToast.getTextOfLatestToast());
    }
}
