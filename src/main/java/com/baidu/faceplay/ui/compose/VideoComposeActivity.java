/*
 * Runs one FaceComposer job per screen. onCreate reads the video source and face photo from the
 * intent that start builds, shows the static cover bitmap, then configures the composer with its
 * listener and starts it. The listener's progress calls update the bar and the percentage text.
 * Its finish call either adds the item to CollectionManager or shows the failure text and a toast.
 * onDestroy releases the composer and clears the shared cover.
 */
package com.baidu.faceplay.ui.compose;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.faceplay.common.base.BaseActivity;
import com.baidu.faceplay.common.view.widget.AspectImageView;
import com.baidu.faceplay.common.view.widget.TopNavigatorBar;
import com.baidu.faceplay.facecore.compose.FaceComposer;
import com.baidu.faceplay.facecore.model.VideoSource;
import com.baidu.faceplay.ui.drawer.collect.CollectionManager;
import com.baidu.faceplay.ui.drawer.collect.model.FaceVideoItem;
import com.baidu.faceplay.ui.photo.info.PhotoInfo;
import com.fantasy.fancyu.R;
import com.taldatec.common.app.ActivityUtils;

/**
 * Writes the fused video: shows the cover handed over by the fusion screen and the progress while
 * FaceComposer decodes, fuses and re-encodes the material, then adds the result to the collection.
 */
public class VideoComposeActivity extends BaseActivity {

    /** Set by the fusion screen just before start; shown until the composer draws its own frames. */
    private static Bitmap coverBitmap;

    private FaceComposer composer;
    private ProgressBar progressBar;
    private TextView progressText;

    /**
     * Because the field is static, this must be called before start, and whichever instance is
     * created next sees the bitmap; onDestroy clears it.
     */
    public static void setCoverBitmap(Bitmap bitmap) {
        coverBitmap = bitmap;
    }

    public static void start(Context context, VideoSource videoInfo, PhotoInfo facePhoto) {
        Bundle params = new Bundle();
        // These keys must match the getParcelableExtra calls in onCreate.
        params.putParcelable("video_info", videoInfo);
        params.putParcelable("face_photo", facePhoto);
        ActivityUtils.start(context, VideoComposeActivity.class, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_compose);

        TopNavigatorBar navigatorBar = (TopNavigatorBar) findViewById(R.id.navigator_top_bar);
        TopNavigatorBar.NavigatorConfig config = new TopNavigatorBar.NavigatorConfig();
        config.backIconRes = R.drawable.btn_back_white_selector;
        config.backText = "";
        config.title = getString(R.string.compose_title);
        config.listener = new TopNavigatorBar.NavigatorListener() {
            @Override
            public void onBackClick() {
                // Finishing leads to onDestroy, which releases the composer whatever state it is
                // in.
                finish();
            }

            @Override
            public void onRightClick() {
            }
        };
        navigatorBar.setupNavigator(config);

        progressBar = (ProgressBar) findViewById(R.id.compose_progress_bar);
        progressText = (TextView) findViewById(R.id.compose_progress_text);
        AspectImageView preview = (AspectImageView) findViewById(R.id.preview_image);
        // Without a cover, the preview keeps whatever image the layout sets.
        if (coverBitmap != null) {
            preview.setImageBitmap(coverBitmap);
        }

        VideoSource videoInfo = getIntent().getParcelableExtra("video_info");
        PhotoInfo facePhoto = getIntent().getParcelableExtra("face_photo");

        // FaceComposer finds preview_image and info_text_view in this screen's layout.
        composer = new FaceComposer(this);
        // composeListener is a field initializer, so it is already built when onCreate runs; the
        // listener, source and photo are all set before start is called.
        composer.setListener(composeListener);
        composer.setVideoSource(videoInfo);
        composer.setSourcePhoto(facePhoto);
        composer.start();
        // Shows 0% in both the bar and the text right after start.
        onProgress(0);
    }

    /**
     * Updates the bar and the text together; for a progress of 42, the bar is set to 42 and 42 is
     * formatted into compose_progress.
     */
    private void onProgress(int progress) {
        progressBar.setProgress(progress);
        progressText.setText(getString(R.string.compose_progress, progress));
    }

    private final FaceComposer.ComposeListener composeListener = new FaceComposer.ComposeListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(int progress) {
            // The call is qualified because an unqualified onProgress here would resolve to this
            // anonymous class's own method and call itself.
            VideoComposeActivity.this.onProgress(progress);
        }

        @Override
        public void onFinish(FaceVideoItem videoItem, int errCode, Exception e) {
            // Success needs both errCode 0 and a non-null item; errCode 0 with a null item still
            // shows the failure text and the toast.
            if (errCode == 0 && videoItem != null) {
                CollectionManager.getInstance(VideoComposeActivity.this).addVideo(videoItem);
                progressText.setText(R.string.compose_finished);
            } else {
                progressText.setText(R.string.compose_failed);
                Toast.makeText(VideoComposeActivity.this, R.string.compose_failed,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unfinished output is deleted by release; the cover belongs to this run only.
        composer.release();
        coverBitmap = null;
    }
}
