/*
 * Hosts NavigationDrawerFragment in a DrawerLayout built in code and checks that rows 1, 2, 3 and
 * 5 start their screens and that the messenger icon sends the share text and link to an installed
 * package. A second test checks that the clear-cache row shows the downloads folder's size, and 0B
 * after the dialog's yes. Each test calls openDrawer itself, so files can be written before the
 * fragment reads the cache size.
 */
package com.baidu.faceplay.ui.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.faceplay.ui.debug.DebugActivity;
import com.baidu.faceplay.ui.drawer.about.AboutActivity;
import com.baidu.faceplay.ui.drawer.cache.CacheCleaner;
import com.baidu.faceplay.ui.drawer.collect.CollectionActivity;
import com.baidu.faceplay.ui.drawer.feedback.FeedbackActivity;
import com.fantasy.fancyu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The drawer hosted as VideoMaterialPreviewActivity hosts it (R.id.navigation_drawer in a
 * DrawerLayout, setUp with no toolbar). The manifest's FacePlayApp (TestFacePlayApp) hosts the test.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragmentTest {

    private Application app;
    private AppCompatActivity host;
    private ListView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void openDrawer() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DrawerLayout drawer = new DrawerLayout(host);
        // The first child is the main content; the second, with START gravity, is the drawer slot
        // the fragment fills.
        drawer.addView(new FrameLayout(host));
        FrameLayout slot = new FrameLayout(host);
        slot.setId(R.id.navigation_drawer);
        drawer.addView(slot, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        host.setContentView(drawer);
        NavigationDrawerFragment fragment = new NavigationDrawerFragment();
        // commitNow adds the fragment at once, so its views exist before setUp runs, here with no
        // toolbar.
        host.getSupportFragmentManager().beginTransaction().add(R.id.navigation_drawer, fragment).commitNow();
        fragment.setUp(null, R.id.navigation_drawer, drawer);
        shadowOf(Looper.getMainLooper()).idle();
        list = (ListView) slot.findViewById(R.id.listView);
    }

    private void tap(int position) {
        // Inflates the row and clicks it with the position also passed as the item id, matching
        // the adapter's ids.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private String cacheLabel() {
        // Row 4 is the clear-cache row; a newly inflated row shows the adapter's current size.
        return ((TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.right_title)).getText().toString();
    }

    @Test
    public void entriesOpenCollectionFeedbackAboutAndDebug() {
        openDrawer();
        // screens[i] belongs to position i+1; the null skips position 4, the clear-cache row,
        // which the other test covers.
        Class<?>[] screens = {CollectionActivity.class, FeedbackActivity.class, AboutActivity.class, null,
                DebugActivity.class};
        for (int position = 1; position <= 5; position++) {
            if (screens[position - 1] == null) {
                continue;
            }
            tap(position);
            // Starts from the drawer rows are read from the application's shadow, while the icon's
            // start below is read from the host's.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[position - 1].getName(), started.getComponent().getClassName());
        }

        // the messenger icon sends the share text and the download link to its app
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.facebook.orca";
        shadowOf(app.getPackageManager()).installPackage(messenger);
        host.findViewById(R.id.share_messager).performClick();
        Intent sent = shadowOf(host).getNextStartedActivity();
        assertEquals("com.facebook.orca", sent.getPackage());
        assertEquals(app.getString(R.string.share_content) + " https://app.example/download",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theClearCacheEntryShowsTheSizeAndAfterYes0B() throws Exception {
        File downloads = new File(CacheCleaner.DOWNLOADS_DIR);
        // The non-short-circuit | calls both mkdirs and isDirectory, so the check passes whether
        // the folder was just created or was already there.
        assertTrue(downloads.mkdirs() | downloads.isDirectory());
        try (FileOutputStream out = new FileOutputStream(new File(downloads, "a.zip"))) {
            out.write(new byte[2048]);
        }
        openDrawer();
        // 2048 bytes shows as 2.00KB, that is 2048 / 1024 with two decimals.
        assertEquals("2.00KB", cacheLabel());
        tap(4);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
        // Idling runs the work posted by the yes click before the label is read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0B", cacheLabel());
    }
}
