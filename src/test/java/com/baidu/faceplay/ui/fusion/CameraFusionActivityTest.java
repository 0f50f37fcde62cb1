package com.baidu.faceplay.ui.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.baidu.faceplay.ui.photo.FaceCaptureActivity;
import com.baidu.faceplay.ui.photo.PhotoStrip;
import com.fantasy.fancyu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * CameraFusionActivity opens with its preview view and photo strip (no camera frames on the host,
 * the face SDK licence is refused), the strip's camera entry opens the capture screen, and the
 * screen closes again (pause, destroy) without error.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraFusionActivityTest {

    @Test
    public void opensPicksCameraEntryAndCloses() {
        ActivityController<CameraFusionActivity> controller =
                Robolectric.buildActivity(CameraFusionActivity.class).setup();
        CameraFusionActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.preview_view) instanceof FaceFusionPreviewView);

        activity.onPhotoClick(PhotoStrip.CAMERA_ITEM, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FaceCaptureActivity.class.getName(), started.getComponent().getClassName());

        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }
}
