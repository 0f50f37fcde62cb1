/*
 * Copies the width and height of a camera preview size into public fields.
 */
package com.baidu.faceplay.facecore.camera;

import android.hardware.Camera;

/**
 * 获取选择的预览尺寸
 *
 */
public class PreviewSize {
    public int width;
    public int height;

    PreviewSize(Camera.Size size) {
        this.width = size.width;
        this.height = size.height;
    }
}
