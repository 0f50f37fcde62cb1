/*
 * Hosts a square face-fusion camera preview above a strip of photos from which the user picks a
 * face to fuse. A click on the strip either launches the capture or album screen for a result, or
 * hands the chosen photo straight to the preview. A photo returned from either screen is added to
 * the strip and selected. The preview's camera follows the activity lifecycle: it is resumed in
 * onResume, paused in onPause and released in onDestroy.
 */
package com.baidu.faceplay.ui.fusion;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.baidu.faceplay.common.base.BaseActivity;
import com.baidu.faceplay.ui.photo.FaceAlbumActivity;
import com.baidu.faceplay.ui.photo.FaceCaptureActivity;
import com.baidu.faceplay.ui.photo.PhotoStrip;
import com.baidu.faceplay.ui.photo.PhotoStrip.OnPhotoClickListener;
import com.baidu.faceplay.ui.photo.info.PhotoInfo;
import com.fantasy.fancyu.R;

@Deprecated
public class CameraFusionActivity extends BaseActivity implements OnPhotoClickListener {

    private FaceFusionPreviewView previewView;
    private RecyclerView photoRecycler;
    private Button composeButton;
    private PhotoStrip photoStrip;

    @Override
    public void onPhotoClick(PhotoInfo photo, int position) {
        // CAMERA_ITEM and ALBUM_ITEM are compared by identity as sentinel entries of the strip,
        // and any other photo is treated as a real face.
        if (photo == PhotoStrip.CAMERA_ITEM) {
            Intent intent = new Intent(this, FaceCaptureActivity.class);
            // 8129 and 4187 are request codes that onActivityResult matches to tell the two
            // launches apart.
            startActivityForResult(intent, 8129);
        } else if (photo == PhotoStrip.ALBUM_ITEM) {
            Intent intent = new Intent(this, FaceAlbumActivity.class);
            startActivityForResult(intent, 4187);
        } else {
            previewView.setSelectedFace(photo);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4187 && resultCode == RESULT_OK) {
            // Both result branches expect the picked photo under the "face_photo" extra, and a
            // missing extra leaves the strip and the preview unchanged.
            PhotoInfo photo = data.getParcelableExtra("face_photo");
            if (photo != null) {
                photoStrip.addPhoto(photo);
                previewView.setSelectedFace(photo);
            }
        } else if (requestCode == 8129 && resultCode == RESULT_OK) {
            PhotoInfo photo = data.getParcelableExtra("face_photo");
            if (photo != null) {
                photoStrip.addPhoto(photo);
                previewView.setSelectedFace(photo);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_fusion);
        previewView = (FaceFusionPreviewView) findView(R.id.preview_view);
        photoRecycler = (RecyclerView) findView(R.id.photo_recycler_view);
        composeButton = (Button) findView(R.id.btn_compose);

        // A 1:1 ratio makes the preview's onMeasure set its height equal to its exact width.
        previewView.setAspectRatio(1, 1);
        photoStrip = new PhotoStrip(this, photoRecycler);
        photoStrip.setOnPhotoClickListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scan is stopped before the preview is released so no photo callbacks arrive
        // after the activity is destroyed.
        photoStrip.stopScan();
        previewView.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        previewView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        previewView.resume();
    }
}
