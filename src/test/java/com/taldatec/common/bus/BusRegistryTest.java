/*
 * Checks how BusRegistry reacts to connectivity broadcasts. It tracks isConnected and the network
 * type, tells BusSubscribers about type switches, and drives a BaseFragment page's PageController
 * until that page's view is destroyed. The network is faked by setting the active NetworkInfo on
 * the shadow ConnectivityManager. broadcastChange sets the network, sends the broadcast and idles
 * so receivers run.
 */
package com.taldatec.common.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taldatec.common.ui.base.BaseFragment;
import com.taldatec.common.ui.state.OnRetryListener;
import com.taldatec.common.ui.state.PageController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BusRegistryTest {

    /** Records what the base fragment tells its page controller. */
    public static class Page extends BaseFragment {
        final List<Boolean> contentVisible = new ArrayList<Boolean>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            // rootView is the base fragment's field, assigned after the super call so the page has
            // a view to return.
            rootView = new FrameLayout(getActivity());
            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // setupLoading is called after the base onViewCreated and is given the created view.
            setupLoading(new PageController() {
                public void bind(View container, OnRetryListener l) {
                }

                public void setContentVisible(boolean visible) {
                    contentVisible.add(visible);
                }

                public void setLoaded(boolean loaded) {
                }

                public void showLoading() {
                }
            }, view);
        }
    }

    private ConnectivityManager cm;

    @Before
    public void setUp() {
        cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Starting on a mobile connection makes the page's first sync report content as visible.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
    }

    private void setNetwork(int type) {
        // A negative type means no active network, which is modelled as null NetworkInfo.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    private void broadcastChange(int type) {
        setNetwork(type);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectivityBroadcastReachesRegisteredPageAndSubscribers() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        Page page = new Page();
        // commitNow runs the add at once, so the page is created and resumed before the subscriber
        // registers.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        final List<String> events = new ArrayList<String>();
        BusRegistry.getInstance(activity).register(new BusRegistry.BusSubscriber() {
            @Override
            public void onNetworkChanged(int fromType, int toType) {
                events.add(fromType + ">" + toType);
            }
        });
        assertTrue(BusRegistry.getInstance(activity).isConnected());

        // Trace of page calls: true when synced on resume, false for no network, true when wifi
        // appears. The wifi to mobile switch adds no page call, so the list ends as [true, false,
        // true].
        broadcastChange(-1);
        assertFalse(BusRegistry.getInstance(activity).isConnected());
        broadcastChange(ConnectivityManager.TYPE_WIFI);
        broadcastChange(ConnectivityManager.TYPE_MOBILE);

        // Synced on resume, lost, found again; the wifi -> mobile switch is a change, not a new
        // connection.
        assertEquals(java.util.Arrays.asList(true, false, true), page.contentVisible);
        // Only the switch between two connected networks reaches the subscriber, as wifi then
        // mobile (TYPE_WIFI ">" TYPE_MOBILE); losing or regaining the network does not.
        assertEquals(java.util.Arrays.asList(ConnectivityManager.TYPE_WIFI + ">" + ConnectivityManager.TYPE_MOBILE), events);
        assertTrue(BusRegistry.getNetworkState(activity).isMobile());

        // A destroyed view stops the page's subscription.
        activity.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        broadcastChange(-1);
        // The size stays 3 after the page is removed, so the lost network after removal reached no
        // page controller.
        assertEquals(3, page.contentVisible.size());
    }
}
