package com.baidu.faceplay.facecore.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;

import com.baidu.faceplay.ui.debug.DebugActivity;
import com.fantasy.fancyu.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * The decode demos (DecodeDemo, DecodeToFBO, AVComposite), opened from the debug menu, read a
 * fixed sample from external storage: without it each closes and is destroyed without error.
 * DecodeDemo draws every other decoded frame, whatever its timestamp.
 */
@RunWith(RobolectricTestRunner.class)
public class DecodeDemoActivityTest {

    @After
    public void tearDown() {
        // the path is fixed when the class loads, so a sample made by one test outlives it
        new File(DecodeDemoActivity.videoPath).delete();
    }

    @Test
    public void decodeDemosCloseWhenTheirSampleIsMissing() throws Exception {
        DebugActivity menu = Robolectric.buildActivity(DebugActivity.class).setup().get();
        for (int button : new int[]{R.id.decode, R.id.decode_to_texture, R.id.composite}) {
            menu.findViewById(button).performClick();
            Intent intent = shadowOf(menu).getNextStartedActivity();
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            ActivityController<? extends Activity> demo = Robolectric.buildActivity(type, intent).setup();
            demo.destroy();
            assertTrue(type.getSimpleName(), demo.get().isFinishing());
        }
    }

    @Test
    public void everyOtherFrameIsDrawnWhateverItsTimestamp() throws Exception {
        File sample = new File(DecodeDemoActivity.videoPath);
        sample.getParentFile().mkdirs();
        sample.createNewFile();
        DecodeDemoActivity activity = Robolectric.buildActivity(DecodeDemoActivity.class).setup().get();
        DecodeDemoActivity.ImageFrameRenderer renderer = activity.imageRenderer;
        renderer.videoWidth = 2;
        renderer.videoHeight = 2;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int read = 0;
        // the host has no JPEG codec, so a drawn frame shows as one whose pixels were read
        for (long pts : new long[]{0, 40000, 80000, 120000}) {
            info.set(0, 6, pts, 0);
            YuvImage2x2 image = new YuvImage2x2();
            renderer.onFrame(info, image);
            read += image.read ? 1 : 0;
        }
        assertEquals(2, read);
    }

    /** A 2x2 YUV_420_888 image with one byte per chroma plane. */
    static class YuvImage2x2 extends Image {
        boolean read;

        YuvImage2x2() {
            mIsImageValid = true;
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return 2; }
        @Override public int getHeight() { return 2; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() { }

        @Override
        public Plane[] getPlanes() {
            read = true;
            return new Plane[]{plane(2, 4), plane(1, 1), plane(1, 1)};
        }

        private static Plane plane(final int rowStride, final int size) {
            return new Plane() {
                final ByteBuffer buffer = ByteBuffer.allocate(size);
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            };
        }
    }
}
