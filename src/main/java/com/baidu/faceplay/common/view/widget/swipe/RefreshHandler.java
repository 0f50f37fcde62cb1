/*
 * Passes the layout's refresh callbacks on to its header view. Each method returns early when
 * there is no header. Otherwise it forwards only when the layout's current state, checked through
 * SwipeToLoadLayout.Status, matches that phase: moving, active, released or refreshing. The header
 * gets UI phases only if it implements LoadMoreUIHandler, and refresh events only if it implements
 * RefreshTrigger. headerView, state and refreshListener are read from the shared layout on every
 * call, so each call sees their current values.
 */
package com.baidu.faceplay.common.view.widget.swipe;

import android.view.View;

class RefreshHandler extends SwipeToLoadLayout.RefreshCallback {

	private final SwipeToLoadLayout swipeLayout;

	RefreshHandler(SwipeToLoadLayout swipeToLoadLayout) {
		// The qualified super call is needed because RefreshCallback is an inner class of
		// SwipeToLoadLayout and must be bound to an enclosing instance.
		swipeToLoadLayout.super();
		swipeLayout = swipeToLoadLayout;
	}

	@Override
	public void onRefresh() {
		if (swipeLayout.headerView == null)
			return;

		// Both the header and the external refreshListener are told only while the state is
		// refreshing. In any other state the call is dropped.
		if (SwipeToLoadLayout.Status.isRefreshing(swipeLayout.state)) {
			if (swipeLayout.headerView instanceof RefreshTrigger)
				((RefreshTrigger) swipeLayout.headerView).onRefresh();

			if (swipeLayout.refreshListener != null)
				swipeLayout.refreshListener.onRefresh();
		}
	}

	@Override
	public void onMove(int yScrolled, boolean isComplete, boolean automatic) {
		if (swipeLayout.headerView == null)
			return;

		if (swipeLayout.headerView instanceof LoadMoreUIHandler
				&& SwipeToLoadLayout.Status.isRefreshMoving(swipeLayout.state)) {
			// Visibility is changed only when the header is not already visible, so repeated move
			// events don't set it again each time.
			if (!(swipeLayout.headerView.getVisibility() == View.VISIBLE))
				swipeLayout.headerView.setVisibility(View.VISIBLE);

			((LoadMoreUIHandler) swipeLayout.headerView).onMove(yScrolled,
					isComplete, automatic);
		}
	}

	@Override
	public void onPrepare() {
		if (swipeLayout.headerView == null)
			return;

		if (swipeLayout.headerView instanceof LoadMoreUIHandler
				&& SwipeToLoadLayout.Status.isDefault(swipeLayout.state)) {
			swipeLayout.headerView.setVisibility(View.VISIBLE);

			((LoadMoreUIHandler) swipeLayout.headerView).onPrepare();
		}
	}

	@Override
	public void startLoading() {
		if (swipeLayout.headerView == null)
			return;

		if (swipeLayout.headerView instanceof LoadMoreUIHandler
				&& SwipeToLoadLayout.Status.isRefreshReleased(swipeLayout.state))
			((LoadMoreUIHandler) swipeLayout.headerView).startLoading();
	}

	@Override
	public void onRelease() {
		if (swipeLayout.headerView == null)
			return;

		// Release is forwarded in every state, unlike the other phases.
		if (swipeLayout.headerView instanceof LoadMoreUIHandler)
			((LoadMoreUIHandler) swipeLayout.headerView).onRelease();
	}

	@Override
	public void stopLoading() {
		if (swipeLayout.headerView == null)
			return;

		if (swipeLayout.headerView instanceof LoadMoreUIHandler &&
				SwipeToLoadLayout.Status.isDefault(swipeLayout.state)) {
			((LoadMoreUIHandler) swipeLayout.headerView).stopLoading();
			// The header is hidden after its loading UI is stopped, so it does not stay on screen
			// between pulls.
			swipeLayout.headerView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRefreshComplete() {
		if (swipeLayout.headerView == null)
			return;

		if (swipeLayout.headerView instanceof RefreshTrigger)
			((RefreshTrigger) swipeLayout.headerView).onRefreshComplete();
	}

}
