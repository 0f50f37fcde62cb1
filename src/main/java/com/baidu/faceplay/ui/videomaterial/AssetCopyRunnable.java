/*
 * Copies one bundled material's two files, named by videoUrl and lmksUrl, from the assets cache
 * folder into a target directory, and is meant to run off the main thread. run raises the
 * material's loaded flag, copies both files in order, sets FINISH or FAILED, and posts a
 * VideoMaterialShowEvent carrying the outcome and the notifyResult flag.
 */
package com.baidu.faceplay.ui.videomaterial;

import android.content.Context;

import com.baidu.faceplay.ui.videomaterial.event.VideoMaterialShowEvent;
import com.baidu.faceplay.ui.videomaterial.path.VideoMaterial;
import com.taldatec.common.file.IoUtils;
import com.taldatec.download.manager.TaskState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.greenrobot.eventbus.EventBus;

/**
 * 复制预置的视频素材
 */
public class AssetCopyRunnable implements Runnable {
    private Context context;
    private VideoMaterial material;
    private File cacheDir;
    private boolean notifyResult;
    
    public AssetCopyRunnable(Context context, VideoMaterial material, String target, boolean notifyResult) {
        // The application context is kept so a queued copy does not hold on to the caller's
        // activity.
        this.context = context.getApplicationContext();
        this.material = material;
        cacheDir = new File(target);
        this.notifyResult = notifyResult;
    }
    
    /**
     * Copies assets/cache/<path> into the cache directory, overwriting any existing file. Streams
     * are closed either way; on an exception the partial file is deleted.
     */
    private void copyAsset(String path) throws IOException {
        File dest = new File(cacheDir, path);
        if (!dest.exists()) {
            dest.createNewFile();
        }
        OutputStream output = new FileOutputStream(dest);
        InputStream input = null;
        try {
            input = context.getAssets().open("cache/" + path);
            byte[] buffer = new byte[1024];
            int len = input.read(buffer);
            // read returns -1 at end of stream, which ends the loop; a zero-length read would also
            // stop it.
            while (len > 0) {
                output.write(buffer, 0, len);
                len = input.read(buffer);
            }
            output.flush();
        } catch (IOException e) {
            dest.delete();
            throw e;
        } finally {
            IoUtils.close(input);
            IoUtils.close(output);
        }
    }

    @Override
    public void run() {
        // The loaded flag is raised for the whole copy and lowered after either outcome.
        material.setLoaded(true);
        try {
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            // If the video copy fails, the second file is not attempted and the material is marked
            // FAILED.
            copyAsset(material.videoUrl);
            copyAsset(material.lmksUrl);
            material.setStatus(TaskState.FINISH);
            EventBus.getDefault().post(new VideoMaterialShowEvent(material, true, notifyResult));
        } catch (IOException e) {
            material.setStatus(TaskState.FAILED);
            EventBus.getDefault().post(new VideoMaterialShowEvent(material, false, notifyResult));
        }
        material.setLoaded(false);
    }

}
