/*
 * The list server is started lazily by the first setUp and shared by every test. Each setUp clears
 * the recorded queries, resets both failure flags and points the custom domain at the server
 * again. Each test opens the footage activity, finds the new tab's fragment by its lib_type
 * argument, and drives it by toggling the flags and calling setLoadingMore on the swipe layout.
 * waitFor bridges the server thread and the main looper by polling a condition while idling the
 * looper.
 */
package com.baidu.faceplay.ui.footages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.baidu.faceplay.app.BuildType;
import com.baidu.faceplay.common.view.widget.HeaderFooterAdapter;
import com.baidu.faceplay.common.view.widget.swipe.SwipeToLoadLayout;
import com.fantasy.fancyu.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The footage library against a list server on 127.0.0.1 set as the app's custom domain (BuildType):
 * the library opens with the new/hot tabs, the "new" tab pages by the server's offset until
 * hasmore=false, and a failed page keeps the list and asks for the same offset again.
 */
@RunWith(RobolectricTestRunner.class)
public class FootageListFragmentTest {

    // One server for the class: FootageListFragment reads ApiConfig.apiUrl into a static once.
    private static HttpServer server;
    /**
     * Every query string the server receives, in arrival order; it is a copy-on-write list because
     * the handler thread appends while the test thread reads.
     */
    private static final List<String> queries = new CopyOnWriteArrayList<>();
    /**
     * failMore makes each request that carries an offset fail with status 500; failFirst fails
     * every request, the first page included.
     */
    private static volatile boolean failMore;
    private static volatile boolean failFirst;

