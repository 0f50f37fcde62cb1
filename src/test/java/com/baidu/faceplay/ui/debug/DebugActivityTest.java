/*
 * Starts DebugActivity and checks that each menu button starts its activity, that face_video
 * starts nothing, and that the FPS toggle writes its new state to DebugPrefs. A second test picks
 * a custom host from the environment dialog and then the first entry, checking ApiConfig.apiUrl
 * and the button label each time. Cached pref instances, the selected variant and the static URLs
 * are reset after each test so one test's changes don't reach the next.
 */
package com.baidu.faceplay.ui.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.baidu.faceplay.app.AppPrefs;
import com.baidu.faceplay.app.BuildType;
import com.baidu.faceplay.app.DebugPrefs;
import com.baidu.faceplay.common.config.ServerConfig;
import com.baidu.faceplay.common.net.ApiConfig;
import com.baidu.faceplay.facecore.demo.AVCompositeDemoActivity;
import com.baidu.faceplay.facecore.demo.CameraDemoActivity;
import com.baidu.faceplay.facecore.demo.CameraEncodeDemoActivity;
import com.baidu.faceplay.facecore.demo.DecodeDemoActivity;
import com.baidu.faceplay.facecore.demo.DecodeToFBODemoActivity;
import com.baidu.faceplay.facecore.demo.FaceChangeActivity;
import com.baidu.faceplay.facecore.demo.FaceFusionActivity;
import com.baidu.faceplay.facecore.demo.FaceRecordActivity;
import com.baidu.faceplay.facecore.demo.FaceTrackActivity;
import com.baidu.faceplay.ui.photo.FaceAlbumActivity;
import com.baidu.faceplay.ui.videomaterial.GenerateLMKSActivity;
import com.fantasy.fancyu.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/**
 * The debug menu: each button opens its screen, the FPS toggle is saved through the layout's
 * onClick, and the environment picker points the API at another host.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    @After
    public void tearDown() throws Exception {
        // Both pref classes cache an object in a static field named instance; setting it to null
        // drops the object this test used.
        for (Class<?> type : new Class<?>[]{AppPrefs.class, DebugPrefs.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // selectedVariant goes back to 0, and both URL fields go back to the values the
        // environment test changes.
        Field variant = BuildType.class.getDeclaredField("selectedVariant");
        variant.setAccessible(true);
        variant.set(null, 0);
        ApiConfig.apiUrl = ApiConfig.apiBase;
        ServerConfig.BASE_URL = ApiConfig.oursUrl;
    }

    @Test
    public void everyButtonOpensItsScreenAndTheFpsToggleIsSaved() {
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class).setup().get();
        // Each row pairs a button id with the activity its click must start;
        // getNextStartedActivity takes intents one at a time, so one is read after each click.
        Object[][] buttons = {
                {R.id.camera_demo, CameraDemoActivity.class},
                {R.id.face_tracker, FaceTrackActivity.class},
                {R.id.face_fusion, FaceFusionActivity.class},
                {R.id.face_change, FaceChangeActivity.class},
                {R.id.face_recorder, FaceRecordActivity.class},
                {R.id.face_photo, FaceAlbumActivity.class},
                {R.id.camera_record, CameraEncodeDemoActivity.class},
                {R.id.decode, DecodeDemoActivity.class},
                {R.id.composite, AVCompositeDemoActivity.class},
                {R.id.lmks, GenerateLMKSActivity.class},
                {R.id.decode_to_texture, DecodeToFBODemoActivity.class},
        };
        for (Object[] button : buttons) {
            activity.findViewById((Integer) button[0]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), started.getComponent().getClassName());
        }
        activity.findViewById(R.id.face_video).performClick();
        assertNull("face_video opens nothing", shadowOf(activity).getNextStartedActivity());

        // shown by default: the toggle starts checked, and a tap saves the new state
        activity.findViewById(R.id.show_fps_info).performClick();
        // The state is read back through DebugPrefs, so the click must have saved it there.
        assertFalse(DebugPrefs.getInstance(activity).isShowFps());
    }

    @Test
    public void customDomainFromThePickerBecomesTheApiHost() {
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class).setup().get();
        Button env = activity.findViewById(R.id.env);
        env.performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 2 of the environment list leads to a second dialog with a text field for the host.
        shadowOf(picker).clickOnItem(2);

        AlertDialog input = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The input dialog's custom view is the EditText itself.
        EditText domain = (EditText) shadowOf(input).getView();
        domain.setText("http://127.0.0.1:8080");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs anything the positive click posted before the static URL is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("http://127.0.0.1:8080", ApiConfig.apiUrl);
        assertEquals("Custom", env.getText().toString());

        env.performClick();
        // Choosing item 0 sets the API back to DEFAULT_DOMAIN_NAME and labels the button Release.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(ApiConfig.DEFAULT_DOMAIN_NAME, ApiConfig.apiUrl);
        assertEquals("Release", env.getText().toString());
    }
}
