/*
 * Copies the crop region of a YUV_420_888 Image into one packed array laid out as I420 or NV21. It
 * reads each plane through its own row stride and pixel stride. It takes a bulk copy when both
 * samples and output are contiguous, and otherwise reads each row into a scratch buffer and picks
 * out every pixelStride-th byte. The plane index chooses where output starts and how far apart its
 * bytes are written.
 */
package com.baidu.faceplay.facecore.utils;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Copies the planes of a decoded YUV_420_888 {@link Image} into one byte array.
 */
public class ImageUtils {
    public static final int COLOR_FORMAT_I420 = 1;
    public static final int COLOR_FORMAT_NV21 = 2;

    /**
     * @param format {@link #COLOR_FORMAT_I420} (Y, U, V planes) or {@link #COLOR_FORMAT_NV21}
     *               (Y, then interleaved V,U).
     */
    public static byte[] toYuvBytes(Image image, int format) {
        if (format != COLOR_FORMAT_I420 && format != COLOR_FORMAT_NV21) {
            throw new IllegalArgumentException("only support COLOR_FORMAT_I420 and COLOR_FORMAT_NV21");
        }
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("unsupported image format " + image.getFormat());
        }
        int width = image.getCropRect().width();
        int height = image.getCropRect().height();
        int left = image.getCropRect().left;
        int top = image.getCropRect().top;
        Image.Plane[] planes = image.getPlanes();
        // getBitsPerPixel gives 12 for YUV_420_888, so a 640x480 crop makes 640*480*12/8 = 460800
        // bytes: 307200 of Y and 76800 for each chroma plane.
        byte[] data = new byte[width * height * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8];
        int maxRowStride = 0;
        for (Image.Plane plane : planes) {
            maxRowStride = Math.max(maxRowStride, plane.getRowStride());
        }
        // One scratch row large enough for any plane's stride, used only on the strided path.
        byte[] row = new byte[maxRowStride];
        int outOffset;
        int outStride;
        for (int i = 0; i < planes.length; i++) {
            if (i == 0) {
                outOffset = 0;
                outStride = 1;
            } else if (format == COLOR_FORMAT_I420) {
                // For the 640x480 example, I420 puts U at 307200 and V at 384000
                // (width*height*5/4).
                outOffset = i == 1 ? width * height : width * height * 5 / 4;
                outStride = 1;
            } else {
                // NV21 puts V before U.
                outOffset = i == 1 ? width * height + 1 : width * height;
                // Each chroma byte lands on every second position, so V fills the even offsets
                // from width*height and U the odd ones.
                outStride = 2;
            }
            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            // Chroma planes are half size each way, 320x240 for 640x480, and the crop origin is
            // halved the same way.
            int shift = i == 0 ? 0 : 1;
            int planeWidth = width >> shift;
            int planeHeight = height >> shift;
            // Starts at the crop origin inside the plane: top rows are skipped by rowStride and
            // left samples by pixelStride.
            buffer.position(rowStride * (top >> shift) + pixelStride * (left >> shift));
            for (int y = 0; y < planeHeight; y++) {
                int length;
                if (pixelStride == 1 && outStride == 1) {
                    length = planeWidth;
                    buffer.get(data, outOffset, length);
                    outOffset += length;
                } else {
                    // Reads only from the first to the last sample of the row, for example 639
                    // bytes for 320 samples at pixelStride 2, because a plane's last row may end
                    // short of a full rowStride.
                    length = (planeWidth - 1) * pixelStride + 1;
                    buffer.get(row, 0, length);
                    for (int x = 0; x < planeWidth; x++) {
                        data[outOffset] = row[x * pixelStride];
                        outOffset += outStride;
                    }
                }
                // Skips row padding to the next row start, but not after the last row, where the
                // buffer may end.
                if (y < planeHeight - 1) {
                    buffer.position(buffer.position() + rowStride - length);
                }
            }
        }
        return data;
    }
}
