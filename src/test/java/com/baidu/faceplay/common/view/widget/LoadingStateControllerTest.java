/*
 * Drives a LoadingStateController bound to the page_loading_view container and checks what each
 * state leaves on screen: while loading, the animation shows and the refresh button is gone; a
 * successful load hides the whole container; a failed one hides animation and text and shows a
 * refresh button whose clicks run the retry callback.
 */
package com.baidu.faceplay.common.view.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.fantasy.fancyu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The page overlay on a plain Activity showing layout_page_loading, driven the way
 * ActivityDelegate drives it: showLoading, then setLoaded(true) when the load ends or
 * setLoaded(false) when it fails.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingStateControllerTest {

    private int retries;
    private View container;
    private LoadingStateController controller;

    /**
     * Called at the start of each test, so every test has retries at zero on a new instance and a
     * fresh container; the second bind argument is null here.
     */
    private void host() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.layout_page_loading);
        container = activity.findViewById(R.id.page_loading_view);
        controller = new LoadingStateController(() -> retries++);
        controller.bind(container, null);
    }

    private int visibility(int id) {
        return container.findViewById(id).getVisibility();
    }

    @Test
    public void loadingThenHidden() {
        host();
        controller.showLoading();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.VISIBLE, visibility(R.id.iv_loading_anim));
        assertEquals(View.GONE, visibility(R.id.btn_refresh));

        controller.setLoaded(true);
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void failureOffersRetry() {
        host();
        controller.showLoading();
        // A click while still loading must not reach the retry callback, so the count stays 0.
        container.findViewById(R.id.btn_refresh).performClick();
        assertEquals(0, retries);

        controller.setLoaded(false);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, visibility(R.id.iv_loading_anim));
        assertEquals(View.GONE, visibility(R.id.loading_text));
        assertEquals(View.VISIBLE, visibility(R.id.btn_refresh));
        container.findViewById(R.id.btn_refresh).performClick();
        // Only the click made after the failure counts, taking retries from 0 to 1.
        assertEquals(1, retries);
    }
}
