/*
 * Shows a four-column grid of face photos and lets the user pick one, returning it to the caller
 * as the "face_photo" extra with RESULT_OK. On create it loads cached faces through FacePhotoCache
 * and then starts PhotoScanManager, which feeds newly found photos into the grid one at a time
 * until onAllDone. Instead of picking from the grid, the user can choose an image from the gallery
 * (request 1001), which PhotoCreator turns into a PhotoInfo off the main thread. The user can also
 * take a selfie in FaceCaptureActivity (request 1002). After loading, the activity's faces list
 * and the adapter hold the same list object, so grid positions index straight into faces.
 */
package com.baidu.faceplay.ui.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.faceplay.common.base.BaseActivity;
import com.baidu.faceplay.common.image.CustomDraweeView;
import com.baidu.faceplay.common.view.ItemClickAdapter;
import com.baidu.faceplay.common.view.ItemViewHolder;
import com.baidu.faceplay.common.view.widget.TopNavigatorBar;
import com.baidu.faceplay.common.view.widget.swipe.LoadMoreFooterView;
import com.baidu.faceplay.ui.photo.cache.FacePhotoCache;
import com.baidu.faceplay.ui.photo.detect.PhotoCreator;
import com.baidu.faceplay.ui.photo.info.PhotoInfo;
import com.baidu.faceplay.ui.photo.scan.PhotoScanManager;
import com.fantasy.fancyu.R;
import com.taldatec.common.file.FileUtils;
import com.taldatec.common.utils.MainThread;
import com.taldatec.statistic.StatAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 人脸相册页面
 */
public class FaceAlbumActivity extends BaseActivity implements View.OnClickListener, TopNavigatorBar.NavigatorListener {

    private TopNavigatorBar navigatorBar;

    /**
     * Grid cell holding a single image view that shows a photo's uri.
     */
    private static class FaceViewHolder extends ItemViewHolder {

        private CustomDraweeView imageView;

        public FaceViewHolder(ItemClickAdapter adapter, View itemView) {
            super(adapter, itemView);
            imageView = (CustomDraweeView) itemView.findViewById(R.id.image_view);
        }
    }

    /**
     * Stores the list reference handed to setFaces instead of copying it, so items added to that
     * list appear once a notify call follows.
     */
    private static class FaceAlbumAdapter extends ItemClickAdapter {
        private List<PhotoInfo> faces;
        private final Context context;
        private final LayoutInflater inflater;

        FaceAlbumAdapter(Context context, RecyclerView recyclerView) {
            super(recyclerView);
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            faces = new ArrayList<PhotoInfo>();
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero items, so callers can test for an empty grid through
            // getItemCount.
            return faces != null ? faces.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            FaceViewHolder faceHolder = (FaceViewHolder) holder;
            PhotoInfo photoInfo = faces.get(position);
            faceHolder.imageView.setImageURI(photoInfo.uri);
        }

        /**
         * Stores the reference only; the caller must call a notify method for the grid to redraw.
         */
        public void setFaces(List<PhotoInfo> faces) {
            this.faces = faces;
        }

