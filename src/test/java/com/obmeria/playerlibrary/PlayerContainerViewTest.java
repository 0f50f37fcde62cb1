/*
 * Exercises PlayerContainerView and the sniffer layer against a local HttpServer that returns the
 * shared answer body for the sniffing paths. ShadowMediaPlayer gives each stream URL a distinct
 * duration, so getDuration shows which stream is loaded. setUp starts the server on a free port
 * and routes HTTP through it via proxy system properties. It also sets a default answer that tests
 * may replace before their next request. Helpers build or attach containers, poll the main looper,
 * and pick an entry from the resolution popup. tearDown clears the proxy properties and stops the
 * server.
 */
package com.obmeria.playerlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fantasy.fancyu.R;
import com.obmeria.playerlibrary.sniffer.SnifferCallback;
import com.obmeria.playerlibrary.sniffer.SnifferManager;
import com.obmeria.playerlibrary.sniffer.googledrive.GoogleDriveSniffingInfo;
import com.obmeria.playerlibrary.sniffer.youtube.YoutubeSniffingInfo;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The sniffing server (host api.videoservice.example in UrlConstants) is a local HttpServer on
 * 127.0.0.1, reached through the JVM's http.proxyHost/http.proxyPort settings. The players are
 * Robolectric's ShadowMediaPlayer, told the duration of each stream URL.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerContainerViewTest {
    private HttpServer server;
    private String base;
    /**
     * The reply body is read on each request, so assigning a new value changes what the next sniff
     * receives.
     */
    private String answer;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpHandler reply = ex -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // The declared length must equal the byte count of the UTF-8 body, not the character
            // count of the string.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        };
        server.createContext("/Video/VE", reply);
        server.createContext("/drive", reply);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The proxy setting sends requests for the sniffing host to this server, for clients that
        // honour the JVM proxy properties.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // There are two formats, 720p first and 360p second; their URLs are registered below with
        // durations 20000 and 30000.
        answer = "{\"formats\":[{\"url\":\"" + base + "/hd.mp4\",\"ext\":\"mp4\",\"format\":\"720p\"},"
                + "{\"url\":\"" + base + "/sd.mp4\",\"ext\":\"mp4\",\"format\":\"360p\"}]}";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The durations 10000, 20000 and 30000 are all different, which is what lets a test tell
        // clip, hd and sd apart.
        addMedia(base + "/clip.mp4", 10000);
        addMedia(base + "/hd.mp4", 20000);
        addMedia(base + "/sd.mp4", 30000);
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void addMedia(String url, int duration) {
        // The data source is built from the same URL string the player will open;
        // ShadowMediaPlayer has no info for any other URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url), null),
                new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /**
     * Only configures the container; show also attaches it by replacing the activity's content.
     */
    private PlayerContainerView container(PlayInfo.PlaySource source, String url) {
        PlayInfo info = new PlayInfo();
        info.source = source;
        info.url = url;
        PlayerContainerView container = new PlayerContainerView(activity);
        container.setPlayInfo(info);
        return container;
    }

    private PlayerContainerView show(PlayInfo.PlaySource source, String url) {
        PlayerContainerView container = container(source, url);
        activity.setContentView(container);
        return container;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop waits at most 250 rounds of 20 ms sleep plus a looper idle, about 5 s, and
        // returns without failing on timeout.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void pickResolution(int position) {
        activity.findViewById(R.id.resolution).performClick();
        // The resolution list lives in the most recent popup the application shadow recorded. The
        // item click picks the format at that index, and the idle runs the switch.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView().findViewById(R.id.lv_resolution)).performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsAGeneralUrlThroughTheIjkPlayer() throws Exception {
        PlayerContainerView container = show(PlayInfo.PlaySource.GENERAL, base + "/clip.mp4");
        waitFor(container::isPlaying);

        assertTrue(container.isPlaying());
        assertEquals(10000, container.getDuration());
        container.seekTo(5000);
        shadowOf(Looper.getMainLooper()).idle();
        // After seekTo(5000) the position may already be slightly past 5000, hence the lower bound
        // rather than equality.
        assertTrue("position " + container.getCurrentPosition(), container.getCurrentPosition() >= 5000);
    }

    /**
     * A second player pauses the first; once it is gone the first plays again. Attached once
     * more, as in list reuse, the second builds its player again.
     */
    @Test
    public void theStackResumesThePlayerBelow() throws Exception {
        PlayerContainerView first = show(PlayInfo.PlaySource.GENERAL, base + "/clip.mp4");
        waitFor(first::isPlaying);
        PlayerContainerView second = container(PlayInfo.PlaySource.GENERAL, base + "/clip.mp4");
        // Attaching a second container must pause the first, as checked right after the idle.
        activity.addContentView(second, new ViewGroup.LayoutParams(100, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isPlaying());

        ((ViewGroup) second.getParent()).removeView(second);
        waitFor(first::isPlaying);
        assertTrue(first.isPlaying());

        activity.addContentView(second, new ViewGroup.LayoutParams(100, 100));
        waitFor(second::isPlaying);
        assertTrue(second.isPlaying());
    }

    /** Robolectric's network is mobile, so the lowest of the sniffed formats (360p) plays first. */
    @Test
    public void resolutionSwitchKeepsPositionAndPlayState() throws Exception {
        // A FACEBOOK source goes through the sniffer, so the played URL comes from the answer's
        // formats rather than from this URL.
        PlayerContainerView container = show(PlayInfo.PlaySource.FACEBOOK, base + "/watch?v=switch");
        waitFor(container::isPlaying);
        assertEquals(30000, container.getDuration());

        container.seekTo(5000);
        shadowOf(Looper.getMainLooper()).idle();
        // Index 0 is the 720p entry, so the switch should load hd.mp4, which has duration 20000.
        pickResolution(0);
        waitFor(container::isPlaying);
        assertTrue(container.isPlaying());
        assertEquals(20000, container.getDuration());
        // The new stream goes on from 5 s; the player clock moves on a little meanwhile.
        int position = container.getCurrentPosition();
        assertTrue("position " + position, position >= 5000 && position < 6000);

        activity.findViewById(R.id.pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int paused = container.getCurrentPosition();
        pickResolution(1);
        // While paused the player never reports playing, so the wait watches for sd.mp4's duration
        // of 30000 instead.
        waitFor(() -> container.getDuration() == 30000);
        assertFalse(container.isPlaying());
        assertEquals(paused, container.getCurrentPosition());
        // Played again, the next switch plays on.
        activity.findViewById(R.id.pause).performClick();
        pickResolution(0);
        waitFor(container::isPlaying);
        assertTrue(container.isPlaying());
    }

    /** A bad answer is one failure, not a failure followed by a success. */
    @Test
    public void snifferParsesFormatsAndReportsOnce() throws Exception {
        List<YoutubeSniffingInfo> results = new ArrayList<>();
        List<Boolean> outcomes = new ArrayList<>();
        // Every callback appends one outcome, so the outcome list shows how many times and with
        // what result the sniffer reported.
        SnifferCallback<YoutubeSniffingInfo> callback = (success, result) -> {
            outcomes.add(success);
            results.add(result);
        };
        SnifferManager.getInstance().sniffExtractor(base + "/watch?v=parse", callback);
        waitFor(() -> !outcomes.isEmpty());
        assertEquals("[true]", outcomes.toString());
        assertEquals(2, results.get(0).formats.size());
        // The formats keep the answer's order, so index 1 is the 360p entry pointing at sd.mp4.
        assertEquals("360p", results.get(0).formats.get(1).label);
        assertEquals(base + "/sd.mp4", results.get(0).formats.get(1).url);

        // A format with only a url and no ext or format fields is the bad answer here.
        answer = "{\"formats\":[{\"url\":\"x\"}]}";
        outcomes.clear();
        SnifferManager.getInstance().sniffExtractor(base + "/watch?v=bad", callback);
        waitFor(() -> !outcomes.isEmpty());
        // The extra sleep and idle give a late second callback time to arrive, so the list would
        // show a success after the failure.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[false]", outcomes.toString());

        // An answer without formats is a failure too.
        answer = "{}";
        outcomes.clear();
        SnifferManager.getInstance().sniffExtractor(base + "/watch?v=empty", callback);
        waitFor(() -> !outcomes.isEmpty());
        assertEquals("[false]", outcomes.toString());
    }

    /** A stream map entry without a url is skipped; the others are kept. */
    @Test
    public void googleDriveSkipsAStreamWithoutUrl() throws Exception {
        // The stream map has two comma-separated entries. The first, itag=22, has no url; the
        // second, itag=18, carries sd.mp4's URL.
        answer = "_initProjector([\"url_encoded_fmt_stream_map\",\"itag=22,itag=18&url=" + base + "/sd.mp4\"]);";
        List<GoogleDriveSniffingInfo> results = new ArrayList<>();
        // A failure is stored as null, so the list size counts every callback whatever its
        // outcome.
        SnifferManager.getInstance().sniffGoogleDrive(base + "/drive?u=https://drive.google.com/file/d/x",
                (success, result) -> results.add(success ? result : null));
        waitFor(() -> !results.isEmpty());
        assertEquals(1, results.size());
        assertEquals(1, results.get(0).formats.size());
        assertEquals(base + "/sd.mp4", results.get(0).formats.get(0).url);
    }
}
