package com.taldatec.common.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.taldatec.common.log.Logger;
import com.taldatec.common.utils.GlobalConfig;

/**
 * Extends the lock monitor with its own receiver for screen-on, screen-off and user-present. Each
 * broadcast goes first to a ScreenStateListener's immediate callbacks and then to dispatchIntent
 * for the delayed lock and unlock reports. setStateListener sets both listeners and registers the
 * receiver; stop unregisters it and clears everything.
 */
public class ScreenStateMonitor extends ScreenLockMonitor {

    /**
     * Kept here because the parent's context field is private; it is the same context.
     */
    private Context receiverContext;
    private ScreenStateReceiver screenReceiver;
    private ScreenStateListener stateListener;

    public ScreenStateMonitor(Context context) {
        super(context);
        receiverContext = context;
    }

    private void registerReceiver() {
        // Registers once; later setStateListener calls only swap the listener.
        if (screenReceiver == null) {
            screenReceiver = new ScreenStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            // These screen actions reach only receivers registered at runtime, not ones declared
            // in the manifest.
            receiverContext.registerReceiver(screenReceiver, filter);
        }
    }

    private void unregisterReceiver() {
        if (screenReceiver != null) {
            receiverContext.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    @Override
    public void stop() {
        // The parent stop runs first, cancelling any pending lock report before the receiver is
        // removed.
        super.stop();
        unregisterReceiver();
        stateListener = null;
    }

    public void setStateListener(ScreenStateListener stateListener) {
        // In release builds a null listener is only logged, and the receiver is still registered,
        // so lock state keeps updating with no callbacks.
        if (stateListener == null) {
            if (GlobalConfig.debug) {
                throw new IllegalArgumentException("ScreenStateListener is null");
            } else {
                Logger.log("ScreenStateListener is null");
            }
        }
        this.stateListener = stateListener;
        setListener(stateListener);
        registerReceiver();
    }

    private class ScreenStateReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            // Immediate callbacks fire before dispatchIntent, so onScreenOff comes well before a
            // delayed onScreenLocked.
            if (stateListener != null) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    stateListener.onScreenOn();

                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    stateListener.onScreenOff();

                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    stateListener.onUserPresent();
                }
            }
            // Runs even without a state listener, so the lock state stays current.
            dispatchIntent(intent);
        }
    }

    /**
     * A single implementation receives both the immediate screen events and the delayed lock and
     * unlock reports.
     */
    public interface ScreenStateListener extends ScreenLockMonitor.Listener {

        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }
}
