/*
 * Lists the saved face videos in the order CollectionManager returns them, and shows an empty
 * placeholder instead of the list when there are none. onCreate builds the views, attaches the
 * adapter and asks CollectionManager for the videos. The callback stores the list, hands it to the
 * adapter and switches which view is visible. Tapping a row opens CollectionDetailActivity for a
 * result, and when that screen reports a deletion the list is loaded again from the manager.
 */
package com.baidu.faceplay.ui.drawer.collect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.baidu.faceplay.common.base.BaseActivity;
import com.baidu.faceplay.common.view.ItemClickAdapter;
import com.baidu.faceplay.common.view.VerticalSpaceDecoration;
import com.baidu.faceplay.common.view.widget.TopNavigatorBar;
import com.baidu.faceplay.ui.drawer.collect.model.FaceVideoItem;
import com.fantasy.fancyu.R;
import com.taldatec.common.log.Logger;
import com.taldatec.statistic.StatAgent;

import java.util.List;

public class CollectionActivity extends BaseActivity implements ItemClickAdapter.OnItemClickListener,
        TopNavigatorBar.NavigatorListener {

    private final static String TAG = CollectionActivity.class.getSimpleName();

    private View emptyView;
    private TopNavigatorBar topBar;
    private RecyclerView recyclerView;
    private CollectionAdapter adapter;
    /**
     * The same list object is given to the adapter, so a click position indexes the same row that
     * was drawn.
     */
    private List<FaceVideoItem> items;

    public static void start(Context context) {
        Intent intent = new Intent(context, CollectionActivity.class);
        context.startActivity(intent);
    }

    private void setupRecycler() {
        // The vertical gap between rows comes from a dimension resource converted to pixels.
        int spaceHeight = getResources().getDimensionPixelSize(R.dimen.collect_space_height);
        VerticalSpaceDecoration decoration = new VerticalSpaceDecoration(spaceHeight);
        recyclerView.addItemDecoration(decoration);
        // setupRecycler uses recyclerView and must therefore run after initViews has looked it up.
        adapter = new CollectionAdapter(this, recyclerView);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    private void initViews() {
        initTopBar();
        recyclerView = (RecyclerView) findView(R.id.collect_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        emptyView = findView(R.id.collect_empty);
    }

    private void initTopBar() {
        topBar = (TopNavigatorBar) findView(R.id.collect_top_bar);
        TopNavigatorBar.NavigatorConfig config = new TopNavigatorBar.NavigatorConfig();
        config.backVisible = true;
        config.title = getResources().getString(R.string.collect);
        config.rightVisible = false;
        config.listener = this;
        topBar.setupNavigator(config);
    }

    private void loadCollections() {
        CollectionManager.getInstance(this).loadVideos(new CollectionManager.LoadCallback() {
            @Override
            public void onLoaded(List<FaceVideoItem> videos) {
                items = videos;
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
                // Counting through the adapter treats a null list as empty, so both a null list
                // and an empty one show the placeholder.
                boolean isEmpty = adapter.getItemCount() == 0;
                recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        // The detail screen is started with startActivityForResult, which is how onActivityResult
        // below learns about deletions.
        CollectionDetailActivity.start(this, items.get(position));
        StatAgent.append("mc_enter");
    }

    @Override
    public void onBackClick() {
        onBackPressed();
    }

    @Override
    public void onRightClick() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other outcome, such as leaving the detail screen with back and no data, leaves the
        // list unchanged.
        boolean isDeleteSuccess = resultCode == RESULT_OK && data != null &&
                data.getBooleanExtra("delete_success", false);
        if (isDeleteSuccess) {
            Logger.log(TAG, "delete success");
            loadCollections();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect);
        initViews();
        setupRecycler();
        loadCollections();
    }
}
