/*
 * Shows one tab's footage list in a two-column grid and loads it page by page from the /Video/List
 * endpoint, with the tab chosen by the lib_type argument. requestData treats a request as the
 * first page or as load-more depending on whether paging info exists yet, and tags the request
 * with that choice. The response listener reads the tag and routes to handleFirstPage or
 * handleMorePage. Both handlers store the returned paging meta, update the adapter, and turn
 * load-more on or off; once the server reports no more pages, a footer is added once. Loading
 * starts from onCreateView when the page can be entered, or from onPageEnter on the first visit.
 */
package com.baidu.faceplay.ui.footages;

import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.faceplay.common.base.BaseFragment;
import com.baidu.faceplay.common.net.ApiConfig;
import com.baidu.faceplay.common.view.widget.swipe.OnLoadMoreListener;
import com.baidu.faceplay.common.view.widget.swipe.SwipeToLoadLayout;
import com.baidu.faceplay.model.PagingInfo;
import com.baidu.faceplay.ui.footages.adapter.FootageItemAdapter;
import com.baidu.faceplay.ui.footages.parse.FootageResult;
import com.baidu.faceplay.ui.videomaterial.path.VideoMaterial;
import com.fantasy.fancyu.R;
import com.taldatec.common.config.RequestConfigurator;
import com.taldatec.common.url.UrlUtils;
import com.taldatec.request.Requester;
import com.taldatec.request.RequesterFactory;
import com.taldatec.request.ResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 脚本分页列表
 * @brief 脚本分页列表
 *
 */
public class FootageListFragment extends BaseFragment implements OnLoadMoreListener {

    //列表项
    private List<VideoMaterial> items;

    //适配器
    private FootageItemAdapter adapter;

    //视图布局
    private SwipeToLoadLayout swipeLayout;
    private RecyclerView recyclerView;

    //访问路径
    private static final String listPath = ApiConfig.apiUrl + "/Video/List";

    /**
     * Paging meta from the last response that carried one; null until then, and once it is set,
     * requestData switches to load-more mode.
     */
    private PagingInfo pageInfo;

    private String libType;

    /**
     * Guards markLoaded so the end-of-list footer is added at most once.
     */
    private boolean loaded = false;

    private boolean hasMore() {
        // With no paging info yet, more data is assumed, so a first request is allowed.
        return pageInfo == null || pageInfo.hasMore;
    }

    private boolean hasPageInfo() {
        return pageInfo != null;
    }

    private void handleFirstPage(ResponseData responseData) {
        if (responseData.success) {
            FootageResult result = (FootageResult) responseData.data;
            if (result != null) {
                List<VideoMaterial> remotes = result.materials;
                // Meta is stored only when present, so a response without it keeps the previous
                // paging state.
                if (result.meta != null)
                    pageInfo = result.meta;

                if (remotes != null && !remotes.isEmpty()) {
                    adapter.replaceItems(remotes);

                    /* 处理分页 */
                    boolean valid = hasMore();
                    swipeLayout.setLoadMoreEnabled(valid);
                    if (!valid)
                        markLoaded();
                }
            }
        }
        // The loading view's state comes from whether the adapter holds any rows, even after a
        // failed request.
        setLoadingState(adapter.getItemCount() > 0);
    }

    private void handleMorePage(ResponseData responseData) {
        if (responseData.success) {
            FootageResult result = (FootageResult) responseData.data;
            if (result != null) {
                List<VideoMaterial> remotes = result.materials;
                if (result.meta != null)
                    pageInfo = result.meta;

                if (remotes != null && !remotes.isEmpty()) {
                    int size = adapter.getItemCount();
                    adapter.appendItems(remotes);
                    if (adapter.getItemCount() > size) {
                        // Example: with 15 rows before appending, the list scrolls toward position
                        // 16, just past the old end.
                        recyclerView.smoothScrollToPosition(size + 1);
                    }
                }
            }
        }

        /* 处理分页 */
        boolean valid = hasMore();
        if (!valid) {
            markLoaded();
        }
        swipeLayout.setLoadingMore(false);
        swipeLayout.setLoadMoreEnabled(valid);
    }

    private void markLoaded() {
        if (adapter != null && !loaded) {
            adapter.addFooter();
            loaded = true;
        }
    }

