package com.baidu.faceplay.facecore.template;

import android.content.Context;

import com.example.myapp.NDKUtil;

/**
 * Holds the face template; setting it also hands its pixels to native code before later matching.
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
            // Native setup runs before the field is assigned, so matchPixels never sees a template
            // that native code lacks; null clears without a native call.
            NDKUtil.a(template.pixels, template.features, template.width, template.height, 0);
        }
        this.template = template;
    }

    public void matchPixels(int[] srcPixels, int width, int height, int[] dstPixels) {
        if (template == null) {
            throw new IllegalStateException("Should set template image firstly!");
        }
        // dstPixels receives the result and must be at least width*height long.
        NDKUtil.a(srcPixels, dstPixels, width, height);
    }
}
