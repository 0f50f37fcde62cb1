/*
 * Adds face fusion to detection. While a template is set through setTemplate, each frame is
 * tracked, and when a face is found the template is fused into the frame's pixels using its
 * landmarks before drawFrame builds the Bitmap. With no template, neither tracking nor fusion runs
 * and drawFrame receives a null face.
 */
package com.baidu.faceplay.facecore.frame;

import android.content.Context;

import com.baidu.faceplay.facecore.template.FuseRequest;
import com.baidu.faceplay.facecore.template.TemplateHolder;
import com.baidu.idl.facesdk.FaceInfo;

public class FaceDrawProcessor extends DetectFrameProcessor {
    private TemplateHolder faceDrawer;

    public FaceDrawProcessor(Context context) {
        super(context);
        faceDrawer = new TemplateHolder(context);
    }
    
    public void setTemplate(FuseRequest request){
        faceDrawer.setTemplate(request);
    }


    protected void drawFace(int[] rgba, int width, int height, FaceInfo faceInfo) {
        if (faceInfo != null) {
            // Skips fusing when no face was found, so the frame is drawn unchanged.
            faceDrawer.fuseFace(rgba, width, height, faceInfo.landmarks);
        }
    }

    @Override
    protected void processFrame(int[] rgba, int width, int height, Object extra) {
        FaceInfo faceInfo = null;
        // Without a template, tracking is skipped and faceInfo stays null.
        if (faceDrawer.getTemplate() != null) {
            faceInfo = detectFace(rgba, width, height);
            drawFace(rgba, width, height, faceInfo);
        }
        // drawFrame runs on every frame, fused or not.
        drawFrame(rgba, width, height, faceInfo, extra);
    }
}
