/*
 * Event bundling a video material with two boolean flags; the constructor stores all three
 * arguments as given, and the fields stay public and mutable.
 */
package com.baidu.faceplay.ui.videomaterial.event;

import com.baidu.faceplay.ui.videomaterial.path.VideoMaterial;

public class VideoMaterialShowEvent {
    public VideoMaterial item;
    public boolean copied;
    /**
     * 强制重新加载
     */
    public boolean forceReload;

    public VideoMaterialShowEvent(VideoMaterial material, boolean copied, boolean forceReload) {
        this.item = material;
        this.copied = copied;
        this.forceReload = forceReload;
    }
}
