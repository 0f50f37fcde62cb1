/*
 * Supplies the footage pager's pages: titles from resources and types from FootageTabs, with one
 * FootageListFragment per tab and its list type passed as the lib_type argument.
 */
package com.baidu.faceplay.ui.footages.adapter;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.baidu.faceplay.common.base.BaseActivity;
import com.baidu.faceplay.common.base.BaseFragment;
import com.baidu.faceplay.ui.footages.FootageListFragment;
import com.baidu.faceplay.ui.footages.FootageTabs;
import com.taldatec.common.pager.adapter.TabPagerAdapter;

/**
 * 分页适配器
 * @brief 分页适配器
 *
 */
public class FootagePagerAdapter extends TabPagerAdapter {

    /* 标题集合 */
    private String[] titles;

    /* 列表分类类型 */
    private int[] types;

    public FootagePagerAdapter(BaseActivity activity, ViewPager viewPager) {
        super(activity, viewPager);
        titles = FootageTabs.getTabTitles(activity.getResources());
        types = FootageTabs.getTabTypes();
    }

    public BaseFragment createFragment(int position) {
        // Positions wrap by the title count; for example, position 3 with two titles maps to index
        // 1.
        position = position % titles.length;
        int type = types[position];
        BaseFragment fragment = null;

        if (type == FootageTabs.TAB_LEFT) {
            fragment = new FootageListFragment();
            Bundle args = new Bundle();
            // TAB_LEFT lists new footage and TAB_MIDDLE lists hot footage; any other type leaves
            // the fragment null.
            args.putString("lib_type", "new");
            fragment.setArguments(args);
        } else if (type == FootageTabs.TAB_MIDDLE) {
            fragment = new FootageListFragment();
            Bundle args = new Bundle();
            args.putString("lib_type", "hot");
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // With no titles the pager has no pages, and getPageTitle returns an empty string.
        return titles == null ? 0 : titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles == null ? "" : titles[position % titles.length];
    }

}
