/*
 * Carries the material to preview; VideoMaterialItemView posts it on the default EventBus when a
 * finished, intact material is tapped in the preview screen.
 */
package com.baidu.faceplay.ui.videomaterial.event;

import com.baidu.faceplay.ui.videomaterial.path.VideoMaterial;

public class VideoMaterialPreviewEvent {
    public VideoMaterial material;

    public VideoMaterialPreviewEvent(VideoMaterial material) {
        this.material = material;
    }
}
