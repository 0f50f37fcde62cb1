/*
 * Drives the about screen under Robolectric. It checks the version and build texts, clicks the
 * privacy policy entry and captures the intent that click starts. It then launches the web page
 * activity from that same intent to check the URL loaded and the title shown.
 */
package com.baidu.faceplay.ui.drawer.about;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.fantasy.fancyu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The manifest's FacePlayApp (TestFacePlayApp) starts the app as on a device.
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsVersionAndRevisionAndOpensThePolicyPage() {
        // setup() runs create, start and resume, so the views are inflated and filled before they
        // are read.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // versionName and the REVISION_NUMBER meta-data of the manifest
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version_name)).getText().toString());
        assertEquals("Build r1", ((TextView) about.findViewById(R.id.build_version)).getText().toString());

        about.findViewById(R.id.about_privacy_policy).performClick();
        // getNextStartedActivity hands back the oldest intent the shadow recorded, which here is
        // the one the click started.
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());

        // Building the page from the captured intent keeps any extras the about screen put in it,
        // so the URL and title checked below follow from the click itself.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) page.findViewById(R.id.webView);
        // getLastLoadedUrl comes from Robolectric's WebView shadow, which records loadUrl calls
        // instead of fetching anything.
        assertEquals("http://www.app.example/service/policy.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(about.getString(R.string.about_privacy),
                ((TextView) page.findViewById(R.id.navigator_title)).getText().toString());
    }
}
