/*
 * Builds tab fragments lazily, caches them by position and tracks the current tab. It calls
 * enterPage on the page being shown and leavePage on the page being left, reports both to an
 * optional PageListener, and forwards every pager callback to externalListener. While the pager
 * scrolls, b(int) leaves the old page but does not switch currentPosition; a(int) picks up
 * getCurrentItem once the scroll state returns to 0.
 */
package com.taldatec.common.pager.adapter;

import android.os.Parcelable;
import android.support.v4.b.af;
import android.support.v4.b.v;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.taldatec.common.ui.base.BaseFragment;
import com.taldatec.common.ui.base.SuperActivity;
import com.taldatec.common.utils.MainThread;

public abstract class TabPagerAdapter extends af implements ViewPager.f {
    /**
     * Entries are keyed by position, and a(container, position, object) drops them, so the next
     * c(position) call creates a fresh fragment.
     */
    private SparseArray<BaseFragment> fragments;
    private int currentPosition;
    private PageListener listener;

    // 0 表示空闲（未滚动）
    private int scrollState = 0;
    private ViewPager.f externalListener;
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
    public final Parcelable a() {
        return null;
    }

    @Override
    public final void a(Parcelable state, ClassLoader loader) {

    }

    /**
     * this method forbid overriding
     */
    @Override
    public final void a(ViewGroup container, int position, Object object) {
        super.a(container, position, object);
        fragments.delete(position);
    }

    @Override
    public final v c(int position) {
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
    public void a(int arg0) {
        scrollState = arg0;
        // Example: a swipe from tab 0 to tab 1 calls b(1) mid-scroll, which leaves page 0 and
        // defers; when the state returns to 0, getCurrentItem is 1 and currentPosition is 0, so
        // page 1 is entered here.
        if (arg0 == 0) {
            int _currentPosition = viewPager.getCurrentItem();
            if (_currentPosition != currentPosition) {
                currentPosition = _currentPosition;
                selectPage(currentPosition, false);
            }
        }
        if (externalListener != null) {
            externalListener.a(arg0);
        }
    }

    @Override
    public void a(int arg0, float arg1, int arg2) {
        if (externalListener != null) {
            externalListener.a(arg0, arg1, arg2);
        }
    }

    @Override
    public void b(int arg0) {
        if (currentPosition != arg0) {
            deselectPage(currentPosition);
            // deselectPage runs even mid-scroll, but currentPosition is left unchanged so that the
            // idle branch of a(int) does the selection later.
            if (scrollState == 0) {
                currentPosition = arg0;
                selectPage(currentPosition, false);
            }
        }
        if (externalListener != null) {
            externalListener.b(arg0);
        }
    }

    /**
     * 设置pager当前显示的页面
     */
    public void setCurrentPage(int position) {
        // Positions outside 0 to b() minus 1 are ignored.
        if (position >= 0 && b() > 0 && position < b()) {
            currentPosition = position;
            // Passing true defers enterPage to a task posted to the main thread. The previously
            // current page is not left here.
            selectPage(currentPosition, true);
        }
    }

    protected void selectPage(final int position, boolean executeTask) {
        // Only the upper bound is checked here, and c(position) builds the fragment if it is not
        // cached.
        if (position < b()) {
            v f = c(position);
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
        if (position < b()) {
            // Going through c() can create a fragment just to leave it when the old one has
            // already been dropped from the cache.
            v f = c(position);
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
