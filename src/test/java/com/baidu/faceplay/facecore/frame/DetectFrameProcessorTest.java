package com.baidu.faceplay.facecore.frame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.baidu.faceplay.common.cache.ByteArrayPool;
import com.baidu.faceplay.common.cache.PooledBytes;
import com.baidu.idl.facesdk.FaceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * A camera NV21 frame goes through onFrame: converted to ARGB with the front camera's rotation
 * (-90) and mirror, size swapped, tracked (no face: the licence is refused), drawn, and the
 * frame buffer handed back to its pool.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectFrameProcessorTest {

    private int[] drawn;
    private int drawnWidth;
    private int drawnHeight;
    private FaceInfo drawnFace = new FaceInfo(0, 0, 0, 0, 0, 0, null);

    @Test
    public void nv21FrameIsRotatedMirroredAndReleased() {
        DetectFrameProcessor processor = new DetectFrameProcessor(
                RuntimeEnvironment.getApplication()) {
            @Override
            protected Bitmap drawFrame(int[] rgba, int width, int height, FaceInfo faceInfo,
                                       Object extra) {
                drawn = Arrays.copyOf(rgba, width * height);
                drawnWidth = width;
                drawnHeight = height;
                drawnFace = faceInfo;
                return null;
            }
        };
        processor.setRotation(-90);
        processor.setMirror(1);

        // 4x2 frame: left half white (Y 235), right half black (Y 16), neutral chroma.
        byte[] nv21 = {
                (byte) 235, (byte) 235, 16, 16,
                (byte) 235, (byte) 235, 16, 16,
                (byte) 128, (byte) 128, (byte) 128, (byte) 128};
        ByteArrayPool pool = new ByteArrayPool(1024);
        PooledBytes frame = pool.obtain(nv21.length);
        byte[] buffer = frame.getBytes();
        System.arraycopy(nv21, 0, buffer, 0, nv21.length);

        processor.onFrame(frame, 4, 2, null);

        int w = 0xffffffff;
        int b = 0xff000000;
        assertArrayEquals(new int[]{2, 4}, new int[]{drawnWidth, drawnHeight});
        assertArrayEquals(new int[]{b, b, b, b, w, w, w, w}, drawn);
        assertNull(drawnFace);
        assertSame(buffer, pool.obtain(nv21.length).getBytes());
    }
}
