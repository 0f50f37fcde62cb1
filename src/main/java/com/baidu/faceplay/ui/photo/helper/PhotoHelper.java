/*
 * Loads photos from disk downsampled to fit within 1080 by 1080, and writes face frames to disk as
 * JPEG files, producing PhotoInfo records that link an original image to its cropped face.
 * buildFacePhoto saves the full frame under the "faceimage" folder of the app root, crops the face
 * with FaceCropper, and saves the crop into the cached "face_photo" folder under a key built from
 * the original's path and modification time. saveBitmapToPhotoDir does not create its folder, so
 * createPhotoDir has to run first or the open throws and null comes back.
 */
package com.baidu.faceplay.ui.photo.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.baidu.faceplay.app.AppDirs;
import com.baidu.faceplay.facecore.model.FaceFrame;
import com.baidu.faceplay.ui.photo.detect.FaceCropper;
import com.baidu.faceplay.ui.photo.info.PhotoInfo;
import com.taldatec.common.log.Logger;
import com.taldatec.common.image.BitmapSizer;
import android.util.Size;
import com.taldatec.common.image.SampleMode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoHelper {

    private static final String TAG = "PhotoHelper";

    /**
     * Load photo from the disk, and return sampled bitmap to shrink the memory
     * usage.
     *
     * @param photoPath
     *            photo file absolute path
     * @return final bitmap loaded, or null
     */
    public static Bitmap loadSampledBitmap(String photoPath) {
        Bitmap bitmap = null;

        // A bounds-only decode reads the width and height without allocating pixels; BitmapFactory
        // sets outWidth and outHeight to -1 when the file cannot be decoded.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);

        int width = options.outWidth;
        int height = options.outHeight;
        if (width != -1 && height != -1) {
            // Both sides must exceed 128, so a 2000 by 100 image is rejected and null is returned.
            if (!(width > 128 && height > 128)) {
                Logger.info(TAG, "bitmap size is too small: " + photoPath);
                return bitmap;
            }
        } else {
            Logger.error(TAG, "decodeFile failed: " + photoPath);
            return bitmap;
        }

        // Compute the sample size that fits the bitmap into the maximum area
        Size originalSize = new Size(width, height);
        Size maxSize = new Size(1080, 1080);

        // The result becomes inSampleSize, so BitmapFactory keeps every Nth pixel; with a sample
        // size of 2, a 4000 by 3000 photo decodes to 2000 by 1500.
        int sampleSize = BitmapSizer.calculateSampleSize(
                originalSize,
                maxSize,
                SampleMode.FIT_INSIDE,
                true);

        // The same options object is reused, so the bounds flag must be cleared or this decode
        // would again return no pixels.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        bitmap = BitmapFactory.decodeFile(photoPath, options);
        if (bitmap == null) {
            Logger.error(TAG, "decodeFile failed: " + photoPath);
            return null;
        }

        return bitmap;
    }

    /**
     * Save FaceFrame bitmap to the disk, then generate file info
     *
     * @param srcFaceFrame
     *            source face frame info
     * @return photo info about the face, or null
     */
    public static PhotoInfo buildFacePhoto(FaceFrame srcFaceFrame) {

        // A null or invalid frame returns null before anything is written to disk.
        if (srcFaceFrame == null || !srcFaceFrame.isValid()) {
            return null;
        }

        File photoDir = new File(AppDirs.getRootChildPath("faceimage"));
        if (!photoDir.exists()) {
            photoDir.mkdirs();
        }

        // save origin bitmap
        String originBitmapName = "faceplay-image-" + System.currentTimeMillis() + ".jpg";
        File originBitmapFile = new File(photoDir, originBitmapName);
        // saveBitmap reports no failure. File.lastModified, read below, returns 0 if the original
        // was not written.
        saveBitmap(srcFaceFrame.bitmap, originBitmapFile.getPath());

        // save face bitmap to face photo dir
        FaceFrame faceFrame = FaceCropper.cropFace(srcFaceFrame);
        // The key is both the crop's file name and the PhotoInfo tag, so the tag alone locates the
        // cropped file.
        String faceBitmapKey = PhotoInfo.buildKey(originBitmapFile.getPath(), originBitmapFile.lastModified());
        File faceBitmapFile = saveBitmapToPhotoDir(faceFrame.bitmap, faceBitmapKey);
        // Null means writing the crop threw IOException. No PhotoInfo is returned, but the saved
        // original stays on disk.
        if (faceBitmapFile != null) {
            PhotoInfo faceInfo = new PhotoInfo();

            // path, displayName and lastModified describe the original image, while filePath, size
            // and uri describe the cropped face file.
            faceInfo.path = originBitmapFile.getPath();
            faceInfo.displayName = originBitmapFile.getPath();
            faceInfo.lastModified = originBitmapFile.lastModified();
            faceInfo.tag = faceBitmapKey;

            faceInfo.filePath = faceBitmapFile.getPath();
            faceInfo.size = faceBitmapFile.length();
            faceInfo.uri = Uri.fromFile(faceBitmapFile);

            faceInfo.landmarks = faceFrame.landmarks;

            return faceInfo;
        }

        return null;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into getPhotoDir under fileName, returning that
     * file, or null after an IOException.
     */
    public static File saveBitmapToPhotoDir(Bitmap bitmap, String fileName) {

        try {

            File photoFile = new File(getPhotoDir(), fileName);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(photoFile));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            return photoFile;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getPhotoDir() {
        return AppDirs.getCacheChildPath("face_photo");
    }

    /**
     * Creates the cache folder that saveBitmapToPhotoDir writes into, if it is absent.
     */
    public static void createPhotoDir() {
        File file = new File(getPhotoDir());
        if (!file.exists())
            file.mkdirs();
    }

    /**
     * Writes a JPEG to the exact path given, with no return value; any exception is only printed.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {

        File file = new File(path);
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
