/*
 * Runs the feedback screen against a small HTTP server on 127.0.0.1. The server records each
 * request's query, content type and body and answers with a configurable JSON reply. setUp starts
 * it on a free port and points the app's custom domain at it, and tearDown sets the variant back
 * and stops the server. The first test walks through validation, image picking and a successful
 * post, then inspects the multipart body. The second has the server refuse and expects an error
 * with the screen left open.
 */
package com.baidu.faceplay.ui.drawer.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.faceplay.app.BuildType;
import com.baidu.faceplay.common.config.ServerConfig;
import com.fantasy.fancyu.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.zip.ZipInputStream;

// The manifest's FacePlayApp (TestFacePlayApp) starts the app as on a device.
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private Application app;
    private HttpServer server;
    /**
     * Written by the server's handler thread and read by the test thread, hence volatile.
     */
    private volatile String contentType;
    private volatile byte[] body;
    private volatile String query;
    /**
     * Status 0 is the reply every request gets unless a test changes this before submitting.
     */
    private volatile String reply = "{\"status\":0}";

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();

        // Port 0 lets the system choose a free port, read back below through getAddress, and
        // backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feedback/index.php", exchange -> {
            // Query, content type and body are all saved so a test can assert on each after the
            // response.
            query = exchange.getRequestURI().getQuery();
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buf = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                got.write(buf, 0, n);
            }
            body = got.toByteArray();
            // The reply is read when each request arrives, so a test can change it before
            // submitting.
            byte[] bytes = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        // the debug screen's custom domain is where the feedback goes
        BuildType.setCustomDomain(app, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        // Sets the variant back to 0 and stops the server without waiting for open exchanges.
        BuildType.setVariant(app, 0);
        server.stop(0);
    }

    /**
     * Searches the view tree depth first for a TextView with exactly this text and reports whether
     * that view is on screen. The tests use it to spot the success and error messages inside the
     * activity's window.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void refusesAnEmptyOrMalformedFormAndPostsAGoodOneWithTheZippedImage() throws Exception {
        // The custom domain from setUp must already show in the base URL, or the request would not
        // reach this server.
        assertTrue(ServerConfig.BASE_URL.startsWith("http://127.0.0.1:"));
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        View submit = activity.findViewById(R.id.navigator_right_text);
        assertTrue("the submit control shows", submit.isShown());
        EditText content = (EditText) activity.findViewById(R.id.content_edittext);
        EditText email = (EditText) activity.findViewById(R.id.email_edittext);
        TextView contentError = (TextView) activity.findViewById(R.id.content_error_tv);
        TextView emailError = (TextView) activity.findViewById(R.id.email_error_tv);

        // With both fields empty, submit is expected to show the content error.
        submit.performClick();
        assertEquals(View.VISIBLE, contentError.getVisibility());
        assertEquals(activity.getString(R.string.feedback_content_error), contentError.getText().toString());
        // Typing into the content field is expected to hide its error at once, without another
        // submit.
        content.setText("it crashes");
        assertEquals(View.GONE, contentError.getVisibility());
        email.setText("me@");
        submit.performClick();
        assertEquals(View.VISIBLE, emailError.getVisibility());
        assertEquals(activity.getString(R.string.feedback_email_error), emailError.getText().toString());
        // Neither refused submit may reach the server, so no body has been recorded yet.
        assertEquals(null, body);

        // the picker (request 8889) answers with an image file
        File image = new File(app.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 4 × 4 PNG is written so that decoding the picked file can succeed.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.findViewById(R.id.btn_add_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8889, pick.requestCode);
        // The picker's answer carries the file Uri as the result intent's data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_delete_image).getVisibility());

        email.setText("me@example.com");
        submit.performClick();
        String success = activity.getString(R.string.feedback_success_toast);
        // Waits up to 500 × 10 ms, about 5 s, for the success text to show, idling the main looper
        // so the UI work after the response runs.
        for (int i = 0; i < 500 && !showsText(activity.getWindow().getDecorView(), success); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(showsText(activity.getWindow().getDecorView(), success));
        assertTrue(query, query.contains("a=submitFeedback"));
        assertTrue(contentType, contentType.startsWith("multipart/form-data; boundary="));
        // ISO-8859-1 maps each byte to exactly one char, so an index in text is the same index in
        // body, which the zip offset below relies on.
        String text = new String(body, "ISO-8859-1");
        assertTrue(text.contains("name=\"content\"\r\nContent-Type: text/plain; charset=UTF-8\r\n"
                + "Content-Transfer-Encoding: 8bit\r\n\r\nit crashes\r\n"));
        assertTrue(text.contains("\r\n\r\nme@example.com\r\n"));
        assertTrue(text.contains("\r\n\r\n" + app.getPackageName() + "\r\n"));
        // Finds the blank line that ends the attachment part's headers and skips its four bytes,
        // CR LF CR LF, to reach the zip data. Only the first entry header is read, so the boundary
        // after the data does not matter.
        int zipAt = text.indexOf("\r\n\r\n", text.indexOf("name=\"attachment\"")) + 4;
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body, zipAt, body.length - zipAt));
        assertEquals("shot.png", zip.getNextEntry().getName());

        // success closes the screen after 1.5 s
        assertFalse(activity.isFinishing());
        // idleFor advances the main looper's clock by 1.5 s and runs what comes due, which is
        // expected to include the finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusalFromTheServerReportsFailureAndLetsTheUserRetry() throws Exception {
        // A non-zero status is the refusal, and it is set before the activity submits.
        reply = "{\"status\":1,\"msg\":\"bad\"}";
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        View submit = activity.findViewById(R.id.navigator_right_text);
        ((EditText) activity.findViewById(R.id.content_edittext)).setText("it crashes");
        ((EditText) activity.findViewById(R.id.email_edittext)).setText("me@example.com");
        submit.performClick();
        String error = activity.getString(R.string.feedback_error);
        for (int i = 0; i < 500 && !showsText(activity.getWindow().getDecorView(), error); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(showsText(activity.getWindow().getDecorView(), error));
        // After a refusal, submit is expected to be clickable again so the user can retry.
        assertTrue(submit.isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Unlike after a success, no delayed finish is expected after a refusal.
        assertFalse(activity.isFinishing());
    }
}
