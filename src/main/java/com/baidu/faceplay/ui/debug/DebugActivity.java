/*
 * A debug screen whose buttons each open a demo activity through an explicit Intent. It also holds
 * a toggle backed by the stored FPS preference, a button that forces a crash, and a button that
 * picks the build environment. The environment dialogs share the envButton field and relabel it
 * after a change; onToggleClicked writes through debugSettings. Both fields are assigned in
 * onCreate, so the dialogs and the toggle handler depend on onCreate having run first.
 */
package com.baidu.faceplay.ui.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.baidu.faceplay.app.BuildType;
import com.baidu.faceplay.app.DebugPrefs;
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
import com.taldatec.common.app.ActivityUtils;
import com.taldatec.common.log.Logger;
import com.taldatec.common.ui.base.BaseActivity;

public class DebugActivity extends BaseActivity {

    /**
     * Static entry point; the navigation drawer's debug item (position 5) opens this screen
     * through it.
     */
    public static void start(Context context) {
        ActivityUtils.start(context, DebugActivity.class);
    }

    /**
     * Assigned in onCreate; onToggleClicked and the toggle's initial state both read and write
     * through it.
     */
    private DebugPrefs debugSettings;
    /**
     * The label reflects BuildType.getVariantName() and is rewritten by both environment dialogs
     * after they store a change.
     */
    private Button envButton;

    // Deliberately dereferences null to crash the app.
    private void makeCrash() {
        String value = null;
        Logger.d("Debug", "Make Crash " + value.toString());
    }

    /**
     * Inside the anonymous listeners below, `this` is the listener, so they call this helper to
     * get the enclosing activity as the Context for their Intents.
     */
    private Activity asActivity() {
        return this;
    }

    /**
     * Shows a single-choice list of BuildType.VARIANTS with the currently stored variant
     * preselected. Picking an entry applies it at once; there is no confirm button.
     */
    public void showEnvPicker() {
        int select = BuildType.getSelectedVariant();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(BuildType.VARIANTS, select, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 2 does not store a variant here; it opens the free-text domain dialog
                // instead. Any other index is saved with setVariant and the button is relabelled
                // immediately.
                if (which == 2) {
                    showEnvInput();
                } else {
                    BuildType.setVariant(DebugActivity.this, which);
                    envButton.setText(BuildType.getVariantName());
                }
                // Both branches dismiss the list. When index 2 was chosen, the domain dialog is a
                // separate dialog and stays on screen.
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Opens a text field prefilled with the current domain. Only OK with non-empty text calls
     * setCustomDomain and relabels the button; the variant name is read back afterwards, so the
     * label shows whatever BuildType now reports.
     */
    public void showEnvInput() {
        final EditText editText = new EditText(this);
        editText.setText(BuildType.getDomainName(this));
        AlertDialog.Builder inputDialog = new AlertDialog.Builder(this);
        inputDialog.setView(editText);
        inputDialog.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = editText.getText().toString();
                // Empty input leaves the stored domain and the label untouched, but the dialog
                // still closes.
                if (!TextUtils.isEmpty(value)) {
                    BuildType.setCustomDomain(DebugActivity.this, value);
                    envButton.setText(BuildType.getVariantName());
                }
            }
        });
        // Cancel needs no work of its own: AlertDialog buttons dismiss the dialog by themselves.
        inputDialog.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        inputDialog.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before any findView call below, or the lookups have no views to
        // search.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_debug);
        // Must be set before the FPS toggle reads its initial state a few lines down.
        debugSettings = DebugPrefs.getInstance(this);

        // Each demo button follows the same pattern: find the view by id, then start its activity
        // with an explicit Intent.
        Button cameraDemo = (Button) findView(R.id.camera_demo);
        cameraDemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(asActivity(), CameraDemoActivity.class);
                startActivity(i);
            }
        });

        Button faceTracker = (Button) findView(R.id.face_tracker);
        faceTracker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(asActivity(), FaceTrackActivity.class);
                startActivity(i);
            }
        });

        Button fusion = (Button) findView(R.id.face_fusion);
        fusion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(asActivity(), FaceFusionActivity.class);
                startActivity(i);
            }
        });

        Button change = (Button) findView(R.id.face_change);
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(asActivity(), FaceChangeActivity.class);
                startActivity(i);
            }
        });

        Button recorder = (Button) findView(R.id.face_recorder);
        recorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(asActivity(), FaceRecordActivity.class);
                startActivity(i);
            }
        });

        Button video = (Button) findView(R.id.face_video);
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        Button photo = (Button) findView(R.id.face_photo);
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(asActivity(), FaceAlbumActivity.class);
                startActivity(i);
            }
        });

        Button cameraRecord = (Button) findView(R.id.camera_record);
        cameraRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(asActivity(), CameraEncodeDemoActivity.class);
                startActivity(i);
            }
        });

        Button decodeDemo = (Button) findView(R.id.decode);
        decodeDemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(asActivity(), DecodeDemoActivity.class);
                startActivity(i);
            }
        });

        Button compositeDemo = (Button) findView(R.id.composite);
        compositeDemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(asActivity(), AVCompositeDemoActivity.class);
                startActivity(i);
            }
        });

        Button getLmks = (Button) findView(R.id.lmks);
        getLmks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(asActivity(), GenerateLMKSActivity.class);
                startActivity(i);
            }
        });

        Button decodeToTexture = (Button) findView(R.id.decode_to_texture);
        decodeToTexture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(asActivity(), DecodeToFBODemoActivity.class);
                startActivity(i);
            }
        });

        // The toggle starts from the stored preference. No listener is attached here, so changes
        // are persisted only through onToggleClicked.
        ToggleButton showFpsInfo = (ToggleButton) findView(R.id.show_fps_info);
        showFpsInfo.setChecked(debugSettings.isShowFps());

        Button crash = (Button) findView(R.id.debug_make_crash);
        crash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeCrash();
            }
        });
        envButton = (Button) findView(R.id.env);
        // The label is set before the click listener exists, so it is correct even if the picker
        // is never opened.
        envButton.setText(BuildType.getVariantName());
        envButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEnvPicker();
            }
        });
    }

    /**
     * Casts the view to ToggleButton without checking, so it must only receive toggle views. Only
     * the show_fps_info id is persisted; any other id falls to the default branch and is ignored.
     */
    public void onToggleClicked(View view) {
        int id = view.getId();
        boolean checked = ((ToggleButton) view).isChecked();
        switch (id) {
            case R.id.show_fps_info:
                debugSettings.setShowFps(checked);
                break;
            default:
                break;
        }
    }
}
