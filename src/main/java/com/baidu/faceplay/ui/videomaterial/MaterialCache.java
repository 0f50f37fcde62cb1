/*
 * Lazily builds the list of bundled materials from the assets file cache/vm_cache and starts a
 * background copy for each one not yet in place; the parsed list is reused on later calls.
 */
package com.baidu.faceplay.ui.videomaterial;

import android.content.Context;

import com.baidu.faceplay.app.AppDirs;
import com.baidu.faceplay.ui.videomaterial.path.VideoMaterial;
import com.taldatec.common.file.FileUtils;
import com.taldatec.common.utils.ThreadUtils;
import com.taldatec.download.manager.TaskState;

import java.util.List;

public class MaterialCache {

    private List<VideoMaterial> materials;

    public List<VideoMaterial> getMaterials(Context ctx) {
        if (materials == null) {
            materials = VideoMaterial.parseList(FileUtils.readAssetString(ctx, "cache/vm_cache"));
            for (VideoMaterial item : materials) {
                // Copying is skipped only when prefs record a past copy of this video and the
                // material reports itself cached; otherwise it shows as downloading and is copied
                // with notifyResult false, so the preview screen does not start playing it.
                if (VideoMaterialPrefs.getInstance(ctx).isCopyCached(item.videoUrl) && item.isCached()) {
                    item.setStatus(TaskState.FINISH);
                } else {
                    item.setStatus(TaskState.DOWNLOADING);
                    String target = AppDirs.getCacheChildPath("material_cache");
                    ThreadUtils.runInBackground(new AssetCopyRunnable(ctx, item, target, false));
                }
            }
        }
        return materials;
    }

}
