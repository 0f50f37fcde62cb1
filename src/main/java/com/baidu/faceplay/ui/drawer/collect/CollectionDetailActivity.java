/*
 * Shows one saved video as a 4:3 thumbnail with a play button, along with a share panel and a
 * delete action in the top bar. start passes the item as a Parcelable and opens this screen for a
 * result. onCreate creates the share panel before reading the intent, because readIntent fills the
 * panel's content. It reads the intent before initViews, because the views use the item's
 * thumbnail and name. Play switches to the video view only if the file is still on disk.
 * Confirming delete removes the item through CollectionManager, returns RESULT_OK with
 * "delete_success" and finishes.
 */
package com.baidu.faceplay.ui.drawer.collect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.baidu.faceplay.common.base.BaseActivity;
import com.baidu.faceplay.common.image.RatioDraweeView;
import com.baidu.faceplay.common.view.widget.CustomDialog;
import com.baidu.faceplay.common.view.widget.TopNavigatorBar;
import com.baidu.faceplay.facecore.model.VideoSource;
import com.baidu.faceplay.facecore.player.VideoView;
import com.baidu.faceplay.share.ShareContent;
import com.baidu.faceplay.share.panel.SharePanel;
import com.baidu.faceplay.ui.drawer.collect.model.FaceVideoItem;
import com.fantasy.fancyu.R;
import com.taldatec.statistic.StatAgent;

import java.io.File;

public class CollectionDetailActivity extends BaseActivity implements View.OnClickListener,
        TopNavigatorBar.NavigatorListener, SharePanel.ShareListener {

    private View playButton;
    private VideoView videoView;
    private FaceVideoItem video;
    private RatioDraweeView thumbView;
    private CustomDialog deleteDialog;
    private TopNavigatorBar topBar;
    private SharePanel sharePanel;

    public static void start(Activity activity, FaceVideoItem faceVideoItem) {
        Intent intent = new Intent(activity, CollectionDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("video_info", faceVideoItem);
        intent.putExtras(bundle);
        // The request code is 0; the caller checks only the result code and the "delete_success"
        // extra.
        activity.startActivityForResult(intent, 0);
    }

    private void initShare() {
        sharePanel = new SharePanel(this, findViewById(R.id.share_view));
        sharePanel.setListener(this);
    }

    private void readIntent() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            video = bundle.getParcelable("video_info");
            ShareContent shareContent = new ShareContent();
            // The share title is the video's file path, and the URL slot takes the text of a
            // string resource.
            shareContent.setTitle(video.originPath);
            shareContent.setUrl(getString(R.string.share_tag));
            sharePanel.setShareContent(shareContent);
        }
    }

    private void initViews() {
        initTopBar();
        playButton = findViewById(R.id.btn_play);
        playButton.setOnClickListener(this);
        videoView = (VideoView) findView(R.id.video_view);
        // The video view and the thumbnail use the same 4:3 ratio, so switching from one to the
        // other keeps the same size.
        videoView.setAspectRatio(4, 3);
        thumbView = (RatioDraweeView) findView(R.id.video_thumb);
        thumbView.setAspectRatio(4, 3);
        thumbView.setImageURI(video.thumbUri);
    }

    private void initTopBar() {
        topBar = (TopNavigatorBar) findView(R.id.collect_detail_top_bar);
        TopNavigatorBar.NavigatorConfig config = new TopNavigatorBar.NavigatorConfig();
        config.backVisible = true;
        config.title = video.name;
        // The right icon is the delete button; onRightClick opens the confirmation dialog.
        config.rightVisible = true;
        config.rightIconRes = R.drawable.btn_delete_selector;
        config.listener = this;
        topBar.setupNavigator(config);
    }

    private void showDeleteDialog() {
        // The dialog is built on first use and reused on later taps.
        if (deleteDialog == null) {
            deleteDialog = new CustomDialog(this, 1);
            deleteDialog.setTitle(R.string.collect_dialog_title);
            deleteDialog.setContent(R.string.collect_dialog_desc);
            deleteDialog.setCancelable(true);
            deleteDialog.setYesButton(R.string.collect_dialog_yes,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            StatAgent.append("mc_delete");
                            CollectionManager.getInstance(CollectionDetailActivity.this)
                                    .removeVideo(video.originPath);
                            Intent data = new Intent();
                            data.putExtra("delete_success", true);
                            setResult(RESULT_OK, data);
                            deleteDialog.dismiss();
                            finish();
                        }
                    });
            deleteDialog.setNoButton(R.string.collect_dialog_no, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteDialog.dismiss();
                }
            });
        }
        deleteDialog.show();
    }

    private void playVideo() {
        File file = new File(video.originPath);
        // The record can outlive its file. In that case a toast reports it, and the thumbnail and
        // play button stay as they are.
        if (file.exists()) {
            videoView.setVisibility(View.VISIBLE);
            VideoSource source = new VideoSource();
            source.videoPath = video.originPath;
            videoView.setVideo(source);
            videoView.start();
            playButton.setVisibility(View.GONE);
        } else {
            Toast.makeText(this, getString(R.string.collect_video_delete), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onShare(String packageName) {
        if (video != null) {
            // Records the video name and the package of the chosen share target, joined by '|'.
            StatAgent.setValue("co_share", video.name + '|' + packageName);
        }
    }

    @Override
    public void onBackClick() {
        onBackPressed();
    }

    @Override
    public void onRightClick() {
        showDeleteDialog();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_play:
                playVideo();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_detail);
        initShare();
        readIntent();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sharePanel.reset();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses playback when the screen leaves the foreground.
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            // Starts the player each time the screen returns to the foreground.
            videoView.start();
        }
    }
}
