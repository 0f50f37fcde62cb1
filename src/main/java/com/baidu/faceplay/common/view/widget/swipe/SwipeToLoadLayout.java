/*
 * Hosts the content view (id swipe_content) with an optional header (swipe_refresh_header) above
 * it and an optional footer (swipe_load_more_footer) below it. Pulling the content down past the
 * header refreshes, pulling it up past the footer loads more; setLoadingMore(true) starts loading
 * more without a pull. Each phase goes through RefreshHandler / LoadMoreHandler, which pass it on
 * to the header and footer views according to state.
 */
package com.baidu.faceplay.common.view.widget.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.fantasy.fancyu.R;

public class SwipeToLoadLayout extends ViewGroup {

	/** Header or footer drawn over the content, which stays in place. */
	private static final int STYLE_ABOVE = 1;

	View headerView;
	View footerView;
	private View targetView;
	int state = Status.DEFAULT;
	RefreshListener refreshListener;
	OnLoadMoreListener loadMoreListener;

	private final RefreshCallback refreshCallback = new RefreshHandler(this);
	private final LoadMoreCallback loadMoreCallback = new LoadMoreHandler(this);

	private boolean refreshEnabled = true;
	private boolean loadMoreEnabled = true;
	private int headerStyle;
	private int footerStyle;
	/** Content offset: above 0 the header is pulled in, below 0 the footer. */
	private int offset;
	private float downY;
	private final int touchSlop;

	public SwipeToLoadLayout(Context context) {
		this(context, null);
	}

