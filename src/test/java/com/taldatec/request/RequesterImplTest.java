/*
 * Runs the real request stack against a local HttpServer whose reply code is switched through the
 * status field between two requests. The request helper makes a GET with the given options and
 * pumps the main looper until its listener has seen the wanted number of replies, each flattened
 * to a string of success, cache flag and either parsed titles or HTTP code. The test saves a 200
 * reply, waits for the cache file named by the URL's MD5, then turns the server to 500 and expects
 * the cached reply first and the failure second.
 */
package com.taldatec.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.taldatec.common.json.Json;
import com.taldatec.common.json.JsonArray;
import com.taldatec.common.json.JsonException;
import com.taldatec.common.json.JsonObject;
import com.taldatec.common.utils.CommonUtils;
import com.taldatec.request.parser.JsonResponseParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A GET through RequesterImpl, HttpTaskManager and HttpEngine to a server on 127.0.0.1, parsed by
 * JsonResponseParser on the worker and delivered on the main thread; then, with the server failing,
 * the reply saved by the first request comes back through fallbackToCache.
 */
@RunWith(RobolectricTestRunner.class)
public class RequesterImplTest {

    private HttpServer server;
    /**
     * Volatile because the handler reads it on the server's thread while the test thread changes
     * it.
     */
    private volatile int status = 200;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Collects each item's "title" in array order; an item that fails is skipped without a trace.
     */
    private static final ResponseParser<JsonArray, List<String>> TITLES =
            new ResponseParser<JsonArray, List<String>>() {
        @Override
        public List<String> parse(JsonArray data, ResponseData raw) {
            final List<String> titles = new ArrayList<>();
            data.forEach(new Json.ArrayCallback<JsonObject>() {
                @Override
                public void onItem(JsonObject item, int index, int count) {
                    titles.add(item.getString("title"));
                }

                @Override
                public void onError(JsonException ex, int index, int count) {
                }
            });
            return titles;
        }
    };

    /** Requests url and idles the main looper until the listener has seen count replies. */
    private List<String> request(String url, Requester.RequestOptions options, int count) throws Exception {
        final List<String> seen = new ArrayList<>();
        Requester requester = RequesterFactory.create(null);
        requester.setOptions(options);
        requester.request(url, null, new JsonResponseParser<>(TITLES), new Requester.ResponseListener() {
            @Override
            public void onResponse(ResponseData data) {
                // A reply becomes, for example, "true cache=false [a, b]" for parsed data, or the
                // HTTP code in place of the data when success is false.
                seen.add(data.success + " cache=" + data.fromCache + " " + (data.success ? data.data : data.httpCode));
            }
        });
        // Up to 500 rounds of 10 ms, about five seconds; fewer replies than count are returned as
        // they are, for the asserts to report.
        for (int i = 0; i < 500 && seen.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return seen;
    }

    @Test
    public void getIsParsedAndTheSavedReplyIsTheFallbackWhenTheServerFails() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Video/Home", exchange -> {
            byte[] body = "{\"retCode\":0,\"retMsg\":\"ok\",\"data\":[{\"title\":\"a\"},{\"title\":\"b\"}]}".getBytes("UTF-8");
            // The status is read on every request, so a change made by the test applies to the
            // next reply.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        // FacePlayApp's start has set up the HTTP stack (MoboHttp)
        Application app = RuntimeEnvironment.getApplication();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/Video/Home";

        Requester.RequestOptions save = new Requester.RequestOptions();
        save.saveCache = true;
        assertEquals("[true cache=false [a, b]]", String.valueOf(request(url, save, 1)));

        // the reply is saved on the worker after the listener is posted
        java.io.File saved = app.getFileStreamPath(CommonUtils.md5String(url));
        // Waits up to about five seconds; the fallback request below needs this file.
        for (int i = 0; i < 500 && !saved.exists(); i++) {
            Thread.sleep(10);
        }

        // From now on the server answers 500 with the same body, which a failed reply must not
        // carry as data.
        status = 500;
        Requester.RequestOptions fallback = new Requester.RequestOptions();
        fallback.fallbackToCache = true;
        // With fallbackToCache two replies arrive: the saved one marked as from cache, then the
        // 500 failure.
        List<String> seen = request(url, fallback, 2);
        assertEquals(String.valueOf(seen), 2, seen.size());
        assertEquals("true cache=true [a, b]", seen.get(0));
        assertTrue(seen.get(1), seen.get(1).startsWith("false cache=false"));
        // The failure reports only its HTTP code, never the titles.
        assertFalse(seen.get(1).contains("[a"));
    }
}
