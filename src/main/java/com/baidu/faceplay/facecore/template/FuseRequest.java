package com.baidu.faceplay.facecore.template;

import com.baidu.faceplay.facecore.tracking.TemplateFuser;

/**
 * The face template handed to {@link TemplateHolder}: the template photo's pixels, its size and
 * its 144 landmark values (kept in {@code features}).
 */
public class FuseRequest extends TemplateFuser.FaceTemplate {

    public FuseRequest(int[] pixels, int width, int height, int[] landmarks) {
        super(pixels, width, height, landmarks);
    }
}
