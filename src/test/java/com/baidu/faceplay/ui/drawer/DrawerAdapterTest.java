/*
 * Checks that DrawerAdapter has six rows, that only the clear-cache row at position 4 shows a size
 * label, starting at 0B and then showing what setCacheSize gave it, and that the About row hides
 * that label.
 */
package com.baidu.faceplay.ui.drawer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fantasy.fancyu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawerAdapterTest {

    @Test
    public void sixEntriesWithTheCacheSizeOnlyOnTheClearCacheRow() {
        Application app = RuntimeEnvironment.getApplication();
        // The application context gets the app theme before the adapter inflates rows from it.
        app.setTheme(R.style.AppTheme);
        DrawerAdapter adapter = new DrawerAdapter(app);
        FrameLayout parent = new FrameLayout(app);
        // 0 home, 1 collection, 2 feedback, 3 about, 4 clear cache, 5 debug: the fragment's positions
        assertEquals(6, adapter.getCount());
        // Item ids equal positions, so the last row has id 5.
        assertEquals(5, adapter.getItemId(5));

        TextView cache = (TextView) adapter.getView(4, null, parent).findViewById(R.id.right_title);
        assertEquals(View.VISIBLE, cache.getVisibility());
        assertEquals("0B", cache.getText().toString());
        adapter.setCacheSize("12.5MB");
        // Idling runs anything setCacheSize posted to the main thread before the row is built
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        // A row built with a null convertView is inflated fresh, so its label shows the adapter's
        // stored size.
        cache = (TextView) adapter.getView(4, null, parent).findViewById(R.id.right_title);
        assertEquals("12.5MB", cache.getText().toString());

        View about = adapter.getView(3, null, parent);
        assertEquals(View.GONE, about.findViewById(R.id.right_title).getVisibility());
        assertEquals("About", ((TextView) about.findViewById(R.id.title)).getText().toString());
    }
}
