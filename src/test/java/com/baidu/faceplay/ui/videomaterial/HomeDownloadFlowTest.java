/*
 * Tests the home screen's material flow against an HTTP server on loopback that serves a material
 * list and a zip. The test builds the zip and its MD5 first, then serves both and points the app
 * at the server with BuildType.setCustomDomain. Polling loops that sleep and advance the main
 * clock wait for the material tile, the DownloadService start, the download progress and playback.
 * The service intent Robolectric only records is run by hand with a ServiceController. Every check
 * looks up the tile again by its title on the VideoMaterialBar.
 */
package com.baidu.faceplay.ui.videomaterial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.baidu.faceplay.app.BuildType;
import com.baidu.faceplay.facecore.model.VideoSource;
import com.baidu.faceplay.ui.fusion.VideoFusionActivity;
import com.baidu.faceplay.ui.videomaterial.path.VideoMaterial;
import com.fantasy.fancyu.R;
import com.obmeria.playerlibrary.ijkplayer.media.IjkVideoView;
import com.sun.net.httpserver.HttpServer;
import com.taldatec.download.downloads.provider.DownloadService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Jobs 3 and 4 from the home screen: a fetched material is tapped, downloads from a local server
 * (progress ring, md5, unzip), then plays in VideoView, and select opens VideoFusionActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeDownloadFlowTest {

    /**
     * Each test creates the server itself, and tearDown stops it.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private static void serve(HttpServer server, String path, byte[] body) {
        // Every request to the path gets a 200 with the whole body and its exact length as the
        // content length.
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * Each round sleeps 50 ms of real time for background threads, then advances the main clock 50
     * ms. For example, idle(20) moves the clock about 1 s.
     */
    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static VideoMaterialItemView itemTitled(VideoMaterialBar bar, String title) {
        // Measures and lays out the bar, 4000 wide and 300 high, before walking its children by
        // title. Returns null when no child has the title.
        bar.measure(0, 0);
        bar.layout(0, 0, 4000, 300);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (title.equals(((TextView) child.findViewById(R.id.vm_title)).getText().toString())) {
                return (VideoMaterialItemView) child;
            }
        }
        return null;
    }

    @Test
    public void tappedMaterialDownloadsPlaysAndIsSelected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The zip holds a 64 KiB video and a 3-byte landmark file under folder 88.
            zip.putNextEntry(new ZipEntry("88/88.mp4"));
            zip.write(new byte[64 * 1024]);
            zip.putNextEntry(new ZipEntry("88/88.mp4.lmks"));
            zip.write(new byte[]{1, 2, 3});
        }
        byte[] zip = bytes.toByteArray();
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(zip)) {
            // Builds the digest as lowercase hex, two digits per byte, for the material's md5
            // field.
            md5.append(String.format("%02x", b));
        }
        // Port 0 lets the system pick a free port, read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        serve(server, "/material/88.zip", zip);
        // The list holds one material, id "88". Its video_url is the served zip, and video_size
        // and md5 match that zip's bytes.
        serve(server, "/Video/Home", ("{\"retCode\":0,\"retMsg\":\"ok\",\"data\":[{\"video_id\":\"88\","
                + "\"title\":\"Local Clip\",\"artworks\":\"" + host + "/a.jpg\",\"video_url\":\"" + host
                + "/material/88.zip\",\"video_size\":" + zip.length + ",\"md5\":\"" + md5 + "\",\"thumb\":\""
                + host + "/t.jpg\",\"uploader\":\"\",\"lmks_url\":\"" + host + "/a.lmks\"}]}").getBytes("UTF-8"));
        server.start();
        // Sends the app's requests to the local server.
        BuildType.setCustomDomain(app, host);

        VideoMaterialPreviewActivity activity =
                Robolectric.buildActivity(VideoMaterialPreviewActivity.class).setup().get();
        VideoMaterialBar bar = (VideoMaterialBar) activity.findViewById(R.id.vm_bar);
        VideoMaterialItemView item = null;
        // Polls for up to 100 rounds, about 5 s, until the list has loaded and a tile titled Local
        // Clip exists.
        for (int i = 0; i < 100 && item == null; i++) {
            idle(1);
            item = itemTitled(bar, "Local Clip");
        }
        assertNotNull(item);
        // the app starts the download manager and DownloadService 900 ms after it starts
        idle(20);
        Intent started;
        do {
            // Drains recorded service starts until DownloadService, skipping any other service the
            // app started.
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !started.getComponent().getClassName().equals(DownloadService.class.getName()));
        assertNotNull(started);

        // tap: the download is queued; the service Robolectric only recorded is run here
        item = itemTitled(bar, "Local Clip");
        item.onClick();
        // Flags 0 and start id 1. This runs the recorded start, so the service picks up the queued
        // download.
        ServiceController<DownloadService> service =
                Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        // the ring's text follows the progress; once ready the download icon stays hidden
        String progress = null;
        // Polls for up to 200 rounds, about 10 s, until the ring reads 100%. The tile is looked up
        // again each round in case the bar replaced its children.
        for (int i = 0; i < 200 && !"100%".equals(progress); i++) {
            idle(1);
            item = itemTitled(bar, "Local Clip");
            progress = ((TextView) item.findViewById(R.id.progress_txt)).getText().toString();
        }
        assertEquals("100%", progress);
        assertEquals(View.GONE, item.findViewById(R.id.vm_download_icon).getVisibility());
        // The download is done, so the service is shut down before playback.
        service.destroy();

        // tap again: the ready material plays
        String path = VideoMaterial.getCacheDir() + "/88/88.mp4";
        assertTrue(new File(path).isFile());
        assertTrue(new File(path + ".lmks").isFile());
        // Registers the local file with the media player shadow: 8000 ms long and prepared with no
        // delay, so play can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(path), null),
                new ShadowMediaPlayer.MediaInfo(8000, 0));
        // A tap on a ready material plays it instead of downloading it.
        item.onClick();
        idle(5);
        View videoView = activity.findViewById(R.id.video_view);
        assertEquals(View.VISIBLE, videoView.getVisibility());
        // The video_view container holds the player as its first child.
        assertTrue(((IjkVideoView) ((android.view.ViewGroup) videoView).getChildAt(0)).isPlaying());

        // select: VideoFusionActivity gets the material's VideoSource
        activity.findViewById(R.id.select_btn).performClick();
        Intent fusion = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoFusionActivity.class.getName(), fusion.getComponent().getClassName());
        VideoSource source = fusion.getParcelableExtra("video_info");
        // The id comes from the list's "88".
        assertEquals(88, source.id);
        assertEquals(path, source.videoPath);
    }
}
