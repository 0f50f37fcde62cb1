/*
 * Supplies one shared PhotoInfo for a bundled default face photo. On first request the image is
 * copied from the app assets into a "faceimage" folder under the app root, and the record is
 * filled from that file plus a fixed set of landmark coordinates. getDefaultPhoto builds the
 * record once under a class lock and hands the same object to every later caller.
 * createDefaultFile does the disk work and is only reached from inside that lock.
 */
package com.baidu.faceplay.ui.photo.cache;

import android.net.Uri;

import com.baidu.faceplay.app.AppDirs;
import com.baidu.faceplay.ui.photo.info.PhotoInfo;
import com.taldatec.common.app.AppContext;
import com.taldatec.common.file.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DefaultPhotoFiles {
    /**
     * Volatile, so a thread that skips the lock still sees a fully built PhotoInfo. It is public
     * and not final, so other code can replace or clear it, and the next call to getDefaultPhoto
     * then builds a new record.
     */
    public static volatile PhotoInfo instance;
    /**
     * Flat list of coordinate values for the bundled default photo, assigned as its landmarks; it
     * holds 146 values, read in pairs.
     */
    public static final int[] DEFAULT_LANDMARKS = new int[] { 178, 252, 182, 294, 187, 337, 196, 379, 227,
            426, 269, 461, 313, 471, 354, 458, 394, 420, 422, 377, 431, 335, 439, 296, 442, 257, 215, 263,
            229, 252, 245, 249, 260, 255, 276, 270, 261, 270, 244, 271, 227, 269, 244, 259, 196, 235, 215,
            220, 239, 221, 262, 225, 283, 241, 260, 237, 238, 231, 215, 229, 344, 267, 359, 255, 375, 250,
            391, 254, 404, 265, 393, 271, 377, 273, 359, 272, 374, 261, 340, 241, 361, 226, 383, 222, 404,
            222, 423, 238, 405, 231, 384, 231, 362, 237, 293, 272, 289, 296, 286, 320, 278, 344, 293, 345,
            326, 345, 338, 345, 334, 318, 331, 296, 328, 272, 310, 332, 259, 388, 284, 377, 311, 377, 336,
            378, 360, 387, 338, 407, 310, 412, 282, 406, 285, 387, 311, 389, 333, 388, 334, 393, 310, 392,
            285, 391 };

    public static PhotoInfo getDefaultPhoto() {
        if (instance == null) {
            synchronized (DefaultPhotoFiles.class) {
                // Two threads may both see null at the first check, so this second check makes
                // sure only the first one into the lock builds the record.
                if (instance == null) {
                    File file = createDefaultFile();
                    PhotoInfo photo = new PhotoInfo();
                    photo.path = file.getPath();
                    photo.displayName = file.getPath();
                    photo.lastModified = file.lastModified();
                    photo.tag = file.getName();
                    photo.filePath = file.getAbsolutePath();
                    // If the copy failed, the file does not exist, and File.lastModified and
                    // File.length both return 0 for it.
                    photo.size = file.length();
                    photo.uri = Uri.fromFile(file);
                    // The array is assigned by reference, not copied, so changing photo.landmarks
                    // in place also changes DEFAULT_LANDMARKS.
                    photo.landmarks = DEFAULT_LANDMARKS;
                    instance = photo;
                }
            }
        }
        return instance;
    }

    // Copies the bundled default photo out of the assets on first use
    private static final File createDefaultFile() {
        File dir = new File(AppDirs.getRootChildPath("faceimage"));
        File file = new File(dir, "face_photo_default.jpg");
        // An existing file is reused without checking its content, so the asset is copied only
        // while the file is absent.
        if (!file.exists()) {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = AppContext.get().getAssets().open("face_photo_default.jpg");
                fos = new FileOutputStream(file);
                IoUtils.copy(is, fos);
            } catch (Exception e) {
                e.printStackTrace();
                // A partial copy is removed, so the next start copies the asset again.
                file.delete();
            } finally {
                IoUtils.close(is);
                // Both streams are closed whether or not the copy worked; is or fos may still be
                // null here if opening threw.
                IoUtils.close(fos);
            }
        }
        // The File is returned even after a failed copy, so callers can get a path that does not
        // exist.
        return file;
    }
}
