/*
 * Drives SharePanel against a fake package manager and reads the intents it starts. Text shares go
 * to an installed messenger package or to the system chooser, a social post with no account
 * reports failure, and video shares need the target package installed unless the target is "more".
 * The shared callback writes its last outcome into a one-slot array that the tests assert on.
 */
package com.baidu.faceplay.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Parcel;

import com.baidu.faceplay.share.facebook.FacebookShareContent;
import com.baidu.faceplay.share.twitter.MessengerShareContent;
import com.fantasy.fancyu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private Activity activity;
    /**
     * A one-element array so the anonymous callback can store into a final field; entries read
     * "failed " or "success " followed by the share type.
     */
    private final String[] result = new String[1];

    private final ShareCallback callback = new ShareCallback() {
        @Override
        public void onShareFailed(int type, String msg) {
            result[0] = "failed " + type;
        }

        @Override
        public void onShareSuccess(int type) {
            result[0] = "success " + type;
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Adds a package to Robolectric's package manager so install checks in the code under test
     * find it.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private SharePanel drawerPanel() {
        SharePanel panel = new SharePanel(activity, new ShareTargetAdapter(null, null), callback);
        ShareContent content = new ShareContent();
        FacebookShareContent facebook = new FacebookShareContent();
        facebook.setText("hello");
        facebook.setUrl("https://app.example/download");
        MessengerShareContent messenger = new MessengerShareContent();
        messenger.setText("hello");
        messenger.setLink("https://app.example/download");
        content.setFacebookContent(facebook);
        content.setTwitterContent(messenger);
        panel.setShareContent(content);
        return panel;
    }

    @Test
    public void drawerTextSharesGoToMessengerOrTheChooser() {
        SharePanel panel = drawerPanel();
        install("com.facebook.orca");
        // With the package installed, type 11 in TEXT mode starts an ACTION_SEND intent aimed at
        // that package.
        panel.shareByType(11, "com.facebook.orca", AppShare.ShareMode.TEXT);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.facebook.orca", sent.getPackage());
        assertEquals("text/plain", sent.getType());
        assertEquals("hello https://app.example/download", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Type 10 goes through ACTION_CHOOSER, and the send intent travels inside it under
        // EXTRA_INTENT.
        panel.shareByType(10);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello https://app.example/download", inner.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void socialPostsFailWithoutAnAccount() {
        // No account is set up, so type 4 reports failure both through the callback and as a
        // toast.
        drawerPanel().shareByType(4);
        assertEquals("failed 4", result[0]);
        assertEquals(activity.getString(R.string.share_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoShareNeedsTheAppInstalledExceptForMore() {
        ShareContent content = new ShareContent();
        // The title carries the video file path and the url the text, as the EXTRA_STREAM and
        // EXTRA_TEXT asserts below show.
        content.setTitle("/sdcard/fantasy/fancyu/facevideo/a.mp4");
        content.setUrl("#tag");
        // parcelled content keeps the video path
        Parcel parcel = Parcel.obtain();
        content.writeToParcel(parcel, 0);
        // Rewinding to 0 lets CREATOR read from the start of what was written.
        parcel.setDataPosition(0);
        content = ShareContent.CREATOR.createFromParcel(parcel);

        SharePanel helper = new SharePanel(activity);
        helper.setShareContent(content);
        helper.shareToApp("com.whatsapp");
        // Before the package is installed nothing is started, and a not-installed toast is shown
        // instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.not_install_app), ShadowToast.getTextOfLatestToast());

        install("com.whatsapp");
        helper.shareToApp("com.whatsapp");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("video/*", sent.getType());
        assertEquals(Uri.fromFile(new File("/sdcard/fantasy/fancyu/facevideo/a.mp4")),
                sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("#tag", sent.getStringExtra(Intent.EXTRA_TEXT));

        // "more" needs no installed package and opens the chooser.
        helper.shareToApp("more");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
