package com.baidu.faceplay.facecore.utils;

import android.media.MediaCodecInfo;

import com.baidu.faceplay.common.cache.ByteArrayPool;
import com.baidu.faceplay.common.cache.PooledBytes;

/**
 * Pixel conversions between GL read-back (RGBA bytes), ARGB ints and the YUV 4:2:0 layouts that
 * video encoders take.
 */
public class ColorConv {

    /**
     * Converts ARGB pixels to YUV 4:2:0 (BT.601, limited range) in a buffer from the pool:
     * planar (Y, U, V) for COLOR_FormatYUV420Planar / PackedPlanar, otherwise semi-planar (Y, then
     * interleaved U,V). The caller releases the buffer.
     */
    public static PooledBytes argbToYuv(int[] argb, int width, int height, int colorFormat,
                                        ByteArrayPool pool) {
        int frameSize = width * height;
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int chromaSize = chromaWidth * chromaHeight;
        PooledBytes pooled = pool.obtain(frameSize + 2 * chromaSize);
        byte[] yuv = pooled.getBytes();
        boolean planar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                yuv[y * width + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int u = clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    int v = clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    int chromaIndex = (y >> 1) * chromaWidth + (x >> 1);
                    if (planar) {
                        yuv[frameSize + chromaIndex] = (byte) u;
                        yuv[frameSize + chromaSize + chromaIndex] = (byte) v;
                    } else {
                        yuv[frameSize + 2 * chromaIndex] = (byte) u;
                        yuv[frameSize + 2 * chromaIndex + 1] = (byte) v;
                    }
                }
            }
        }
        return pooled;
    }

    /**
     * Converts RGBA bytes (as glReadPixels returns them) to ARGB ints.
     */
    public static void bytesToArgb(byte[] rgba, int[] argb, int width, int height) {
        int count = width * height;
        for (int i = 0, j = 0; i < count; i++, j += 4) {
            argb[i] = ((rgba[j + 3] & 0xff) << 24)
                    | ((rgba[j] & 0xff) << 16)
                    | ((rgba[j + 1] & 0xff) << 8)
                    | (rgba[j + 2] & 0xff);
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
