/*
 * Checks that changing the beauty level on a FilterTextureView makes the next drawn frame use a
 * new GL program: the view gets a surface, a frame is drawn on its GL thread before each read, and
 * the program is read back through reflection on the private handler and filter fields.
 */
package com.baidu.faceplay.facecore.camera;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Handler;

import com.baidu.faceplay.facecore.recorder.gl.GlFilter;
import com.baidu.faceplay.facecore.recorder.gl.TextureSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A new beauty level while the beauty filter is on reaches the next frame drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterTextureViewTest {

    @Test
    public void aNewBeautyLevelRebuildsTheFilter() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FilterTextureView view = new FilterTextureView(activity);
        view.setSizeListener((width, height) -> { });
        view.attachSurfaceListener();
        // The surface is handed to the view and its listener is told it is available at 4x4, so
        // the view can draw.
        SurfaceTexture surface = new SurfaceTexture(0);
        view.setSurfaceTexture(surface);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 4, 4);

        view.setBeautyLevel(0.2f);
        // Read after a frame is drawn, so the program compared is the one that frame used.
        TextureSource first = drawnProgram(view);
        view.setBeautyLevel(0.6f);
        assertNotSame(first, drawnProgram(view));
    }

    /** Draws one frame on the view's GL thread and gives the program it drew with. */
    private static TextureSource drawnProgram(FilterTextureView view) throws Exception {
        view.onFrameAvailable(null);
        Handler glThread = (Handler) field("handler").get(view);
        CountDownLatch drawn = new CountDownLatch(1);
        // Tasks on one Handler run in the order posted, so this countdown runs after work queued
        // on the GL thread before it; the wait is capped at 5 seconds.
        glThread.post(drawn::countDown);
        assertTrue(drawn.await(5, TimeUnit.SECONDS));
        return ((GlFilter) field("filter").get(view)).getProgram();
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = FilterTextureView.class.getDeclaredField(name);
        // setAccessible lets the test read the view's private fields.
        field.setAccessible(true);
        return field;
    }
}
