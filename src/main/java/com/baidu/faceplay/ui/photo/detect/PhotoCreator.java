/*
 * Turns an image file into a PhotoInfo for a detected face. It loads a sampled bitmap, runs face
 * detection, crops around the face and saves the crop to the photo directory. The File overload
 * copies the file's metadata into a ScanFileInfo and follows the same path.
 */
package com.baidu.faceplay.ui.photo.detect;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.baidu.faceplay.facecore.detection.FaceDetector;
import com.baidu.faceplay.facecore.util2.StepTimer;
import com.baidu.faceplay.facecore.model.FaceFrame;
import com.baidu.faceplay.ui.photo.helper.PhotoHelper;
import com.baidu.faceplay.ui.photo.info.PhotoInfo;
import com.baidu.faceplay.ui.photo.scan.core.ScanFileInfo;
import com.baidu.idl.facesdk.FaceInfo;

import java.io.File;

public class PhotoCreator {
    private static final String TAG = PhotoCreator.class.getSimpleName();
    private Context context;
    private StepTimer timer;

    public PhotoCreator(Context context) {
        this.context = context;
        this.timer = new StepTimer();
    }

    /**
     * Returns null when the bitmap fails to load, when no face is found or when the crop cannot be
     * saved; an item is returned only when every step succeeds.
     */
    public PhotoInfo createItem(ScanFileInfo scanInfo) {
        PhotoInfo item = null;
        Bitmap bitmap = PhotoHelper.loadSampledBitmap(scanInfo.path);
        if (bitmap != null) {
            timer.start();
            FaceInfo info = FaceDetector.detectFace(bitmap, 180);
            // Times the detection and logs whether a face was found.
            timer.logLap(TAG, "detected: " + (info != null) + " take millis: ");
            if (info != null) {
                FaceFrame frame =new FaceFrame(bitmap,info.landmarks,info.mWidth);
                // The crop is a square twice the detected face width, with the landmarks shifted
                // into it.
                frame = FaceCropper.cropFace(frame);
                // The key, built from the path and the modification time, names the saved crop and
                // is kept as the item's tag.
                String tag = PhotoInfo.buildKey(scanInfo.path, scanInfo.lastModified);
                File file = PhotoHelper.saveBitmapToPhotoDir(frame.bitmap, tag);
                if (file != null) {
                    item = new PhotoInfo();
                    // path and displayName both hold the source path, while filePath, size and uri
                    // describe the saved crop.
                    item.path = scanInfo.path;
                    item.displayName = scanInfo.path;
                    item.lastModified = scanInfo.lastModified;
                    item.tag = tag;
                    item.filePath = file.getAbsolutePath();
                    item.size = file.length();
                    item.uri = Uri.fromFile(file);
                    item.landmarks = frame.landmarks;
                }
            }
        }
        return item;
    }

    public PhotoInfo createItem(File file) {
        ScanFileInfo info = new ScanFileInfo();
        info.name = file.getName();
        info.path = file.getAbsolutePath();
        info.size = file.length();
        info.lastModified = file.lastModified();
        return createItem(info);
    }
}
