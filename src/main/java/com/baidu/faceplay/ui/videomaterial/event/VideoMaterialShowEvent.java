package com.baidu.faceplay.ui.videomaterial.event;

import com.baidu.faceplay.ui.videomaterial.path.VideoMaterial;

public class VideoMaterialShowEvent {
    public VideoMaterial item;
    public boolean autoPlay;
    /**
     * 强制重新加载
     */
    public boolean forceReload;

    public VideoMaterialShowEvent(VideoMaterial preview, boolean autoPlay, boolean forceReload) {
        this.item = preview;
        this.autoPlay = autoPlay;
        this.forceReload = forceReload;
    }
}
