/*
 * Checks a CustomDialog built through its chained setters under Robolectric: the test reads the
 * shown AlertDialog back through ShadowAlertDialog, then asserts which views the given parts fill
 * or hide, that clicks reach the listener or close the dialog, and that a loading-style dialog has
 * no yes button and cannot be cancelled.
 */
package com.baidu.faceplay.common.view.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.fantasy.fancyu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {

    /**
     * JUnit makes a new test instance per test method, so each test gets its own freshly created
     * and resumed Activity to host the dialog.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Throws NullPointerException if the dialog has no view with that id, and ClassCastException
     * if the view is not a TextView.
     */
    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void normalDialogShowsGivenPartsAndRunsButtons() {
        // A one-element array lets the anonymous listener count clicks, since it can only capture
        // effectively final locals.
        final int[] yesClicks = {0};
        CustomDialog customDialog = new CustomDialog(activity, 1)
                .setTitle(R.string.pop_delete)
                .setContent(R.string.list_no_more)
                .setYesButton(R.string.page_retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        yesClicks[0]++;
                    }
                })
                .setCancelable(true);
        customDialog.show();

        // getLatestAlertDialog returns the last dialog shown, so the assertions read what show()
        // just put on screen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.pop_delete), text(dialog, R.id.dialog_title));
        assertEquals(activity.getString(R.string.list_no_more), text(dialog, R.id.dialog_content));
        // No mail and no "no" button were given, so both are hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_mail).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_no).getVisibility());
        assertEquals(activity.getString(R.string.page_retry), text(dialog, R.id.dialog_yes));

        dialog.findViewById(R.id.dialog_yes).performClick();
        assertEquals(1, yesClicks[0]);

        // The close icon dismisses; a second show() brings back the same dialog.
        dialog.findViewById(R.id.iv_dialog_close).performClick();
        assertFalse(dialog.isShowing());
        customDialog.show();
        assertTrue(dialog.isShowing());
        // Reference equality proves the second show() reuses the dialog built the first time
        // instead of making a new one.
        assertTrue(dialog == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void loadingDialogShowsTitleOnlyAndIsNotCancelable() {
        new CustomDialog(activity, 2).setTitle(R.string.page_loading_text).setCancelable(false)
                .show();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.page_loading_text),
                text(dialog, R.id.dialog_title));
        // With type 2 there is no yes button view at all, so findViewById gives null rather than a
        // hidden view.
        assertNull(dialog.findViewById(R.id.dialog_yes));
        assertFalse(org.robolectric.Shadows.shadowOf(dialog).isCancelable());
    }
}