    /**
     * No configurator exists for this list: null gives RequesterFactory's default Requester.
     */
    private RequestConfigurator getRequestConfigurator() {
        return null;
    }

    /**
     * 数据请求
     */
    private void requestData() {
        // Stored paging info means the first page has already arrived, so this request asks for
        // more.
        final boolean moreData = hasPageInfo();
        Requester requester = RequesterFactory.create(getRequestConfigurator());
        /* 请求类型: 1 首页, 2 加载更多 */
        requester.setExtra(1001, moreData ? 2 : 1);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", libType);
        if (moreData) {
            params.put("offset", String.valueOf(pageInfo.offset));
            // Load-more pages resume at the offset the server gave and ask for 15 items.
            params.put("limit", String.valueOf(15));

        } else {
            // Only the first page uses the response cache; each tab type has its own cache key.
            Requester.RequestOptions options = new Requester.RequestOptions();
            // For example, the hot tab uses the cache key cache_library_hot.
            options.cacheKey = "cache_library_" + libType;
            options.cacheEnabled = true;
            options.saveCache = true;
            requester.setOptions(options);
        }

        String url = UrlUtils.buildUrl(listPath, params);
        requester.request(url, null, FootageResult.createParser(), new Requester.ResponseListener() {

            @Override
            public void onResponse(ResponseData responseData) {
                Object extra = responseData.requester.getExtra(1001);
                // Responses without the tag, or with any other value, are ignored.
                if (extra instanceof Integer) {
                    switch ((Integer) extra) {
                        case 1:
                            handleFirstPage(responseData);
                            break;
                        case 2:
                            handleMorePage(responseData);
                            break;
                        default:
                            break;
                    }
                }

            }
        });

    }

    @Override
    protected void markViewCreated() {
        items = new ArrayList<VideoMaterial>();
        Bundle extras = getArguments();
        // Expects the lib_type string set by FootagePagerAdapter, such as new or hot; it is sent
        // with every request and passed to the item adapter.
        libType = extras.getString("lib_type");
    }

    @Override
    protected void onConfirm() {
        swipeLayout = findView(R.id.swipe_main);
        recyclerView = (RecyclerView) findView(R.id.swipe_content);
        final GridLayoutManager layoutManager =
                new GridLayoutManager(activity, 2);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        /* 初始化列表适配器 */
        adapter = new FootageItemAdapter(activity, items, libType);
        recyclerView.setAdapter(adapter);

        recyclerView.setPadding(5, 5, 5, 0);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // Items take one of the two columns; header and footer rows span the full width.
                return (!adapter.isHeader(position) && !adapter
                        .isFooter(position)) ? 1 : layoutManager.getSpanCount();
            }
        });

        swipeLayout.setLoadMoreEnabled(true);
        swipeLayout.setRefreshEnabled(false);
        swipeLayout.setOnLoadMoreListener(this);
        swipeLayout.setHeaderStyle(2);
        swipeLayout.setFooterStyle(1);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView view, int state) {
                // When scrolling stops and the list cannot move further down, the swipe layout is
                // set to loading more.
                if (state == RecyclerView.SCROLL_STATE_IDLE
                        && !ViewCompat.canScrollVertically(view, 1)) {
                    swipeLayout.setLoadingMore(true);
                }
            }

        });

        /* 初始化状态视图 */
        initLoading(this.findView(R.id.page_loading_view));

        dispatchLeave();
    }

    @Override
    protected void dispatchEnter() {
        // reloadPage runs first, then the request; onRetry uses the same path.
        reloadPage();
        requestData();
    }

    @Override
    public void onPageEnter() {
        super.onPageEnter();
        // Only the first visit loads; later tab switches keep the list already shown.
        if (isFirstVisit()) {
            dispatchEnter();
        }
    }

    @Override
    public void onLoadMore() {
        requestData();
    }

    @Override
    public void onRetry() {
        dispatchEnter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_base_list, container, false);
        // Must run before onConfirm, which builds the adapter from items and libType.
        markViewCreated();

        /* 调用自定义的确认方法 */
        onConfirm();

        /* 初始化后可进入分页则进行分页加载 */
        if (canEnterPage()) {
            dispatchEnter();
        }

        return rootView;
    }

}
