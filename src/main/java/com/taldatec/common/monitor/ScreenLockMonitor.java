package com.taldatec.common.monitor;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taldatec.common.utils.GlobalConfig;

/**
 * Derives a locked or unlocked state from screen-off, user-present and screen-on intents fed to
 * dispatchIntent, and reports it to a Listener on the main thread through one runnable. A lock is
 * reported after delayMs (5000 by default), and an unlock is posted at once, which cancels a
 * pending lock report. Once a state has been reported, a lock followed by an unlock within the
 * delay yields no callback. Callers must deliver the intents themselves.
 */
public class ScreenLockMonitor {

    private static boolean debug = GlobalConfig.debug;
    private Context context;
    private Listener listener;
    private Handler handler;
    /**
     * Three-valued: null until the first relevant intent, then the latest derived state.
     */
    private Boolean locked;
    /**
     * The state last delivered to the listener; null at first, so the first run always reports.
     */
    private Boolean reportedLocked;
    private long delayMs = 5000;
    private Runnable monitorRunnable = new Runnable() {
        public void run() {
            if (debug) {
                Log.d("ScreenLockMonitor", "run - mMonitorRunnable");
            }
            // Reference comparison works because the values assigned are autoboxed true/false,
            // which are the cached Boolean.TRUE and Boolean.FALSE instances.
            if (reportedLocked != locked) {
                if (locked) {
                    if (debug) {
                        Log.d("ScreenLockMonitor", "isScreenLocked");
                    }
                    // reportedLocked changes only when a listener exists, so a state seen with no
                    // listener is not marked as reported.
                    if (listener != null) {
                        reportedLocked = locked;
                        listener.onScreenLocked();
                    }
                } else {
                    if (debug) {
                        Log.d("ScreenLockMonitor", "isScreenUnLocked");
                    }
                    if (listener != null) {
                        reportedLocked = locked;
                        listener.onScreenUnlocked();
                    }
                }
            }
        }
    };

    public ScreenLockMonitor(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // true while the keyguard is showing.
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    public void stop() {
        handler.removeCallbacks(monitorRunnable);
        listener = null;
    }

    public void setDelay(long delayMs) {
        // Negative delays are stored as 0.
        this.delayMs = (delayMs < 0 ? 0 : delayMs);
    }

    public void dispatchIntent(Intent intent) {
        String action = intent.getAction();
        // The intent must carry an action; a null action throws here.
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            if (debug) {
                Log.d("ScreenLockMonitor", "action - ACTION_SCREEN_OFF");
            }
            // A repeated screen-off while already locked does not restart the delay.
            if (locked == null || locked == false) {
                locked = true;
                handler.removeCallbacks(monitorRunnable);
                if (delayMs >= 0) {
                    handler.postDelayed(monitorRunnable, delayMs);
                } else {
                    handler.post(monitorRunnable);
                }
            }
            if (debug) {
                Log.d("ScreenLockMonitor", "action - ACTION_SCREEN_OFF - mMonitorRunnable");
            }
        } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
            if (debug) {
                Log.d("ScreenLockMonitor", "action - ACTION_USER_PRESENT");
            }
            if (locked == null || locked == true) {
                locked = false;
                handler.removeCallbacks(monitorRunnable);
                handler.post(monitorRunnable);
                if (debug) {
                    Log.d("ScreenLockMonitor", "action - ACTION_USER_PRESENT - mMonitorRunnable");
                }
            }
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            if (debug) {
                Log.d("ScreenLockMonitor", "action - ACTION_SCREEN_ON");
            }
            // Screen-on counts as an unlock only when no keyguard is showing; otherwise the unlock
            // waits for USER_PRESENT.
            if ((locked == null || locked == true) && !isKeyguardLocked(context)) {
                locked = false;
                handler.removeCallbacks(monitorRunnable);
                handler.post(monitorRunnable);
                if (debug) {
                    Log.d("ScreenLockMonitor", "action - ACTION_SCREEN_ON - mMonitorRunnable");
                }
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onScreenLocked();

        void onScreenUnlocked();
    }
}
