/*
 * Builds a TopNavigatorBar from a NavigatorConfig with right text set and the right icon turned
 * off, then checks which views are visible, where the right text lands after a 480x100 layout, and
 * that clicks on the right text and on back reach the listener in the order they were made.
 */
package com.baidu.faceplay.common.view.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.fantasy.fancyu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopNavigatorBarTest {

    @Test
    public void rightTextShowsWithoutRightIconAndClicksReachListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TopNavigatorBar bar = new TopNavigatorBar(activity);
        // Each callback appends a tag, so the final string records both which callbacks ran and
        // their order.
        final StringBuilder clicks = new StringBuilder();
        // As the feedback screen sets it up: its submit action is the right text.
        TopNavigatorBar.NavigatorConfig config = new TopNavigatorBar.NavigatorConfig();
        config.rightText = "submit";
        // With rightVisible false the icon is asserted gone, while the text, being set, stays
        // visible.
        config.rightVisible = false;
        config.listener = new TopNavigatorBar.NavigatorListener() {
            @Override
            public void onBackClick() {
                clicks.append("back;");
            }

            @Override
            public void onRightClick() {
                clicks.append("right;");
            }
        };
        bar.setupNavigator(config);

        View rightText = bar.findViewById(R.id.navigator_right_text);
        assertEquals(View.VISIBLE, rightText.getVisibility());
        assertEquals(View.GONE, bar.findViewById(R.id.navigator_right_icon).getVisibility());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.navigator_back).getVisibility());
        // With the icon gone the text keeps to the right edge, clear of the back button.
        bar.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 480, 100);
        // 480 is the bar's full width, so the text's right edge sits exactly on the bar's right
        // edge.
        assertEquals(480, rightText.getRight());
        assertTrue(rightText.getLeft() > bar.findViewById(R.id.navigator_back).getRight());
        rightText.performClick();
        bar.findViewById(R.id.navigator_back).performClick();
        // The order matches the clicks above: right text first, then back.
        assertEquals("right;back;", clicks.toString());
    }
}
