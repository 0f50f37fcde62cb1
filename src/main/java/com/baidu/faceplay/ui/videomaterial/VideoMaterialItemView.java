/*
 * Renders one grid cell for a video material: its thumbnail, title, download icon and circular
 * progress. When it is bound to null, the cell becomes a library entry that opens the footage
 * screen instead. bind stores the material and its position, and refreshState then maps the
 * material's TaskState onto the overlay, the progress widgets and the icon. A tap inside the
 * preview activity either starts a download through the injected TaskActionHandler or posts a
 * preview event on the default EventBus; anywhere else it launches that activity. Until
 * setResStateHandler is called, preview-screen taps cannot start a download.
 */
package com.baidu.faceplay.ui.videomaterial;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.faceplay.common.image.CustomDraweeView;
import com.baidu.faceplay.common.view.widget.RoundProgressBar;
import com.baidu.faceplay.ui.footages.FootageActivity;
import com.baidu.faceplay.ui.videomaterial.event.VideoMaterialPreviewEvent;
import com.baidu.faceplay.ui.videomaterial.path.VideoMaterial;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.fantasy.fancyu.R;
import com.taldatec.common.app.ActivityUtils;
import com.taldatec.common.log.Logger;
import com.taldatec.common.bus.BusRegistry;
import com.taldatec.download.manager.DownloadManager;
import com.taldatec.download.manager.DownloadRecord;
import com.taldatec.download.manager.TaskActionHandler;
import com.taldatec.download.manager.TaskState;
import com.taldatec.statistic.StatAgent;

import org.greenrobot.eventbus.EventBus;

public class VideoMaterialItemView extends LinearLayout {
    private static final String TAG = "VideoMaterialItemView";
    private TextView title;
    private CustomDraweeView thumb;
    private ImageView downloadIcon;
    private RoundProgressBar progressBar;
    private TaskActionHandler resStateHandler;
    private VideoMaterialPrefs prefs;
    private TextView progressText;
    /**
     * Both overlays go into the single overlay slot of the thumbnail's drawee hierarchy, so
     * setting one replaces the other, and hideDownloading clears whichever is shown.
     */
    private Drawable selectedOverlay;
    private Drawable downloadingOverlay;
    private VideoMaterial material;
    /**
     * Fixed at construction from the Context's type; it decides whether a tap downloads or
     * previews in place, or opens the preview activity.
     */
    private boolean inPreviewActivity;
    private GenericDraweeHierarchy hierarchy;
    /**
     * Adapter position from bind, handed to the TaskActionHandler when a download starts.
     */
    private int position;

