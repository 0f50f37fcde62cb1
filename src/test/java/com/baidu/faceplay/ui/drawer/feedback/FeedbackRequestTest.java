/*
 * Checks the feedback request on its own, with no server: the multipart body it builds, its URL,
 * how it reads a server reply, and the form validator's rules.
 */
package com.baidu.faceplay.ui.drawer.feedback;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.baidu.faceplay.common.config.ServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FeedbackRequestTest {

    @Test
    public void postsTheFieldsAndTheZippedImageAsMultipart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File image = new File(app.getFilesDir(), "shot.png");
        // Three arbitrary bytes are enough, since the file is only zipped, not decoded.
        FileOutputStream out = new FileOutputStream(image);
        out.write(new byte[]{1, 2, 3});
        out.close();

        FeedbackRequest request = new FeedbackRequest(app, "it crashes", image.getPath(), "me@example.com");
        // execute() is called before the entity and headers are read, as the test expects both to
        // be ready after it.
        request.execute();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        request.getEntity().writeTo(body);
        String text = body.toString("ISO-8859-1");
        String contentType = request.getHeaders().get("Content-Type");
        assertTrue(contentType, contentType.startsWith("multipart/form-data; boundary="));
        // The boundary is everything after the first '=' in the header, and it must appear in the
        // body as the part separator.
        assertTrue(text.contains(contentType.substring(contentType.indexOf('=') + 1)));
        assertTrue(text.contains("name=\"contact\"\r\nContent-Type: text/plain; charset=UTF-8\r\n"
                + "Content-Transfer-Encoding: 8bit\r\n\r\nme@example.com"));
        assertTrue(text.contains("name=\"content\""));
        // The attachment's file name is String.hashCode of the image's name followed by .zip.
        assertTrue(text.contains("name=\"attachment\"; filename=\"" + "shot.png".hashCode() + ".zip\""));
        assertTrue(text.contains("Content-Type: application/zip"));
        // PK begins each zip local file header, so its presence shows zipped bytes in the body.
        assertTrue(text.contains("PK"));
        assertTrue(request.getUrl().startsWith(ServerConfig.BASE_URL + "/feedback/index.php"));
    }

    @Test
    public void onlyStatusZeroIsSuccess() {
        FeedbackRequest request = new FeedbackRequest(RuntimeEnvironment.getApplication(), "c", "", "a@b.cd");
        // Only a JSON reply with status 0 counts as success; another status, or text that is not
        // JSON, gives false instead of throwing.
        assertTrue(request.parseResult("{\"status\":0}", false));
        assertFalse(request.parseResult("{\"status\":1,\"msg\":\"bad\"}", false));
        assertFalse(request.parseResult("<html>", false));
    }

    @Test
    public void contentAndEmailAreRequired() {
        FeedbackValidator validator = new FeedbackValidator();
        // Whitespace-only content fails, as does an address with nothing after @.
        assertFalse(validator.validateContent("   "));
        assertTrue(validator.validateContent("it crashes"));
        assertFalse(validator.validateEmail(""));
        assertFalse(validator.validateEmail("me@"));
        assertTrue(validator.validateEmail("me@example.com"));
    }
}
