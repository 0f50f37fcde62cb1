/*
 * Does for the footer what the refresh bridge does for the header: it forwards the layout's
 * load-more callbacks to footerView, gated by the layout's state. onLoadMore acts only while the
 * state is loading more. It tells a LoadMoreListener footer to start, then calls loadMoreListener.
 * Move and start-loading forward only in the load-more moving and released states. Prepare and
 * stop use the isDefault check, and release always forwards.
 */
package com.baidu.faceplay.common.view.widget.swipe;

import android.view.View;

class LoadMoreHandler extends SwipeToLoadLayout.LoadMoreCallback {

	private final SwipeToLoadLayout swipeLayout;

	LoadMoreHandler(SwipeToLoadLayout swipeToLoadLayout) {
		// The enclosing-instance super call is required because LoadMoreCallback is an inner class
		// of SwipeToLoadLayout.
		swipeToLoadLayout.super();
		swipeLayout = swipeToLoadLayout;
	}

	@Override
	public void onLoadMore() {
		if (swipeLayout.footerView == null)
			return;

		if (SwipeToLoadLayout.Status.isLoadingMore(swipeLayout.state)) {
			if (swipeLayout.footerView instanceof LoadMoreListener)
				((LoadMoreListener) swipeLayout.footerView).onLoadMore();

			// The listener runs in the same call, right after the footer has been told to start.
			if (swipeLayout.loadMoreListener != null)
				swipeLayout.loadMoreListener.onLoadMore();
		}
	}

	@Override
	public void onMove(int yScrolled, boolean isComplete, boolean automatic) {
		if (swipeLayout.footerView == null)
			return;

		if (swipeLayout.footerView instanceof LoadMoreUIHandler
				&& SwipeToLoadLayout.Status.isLoadMoreMoving(swipeLayout.state)) {
			if (!(swipeLayout.footerView.getVisibility() == View.VISIBLE))
				swipeLayout.footerView.setVisibility(View.VISIBLE);

			((LoadMoreUIHandler) swipeLayout.footerView).onMove(yScrolled,
					isComplete, automatic);
		}
	}

	@Override
	public void onPrepare() {
		if (swipeLayout.footerView == null)
			return;

		if (swipeLayout.footerView instanceof LoadMoreUIHandler
				&& SwipeToLoadLayout.Status.isDefault(swipeLayout.state)) {
			swipeLayout.footerView.setVisibility(View.VISIBLE);

			((LoadMoreUIHandler) swipeLayout.footerView).onPrepare();
		}
	}

	@Override
	public void startLoading() {
		if (swipeLayout.footerView == null)
			return;

		if (swipeLayout.footerView instanceof LoadMoreUIHandler
				&& SwipeToLoadLayout.Status.isLoadMoreReleased(swipeLayout.state))
			((LoadMoreUIHandler) swipeLayout.footerView).startLoading();
	}

	@Override
	public void onRelease() {
		if (swipeLayout.footerView == null)
			return;

		if (swipeLayout.footerView instanceof LoadMoreUIHandler)
			((LoadMoreUIHandler) swipeLayout.footerView).onRelease();
	}

	@Override
	public void stopLoading() {
		if (swipeLayout.footerView == null)
			return;

		if (swipeLayout.footerView instanceof LoadMoreUIHandler &&
				SwipeToLoadLayout.Status.isDefault(swipeLayout.state)) {
			((LoadMoreUIHandler) swipeLayout.footerView).stopLoading();
			// GONE, not INVISIBLE, so the footer also gives up its space in the layout.
			swipeLayout.footerView.setVisibility(View.GONE);
		}
	}

}