    public VideoMaterialItemView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.video_material_item,
                this);
        setOrientation(VERTICAL);
        title = (TextView) findViewById(R.id.vm_title);
        downloadIcon = (ImageView) findViewById(R.id.vm_download_icon);
        thumb = (CustomDraweeView) findViewById(R.id.vm_thumb);
        progressBar = (RoundProgressBar) findViewById(R.id.download_progress);
        inPreviewActivity = context instanceof VideoMaterialPreviewActivity;
        progressText = (TextView) findViewById(R.id.progress_txt);
        hierarchy = thumb.getHierarchy();
        selectedOverlay = getResources().getDrawable(R.drawable.vm_selected_overlay);
        downloadingOverlay = getResources().getDrawable(R.drawable.mask_downloading);
        prefs = VideoMaterialPrefs.getInstance(context);
    }

    /**
     * Because of short-circuiting, the broken-file check runs only for a FINISH material. Any
     * other status, or a completed record whose file is missing or broken, leads to a download;
     * only a finished, intact file is previewed.
     */
    private void onItemClick(VideoMaterial material) {
        if (inPreviewActivity) {
            if (needsDownload() || checkFileBroken()) {
                startDownload();
            } else {
                startPreview();
            }
        } else {
            VideoMaterialPreviewActivity.launch(getContext(), material);
        }
    }

    /**
     * Static and package-visible so it can be called without a cell; a null material formats an
     * empty name into the message.
     */
    static void showDownloadFailed(Context context, VideoMaterial material) {
        String name = material != null ? material.title : "";
        Toast.makeText(context,
                context.getResources().getString(R.string.download_failed, name),
                Toast.LENGTH_SHORT)
                .show();
    }

    private void showDownloading() {
        hierarchy.setOverlayImage(downloadingOverlay);
        progressBar.setVisibility(VISIBLE);
        progressText.setVisibility(VISIBLE);
    }

    private void hideDownloading() {
        hierarchy.setOverlayImage(null);
        progressBar.setVisibility(GONE);
        progressText.setVisibility(GONE);
    }

    /**
     * Returns false when no completed record exists for the material's key; in that case
     * needsDownload is what triggers the download. It assumes material is non-null, which holds
     * because onClick only reaches this path with a bound material.
     */
    private boolean checkFileBroken() {
        DownloadRecord task = DownloadManager.getInstance(getContext())
                .getCompletedTask(material.getTitle());
        if (task != null && (!task.isFileAvailable() || task.isBroken())) {
            Logger.debug(TAG, material.title + " file is not exist or broken");
            // Resets both the view and the model, so the next refreshState starts the bar from 0
            // instead of the old value.
            setProgress(0);
            material.setProgress(0);
            return true;
        }
        return false;
    }

    private void startPreview() {
        Logger.debug(TAG, "startPreview: ");
        EventBus.getDefault().post(new VideoMaterialPreviewEvent(material));
    }

    /**
     * As a side effect it turns a null status into UNDOWNLOAD on the model. Every status other
     * than FINISH counts as needing a download, including PAUSED, FAILED and states already in
     * progress. A null material returns false.
     */
    private boolean needsDownload() {
        boolean res = false;
        if (null != material) {
            if (material.getStatus() == null) {
                material.setStatus(TaskState.UNDOWNLOAD);
            }
            res = material.getStatus() != TaskState.FINISH;
        }
        return res;
    }

    /**
     * Proceeds only when checkNetworkAvailable passes. It then records a statistic under vp_dnld
     * whose value is videoId/title, for example "12/Dance".
     */
    private void startDownload() {
        if (checkNetworkAvailable()) {
            resStateHandler.handleClick(this, material, position);
            //响应统计
            StatAgent.setValue("vp_dnld", material.videoId
                    + "/" + material.title);
        }
    }

    /**
     * True only when connected, a handler is set, a material is bound and its status is not one of
     * the in-progress states. Only the offline case shows a toast; the other failures return false
     * silently, which stops a second tap from restarting a running download.
     */
    private boolean checkNetworkAvailable() {
        boolean res = false;
        if (BusRegistry.getInstance(getContext()).isConnected()) {
            if (resStateHandler != null && material != null
                    && !VideoMaterial.isDownloading(material.getStatus())) {
                res = true;
            }
        } else {
            Toast.makeText(getContext(), R.string.snack_no_network, Toast.LENGTH_SHORT).show();
        }
        return res;
    }

    private void openFootage() {
        ActivityUtils.start(getContext(), FootageActivity.class);
        //响应统计
        StatAgent.append("ft_clk");
    }

    /**
     * A null status is first normalised to UNDOWNLOAD, so the switch never sees null.
     */
    public void refreshState() {
        if (null != material) {
            if (material.getStatus() == null) {
                material.setStatus(TaskState.UNDOWNLOAD);
            }
            TaskState status = material.getStatus();
            int progress = material.getProgress();
            // Shows the stored progress first; the UNDOWNLOAD and DELETE branches overwrite it
            // with 0.
            setProgress(progress);
            switch (status) {
                case UNDOWNLOAD:
                case DELETE:
                    // There is no break here: after zeroing, these states share the PAUSED branch,
                    // which hides the downloading overlay and shows the icon.
                    setProgress(0);
                case PAUSED:
                    hideDownloading();
                    downloadIcon.setVisibility(VISIBLE);
                    break;
                case FINISH:
                    hideDownloading();
                    downloadIcon.setVisibility(GONE);
                    break;
                // These five states are exactly the ones VideoMaterial.isDownloading treats as in
                // progress.
                case STARTUP:
                case CHECKING:
                case DOWNLOADING:
                case WAITING:
                case RESUME:
                    showDownloading();
                    downloadIcon.setVisibility(GONE);
                    break;
                case FAILED:
                    hideDownloading();
                    downloadIcon.setVisibility(VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Nothing is clamped: 45 shows "45%" and sets the bar to 45, and out-of-range values pass
     * through as given.
     */
    public void setProgress(int progressValue) {
        progressText.setText(progressValue + "%");
        progressBar.setProgress(progressValue);
    }

    /**
     * A null material turns this cell into the library entry, with a fixed icon and title and no
     * progress widgets.
     */
    public void bind(VideoMaterial material, int position) {
        this.material = material;
        this.position = position;
        if (this.material == null) {
            thumb.setImageResource(R.drawable.icon_library);
            downloadIcon.setVisibility(GONE);
            title.setText(R.string.menu_library);
            progressBar.setVisibility(GONE);
            progressText.setVisibility(GONE);
        } else {
            thumb.setImageURI(material.thumbUrl);
            // needsDownload also fixes a null status before refreshState reads it; refreshState
            // then sets the icon visibility again from the full state.
            downloadIcon.setVisibility(needsDownload() ? VISIBLE : GONE);
            title.setText(material.title);
            refreshState();
        }
    }

    /**
     * Public entry point for taps. A bound material goes through the download or preview logic;
     * the null-bound library cell opens the footage screen.
     */
    public void onClick() {
        if (material != null) {
            onItemClick(material);
        } else {
            openFootage();
        }
    }

    public void setResStateHandler(TaskActionHandler handler) {
        this.resStateHandler = handler;
    }

    @Override
    public void setSelected(boolean selected) {
        // Only adds the selected overlay, and only for a finished material. Deselecting changes
        // nothing here; the overlay is cleared when refreshState reaches hideDownloading.
        if (selected && material != null && material.getStatus() == TaskState.FINISH) {
            hierarchy.setOverlayImage(selectedOverlay);
        }
    }
}
