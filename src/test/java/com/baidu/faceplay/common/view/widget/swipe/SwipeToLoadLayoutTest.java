/*
 * Assembles a SwipeToLoadLayout in code from a header, a content view and a footer carrying the
 * ids the layout is given, lays it out at 480x800, and compares the exact call sequence each phase
 * sends to the header or footer. Loading more is started by a call; refreshing is started by a
 * hand-fed drag of 300 px down, past the 100 px header. Each test also checks the other end
 * receives nothing.
 */
package com.baidu.faceplay.common.view.widget.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fantasy.fancyu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwipeToLoadLayoutTest {

    /** Header and footer that record what the handlers pass on. */
    static class RecordingView extends View implements LoadMoreListener, LoadMoreUIHandler,
            RefreshTrigger {
        final List<String> calls = new ArrayList<>();

        RecordingView(Context context) {
            super(context);
        }

        public void onLoadMore() { calls.add("onLoadMore"); }
        public void onRefresh() { calls.add("onRefresh"); }
        public void onRefreshComplete() { calls.add("onRefreshComplete"); }
        public void onMove(int y, boolean complete, boolean automatic) { calls.add("onMove"); }
        public void onPrepare() { calls.add("onPrepare"); }
        public void startLoading() { calls.add("startLoading"); }
        public void onRelease() { calls.add("onRelease"); }
        public void stopLoading() { calls.add("stopLoading"); }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SwipeToLoadLayout layout = new SwipeToLoadLayout(activity);
    private final RecordingView header = new RecordingView(activity);
    private final RecordingView footer = new RecordingView(activity);

    /**
     * onFinishInflate is called directly because the children are added in code rather than
     * inflated; it comes after the ids are set and the views added, and measure and layout then
     * give header and footer their 100 px height.
     */
    private void build() {
        header.setId(R.id.swipe_refresh_header);
        footer.setId(R.id.swipe_load_more_footer);
        View content = new View(activity);
        content.setId(R.id.swipe_content);
        layout.addView(header, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        layout.addView(content);
        layout.addView(footer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        layout.onFinishInflate();
        layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 480, 800);
    }

    @Test
    public void loadingMoreRunsFooterPhasesAndTellsListenerOnce() {
        build();
        final int[] loads = {0};
        layout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loads[0]++;
            }
        });

        // The second call while already loading must not start again: the listener count stays at
        // 1 and the footer sequence is not repeated.
        layout.setLoadingMore(true);
        layout.setLoadingMore(true);
        assertEquals(1, loads[0]);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals(Arrays.asList("onPrepare", "onMove", "onRelease", "startLoading", "onLoadMore"),
                footer.calls);

        layout.setLoadingMore(false);
        // Stopping ends the footer sequence with stopLoading and hides the footer again.
        assertEquals("stopLoading", footer.calls.get(footer.calls.size() - 1));
        assertEquals(View.GONE, footer.getVisibility());

        // Disabled, nothing starts.
        layout.setLoadMoreEnabled(false);
        // Once load-more is disabled, setLoadingMore(true) neither calls the listener again nor
        // touches the header.
        layout.setLoadingMore(true);
        assertEquals(1, loads[0]);
        assertTrue(header.calls.isEmpty());
    }

    @Test
    public void pullingHeaderPastItsHeightRefreshes() {
        build();
        final int[] refreshes = {0};
        // The refresh listener is assigned straight to the field rather than through a setter.
        layout.refreshListener = new RefreshListener() {
            @Override
            public void onRefresh() {
                refreshes[0]++;
            }
        };

        // The drag runs at x 10 from y 0 to y 300, three times the 100 px header height.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0);
        MotionEvent move = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 300, 0);
        MotionEvent up = MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 300, 0);
        layout.onInterceptTouchEvent(down);
        // Asserts the layout claims the downward move, as it must for the pull to continue through
        // onTouchEvent.
        assertTrue(layout.onInterceptTouchEvent(move));
        layout.onTouchEvent(move);
        layout.onTouchEvent(up);

        assertEquals(1, refreshes[0]);
        assertEquals(Arrays.asList("onPrepare", "onMove", "onRelease", "startLoading", "onRefresh"),
                header.calls);

        layout.setRefreshing(false);
        // Indices 5 and 6 follow the five calls made while refreshing, so finishing adds
        // onRefreshComplete and then stopLoading.
        assertEquals(Arrays.asList("onRefreshComplete", "stopLoading"),
                header.calls.subList(5, 7));
        assertEquals(View.GONE, header.getVisibility());
        assertTrue(footer.calls.isEmpty());
    }
}
