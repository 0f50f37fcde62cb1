package com.baidu.faceplay.facecore.camera;

/**
 * the listener of size change.
 *
 */
public interface FilterSizeListener {

    /**
     * on the size of the preview view changed.
     *
     * @param width  width of the preview view.
     * @param height height of the preview view.
     */
    void onSizeChanged(int width, int height);
}
