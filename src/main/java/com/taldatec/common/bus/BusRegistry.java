/*
 * Keeps one registry per process that holds the last network reading and a list of subscribers.
 * The first getInstance call builds it on the application context, takes the current reading and
 * registers a NetworkStateReceiver for CONNECTIVITY_ACTION. Each onConnectivityChanged call reads
 * the network again, replaces the stored reading and tells each subscriber whether the network was
 * gained, lost or switched type. isConnected and the static getNetworkState ask
 * ConnectivityManager directly and ignore the stored reading.
 */
package com.taldatec.common.bus;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.taldatec.common.comps.NetworkStateReceiver;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide connectivity bus: NetworkStateReceiver feeds it CONNECTIVITY_ACTION, and it tells
 * every registered BusSubscriber when the network comes, goes or changes type.
 */
public class BusRegistry {

    /**
     * Connectivity callbacks; a subscriber overrides only the ones it needs.
     */
    public interface BusSubscriber {
        default void onNetworkConnected(int connType) {
        }

        default void onNetworkLost(int fromType) {
        }

        default void onNetworkChanged(int fromType, int toType) {
        }
    }

    /**
     * One reading of the active network; type is a ConnectivityManager.TYPE_* value, or -1 when
     * not connected.
     */
    public static class NetworkState {
        private final boolean connected;
        private final int type;

        NetworkState(boolean connected, int type) {
            this.connected = connected;
            this.type = type;
        }

        /**
         * Only a connected mobile network counts; a disconnected reading has type -1 anyway.
         */
        public boolean isMobile() {
            return connected && type == ConnectivityManager.TYPE_MOBILE;
        }
    }

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile BusRegistry instance;

    private final Context context;
    private final CopyOnWriteArrayList<BusSubscriber> subscribers = new CopyOnWriteArrayList<BusSubscriber>();
    private NetworkState state;

    private BusRegistry(Context context) {
        this.context = context;
        // This first reading is the baseline that the first onConnectivityChanged call compares
        // against.
        this.state = getNetworkState(context);
        // Apps targeting API 24+ get CONNECTIVITY_ACTION only through a receiver registered at run time.
        context.registerReceiver(new NetworkStateReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static BusRegistry getInstance(Context context) {
        if (instance == null) {
            synchronized (BusRegistry.class) {
                if (instance == null) {
                    // Only the application context is kept, and since this runs once per process,
                    // the receiver is registered once.
                    instance = new BusRegistry(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public static BusRegistry get(Context context) {
        return getInstance(context);
    }

    public static NetworkState getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both read as disconnected with type
        // -1.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return new NetworkState(true, info.getType());
        }
        return new NetworkState(false, -1);
    }

    public void register(BusSubscriber subscriber) {
        if (subscriber != null) {
            // addIfAbsent keeps a subscriber from being added twice and then told twice; null is
            // ignored.
            subscribers.addIfAbsent(subscriber);
        }
    }

    public void unregister(BusSubscriber subscriber) {
        subscribers.remove(subscriber);
    }

    public boolean isConnected() {
        // Asks the system now rather than using the stored reading, so the answer is current even
        // before any broadcast.
        return getNetworkState(context).connected;
    }

    public void onConnectivityChanged(Intent intent) {
        NetworkState old = state;
        // The intent's contents are not read; the new reading comes from ConnectivityManager and
        // is compared with the last one. For example, Wi-Fi (1) to mobile (0) while staying
        // connected calls onNetworkChanged(1, 0), and a broadcast with no change calls nothing.
        NetworkState now = getNetworkState(context);
        state = now;
        // Iterating a CopyOnWriteArrayList walks a snapshot, so a subscriber may unregister inside
        // its own callback.
        for (BusSubscriber s : subscribers) {
            if (now.connected && !old.connected) {
                s.onNetworkConnected(now.type);
            } else if (!now.connected && old.connected) {
                s.onNetworkLost(old.type);
            } else if (now.connected && now.type != old.type) {
                s.onNetworkChanged(old.type, now.type);
            }
        }
    }
}
