package com.taldatec.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.taldatec.statistic.encrypt.AESEncrypt;
import com.taldatec.statistic.encrypt.EncryptType;
import com.taldatec.statistic.event.EventReporter;
import com.taldatec.statistic.report.UserReporter;
import com.taldatec.statistic.transport.Dispatcher;
import com.taldatec.statistic.transport.ThrottledWriter;
import com.taldatec.statistic.util.StatPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * StatAgent as FacePlayApp.initStatistics sets it up (AES, debug mode: AES then gzip), against a
 * local HTTP receiver on 127.0.0.1 given through the config's base URL.
 */
@RunWith(RobolectricTestRunner.class)
public class StatAgentTest {
    private static HttpServer server;
    private static volatile int status;
    private static final LinkedBlockingQueue<String[]> posts = new LinkedBlockingQueue<>();
    private Application app;

    /**
     * Robolectric makes the manifest's receivers before Application.onCreate (a device makes them
     * per broadcast, after it), and StatReceiver reads the config when its class loads.
     */
    @BeforeClass
    public static void configBeforeReceivers() throws Exception {
        Field f = StatAgent.class.getDeclaredField("config");
        f.setAccessible(true);
        f.set(null, new StatConfig.Builder(null).setUserId("-").setBaseUrl("http://127.0.0.1/")
                .setLogEnabled(false).build());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(ex.getRequestBody(), body);
            posts.add(new String[]{ex.getRequestURI().getQuery(), decode(body.toByteArray())});
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        status = 200;
        posts.clear();
        // singletons of the process: a fresh process per test
        reset(StatPrefs.class, "instance");
        reset(ThrottledWriter.class, "workerThread");
        StatAgent.init(app, new StatConfig.Builder(app)
                .setLogEnabled(false).setRealtime(true).setAutoUpload(true)
                .setEncryptMethod(EncryptType.AES).setDebugMode(true)
                .setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/cgi-bin-py/faceplay.cgi")
                .setUserId("uuid-1").setAppKey("FancyU").setChannel("gp").setOriginChannel("ori")
                .build());
    }

    @Test
    public void eventsGoToFileAndAlarmUploadsThemEncryptedThenClears() throws Exception {
        StatAgent.append("vp_btn_pl");
        StatAgent.append("vp_btn_pl");
        StatAgent.setValue("vp_slct", "7/title");
        StatAgent.appendWithValue("fu_com", 3);
        waitForFile(EventReporter.eventFileName);
        assertEquals(4, readRecords(EventReporter.eventFileName));

        fire("com.taldatec.statistic.CHECK_EVENT_DATA_UPLOAD");
        String[] post = posts.poll(10, TimeUnit.SECONDS);
        assertNotNull(post);
        assertEquals("ty=act&enc=4&bt=1", post[0]);
        JSONObject json = new JSONObject(post[1]);
        assertEquals("uuid-1", json.getString("uuid"));
        assertEquals("FancyU", json.getString("pro"));
        assertEquals("gp", json.getString("channel"));
        assertEquals("ori", json.getString("orichn"));
        JSONArray actions = json.getJSONArray("action");
        assertEquals(3, actions.length());
        assertEquals(2, action(actions, "vp_btn_pl").getInt("v"));
        assertEquals("7/title", action(actions, "vp_slct").getJSONArray("v").getString(0));
        assertEquals(3, action(actions, "fu_com").getJSONArray("v").getInt(0));
        waitGone(EventReporter.backupFileName);
        assertFalse(app.getFileStreamPath(EventReporter.eventFileName).exists());
    }

    @Test
    public void failedUploadIsRetriedAfterThreeMinutesThenConnectivity() throws Exception {
        StatAgent.append("ft_clk");
        waitForFile(EventReporter.eventFileName);
        status = 500;
        fire("com.taldatec.statistic.CHECK_EVENT_DATA_UPLOAD");
        assertNotNull(posts.poll(10, TimeUnit.SECONDS));
        // 3 min retry alarm, the batch kept as backup
        ShadowAlarmManager.ScheduledAlarm retry = waitAlarm("com.taldatec.statistic.CHECK_EVENT_DATA_UPLOAD", 180000L);
        assertTrue(app.getFileStreamPath(EventReporter.backupFileName).exists());

        // no network at retry time: deferred until connectivity comes back (1.5 s debounce)
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        retry.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(posts.poll(1, TimeUnit.SECONDS));
        assertTrue(StatPrefs.getInstance().isUploadWaitingNetwork());

        status = 200;
        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE")
                .setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        String[] post = posts.poll(10, TimeUnit.SECONDS);
        assertNotNull(post);
        assertEquals(1, action(new JSONObject(post[1]).getJSONArray("action"), "ft_clk").getInt("v"));
        waitGone(EventReporter.backupFileName);
    }

