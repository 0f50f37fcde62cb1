/*
 * Runs the material preview screen: a bar of video materials, a thumbnail that gives way to a
 * playing video once the selected material is finished and cached, and a select button that opens
 * the fusion screen. The list is built as bundled materials, then visited ones from prefs, then
 * the server home list merged after those headerCount leading entries. Selection changes come from
 * clicks, a new intent and event-bus events, while ResStateManager reports download progress and
 * state for video materials only; these paths end in scrollToSelected, tryPlay or a bar refresh.
 */
package com.baidu.faceplay.ui.videomaterial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.faceplay.common.base.BaseActivity;
import com.baidu.faceplay.common.image.RatioDraweeView;
import com.baidu.faceplay.common.net.ApiConfig;
import com.baidu.faceplay.download.DownloadConfig;
import com.baidu.faceplay.download.MaterialDownloadTask;
import com.baidu.faceplay.facecore.player.VideoView;
import com.baidu.faceplay.ui.drawer.NavigationDrawerFragment;
import com.baidu.faceplay.ui.fusion.VideoFusionActivity;
import com.baidu.faceplay.ui.videomaterial.event.VideoMaterialPreviewEvent;
import com.baidu.faceplay.ui.videomaterial.event.VideoMaterialSelectEvent;
import com.baidu.faceplay.ui.videomaterial.event.VideoMaterialShowEvent;
import com.baidu.faceplay.ui.videomaterial.path.VideoMaterial;
import com.baidu.faceplay.ui.videomaterial.path.VideoMaterialCacheFactory;
import com.fantasy.fancyu.R;
import com.taldatec.common.log.Logger;
import com.taldatec.common.url.UrlUtils;
import com.taldatec.common.utils.ThreadUtils;
import com.taldatec.download.manager.Downloadable;
import com.taldatec.download.manager.DownloadManager;
import com.taldatec.download.manager.ResStateManager;
import com.taldatec.download.manager.ResType;
import com.taldatec.download.manager.TaskActionHandler;
import com.taldatec.download.manager.TaskState;
import com.taldatec.request.Requester;
import com.taldatec.request.RequesterFactory;
import com.taldatec.request.ResponseData;
import com.taldatec.statistic.StatAgent;
import com.statusbar.util.StatusBarUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoMaterialPreviewActivity extends BaseActivity implements View.OnClickListener,
        TaskActionHandler.ActionListener, ResStateManager.ProgressListener, ResStateManager.StateListener {

    private DrawerLayout drawerLayout;
    private RatioDraweeView thumbView;
    private VideoView videoView;
    private View selectButton;
    private VideoMaterialBar materialBar;
    private VideoMaterial selectedMaterial;
    private TaskActionHandler resStateHandler;
    private List<VideoMaterial> materials;
    /**
     * Persisted in prefs as a JSON array, newest first, and kept at the front of materials right
     * after the bundled entries.
     */
    private List<VideoMaterial> visitedMaterials; // 浏览到的材料
    /**
     * Every material that reached FINISH, persisted in prefs; used as the fallback list when the
     * home request fails.
     */
    private List<VideoMaterial> downloadedMaterials; // 下载过的材料
    private MaterialCache materialCache;
    private VideoMaterial lastPlayedMaterial;
    private NavigationDrawerFragment navigationDrawerFragment;
    /**
     * Count of leading entries, bundled plus visited, that mergeMaterials keeps ahead of anything
     * fetched.
     */
    private int headerCount;
    private VideoMaterialPrefs prefs;
    private long lastBackPressTime;
    /**
     * Grows by one on each nextTheme call and picks the background and status bar color by modulo.
     */
    private int themeIndex;
    private static final int[] previewBackgrounds = new int[] {
        R.drawable.preview_bg1,
        R.drawable.preview_bg2,
        R.drawable.preview_bg3,
    };
    private static final int[] statusBarColors = new int[] {
        R.color.status_bar_color_video_material_1,
        R.color.status_bar_color_video_material_2,
        R.color.status_bar_color_video_material_3,
    };
    private View playButton;

    /**
     * 跳转到首页选择了某个material
     * 
     * @param context context
     * @param material material
     */
    public static void launch(Context context, VideoMaterial material) {
        Intent intent = new Intent(context, VideoMaterialPreviewActivity.class);
        // onNewIntent reads the material back from this same key.
        intent.putExtra("extra_material", material);
        context.startActivity(intent);
    }

    /**
     * Rebuilds materials as its first headerCount entries followed by the fetched ones. A fetched
     * item equal to one already in that head replaces it in place; others are appended. For head
     * [A, B] and fetched [B2, C], where B2 equals B, the result is [A, B2, C]. A null or empty
     * fetch leaves materials as they are.
     */
    private void mergeMaterials(List<VideoMaterial> fetchedList) {
        if (fetchedList != null && fetchedList.size() > 0) {
            // The copy is cut to headerCount so server items from a previous merge are dropped
            // before new ones are added.
            List<VideoMaterial> headList = new ArrayList<VideoMaterial>(materials)
                    .subList(0, headerCount);
            for (VideoMaterial item : fetchedList) {
                int index = headList.indexOf(item);
                if (index < 0) {
                    headList.add(item);
                } else {
                    headList.remove(index);
                    headList.add(index, item);
                }
            }
            materials.clear();
            materials.addAll(headList);
        }
    }

    private Requester.ResponseListener requestCallback = new Requester.ResponseListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onResponse(final ResponseData data) {
            // Success merges the server list; a failure that did not come from cache falls back to
            // the downloaded list; a failed cached response merges nothing. The bar is refreshed
            // in every case.
            if (data.success) {
                mergeMaterials((List<VideoMaterial>) data.data);
            } else {
                if (!data.fromCache) {
                    Logger.log("get video detail info error");
                    mergeMaterials(downloadedMaterials);
                }
            }
            materialBar.refresh();
        }
    };

    /**
     * On the first call picks materials[0], a bundled entry when any exist; later calls come from
     * a new intent and record the visit instead. A finished or downloading material is
     * highlighted, and only later calls also start playback; any other state is handed to the
     * download handler and the bar's highlight is cleared with -1.
     */
    private void updateSelectedMaterial(boolean isFirst) {
        if (isFirst) {
            if (materials.size() > 0) {
                selectedMaterial = materials.get(0);
            }
        } else {
            recordVisit();
        }
        if (selectedMaterial != null) {
            thumbView.setImageURI(selectedMaterial.artworks);
            showThumbView();
            TaskState state = selectedMaterial.getStatus();
            Logger.log("VideoMaterialPreviewActivity", selectedMaterial.title + "," + state);
            if (state == TaskState.FINISH || VideoMaterial.isDownloading(state)) {
                if (!isFirst) {
                    StatAgent.append("vp_at_pl");
                    tryPlay();
                }
                scrollToSelected();
            } else {
                resStateHandler.handleClick(null, selectedMaterial, 0);
                materialBar.setSelectedPosition(-1);
            }
        }
        // This method only ever disables the select button; tryPlay, onStateChanged and the show
        // event enable it.
        if (selectedMaterial == null || selectedMaterial.getStatus() != TaskState.FINISH) {
            selectButton.setEnabled(false);
        }
    }

    private void registerListeners() {
        registerBus();
        EventBus.getDefault().register(this);
        // Only state and progress for video-material resources reach this screen.
        ResStateManager.ResFilter filter = new ResStateManager.ResFilter();
        filter.setResTypes(new ResType[] {
            DownloadConfig.VIDEO_MATERIAL
        });
        ResStateManager.getInstance(this).addStateListener(this, filter);
        ResStateManager.getInstance(this).addProgressListener(this, filter);
    }

    /**
     * Mirrors registerListeners so onDestroy detaches from the bus and the shared ResStateManager.
     */
    private void unregisterListeners() {
        EventBus.getDefault().unregister(this);
        ResStateManager.getInstance(this).removeStateListener(this);
        ResStateManager.getInstance(this).removeProgressListener(this);
    }

    private void initViews() {
        setContentView(R.layout.activity_vm_preview_main);

        drawerLayout = (DrawerLayout) findView(R.id.drawer_layout);
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        navigationDrawerFragment.setUp(null, R.id.navigation_drawer,
                drawerLayout);

        LinearLayout menuLayout = (LinearLayout) findView(R.id.menu_layout);
        menuLayout.setOnClickListener(this);

        materialBar = (VideoMaterialBar) findView(R.id.vm_bar);

        selectButton = findViewById(R.id.select_btn);
        selectButton.setOnClickListener(this);
        
        playButton = findViewById(R.id.btn_play);
        playButton.setOnClickListener(this);
        
        videoView = (VideoView) findView(R.id.video_view);
        videoView.setAspectRatio(4, 3);
        
        thumbView = (RatioDraweeView) findView(R.id.video_thumb);
        thumbView.setAspectRatio(4, 3);
        thumbView.setOnClickListener(this);
        initSnackBar();
        
        // The first call uses index 0, so the screen opens with the first background and color.
        nextTheme();
    }

    /**
     * Must follow initViews because materialBar is given the download handler here.
     */
    private void initData() {
        prefs = VideoMaterialPrefs.getInstance(this);
        materials = new ArrayList<VideoMaterial>();
        resStateHandler = new MaterialDownloadTask(this, this);
        materialBar.setResStateHandler(resStateHandler);
        materialCache = new MaterialCache();
    }

    private void loadMaterials() {
        // Bundled materials go in at once; this first call on the new cache may also start their
        // background copies.
        materials.addAll(materialCache.getMaterials(this));
        // After a 500 ms delay on the main thread: pauses every download, appends the visited
        // list, loads the downloaded list, picks the first material, then fills the bar.
        // updateHeaderCount runs before requestHomeList so the merge keeps bundled and visited
        // entries ahead of fetched ones.
        ThreadUtils.runOnMainDelayed(new Runnable() {
            @Override
            public void run() {
                DownloadManager.getInstance(VideoMaterialPreviewActivity.this).pauseAll();
                visitedMaterials = VideoMaterial.parseList(prefs.getVisitList());
                materials.addAll(visitedMaterials);
                downloadedMaterials = VideoMaterial.parseList(prefs.getDownloadFinishList());
                updateSelectedMaterial(true);
                materialBar.setData(materials);
                updateHeaderCount();
                requestHomeList();
            }
        }, 500);
    }

    private void updateHeaderCount() {
        // With 2 bundled and 3 visited entries, headerCount is 5.
        headerCount = visitedMaterials.size() + materialCache.getMaterials(this).size();
    }

    private void requestHomeList() {
        Requester requester = RequesterFactory.create(null);
        Requester.RequestOptions opts = new Requester.RequestOptions();
        // Responses are cached under this key, so the callback can receive a cached copy marked
        // fromCache.
        opts.cacheKey = "cache_home_list";
        opts.cacheEnabled = true;
        opts.saveCache = true;
        requester.setOptions(opts);
        LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        String url = UrlUtils.buildUrl(ApiConfig.apiUrl, "/Video/Home", params);
        Logger.log("VideoMaterialPreviewActivity", "url:" + url);
        requester.request(url, headers, VideoMaterialCacheFactory.createParser(), requestCallback);
    }

    /**
     * A new material takes the place of the oldest visited one and goes first, right after the
     * bundled ones: with 2 bundled and 3 visited, the visited entry at index 4 is removed and the
     * new one inserted at index 2, so the visited count stays constant. A known material is
     * swapped in place so the stored instance is the new one.
     */
    private void recordVisit() {
        int index = materials.indexOf(selectedMaterial);
        if (index < 0) {
            // With no visited entries nothing is removed, so the visited count grows from zero to
            // one.
            if (visitedMaterials.size() > 0) {
                materials.remove(materialCache.getMaterials(this).size() + visitedMaterials.size() - 1);
                visitedMaterials.remove(visitedMaterials.size() - 1);
            }
            materials.add(materialCache.getMaterials(this).size(), selectedMaterial);
            visitedMaterials.add(0, selectedMaterial);
            prefs.setVisitList(VideoMaterial.toJsonArray(visitedMaterials));
        } else {
            materials.remove(index);
            materials.add(index, selectedMaterial);
        }
        materialBar.refresh();
    }

    private void tryPlay() {
        // Plays only a finished material; if its files are no longer cached it is downloaded again
        // instead, and playback waits for a later event.
        if (selectedMaterial != null && selectedMaterial.getStatus() == TaskState.FINISH) {
            if (selectedMaterial.isCached()) {
                updateVideoSource();
                videoView.start();
                showVideoView();
                selectButton.setEnabled(true);
            } else {
                selectedMaterial.download(this, true);
            }
        }
    }

    private void updateVideoSource() {
        // Resetting the source only on a change keeps a replay of the same material from reloading
        // the video.
        if (!selectedMaterial.equals(lastPlayedMaterial)) {
            lastPlayedMaterial = selectedMaterial;
            videoView.setVideo(selectedMaterial.toVideoSource());
        }
    }

    @Override
    public void onActionPerformed(TaskState state, int taskHandle,
            Downloadable item, View target, int actionId) {
    }

    @Override
    public void onActionRequested(TaskState currentState, Downloadable item, View target,
            int actionId) {
    }

    @Override
    public void onProgressChanged(String key, int progress) {
        Logger.log("VideoMaterialPreviewActivity", "onProgressChanged: " + key + "," + progress);
        // Progress is only passed on to the bar for its item views.
        materialBar.onProgressChanged(key, progress);
    }

    @Override
    public void onStateChanged(final String key, TaskState state) {
        Logger.log("VideoMaterialPreviewActivity", "onStateChanged: " + key + "," + state);
        materialBar.onStateChanged(key, state);
        if (state == TaskState.FINISH) {
            // The key is compared against the selected material's title here, and used to look up
            // a material by id below.
            if (selectedMaterial != null && key.equals(selectedMaterial.getTitle())) {
                scrollToSelected();
                updateVideoSource();
                selectButton.setEnabled(true);
            }
            VideoMaterial material = VideoMaterial.findById(key, materials);
            // Each material is added to the downloaded list once, then the whole list is saved
            // back to prefs.
            if (downloadedMaterials != null && material != null
                    && !downloadedMaterials.contains(material)) {
                downloadedMaterials.add(material);
                prefs.setDownloadFinishList(VideoMaterial.toJsonArray(downloadedMaterials));
                StatAgent.setValue("vp_dnld_fnsh", material.videoId + "/" + material.title);
            }
            navigationDrawerFragment.markViewCreated();
        }
    }

    public void scrollToSelected() {
        if (selectedMaterial != null && selectedMaterial.getStatus() == TaskState.FINISH) {
            int selectedPosition = materials.indexOf(selectedMaterial);
            if (selectedPosition >= 0) {
                // Adds one because the adapter's row 0 is a leading entry, so list index 2 is bar
                // row 3.
                materialBar.setSelectedPosition(selectedPosition + 1);
            }
            StatAgent.setValue("vp_slct", selectedMaterial.videoId + "/" + selectedMaterial.title);
        }
    }

    @Override
    public void onBackPressed() {
        // A second back press within 2000 ms exits: presses at 0 and 1500 ms exit, while presses
        // at 0 and 2500 ms only show the toast again.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(this, getString(R.string.str_exit_app_txt), Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_layout:
                drawerLayout.openDrawer(findViewById(R.id.navigation_drawer));
                break;
            case R.id.btn_play:
                // Playback needs a finished and cached material; otherwise only a toast is shown.
                if (selectedMaterial == null || selectedMaterial.getStatus() != TaskState.FINISH || !selectedMaterial.isCached()) {
                    Toast.makeText(this, R.string.prepare_video, Toast.LENGTH_SHORT).show();
                } else {
                    tryPlay();
                    StatAgent.append("vp_btn_pl");
                }
                break;
            case R.id.select_btn:
                // Opens the fusion screen only for a finished material; otherwise the button is
                // switched off.
                if (selectedMaterial != null && selectedMaterial.getStatus() == TaskState.FINISH) {
                    VideoFusionActivity.start(this, selectedMaterial.toVideoSource());
                    StatAgent.setValue("vp_cfm", selectedMaterial.videoId + "/" + selectedMaterial.title);
                } else {
                    selectButton.setEnabled(false);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: views exist before initData uses materialBar, and listeners are
        // registered before loadMaterials so copy and download events are not missed.
        initViews();
        initData();
        registerListeners();
        loadMaterials();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterListeners();
    }

    @Subscribe
    public void onEventMainThread(final VideoMaterialShowEvent event) {
        // AssetCopyRunnable posts this from its worker thread, so the work is moved to the UI
        // thread. The copy outcome is saved under the video URL that MaterialCache checks when it
        // next parses the list; playback only follows when forceReload is set.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prefs.setCopyCached(event.item.videoUrl, event.copied);
                if (event.item.equals(selectedMaterial)) {
                    scrollToSelected();
                    selectButton.setEnabled(true);
                    if (event.forceReload) {
                        tryPlay();
                    }
                }
                materialBar.refresh();
            }
        });
    }

    @Subscribe
    public void onEventMainThread(final VideoMaterialPreviewEvent event) {
        // A preview of the already selected material is ignored; otherwise the thumbnail,
        // highlight and theme change and playback is tried.
        if (!event.material.equals(selectedMaterial)) {
            selectedMaterial = event.material;
            thumbView.setImageURI(selectedMaterial.artworks);
            scrollToSelected();
            nextTheme();
            showThumbView();
            tryPlay();
            StatAgent.append("vp_at_pl");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final VideoMaterialSelectEvent event) {
        // UnzipRunnable posts this after extracting; it plays only if the material is still the
        // selected one.
        if (event.material.equals(selectedMaterial)) {
            tryPlay();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        VideoMaterial material = intent.getParcelableExtra("extra_material");
        if (material != null) {
            selectedMaterial = material;
            // Status is refreshed first so updateSelectedMaterial sees the current download state;
            // headerCount is recomputed after recordVisit may have grown the visited list.
            TaskActionHandler.refreshStatus(this, selectedMaterial);
            updateSelectedMaterial(false);
            materialBar.scrollToMaterial(selectedMaterial);
            updateHeaderCount();
            nextTheme();
        }
    }
    
    private void nextTheme() {
        // With three backgrounds the index runs 0, 1, 2, 0; both arrays must stay the same length
        // because they share this index.
        int theme = themeIndex++ % previewBackgrounds.length;
        getWindow().getDecorView().setBackgroundResource(previewBackgrounds[theme]);
        StatusBarUtils.setColor(this, getResources().getColor(statusBarColors[theme]), false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Video playback pauses and resumes with the activity's own pause and resume.
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.start();
        }
    }
    
    private void showVideoView() {
        // The play button shows only while the thumbnail does.
        videoView.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);
    }
    
    private void showThumbView() {
        videoView.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

}