	public SwipeToLoadLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		headerView = findViewById(R.id.swipe_refresh_header);
		targetView = findViewById(R.id.swipe_content);
		footerView = findViewById(R.id.swipe_load_more_footer);
		if (headerView != null)
			headerView.setVisibility(GONE);
		if (footerView != null)
			footerView.setVisibility(GONE);
	}

	public void setRefreshEnabled(boolean enabled) {
		refreshEnabled = enabled;
	}

	public void setLoadMoreEnabled(boolean enabled) {
		loadMoreEnabled = enabled;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		loadMoreListener = listener;
	}

	public void setHeaderStyle(int style) {
		headerStyle = style;
		requestLayout();
	}

	public void setFooterStyle(int style) {
		footerStyle = style;
		requestLayout();
	}

	/**
	 * true starts loading more as if the footer had been pulled in and released; false ends it and
	 * hides the footer again.
	 */
	public void setLoadingMore(boolean loadingMore) {
		if (loadingMore) {
			if (!loadMoreEnabled || footerView == null || state != Status.DEFAULT)
				return;
			loadMoreCallback.onPrepare();
			int height = measuredHeight(footerView);
			setState(Status.SWIPING_TO_LOAD_MORE, -height);
			loadMoreCallback.onMove(-height, true, true);
			release();
		} else if (Status.isLoadingMore(state)) {
			reset();
		}
	}

	/**
	 * Ends a refresh started by pulling the header in.
	 */
	public void setRefreshing(boolean refreshing) {
		if (!refreshing && Status.isRefreshing(state)) {
			refreshCallback.onRefreshComplete();
			reset();
		}
	}

	private void setState(int state, int offset) {
		this.state = state;
		this.offset = offset;
		requestLayout();
	}

	/** Moves from the released state into refreshing or loading more. */
	private void release() {
		if (Status.isRefreshMoving(state)) {
			setState(Status.RELEASE_TO_REFRESH, measuredHeight(headerView));
			refreshCallback.onRelease();
			refreshCallback.startLoading();
			state = Status.REFRESHING;
			refreshCallback.onRefresh();
		} else if (Status.isLoadMoreMoving(state)) {
			setState(Status.RELEASE_TO_LOAD_MORE, -measuredHeight(footerView));
			loadMoreCallback.onRelease();
			loadMoreCallback.startLoading();
			state = Status.LOADING_MORE;
			loadMoreCallback.onLoadMore();
		}
	}

	private void reset() {
		boolean refresh = Status.isRefreshMoving(state);
		setState(Status.DEFAULT, 0);
		if (refresh)
			refreshCallback.stopLoading();
		else
			loadMoreCallback.stopLoading();
	}

	private static int measuredHeight(View view) {
		return view != null ? view.getMeasuredHeight() : 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = ev.getY() - downY;
				if (state != Status.DEFAULT || Math.abs(dy) < touchSlop || targetView == null)
					return false;
				if (dy > 0 && refreshEnabled && headerView != null
						&& !targetView.canScrollVertically(-1)) {
					refreshCallback.onPrepare();
					state = Status.SWIPING_TO_REFRESH;
					return true;
				}
				if (dy < 0 && loadMoreEnabled && footerView != null
						&& !targetView.canScrollVertically(1)) {
					loadMoreCallback.onPrepare();
					state = Status.SWIPING_TO_LOAD_MORE;
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean refresh = Status.isRefreshMoving(state) && !Status.isRefreshing(state);
		boolean loadMore = Status.isLoadMoreMoving(state) && !Status.isLoadingMore(state);
		if (!refresh && !loadMore)
			return super.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				// Half the finger distance, and never past the other side.
				int moved = (int) ((ev.getY() - downY) / 2);
				if (refresh) {
					int dist = Math.max(0, moved);
					boolean full = dist >= measuredHeight(headerView);
					setState(full ? Status.RELEASE_TO_REFRESH : Status.SWIPING_TO_REFRESH, dist);
					refreshCallback.onMove(dist, full, false);
				} else {
					int dist = Math.min(0, moved);
					boolean full = -dist >= measuredHeight(footerView);
					setState(full ? Status.RELEASE_TO_LOAD_MORE : Status.SWIPING_TO_LOAD_MORE, dist);
					loadMoreCallback.onMove(-dist, full, false);
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (state == Status.RELEASE_TO_REFRESH || state == Status.RELEASE_TO_LOAD_MORE) {
					release();
				} else {
					reset();
				}
				return true;
			default:
				return true;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE && child != headerView && child != footerView)
				continue;
			if (child == targetView) {
				child.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
			} else {
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int headerOffset = Math.max(offset, 0);
		int footerOffset = Math.min(offset, 0);
		int targetTop = 0;
		if (headerOffset > 0 && headerStyle != STYLE_ABOVE)
			targetTop = headerOffset;
		if (footerOffset < 0 && footerStyle != STYLE_ABOVE)
			targetTop = footerOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child == headerView) {
				int top = headerOffset - child.getMeasuredHeight();
				child.layout(0, top, width, headerOffset);
			} else if (child == footerView) {
				int top = height + footerOffset;
				child.layout(0, top, width, top + child.getMeasuredHeight());
			} else {
				child.layout(0, targetTop, width, targetTop + child.getMeasuredHeight());
			}
		}
	}

	/**
	 * Refresh phases, passed on to the header by RefreshHandler.
	 */
	abstract class RefreshCallback {
		abstract void onRefresh();

		abstract void onMove(int yScrolled, boolean isComplete, boolean automatic);

		abstract void onPrepare();

		abstract void startLoading();

		abstract void onRelease();

		abstract void stopLoading();

		abstract void onRefreshComplete();
	}

	/**
	 * Load-more phases, passed on to the footer by LoadMoreHandler.
	 */
	abstract class LoadMoreCallback {
		abstract void onLoadMore();

		abstract void onMove(int yScrolled, boolean isComplete, boolean automatic);

		abstract void onPrepare();

		abstract void startLoading();

		abstract void onRelease();

		abstract void stopLoading();
	}

	/**
	 * Below 0 the header is in play, above 0 the footer, 0 is the resting state.
	 */
	static final class Status {
		static final int REFRESHING = -3;
		static final int RELEASE_TO_REFRESH = -2;
		static final int SWIPING_TO_REFRESH = -1;
		static final int DEFAULT = 0;
		static final int SWIPING_TO_LOAD_MORE = 1;
		static final int RELEASE_TO_LOAD_MORE = 2;
		static final int LOADING_MORE = 3;

		static boolean isRefreshing(int state) {
			return state == REFRESHING;
		}

		static boolean isRefreshMoving(int state) {
			return state < DEFAULT;
		}

		/** Resting state: a header or footer may be prepared or put away. */
		static boolean isDefault(int state) {
			return state == DEFAULT;
		}

		static boolean isRefreshReleased(int state) {
			return state == RELEASE_TO_REFRESH;
		}

		static boolean isLoadingMore(int state) {
			return state == LOADING_MORE;
		}

		static boolean isLoadMoreMoving(int state) {
			return state > DEFAULT;
		}

		static boolean isLoadMoreReleased(int state) {
			return state == RELEASE_TO_LOAD_MORE;
		}
	}
}
