/*
 * Checks, inside a Robolectric activity, that a BaseFragment subclass gets onPageVisible when
 * first shown, onPageHidden when detached and onPageVisible again when reattached. Page records
 * each callback as a word in events, so the whole order can be compared as one string.
 */
package com.taldatec.common.ui.base;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseFragmentVisibilityTest {

    /**
     * Records the visibility callbacks in the order BaseFragment makes them; the list lives as
     * long as this instance, across detach and attach.
     */
    public static class Page extends BaseFragment {
        final List<String> events = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // BaseFragment's own onCreateView runs first, then the inherited rootView field gets a
            // bare View, so each attach gives the fragment a fresh view to show and each detach a
            // view to destroy.
            super.onCreateView(inflater, container, savedInstanceState);
            return rootView = new View(inflater.getContext());
        }

        @Override
        public void onPageVisible() {
            events.add("visible");
        }

        @Override
        public void onPageHidden() {
            events.add("hidden");
        }
    }

    @Test
    public void visiblePageIsHiddenWithItsViewAndVisibleAgainWithTheNewOne() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        Page page = new Page();
        // Each commit is followed by executePendingTransactions so the transaction has run before
        // the next one starts; otherwise all three would batch and the events would not split into
        // three steps.
        fm.beginTransaction().add(android.R.id.content, page).commit();
        fm.executePendingTransactions();
        fm.beginTransaction().detach(page).commit();
        fm.executePendingTransactions();
        fm.beginTransaction().attach(page).commit();
        fm.executePendingTransactions();
        // List.toString joins the entries with ", " inside brackets, so the exact callback order
        // is checked in one comparison.
        assertEquals("[visible, hidden, visible]", page.events.toString());
    }
}