    /**
     * One list entry as JSON, with id, title and artwork derived from id and the other fields
     * fixed.
     */
    private static String item(int id) {
        return "{\"video_id\":\"" + id + "\",\"title\":\"t" + id + "\",\"artworks\":\"a" + id
                + ".jpg\",\"video_url\":\"http://127.0.0.1/" + id + ".zip\",\"video_size\":1,\"md5\":\"m\","
                + "\"thumb\":\"b.jpg\",\"uploader\":\"u\",\"lmks_url\":\"l\"}";
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The static server outlives each test, so it is created only once, and @AfterClass stops
        // it.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/Video/List", exchange -> {
                String query = exchange.getRequestURI().getQuery();
                queries.add(query);
                String body;
                int status = 200;
                // A request without an offset is the first page: items 1 and 2, next offset 2,
                // more to come; type=new alone gets this answer.
                if (!query.contains("offset=") && !failFirst) {
                    body = "{\"retCode\":0,\"offset\":2,\"hasmore\":true,\"data\":[" + item(1) + "," + item(2) + "]}";
                } else if (failMore || failFirst) {
                    status = 500;
                    body = "error";
                } else {
                    // Otherwise the next page is item 3 with hasmore false, which ends the list.
                    body = "{\"retCode\":0,\"offset\":3,\"hasmore\":false,\"data\":[" + item(3) + "]}";
                }
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(bytes);
                }
            });
            server.start();
        }
        // Per-test state is reset here because the server and these static fields outlive each
        // test.
        queries.clear();
        failMore = false;
        failFirst = false;
        // Set on every run because each test starts with a fresh application, while the port stays
        // the same.
        BuildType.setCustomDomain(app, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private interface Condition {
        boolean met();
    }

    /**
     * Idles the main looper and sleeps 10 ms per pass for up to 500 passes, about 5 s, stopping
     * once the condition holds. A final idle runs work posted by the last response, so waitFor(()
     * -> false) simply waits the full 5 s.
     */
    private static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 500 && !condition.met(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FootageActivity open() {
        return Robolectric.buildActivity(FootageActivity.class).setup().get();
    }

    /** The "new" tab's fragment (page 0, entered by setCurrentPage(0)). */
    private static Fragment newTab(FootageActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The fragments are told apart by their lib_type argument, not by position.
            if (f instanceof FootageListFragment && "new".equals(f.getArguments().getString("lib_type"))) {
                return f;
            }
        }
        throw new AssertionError("no 'new' tab");
    }

    @Test
    public void opensWithNewAndHotTabsAndTheUploadDialog() {
        FootageActivity activity = open();
        TabLayout tabs = activity.findViewById(R.id.lib_list_tab_bar);
        // Exactly two tabs are expected, titled New then Hot.
        assertEquals(2, tabs.getTabCount());
        assertEquals("New", String.valueOf(tabs.getTabAt(0).getText()));
        assertEquals("Hot", String.valueOf(tabs.getTabAt(1).getText()));

        // the upload icon explains how to send footage by mail
        activity.findViewById(R.id.navigator_right_icon).performClick();
        // Idling lets the click's dialog show before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
    }

    @Test
    public void pagesByServerOffsetUntilHasmoreFalse() throws Exception {
        Fragment tab = newTab(open());
        final RecyclerView list = tab.getView().findViewById(R.id.swipe_content);
        final HeaderFooterAdapter<?> adapter = (HeaderFooterAdapter<?>) list.getAdapter();
        waitFor(() -> queries.size() == 1 && adapter.getDataCount() == 2);
        // The first page request carries only the type, with no offset or limit.
        assertEquals("[type=new]", queries.toString());
        assertEquals(2, adapter.getDataCount());

        SwipeToLoadLayout swipe = tab.getView().findViewById(R.id.swipe_main);
        // setLoadingMore(true) asks the fragment for the next page.
        swipe.setLoadingMore(true);
        waitFor(() -> adapter.getDataCount() == 3);
        // The regex keeps only the offset parameter, which must equal the offset 2 that the first
        // page returned.
        assertEquals("offset=2", queries.get(1).replaceAll(".*(offset=\\d+).*", "$1"));
        assertTrue(queries.get(1), queries.get(1).contains("limit=15") && queries.get(1).contains("type=new"));
        assertEquals(3, adapter.getDataCount());
        // last page: the end footer is added once, and load more is off
        assertEquals(4, adapter.getItemCount());
        assertTrue(adapter.isFooter(3));
        // A further load-more after hasmore=false must not reach the server, which is checked
        // after the full wait below.
        swipe.setLoadingMore(true);
        waitFor(() -> false);
        assertEquals(2, queries.size());
    }

    /** The bundled offline list (assets/cache_library_hot) belongs to the "hot" tab only. */
    @Test
    public void newTabWhoseFirstPageFailsShowsNoHotListButRetry() throws Exception {
        // With failFirst set, the very first request gets a 500.
        failFirst = true;
        Fragment tab = newTab(open());
        final View retry = tab.getView().findViewById(R.id.btn_refresh);
        waitFor(() -> queries.size() == 1 && retry.getVisibility() == View.VISIBLE);
        RecyclerView list = tab.getView().findViewById(R.id.swipe_content);
        // The new tab stays empty and offers retry.
        assertEquals(0, ((HeaderFooterAdapter<?>) list.getAdapter()).getDataCount());
        assertEquals(View.VISIBLE, retry.getVisibility());
    }

    @Test
    public void failedPageKeepsListAndRetriesSameOffset() throws Exception {
        Fragment tab = newTab(open());
        final RecyclerView list = tab.getView().findViewById(R.id.swipe_content);
        final HeaderFooterAdapter<?> adapter = (HeaderFooterAdapter<?>) list.getAdapter();
        waitFor(() -> adapter.getDataCount() == 2 && queries.size() == 1);

        // Only requests with an offset fail now, so the first page already loaded stays.
        failMore = true;
        SwipeToLoadLayout swipe = tab.getView().findViewById(R.id.swipe_main);
        swipe.setLoadingMore(true);
        waitFor(() -> queries.size() == 2);
        // Waits the full 5 s so any late effect of the failure shows before the check.
        waitFor(() -> false);
        // An item count of 2 means the two items remain and no footer was added.
        assertEquals(2, adapter.getItemCount());

        failMore = false;
        swipe.setLoadingMore(true);
        waitFor(() -> adapter.getDataCount() == 3);
        assertEquals(3, queries.size());
        // The retry asks for offset 2 again, because the failed page did not advance it.
        assertTrue(queries.get(2), queries.get(2).contains("offset=2"));
        assertEquals(3, adapter.getDataCount());
    }
}
