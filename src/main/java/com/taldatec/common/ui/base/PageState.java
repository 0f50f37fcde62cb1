/*
 * Records whether a fragment view was created, whether the page is entered now, and how often it
 * was entered since the last reset. BaseFragment reads it to decide page access and first visits.
 */
package com.taldatec.common.ui.base;

public class PageState {

	private boolean created;
	private int enterCount;
	private boolean entered;

	public PageState() {

	}

	/**
	 * 标记页面已创建（由onCreateView创建View）
	 */
	public void markCreated(){
		this.created = true;
	}
	/**
	 * 重置页面初始状态
	 */
	public void reset(){
		this.created = false;
		this.entered = false;
		this.enterCount = 0;
	}
	/**
	 * 页面可见
	 */
	public void enter(){
		this.entered = true;
		this.enterCount += 1;
	}
	/**
	 * 页面已经不可见
	 */
	public void leave(){
		this.entered = false;
	}

	public boolean isCreated() {
		return created;
	}

	public boolean isEntered() {
		return entered;
	}

	public int getEnterCount() {
		return enterCount;
	}
	/**
	 * 页面当前可见或曾经进入过
	 */
	public boolean isActive(){
		// enter always raises the count, and only reset lowers it, so this equals count > 0.
		return this.isEntered() || this.getEnterCount() >0 ;
	}
	/**
	 * 判断该页面是否第一次显示
	 */
	public boolean isFirstVisible(){
		return this.isCreated() && this.getEnterCount() == 1;
	}
}
