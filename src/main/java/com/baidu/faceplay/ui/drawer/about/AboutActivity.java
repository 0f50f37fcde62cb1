/*
 * Shows an about screen with the app's version name and build revision, plus two text links that
 * each open WebViewActivity on a fixed page with a localized title. onCreate sets the layout, and
 * initViews then fills the top bar and labels and registers this activity as the click listener
 * for both links. onClick routes taps by view id. The top bar's back button calls onBackPressed,
 * and its right button is hidden and does nothing.
 */
package com.baidu.faceplay.ui.drawer.about;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.faceplay.common.base.BaseActivity;
import com.baidu.faceplay.common.storage.NetUtils;
import com.baidu.faceplay.common.view.widget.TopNavigatorBar;
import com.fantasy.fancyu.R;
import com.taldatec.common.utils.CommonUtils;

public class AboutActivity extends BaseActivity implements View.OnClickListener,
        TopNavigatorBar.NavigatorListener {

    private TopNavigatorBar topBar;

    /**
     * Launches the screen with a plain intent that carries no extras.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    private void initViews() {
        initTopBar();
        ((TextView) findView(R.id.version_name)).setText(getString(R.string.version_name,
                CommonUtils.getVersionName(AboutActivity.this)));
        ((TextView) findView(R.id.build_version)).setText(getString(R.string.build_version,
                NetUtils.getRevision(getApplicationContext())));
        TextView privacy = (TextView) findView(R.id.about_privacy_policy);
        TextView service = (TextView) findView(R.id.about_service);
        privacy.setOnClickListener(this);
        service.setOnClickListener(this);
    }

    private void initTopBar() {
        topBar = (TopNavigatorBar) findView(R.id.about_top_bar);
        TopNavigatorBar.NavigatorConfig config = new TopNavigatorBar.NavigatorConfig();
        config.backVisible = true;
        config.title = getResources().getString(R.string.about);
        // The right action is hidden, which is why onRightClick below is empty.
        config.rightVisible = false;
        config.listener = this;
        topBar.setupNavigator(config);
    }

    private void openPrivacyPolicy() {
        WebViewActivity.start(this, "http://www.app.example/service/policy.html", getString(R.string.about_privacy));
    }

    private void openServiceAgreement() {
        WebViewActivity.start(this, "http://www.app.example/service/agreement.html", getString(R.string.about_service));
    }

    @Override
    public void onBackClick() {
        onBackPressed();
    }

    @Override
    public void onRightClick() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.about_privacy_policy:
                openPrivacyPolicy();
                break;
            case R.id.about_service:
                openServiceAgreement();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findView call looks its id up in
        // this layout.
        setContentView(R.layout.activity_about);
        initViews();
    }
}
