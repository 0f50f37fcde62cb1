/*
 * Hosts the footage library screen: a top bar with back and upload buttons, and a tab strip bound
 * to a ViewPager whose pages come from FootagePagerAdapter. onCreate sets the layout and registers
 * the event bus before building the bar and tabs, since every view lookup needs the inflated
 * layout. The right bar button shows a notice dialog that is built once and reused. onDestroy
 * dismisses that dialog and clears the pager's views.
 */
package com.baidu.faceplay.ui.footages;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.baidu.faceplay.common.base.BaseActivity;
import com.baidu.faceplay.common.view.widget.CustomDialog;
import com.baidu.faceplay.common.view.widget.TopNavigatorBar;
import com.baidu.faceplay.ui.footages.adapter.FootagePagerAdapter;
import com.fantasy.fancyu.R;

/**
 * 脚本活动类
 * @brief 脚本活动类
 *
 */
public class FootageActivity extends BaseActivity implements TopNavigatorBar.NavigatorListener {
    //ViewPager
    private ViewPager viewPager;
    //TabLayout
    private TabLayout tabLayout;
    //页面控制
    private FootagePagerAdapter pagerAdapter;

    //标题栏
    private TopNavigatorBar topNavigatorBar;

    //提交通告
    private CustomDialog noticeDialog;

    private void setupTopBar() {
        topNavigatorBar = findView(R.id.lib_list_top_bar);

        TopNavigatorBar.NavigatorConfig config = new TopNavigatorBar.NavigatorConfig();
        // The bar sends back taps and right-icon taps to this activity's onBackClick and
        // onRightClick through config.listener.
        config.backVisible = true;
        config.rightVisible = true;
        config.rightIconRes = R.drawable.lib_upload;
        config.listener = this;
        topNavigatorBar.setupNavigator(config);
    }

    private void setupTabs() {
        setupTopBar();

        initSnackBar();

        viewPager = findView(R.id.lib_list_tab_container);
        tabLayout = findView(R.id.lib_list_tab_bar);
        pagerAdapter = new FootagePagerAdapter(this, viewPager);
        viewPager.setAdapter(pagerAdapter);
        // The same adapter object is also registered as the page-change listener, so it is told of
        // each page switch.
        viewPager.addOnPageChangeListener(pagerAdapter);
        pagerAdapter.setCurrentPage(0);
        // Bound last so the tabs take their labels from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onNetworkConnected(int mode) {
        super.onNetworkConnected(mode);
    }

    @Override
    public void onNetworkLost(int mode) {
        super.onNetworkLost(mode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);

        registerBus();
        setupTabs();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed here so a dialog that is still showing does not outlive the activity window.
        if (noticeDialog != null) {
            noticeDialog.dismiss();
        }
        if (viewPager != null) {
            viewPager.removeAllViews();
            viewPager.destroyDrawingCache();
        }
    }

    @Override
    public void onBackClick() {
        finish();
    }

    @Override
    public void onRightClick() {
        // Created lazily on the first tap; later taps show the same dialog again.
        if (noticeDialog == null) {
            noticeDialog = new CustomDialog(FootageActivity.this, 1);
            noticeDialog.setTitle(R.string.lib_dialog_title);
            noticeDialog.setContent(R.string.lib_dialog_desc);
            noticeDialog.setMail(R.string.lib_dialog_mail);
            noticeDialog.setCancelable(true);
            noticeDialog.setYesButton(R.string.lib_dialog_known, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    noticeDialog.dismiss();
                }
            });
        }

        noticeDialog.show();
    }

}
