/*
 * Extracts a downloaded material archive into the shared material cache directory on a worker
 * thread, holding the material's loaded flag while it runs.
 */
package com.baidu.faceplay.ui.videomaterial;

import android.content.Context;

import com.baidu.faceplay.common.storage.ZipUtils;
import com.baidu.faceplay.ui.videomaterial.event.VideoMaterialSelectEvent;
import com.baidu.faceplay.ui.videomaterial.path.VideoMaterial;
import com.taldatec.common.log.Logger;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class UnzipRunnable implements Runnable {
    private VideoMaterial material;
    private boolean notifyResult;
    private Context context;

    public UnzipRunnable(Context context, VideoMaterial material,
            boolean notifyResult) {
        this.material = material;
        this.notifyResult = notifyResult;
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        material.setLoaded(true);
        try {
            Logger.log("UnzipVideoMaterialRunnable",
                    "unzip start : " + material.videoId);
            ZipUtils.unzip(material.getDownloadPath(context),
                    VideoMaterial.getCacheDir());
            // A VideoMaterialSelectEvent goes out only when notifyResult is set; the preview
            // screen then plays the material if it is still the selected one.
            if (notifyResult) {
                EventBus.getDefault().post(new VideoMaterialSelectEvent(material));
            }
            Logger.log("unzip end");
        } catch (IOException e) {
            e.printStackTrace();
        }
        material.setLoaded(false);
    }
}
