package com.taldatec.common.monitor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.OrientationEventListener;

import com.taldatec.common.log.Logger;

/**
 * Maps raw sensor degrees into four orientation buckets (0 to 3) and reports bucket changes to a
 * listener on the main thread. A report is sent only after readings settle for 250 ms. Readings
 * that fall between buckets are ignored. start enables a single OrientationEventListener, and stop
 * disables it and drops the listener.
 */
public class OrientationMonitor {
    private static final int MSG_ORIENTATION_CHANGED = 1000;
    /**
     * Debounce window: a new bucket must still hold when this delay ends before it is reported.
     */
    private static final long DELAY_NOTICE = 250L;

    private Context context;
    private OrientationListener listener;
    private OrientationEventListener orientationListener;
    /**
     * -1 in these fields means no reading yet; lastOrientation is the bucket most recently
     * reported, or the baseline.
     */
    private int degree = -1;
    private int orientation = -1;
    private int lastOrientation = -1;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ORIENTATION_CHANGED:
                    // If the device returns to the reported bucket within the delay, e.g. 0 to 3
                    // and back to 0, the message finds them equal and nothing is reported.
                    if (lastOrientation != orientation) {
                        notifyOrientationChanged(lastOrientation, orientation);
                        lastOrientation = orientation;
                    }
                    break;
            }
        }
    };

    public OrientationMonitor(Context context) {
        super();
        this.context = context;
    }

    private void updateOrientation(int degree) {
        this.degree = degree;
        int newOrientation = -1;
        // Buckets: 0 for degrees below 15 or above 345, 3 for 76 to 104, 2 for 166 to 194, and 1
        // for 256 to 284. Any other reading, e.g. 50, returns here and leaves all state unchanged.
        if (degree <= 345 && degree >= 15) {
            if (degree <= 75 || degree >= 105) {
                if (degree <= 165 || degree >= 195) {
                    if (degree <= 255 || degree >= 285) {
                        return;
                    } else {
                        newOrientation = 1;
                    }
                } else {
                    newOrientation = 2;
                }
            } else {
                newOrientation = 3;
            }
        } else {
            newOrientation = 0;
        }

        // The first reading only sets the baseline, for both the current and the last reported
        // bucket, and never notifies.
        if (orientation != -1) {
            if (orientation != newOrientation) {
                // Dropping the pending message restarts the 250 ms window, so only the last change
                // in a burst is reported.
                handler.removeMessages(MSG_ORIENTATION_CHANGED);
                Message msg = handler.obtainMessage(MSG_ORIENTATION_CHANGED);
                handler.sendMessageDelayed(msg, DELAY_NOTICE);
            }
            // Updated even when no message is sent, so the pending message reads the newest
            // bucket.
            orientation = newOrientation;
            return;
        }

        orientation = newOrientation;
        lastOrientation = newOrientation;
        Logger.log("ScreenOrientationMonitor", "initValue degree=" + degree + " orientation=" + orientation);
    }

    private void notifyOrientationChanged(int oldOrientation, int newOrientation) {
        Logger.log("ScreenOrientationMonitor", "onOrientationChanged, oldOrientation="
                + oldOrientation + " newOrientation=" + newOrientation);
        // A message already queued still runs after stop, but with the listener cleared it only
        // logs.
        if (listener != null) {
            listener.onOrientationChanged(oldOrientation, newOrientation);
        }
    }

    public void stop() {
        Logger.log("ScreenOrientationMonitor", "destroy");
        listener = null;
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
    }

    public void start(OrientationListener listener) {
        Logger.log("ScreenOrientationMonitor", "begin");
        this.listener = listener;
        // Only one sensor listener is ever created; a repeated start just replaces the callback.
        if (orientationListener == null) {
            orientationListener = new OrientationEventListener(context) {
                public void onOrientationChanged(int degree) {
                    // ORIENTATION_UNKNOWN arrives when the device lies flat and carries no usable
                    // angle.
                    if (degree != ORIENTATION_UNKNOWN) {
                        updateOrientation(degree);
                    }
                }
            };
            orientationListener.enable();
        }
    }

    /**
     * Receives bucket values 0 to 3, with the previous bucket first.
     */
    public interface OrientationListener {
        void onOrientationChanged(int oldOrientation, int newOrientation);
    }
}