        public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.face_photo_item_view, parent, false);
            return new FaceViewHolder(this, view);
        }
    }

    private LoadMoreFooterView loadMoreFooter;
    private RecyclerView recyclerView;
    private FaceAlbumAdapter adapter;
    private List<PhotoInfo> faces;
    private PhotoScanManager scanManager;
    private PhotoCreator photoDetector;
    private View emptyView;
    private TextView detectTipText;
    private Button takeSelfieButton;
    private Button startButton;
    /**
     * True while the footer spinner shows for a running scan; onPhotoScanned uses it to switch the
     * loading state only once.
     */
    private boolean detecting = false;

    /**
     * Appends one photo and notifies only the new last position; for example, with 8 faces the new
     * one is inserted at index 8 with count 1. Setting the adapter list again makes it point at
     * faces even if it still held its initial empty list.
     */
    private void addFace(PhotoInfo photoInfo) {
        int curCount = faces.size();
        faces.add(photoInfo);
        adapter.setFaces(faces);
        adapter.notifyItemRangeInserted(curCount, 1);
    }

    /**
     * Resolves the picked image's uri to a file path, runs PhotoCreator.createItem in
     * doInBackground, and handles the result on the main thread in onPostExecute.
     */
    private void handleIntent(Intent pickImageIntent) {
        File file = new File(FileUtils.getPath(this, pickImageIntent.getData()));

        AsyncTask detectTask = new AsyncTask() {

            protected PhotoInfo detect(File... params) {
                File file = params[0];
                return photoDetector.createItem(file);
            }

            // A photo whose path is already cached is not added again, which avoids a duplicate
            // cell, but it is still returned as the selection.
            protected void onDetected(PhotoInfo photoInfo) {
                loadMoreFooter.stopLoadingAnimation();
                loadMoreFooter.setVisibility(View.GONE);
                if (photoInfo != null) {
                    //新照片
                    if (FacePhotoCache.getInstance(FaceAlbumActivity.this).get(photoInfo.path) == null) {
                        //缓存
                        FacePhotoCache.getInstance(FaceAlbumActivity.this).add(photoInfo);
                        //更新界面
                        addFace(photoInfo);
                    }
                    //选择了一个人脸照片
                    Intent data = new Intent();
                    data.putExtra("face_photo", photoInfo);
                    setResult(Activity.RESULT_OK, data);
                    // Finish runs 300 ms later on the main handler; the result is already set, so
                    // the caller receives it either way.
                    MainThread.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 300L);
                } else {
                    // After a failed detection the empty view returns only when the grid has
                    // nothing to show, because onActivityResult hid it for an empty grid.
                    if( adapter.getItemCount() == 0 ) {
                        // 异常，显示无人脸界面
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(FaceAlbumActivity.this, R.string.detect_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return detect((File[]) params);
            }

            @Override
            protected void onPostExecute(Object object) {
                onDetected((PhotoInfo) object);
            }
        };
        detectTask.execute(new File[]{file});
    }

    /**
     * With finish true it always clears both loaders and resets detecting. With finish false it
     * swaps the full-page loader for the footer spinner only when the grid has at least one item;
     * on an empty grid it does nothing, so the page loader stays up until a face arrives or the
     * scan ends.
     */
    private void updateLoadingState(boolean finish) {
        if(finish) {
            hideLoading(true);
            loadMoreFooter.stopLoadingAnimation();
            loadMoreFooter.setVisibility(View.GONE);
            detecting = false;
        } else {
            if( adapter.getItemCount() > 0 ) {
                hideLoading(true);
                loadMoreFooter.startLoadingAnimation();
                detecting = true;
            }
        }
    }

    /**
     * Acts only on an empty grid. With breakStatus true (an interrupted flow, such as a cancelled
     * gallery pick) it offers the start button, which reloads. With false (the scan finished with
     * no faces) it offers the selfie button instead.
     */
    private void showDetectResult(boolean breakStatus) {
        if( adapter.getItemCount() == 0 ) {
            emptyView.setVisibility(View.VISIBLE);
            if( breakStatus ) {
                detectTipText.setText(getString(R.string.face_detect_break));
                takeSelfieButton.setVisibility(View.GONE);
                startButton.setVisibility(View.VISIBLE);
            } else {
                detectTipText.setText(getString(R.string.face_detect_finish));
                takeSelfieButton.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * 初始化顶部导航栏
     */
    private void initTopBar() {
        navigatorBar = (TopNavigatorBar) findView(R.id.ablum_top_bar);
        TopNavigatorBar.NavigatorConfig config = new TopNavigatorBar.NavigatorConfig();
        config.backVisible = true;
        config.rightVisible = false;
        config.rightText = getResources().getString(R.string.album);
        config.listener = this;
        navigatorBar.setupNavigator(config);
    }

    /**
     * Shows the page loader, replaces faces with the cached list, and redraws the whole grid
     * before starting the scan, so scanned photos are appended after the cached ones.
     */
    private void loadFaces() {
        showLoading();
        FacePhotoCache.getInstance(this).loadAll(new FacePhotoCache.PhotoLoadCallback() {
            @Override
            public void onLoaded(List<PhotoInfo> faceList) {
                faces = faceList;
                adapter.setFaces(faces);
                adapter.notifyDataSetChanged();
                updateLoadingState(false);
                startScan();
            }
        });
    }

    private void startScan() {
        // Each scanned photo goes straight into the grid; onAllDone clears the loaders and, if the
        // grid is still empty, shows the finished-without-faces state.
        scanManager.start(new PhotoScanManager.ScanListener() {

            // 新照片被检测到
            @Override
            public void onPhotoScanned(PhotoInfo photoInfo) {
                addFace(photoInfo);
                // The first scanned photo, once in the grid, switches the page loader to the
                // footer spinner; later photos skip this step.
                if (!detecting) {
                    updateLoadingState(false);
                }
            }

            // 照片检测完成
            @Override
            public void onAllDone() {
                updateLoadingState(true);
                showDetectResult(false);
            }
        });
    }

    @Override
    public void onBackClick() {
        onBackPressed();
    }

    @Override
    public void onRightClick() {
        // Ends the loading state and stops the scan before opening the gallery picker with request
        // code 1001, which onActivityResult handles.
        updateLoadingState(true);
        scanManager.stop();
        FileUtils.pickImage(this, 1001);
        StatAgent.append("al_sys_clk");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1001 (gallery pick): hides the empty view, shows the footer spinner and detects
        // the picked image.
        if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
            if( adapter.getItemCount() == 0 ) {
                emptyView.setVisibility(View.GONE);
            }
            loadMoreFooter.setVisibility(View.VISIBLE);
            loadMoreFooter.startLoadingAnimation();
            handleIntent(data);
        } else if (resultCode == Activity.RESULT_OK && requestCode == 1002) {
            // Request 1002 (selfie): copies the capture page's result intent, which carries its
            // face_photo extra, and passes it through unchanged.
            Intent intent = new Intent(data);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            // Any cancelled or other result falls back to the interrupted state, which shows only
            // when the grid is empty.
            showDetectResult(true);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_takeselfie:
                startActivityForResult(new Intent(this, FaceCaptureActivity.class), 1002);
                break;
            case R.id.btn_start:
                // The start button restarts the whole flow: a cached load followed by a new scan.
                emptyView.setVisibility(View.GONE);
                loadFaces();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_ablum);
        initTopBar();
        //初始化页面等待框
        View pageLoading = findView(R.id.page_loading_view);
        TextView pageLoadingText = (TextView) findView(R.id.loading_text);
        pageLoadingText.setText(getString(R.string.detect_loading));
        initLoading(pageLoading);

        recyclerView = (RecyclerView) findView(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        adapter = new FaceAlbumAdapter(this, recyclerView);
        adapter.setOnItemClickListener(itemClickListener);
        recyclerView.setAdapter(adapter);
        loadMoreFooter = (LoadMoreFooterView) findView(R.id.swipe_load_more_footer);
        emptyView = findView(R.id.face_album_empty);
        detectTipText = (TextView) findView(R.id.detect_tip);
        takeSelfieButton = (Button) findView(R.id.btn_takeselfie);
        takeSelfieButton.setOnClickListener(this);
        startButton = (Button) findView(R.id.btn_start);
        startButton.setOnClickListener(this);
        scanManager = new PhotoScanManager(this);
        // Stays empty until loadFaces's callback replaces it with the cached list.
        faces = new ArrayList<>();
        photoDetector = new PhotoCreator(this);
        // Must come after the adapter, footer and scanManager are set, since its callback uses all
        // three.
        loadFaces();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        scanManager.stop();
    }

    ItemClickAdapter.OnItemClickListener itemClickListener = new ItemClickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            // Indexes faces with the adapter position, relying on the adapter holding the same
            // list; unlike a gallery pick, it finishes at once with no delay.
            PhotoInfo photoInfo = faces.get(position);
            Intent data = new Intent();
            data.putExtra("face_photo", photoInfo);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    };

}
