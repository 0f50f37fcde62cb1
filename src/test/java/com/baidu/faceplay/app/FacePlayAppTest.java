/*
 * The Application is checked to be a FacePlayApp, a test that a TestFacePlayApp also passes. Three
 * effects of start-up are checked in order. A request made through RequesterFactory must reach a
 * local HttpServer with an os header of android and get one reply. FacePlayService and
 * DownloadService must both be among the started services. StatAgent must write its event file and
 * report the channel, app key and origin channel from their own sources.
 */
package com.baidu.faceplay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.baidu.faceplay.service.FacePlayService;
import com.fantasy.fancyu.R;
import com.sun.net.httpserver.HttpServer;
import com.taldatec.common.json.JsonArray;
import com.taldatec.common.utils.ChannelUtils;
import com.taldatec.download.downloads.provider.DownloadService;
import com.taldatec.request.Requester;
import com.taldatec.request.RequesterFactory;
import com.taldatec.request.ResponseData;
import com.taldatec.request.ResponseParser;
import com.taldatec.request.parser.JsonResponseParser;
import com.taldatec.statistic.StatAgent;
import com.taldatec.statistic.event.EventReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** FacePlayApp from the manifest runs every module of initModules. */
@RunWith(RobolectricTestRunner.class)
public class FacePlayAppTest {

    @Test
    public void startUpSetsUpRequestsDownloadsAndStatistics() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof FacePlayApp);

        // a request carries the common params, added by the interceptor MoboHttp was given
        final List<String> os = new ArrayList<>();
        // Port 0 takes a free port, which is read back through getAddress for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler records the os header of each request and answers 200 with retCode 0 and an
        // empty data array.
        server.createContext("/Video/Home", exchange -> {
            os.add(exchange.getRequestHeaders().getFirst("os"));
            byte[] body = "{\"retCode\":0,\"data\":[]}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        final List<ResponseData> replies = new ArrayList<>();
        try {
            RequesterFactory.create(null).request("http://127.0.0.1:" + server.getAddress().getPort() + "/Video/Home",
                    null, new JsonResponseParser<>(new ResponseParser<JsonArray, Object>() {
                        @Override
                        public Object parse(JsonArray data, ResponseData raw) {
                            return data;
                        }
                    }), new Requester.ResponseListener() {
                        @Override
                        public void onResponse(ResponseData data) {
                            replies.add(data);
                        }
                    });
            // Polls up to 500 times, idling the main looper and sleeping 10 ms each time, about
            // five seconds, so that callbacks posted to the main thread can run.
            for (int i = 0; i < 500 && replies.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } finally {
            // Stopped in finally so a failed request does not leave the port open.
            server.stop(0);
        }
        assertEquals(1, replies.size());
        // The header comes from the interceptor, not from the request call, which passes no
        // parameters.
        assertEquals("android", os.get(0));

        // the background service, and after the initializer's delay the download service
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        ShadowApplication shadow = shadowOf(app);
        List<String> started = new ArrayList<>();
        // Drains the queue of started-service intents, collecting each class name.
        for (Intent intent = shadow.getNextStartedService(); intent != null; intent = shadow.getNextStartedService()) {
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(FacePlayService.class.getName()));
        assertTrue(started.toString(), started.contains(DownloadService.class.getName()));

        // statistics take an event into the event file
        StatAgent.append("start_test");
        // Waits up to about five seconds, 100 checks 50 ms apart, for the event file to appear.
        for (int i = 0; i < 100 && !app.getFileStreamPath(EventReporter.eventFileName).exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(app.getFileStreamPath(EventReporter.eventFileName).exists());
        // each statistics setting holds its own value
        assertEquals(ChannelUtils.getChannel(app), StatAgent.getChannel());
        assertEquals(app.getString(R.string.app_name), StatAgent.getAppKey());
        assertEquals(ChannelUtils.getOriginChannel(app), StatAgent.getOriginChannel());
    }
}
