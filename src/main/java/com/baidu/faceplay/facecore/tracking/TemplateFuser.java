/*
 * Combines the face in a frame with a stored template image. The caller first sets a FaceTemplate
 * holding the template pixels, size and feature data; fuseToTemplate then passes the frame's
 * pixels, size and features, together with the template's, to Face.process and returns the pixel
 * array it gives back.
 */
package com.baidu.faceplay.facecore.tracking;

import android.content.Context;

import com.baidu.idl.face.Face;

/**
 * Fuses the face of a frame into a stored template image.
 */
public class TemplateFuser {
    private Context context;
    private FaceTemplate template;

    public TemplateFuser(Context context) {
        this.context = context;
    }

    public FaceTemplate getTemplate() {
        return template;
    }

    public void setTemplate(FaceTemplate template) {
        this.template = template;
    }

    public int[] fuseToTemplate(int[] pixels, int width, int height, int[] features) {
        if (template == null) {
            // A template must be set with setTemplate before any fusion; until then every call
            // throws.
            throw new IllegalStateException("Should set template image firstly!");
        }
        return Face.process(pixels, width, height, features, template.pixels, template.width, template.height, template.features);
    }

    /**
     * Holds the template pixels, width, height and features; the constructor stores the given
     * arrays by reference, so later changes to them are seen here.
     */
    public static class FaceTemplate {
        public int[] pixels;
        public int width;
        public int height;
        public int[] features;

        public FaceTemplate(int[] pixels, int width, int height, int[] features) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
            this.features = features;
        }
    }
}
