/*
 * Abstract support Fragment base that tracks two separate states. Page enter/leave is driven by
 * enterPage/leavePage, or by onCreateView for non-tab pages. Page visible/hidden is driven by the
 * user-visible hint once the root view exists. PageState counts entries so state-guarded pages can
 * tell whether they may be entered and whether this is their first visit; onDestroyView resets it.
 * Feature setters work only while no view exists, and the tab-page flag survives recreation
 * through the saved bundle.
 */
package com.taldatec.common.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldatec.common.bus.BusRegistry;
import com.taldatec.common.log.Logger;
import com.taldatec.common.lifecycle.TaskCollector;
import com.taldatec.common.ui.state.OnRetryListener;
import com.taldatec.common.ui.state.PageController;
import com.taldatec.common.utils.GlobalConfig;
import com.taldatec.common.utils.Preconditions;

public abstract class BaseFragment extends Fragment implements BusRegistry.BusSubscriber,
OnRetryListener {

	private boolean busRegistered;
	private boolean rootViewCreated;
	private boolean pageShown;
	protected View rootView;
	private boolean lifecycleEntered;
	protected Activity activity;
	private boolean stateGuarded;
	private boolean tabPage;
	private PageState pageState = new PageState();

	protected PageController pageController;
	private final TaskCollector disposables = new TaskCollector();
	private boolean configurable = true;

	@SuppressWarnings("unchecked")
	public <T> T findView(int id) {
		// rootView must be assigned by the subclass before lookups, or this throws
		// IllegalArgumentException.
		Preconditions.checkArgument(rootView != null, "Must set mRoot as Fragment root view!");
		return (T) rootView.findViewById(id);
	}

	public void onNetworkChanged(int fromType, int toType) {
	}

	/**
	 * Binds with this fragment as the retry listener. The bus registration uses the activity
	 * stored in onAttach, so call this only after attach.
	 */
	public void setupLoading(PageController controller, View root) {
		this.pageController = controller;
		this.pageController.bind(root, this);
		registerBus();
	}

	/**
	 * 开启后根据页面状态判断能否进入页面，需在onCreateView之前调用
	 */
	public void setStateGuarded(boolean stateGuarded) {
		// configurable is cleared in onCreateView and set again in onDestroyView, so these setters
		// throw while a view exists.
		if(!configurable){
			throw new IllegalStateException("can not enable feature after fragment onCreateView");
		}
		this.stateGuarded = stateGuarded;
	}

	public void onNetworkConnected(int connType) {
		showLoadingState(true);
	}

	public void setTabPage(boolean tabPage) {
		if(!configurable){
			throw new IllegalStateException("can not enable feature after fragment onCreateView");
		}
		this.tabPage = tabPage;
	}

	public void onNetworkLost(int fromType) {
		showLoadingState(false);
	}

	public void setLoadingState(boolean loaded) {
		if(pageController != null){
			pageController.setLoaded(loaded);
		}
	}

	/*
	 * 进入页面时回调，离开页面前只触发一次
	 */
	protected void onPageEnter() {
	}
	/**
	 * 是否满足进入页面的条件
	 */
	public boolean canEnterPage(){
		// Unguarded pages may always enter. Guarded pages may enter once enterPage has run since
		// the last reset, because each enter raises the count.
		return !stateGuarded 
				|| pageState.isActive();
	}
	/**
	 * 当前页面是否第一次可见
	 */
	public boolean isFirstVisit(){
		// Example: after onCreateView, the first enterPage makes the count 1 and this returns
		// true; a second enterPage makes it 2 and this returns false.
		return stateGuarded && pageState.isFirstVisible();
	}

	public void enterPage() {
		if (GlobalConfig.debug) {
			Logger.log("BaseFragment", "enterPage: " + getClass().getSimpleName() + ":" + hashCode());
		}
		// The count rises on every call, but onPageEnter fires only if the page was not already
		// entered.
		pageState.enter();
		dispatchEnter();
	}

	private void dispatchEnter() {
		// This flag pairs the enter and leave hooks, so neither fires twice in a row.
		if (!lifecycleEntered) {
			onPageEnter();
			lifecycleEntered = true;
		}
	}
	@Override
	public void onRetry() {

	}
	public void leavePage() {
		if (GlobalConfig.debug) {
			Logger.log("BaseFragment", "leavePage: " + getClass().getSimpleName() + ":" + hashCode());
		}
		pageState.leave();
		dispatchLeave();
	}

	private void dispatchLeave() {
		if (lifecycleEntered) {
			onPageLeave();
			lifecycleEntered = false;
		}
	}

	protected void onPageLeave() {
	}

	public void onPageVisible() {
	}

	public void onPageHidden() {
	}

	public void reloadPage() {
		if (pageController != null) {
			pageController.showLoading();
		}
	}

	private void showLoadingState(boolean showing) {
		if(pageController != null){
			pageController.setContentVisible(showing);
		}
	}

	public void registerBus() {
		if (!busRegistered) {
			BusRegistry.get(activity).register(this);
			busRegistered = true;
		}
	}

	private void unregisterBus(boolean forceRemove) {
		// onDestroy passes false and keeps the flag set. onDestroyView passes true, so registerBus
		// can register again after a new view is created.
		if (busRegistered) {
			BusRegistry.get(activity).unregister(this);
			if (forceRemove)
				busRegistered = false;
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Locks the feature setters for as long as this view exists.
		configurable = false;
		disposables.reopen();

		// Non-tab pages count as entered as soon as their view is built. Tab pages wait for an
		// explicit enterPage call.
		if(!tabPage){
			dispatchEnter();
		}
		/*
		 * 标记页面已通过onCreateView创建
		 */
		pageState.markCreated();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the flag written in onSaveInstanceState and keeps the current value if the
			// key is absent.
			tabPage = savedInstanceState.getBoolean(STATE_IS_TAB_PAGE, tabPage);
		}
	}

	public void onDestroy() {
		// Fires onPageLeave if the page is still entered when the fragment is destroyed.
		dispatchLeave();
		super.onDestroy();
		unregisterBus(false);
	}

	public void onDestroyView() {
		super.onDestroyView();
		// Fires onPageHidden if needed and clears rootViewCreated, so visibility hints are ignored
		// until a new view exists.
		confirmViewNotCreated();

		// Clears the created flag and the entry count, so the next view starts again as a first
		// visit.
		pageState.reset();
		dispatchLeave();
		
		unregisterBus(true);

		configurable = true;
		disposables.release();
	}

	public void onDetach() {
		super.onDetach();
	}

	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();

		// Looks up the bus through getActivity() rather than the field stored in onAttach.
		BusRegistry br = BusRegistry.get(getActivity());
		// Syncs content visibility with the bus's connection state, which may have changed while
		// paused.
		showLoadingState(br.isConnected());
	}

	private static final String STATE_IS_TAB_PAGE = "state_is_tab_page";
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_IS_TAB_PAGE, tabPage);
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Catches a visible hint that was set before the view existed, since setUserVisibleHint
		// ignored it then.
		moveToPageVisible();
	}

	private void moveToPageVisible() {
		boolean shown = getUserVisibleHint();
		// onPageVisible fires only on a change to shown. rootViewCreated is set afterwards to hand
		// later changes to setUserVisibleHint.
		if (shown && shown != pageShown) {
			pageShown = true;
			onPageVisible();
		}
		rootViewCreated = true;
	}

	private void confirmViewNotCreated() {
		rootViewCreated = false;
		boolean shown = getUserVisibleHint();
		// onPageHidden fires only if the page is visible and was reported shown, so it pairs with
		// an earlier onPageVisible.
		if (shown && shown == pageShown) {
			pageShown = false;
			onPageHidden();
		}
	}

	public TaskCollector getDisposables() {
		return disposables;
	}
	/**
	 * 视图已创建时，根据可见性变化分发onPageVisible或onPageHidden。
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Ignored before the view exists or when visibility has not changed, which keeps the
		// visible and hidden callbacks alternating.
		if (!rootViewCreated || pageShown == isVisibleToUser) {
			return;
		}
		if (isVisibleToUser) {
			pageShown = true;
			onPageVisible();
		} else {
			pageShown = false;
			onPageHidden();
		}
	}
}
