/*
 * Lets the user pick a face photo for a video, previews the two fused, and hands both to the
 * compose screen. The video arrives in the launch bundle; if there is none, a sample file on
 * external storage is used. Taps on the photo strip either open the camera or album screen for a
 * result, or pick a listed photo directly, and each chosen photo goes to the preview and is kept
 * for composing. Pause and destroy are passed on to the preview view, which owns the decoder and
 * render loop.
 */
package com.baidu.faceplay.ui.fusion;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.baidu.faceplay.common.base.BaseActivity;
import com.baidu.faceplay.common.view.widget.TopNavigatorBar;
import com.baidu.faceplay.facecore.model.VideoSource;
import com.baidu.faceplay.ui.compose.VideoComposeActivity;
import com.baidu.faceplay.ui.photo.FaceAlbumActivity;
import com.baidu.faceplay.ui.photo.FaceCaptureActivity;
import com.baidu.faceplay.ui.photo.PhotoStrip;
import com.baidu.faceplay.ui.photo.info.PhotoInfo;
import com.fantasy.fancyu.R;
import com.taldatec.common.app.ActivityUtils;
import com.taldatec.statistic.StatAgent;
import com.statusbar.util.StatusBarUtils;

import java.io.File;

public class VideoFusionActivity extends BaseActivity implements PhotoStrip.OnPhotoClickListener{
    /**
     * Request codes let onActivityResult tell a camera result from an album result.
     */
    private static final int CAMERA_REQUEST_CODE = 8129;
    private static final int ALBUM_REQUEST_CODE = 4187;

    private TopNavigatorBar navigatorBar;
    private VideoFusionPreviewView previewView;
    private RecyclerView recyclerView;
    private PhotoStrip photoStrip;
    private Button composeButton;

    private VideoSource videoInfo;
    /**
     * Last face photo chosen from the strip or from a camera or album result; it stays null until
     * the user picks one and is passed to the compose screen as is.
     */
    private PhotoInfo facePhoto;

    /**
     * The key "video_info" must match the one handleIntent reads back.
     */
    public static void start(Context context, VideoSource videoInfo) {
        Bundle params = new Bundle();
        params.putParcelable("video_info", videoInfo);
        ActivityUtils.start(context, VideoFusionActivity.class, params);
    }

    private void handleIntent(Intent intent) {
        videoInfo = intent.getParcelableExtra("video_info");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_fusion);

        StatusBarUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bar_color_video_fusion), false);

        // Runs before setVideo below, which needs videoInfo or the fallback sample.
        handleIntent(getIntent());

        navigatorBar = (TopNavigatorBar) findView(R.id.navigator_top_bar);
        previewView = (VideoFusionPreviewView) findView(R.id.preview_view);
        recyclerView = (RecyclerView) findView(R.id.photo_recycler_view);
        composeButton = (Button) findView(R.id.btn_compose);

        TopNavigatorBar.NavigatorConfig config = new TopNavigatorBar.NavigatorConfig();
        config.backIconRes = R.drawable.btn_back_white_selector;
        config.backText = "";
        config.listener = new TopNavigatorBar.NavigatorListener() {

            @Override
            public void onBackClick() {
                StatAgent.append("fu_back");
                finish();
            }

            @Override
            public void onRightClick() {
            }
        };
        navigatorBar.setupNavigator(config);
        navigatorBar.setBackgroundColor(getResources().getColor(R.color.transparent));

        // The strip reports taps through onPhotoClick, including its camera and album items.
        photoStrip = new PhotoStrip(this, recyclerView);
        photoStrip.setOnPhotoClickListener(this);

        // no video passed in: fall back to a sample video on external storage
        if (videoInfo == null) {
            VideoSource sampleVideo = new VideoSource();
            sampleVideo.videoPath = Environment.getExternalStorageDirectory() + "/Hillary-Speech.mp4";
            // The id is the hash of the fixed file name, so this sample gets the same id on every
            // run.
            sampleVideo.id = "Hillary-Speech.mp4".hashCode();

            // The landmarks file sits beside the video, named after it with dots replaced:
            // "clip.mp4" becomes "clip_mp4.lmks".
            String file = new File(sampleVideo.videoPath).getName();
            file = file.replace(".", "_") + ".lmks";
            sampleVideo.landmarksPath = Environment.getExternalStorageDirectory() + "/" + file;
            videoInfo = sampleVideo;
        }
        // At a 4:3 ratio, an exact width of 1080 gives a height of 810 in the preview's onMeasure.
        previewView.setAspectRatio(4, 3);
        // setVideo must come first: startPlayback does nothing until it has created the decoder.
        previewView.setVideo(videoInfo);
        previewView.startPlayback();
        composeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // facePhoto may still be null here if no photo was chosen.
                StatAgent.appendWithValue("fu_com", videoInfo.id);
                // The cover is handed over through a static setter before the next screen starts;
                // it is the first frame drawn since the last face change and may be null.
                VideoComposeActivity.setCoverBitmap(previewView.getFirstFrameBitmap());
                VideoComposeActivity.start(VideoFusionActivity.this, videoInfo, facePhoto);
            }
        });
    }

    @Override
    public void onPhotoClick(PhotoInfo photoInfo, int position) {
        // The camera and album entries are detected by reference to the strip's item constants,
        // not by content.
        if (photoInfo == PhotoStrip.CAMERA_ITEM) {
            Intent intent = new Intent(this, FaceCaptureActivity.class);
            startActivityForResult(intent, CAMERA_REQUEST_CODE);
            StatAgent.append("fu_ca");
        } else if (photoInfo == PhotoStrip.ALBUM_ITEM) {
            Intent intent = new Intent(this, FaceAlbumActivity.class);
            startActivityForResult(intent, ALBUM_REQUEST_CODE);
            StatAgent.append("fu_al");
        } else {
            // A listed photo is already in the strip, so unlike readFacePhoto it is not added
            // again.
            facePhoto = photoInfo;
            previewView.setFacePhoto(photoInfo);
        }
    }

    /**
     * A result without a "face_photo" extra changes nothing; a photo that is present is added to
     * the strip and shown in the preview.
     */
    private void readFacePhoto(Intent data) {
        PhotoInfo item = data.getParcelableExtra("face_photo");
        if (item != null) {
            facePhoto = item;
            photoStrip.addPhoto(item);
            previewView.setFacePhoto(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes are handled the same way; cancelled or failed results are ignored.
        if (requestCode == ALBUM_REQUEST_CODE && resultCode == RESULT_OK) {
            readFacePhoto(data);
        } else if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK) {
            readFacePhoto(data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        photoStrip.stopScan();
        previewView.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        previewView.pauseIfPlaying();
    }

    @Override
    protected void onResume() {
        super.onResume();
        previewView.resume();
    }
}
