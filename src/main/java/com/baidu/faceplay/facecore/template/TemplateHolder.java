package com.baidu.faceplay.facecore.template;

import android.content.Context;

import com.example.myapp.NDKUtil;

/**
 * Holds the face template; setting it also hands its pixels to native code before later fusing.
 */
public class TemplateHolder {
    private FuseRequest                 template;
    private Context context;

    public TemplateHolder(Context context) {
        this.context = context;
    }

    public FuseRequest getTemplate() {
        return template;
    }

    public void setTemplate(FuseRequest template) {
        if (template != null) {
            // Native setup runs before the field is assigned, so fuseFace never sees a template
            // that native code lacks; null clears without a native call.
            NDKUtil.a(template.pixels, template.features, template.width, template.height, 0);
        }
        this.template = template;
    }

    public void fuseFace(int[] pixels, int width, int height, int[] landmarks) {
        if (template == null) {
            throw new IllegalStateException("Should set template image firstly!");
        }
        // The template is fused into pixels in place, at the frame's landmarks.
        NDKUtil.a(pixels, landmarks, width, height);
    }
}
