/*
 * Shows a single web page whose URL and top-bar title arrive as the "web_url" and "web_title"
 * extras written by start. onCreate reads the extras first, because initTopBar uses title and
 * loadPage uses url. It then builds the views and loads the page. Links tapped inside the page
 * load into the same WebView, and the view is destroyed in onDestroy.
 */
package com.baidu.faceplay.ui.drawer.about;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.faceplay.common.base.BaseActivity;
import com.baidu.faceplay.common.view.widget.TopNavigatorBar;
import com.fantasy.fancyu.R;

public class WebViewActivity extends BaseActivity implements TopNavigatorBar.NavigatorListener {

    private TopNavigatorBar topBar;
    private WebView webView;
    private String url;
    private String title;

    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("web_url", url);
        bundle.putString("web_title", title);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    private void readIntent() {
        Bundle bundle = getIntent().getExtras();
        // Without extras, both url and title stay null and are passed on as they are.
        if (bundle != null) {
            url = bundle.getString("web_url");
            title = bundle.getString("web_title");
        }
    }

    private void initViews() {
        initTopBar();
        webView = (WebView) findView(R.id.webView);
        webView.setBackgroundColor(getResources().getColor(R.color.normal_content_bg));
    }

    private void initTopBar() {
        topBar = (TopNavigatorBar) findView(R.id.about_top_bar);
        TopNavigatorBar.NavigatorConfig config = new TopNavigatorBar.NavigatorConfig();
        config.backVisible = true;
        config.title = title;
        config.rightVisible = false;
        config.listener = this;
        topBar.setupNavigator(config);
    }

    private void loadPage() {
        webView.loadUrl(url);
        // Loading the tapped URL into the same view and returning true keeps navigation inside
        // this WebView rather than handing the link to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public void onBackClick() {
        onBackPressed();
    }

    @Override
    public void onRightClick() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        readIntent();
        initViews();
        loadPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroying the WebView releases its resources, and nulling the field drops the
        // reference; nothing may use webView after this point.
        webView.destroy();
        webView = null;
    }
}