    @Test
    public void eventFileOver64KbIsRotatedAndUploadedAtOnce() throws Exception {
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 1000; i++) big.append('x');
        for (int i = 0; i < 60; i++) StatAgent.setValue("co_share", big.toString());
        String[] post = posts.poll(15, TimeUnit.SECONDS);
        assertNotNull(post);
        assertEquals(60, action(new JSONObject(post[1]).getJSONArray("action"), "co_share")
                .getJSONArray("v").length());
        waitGone(EventReporter.backupFileName);
    }

    @Test
    public void backupOfFailedUploadOutlivesAnOverLimitFile() throws Exception {
        StatAgent.append("ft_clk");
        waitForFile(EventReporter.eventFileName);
        status = 500;
        fire("com.taldatec.statistic.CHECK_EVENT_DATA_UPLOAD");
        assertNotNull(posts.poll(10, TimeUnit.SECONDS));
        waitAlarm("com.taldatec.statistic.CHECK_EVENT_DATA_UPLOAD", 180000L);

        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 1000; i++) big.append('x');
        for (int i = 0; i < 60; i++) StatAgent.setValue("co_share", big.toString());
        for (int t = 0; t < 100 && app.getFileStreamPath(EventReporter.eventFileName).length() < 65536; t++) Thread.sleep(100);
        status = 200;
        fire("com.taldatec.statistic.CHECK_EVENT_DATA_UPLOAD");
        String[] post = posts.poll(10, TimeUnit.SECONDS);
        assertNotNull(post);
        assertEquals(1, action(new JSONObject(post[1]).getJSONArray("action"), "ft_clk").getInt("v"));
    }

    @Test
    public void dispatcherTellsItsListenersOfTicksAndFlushes() {
        List<String> heard = new ArrayList<>();
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.addListener(new Dispatcher.Listener() {
            @Override
            public void onFlush() {
                heard.add("flush");
            }

            @Override
            public void onTick(long timeTick) {
                heard.add("tick " + timeTick);
            }
        });
        dispatcher.notifyTick(5);
        dispatcher.notifyFlush();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[tick 5, flush]", heard.toString());
    }

    @Test
    public void userReportsActivationAliveAndUpdateAfterPackageReplaced() throws Exception {
        StatAgent.reportActivation();
        StatAgent.reportAlive();
        // Robolectric's broadcasts ignore <data> in manifest filters: resolve through the package
        // manager, then deliver to the receiver it names.
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()));
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(replaced, 0);
        assertEquals(1, found.size());
        ((BroadcastReceiver) Class.forName(found.get(0).activityInfo.name).newInstance()).onReceive(app, replaced);
        for (int t = 0; t < 100 && readRecords(UserReporter.userFileName) < 3; t++) Thread.sleep(100);
        waitAlarm("com.taldatec.statistic.CHECK_USER_DATA_UPLOAD", 8000L).operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        String[] post = posts.poll(10, TimeUnit.SECONDS);
        assertNotNull(post);
        assertEquals("ty=basicdata&enc=4&bt=1", post[0]);
        JSONArray messages = new JSONArray(post[1]);
        assertEquals(3, messages.length());
        assertEquals("activation", messages.getJSONObject(0).getString("type"));
        assertEquals("alive", messages.getJSONObject(1).getString("type"));
        JSONObject update = messages.getJSONObject(2);
        assertEquals("update", update.getString("type"));
        assertTrue(update.has("verBrefore"));
        assertEquals("uuid-1", update.getString("uid"));
        assertEquals("gp", update.getString("chn"));
        assertEquals("ori", update.getString("oriChn"));
        assertEquals("FancyU", update.getString("pro"));
        waitGone(UserReporter.userBakFileName);
    }

    /** The server side: gunzip, Base64, AES/CBC with the key's first and last 16 chars, zero padding. */
    private static String decode(byte[] body) {
        try {
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            copy(new GZIPInputStream(new ByteArrayInputStream(body)), plain);
            String key = AESEncrypt.KEY;
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.substring(0, 16).getBytes(), "AES"),
                    new IvParameterSpec(key.substring(key.length() - 16).getBytes()));
            String text = new String(cipher.doFinal(Base64.decode(plain.toByteArray(), Base64.DEFAULT)), "UTF-8");
            return text.replaceAll("\u0000+$", "");
        } catch (Exception e) {
            return "undecodable: " + e;
        }
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) throws java.io.IOException {
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }

    private static JSONObject action(JSONArray actions, String name) throws Exception {
        for (int i = 0; i < actions.length(); i++) {
            if (name.equals(actions.getJSONObject(i).getString("i"))) return actions.getJSONObject(i);
        }
        throw new AssertionError("no " + name + " in " + actions);
    }

    private int readRecords(String name) throws Exception {
        if (!app.getFileStreamPath(name).exists()) return 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(app.openFileInput(name), out);
        return out.toString("UTF-8").split("\t").length;
    }

    private void fire(String action) throws Exception {
        waitAlarm(action, -1).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alarm to StatReceiver with this action (and, unless -1, this delay from now). */
    private ShadowAlarmManager.ScheduledAlarm waitAlarm(String action, long delay) throws Exception {
        AlarmManager am = (AlarmManager) app.getSystemService(AlarmManager.class);
        for (int t = 0; t < 100; t++) {
            for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
                Intent i = shadowOf(a.operation).getSavedIntent();
                if (action.equals(i.getAction())
                        && i.getComponent().getClassName().endsWith("receive.StatReceiver")
                        && (delay < 0 || Math.abs(a.triggerAtTime - System.currentTimeMillis() - delay) < 5000)) {
                    return a;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no alarm " + action + " " + delay);
    }

    private void waitForFile(String name) throws InterruptedException {
        for (int t = 0; t < 100 && !app.getFileStreamPath(name).exists(); t++) Thread.sleep(100);
        Thread.sleep(300);
    }

    private void waitGone(String name) throws InterruptedException {
        for (int t = 0; t < 100 && app.getFileStreamPath(name).exists(); t++) Thread.sleep(100);
        assertFalse(name + " still there", app.getFileStreamPath(name).exists());
    }

    private static void reset(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
