/*
 * Event wrapping a selected video material; the field holds whatever the constructor was given,
 * null included.
 */
package com.baidu.faceplay.ui.videomaterial.event;

import com.baidu.faceplay.ui.videomaterial.path.VideoMaterial;

public class VideoMaterialSelectEvent {
    public VideoMaterial material;

    public VideoMaterialSelectEvent(VideoMaterial material) {
        this.material = material;
    }
}
