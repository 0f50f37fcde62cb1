/*
 * Builds tab fragments lazily, caches them by position and tracks the current tab. It calls
 * enterPage on the page being shown and leavePage on the page being left, reports both to an
 * optional PageListener, and forwards every pager callback to externalListener. While the pager
 * scrolls, onPageSelected leaves the old page but does not switch currentPosition;
 * onPageScrollStateChanged picks up getCurrentItem once the scroll state returns to 0.
 */
package com.taldatec.common.pager.adapter;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.taldatec.common.ui.base.BaseFragment;
import com.taldatec.common.ui.base.SuperActivity;
import com.taldatec.common.utils.MainThread;

public abstract class TabPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
    /**
     * Entries are keyed by position, and destroyItem drops them, so the next getItem(position)
     * call creates a fresh fragment.
     */
    private SparseArray<BaseFragment> fragments;
    private int currentPosition;
    private PageListener listener;

    // 0 表示空闲（未滚动）
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    private ViewPager.OnPageChangeListener externalListener;
    private ViewPager viewPager;

    public TabPagerAdapter(SuperActivity activity, ViewPager viewPager) {
        super(activity.getSupportFragmentManager());
        this.viewPager = viewPager;
        this.fragments = new SparseArray<BaseFragment>();
        activity.setClearOnSave(true);
    }

    /**
     * 不保存页面状态
     */
    @Override
    public final Parcelable saveState() {
        return null;
    }

    @Override
    public final void restoreState(Parcelable state, ClassLoader loader) {

    }

    /**
     * this method forbid overriding
     */
    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        fragments.delete(position);
    }

    @Override
    public final Fragment getItem(int position) {
        BaseFragment f = fragments.get(position);
        if (f == null) {
            f = createFragment(position);
            if (f != null) {
                // Every new fragment is flagged before it is cached. A null from createFragment is
                // not cached, so creation is tried again on the next call.
                f.setStateGuarded(true);
                f.setTabPage(true);
                fragments.append(position, f);
            }
        }

        return f;
    }

    public abstract BaseFragment createFragment(int position);

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        // Example: a swipe from tab 0 to tab 1 calls onPageSelected(1) mid-scroll, which leaves page 0 and
        // defers; when the state returns to 0, getCurrentItem is 1 and currentPosition is 0, so
        // page 1 is entered here.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            int currentItem = viewPager.getCurrentItem();
            if (currentItem != currentPosition) {
                currentPosition = currentItem;
                selectPage(currentPosition, false);
            }
        }
        if (externalListener != null) {
            externalListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (externalListener != null) {
            externalListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (currentPosition != position) {
            deselectPage(currentPosition);
            // deselectPage runs even mid-scroll, but currentPosition is left unchanged so that the
            // idle branch of onPageScrollStateChanged does the selection later.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                currentPosition = position;
                selectPage(currentPosition, false);
            }
        }
        if (externalListener != null) {
            externalListener.onPageSelected(position);
        }
    }

    /**
     * 设置pager当前显示的页面
     */
    public void setCurrentPage(int position) {
        // Positions outside 0 to getCount() minus 1 are ignored.
        if (position >= 0 && getCount() > 0 && position < getCount()) {
            currentPosition = position;
            // Passing true defers enterPage to a task posted to the main thread. The previously
            // current page is not left here.
            selectPage(currentPosition, true);
        }
    }

    protected void selectPage(final int position, boolean executeTask) {
        // Only the upper bound is checked here, and getItem(position) builds the fragment if it is
        // not cached.
        if (position < getCount()) {
            Fragment f = getItem(position);
            if (f != null && f instanceof BaseFragment) {
                final BaseFragment page = (BaseFragment) f;
                if (executeTask) {
                    MainThread.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            page.enterPage();
                            if (listener != null) {
                                listener.onPageSelected(position);
                            }
                        }
                    });
                } else {
                    page.enterPage();
                    if (listener != null) {
                        listener.onPageSelected(position);
                    }
                }
            }
        }
    }

    protected void deselectPage(int position) {
        if (position < getCount()) {
            // Going through getItem() can create a fragment just to leave it when the old one has
            // already been dropped from the cache.
            Fragment f = getItem(position);
            if (f != null && f instanceof BaseFragment) {
                BaseFragment page = (BaseFragment) f;
                page.leavePage();
                if (listener != null) {
                    listener.onPageDeselected(position);
                }
            }
        }
    }

    public static interface PageListener {

        public abstract void onPageSelected(int currentPage);

        public abstract void onPageDeselected(int currentPage);

    }
}
