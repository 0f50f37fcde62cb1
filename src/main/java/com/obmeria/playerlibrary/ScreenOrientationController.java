/*
 * Maps orientation readings from an OrientationMonitor onto the full-screen calls of one
 * PlayerControl.
 */
package com.obmeria.playerlibrary;

import android.content.Context;

import com.taldatec.common.log.Logger;
import com.taldatec.common.monitor.OrientationMonitor;

/**
 * Enters full screen in landscape and leaves it in portrait while started. Calling start again is a no-op until
 * stop.
 */
public class ScreenOrientationController {

    private Context context;
    private OrientationMonitor orientationDetector;
    private PlayerControl controller;

    public ScreenOrientationController(Context context, PlayerControl controller) {
        this.context = context;
        this.controller = controller;
    }

    public void start() {
        Logger.log("ScreenOrientationController", "start");
        // The monitor's existence serves as the started flag; stop clears it, so a later start
        // builds a fresh monitor.
        if (orientationDetector == null) {
            orientationDetector = new OrientationMonitor(context);
            orientationDetector.start(new OrientationMonitor.OrientationListener() {
                @Override
                public void onOrientationChanged(int last, int now) {
                    // 0: portrait, 1 and 3: landscape
                    switch (now) {
                        case 0:
                            // Only now decides, and last is not read; the same reading twice calls
                            // the controller twice.
                            controller.exitFullScreen();
                            break;

                        case 1:
                        case 3:
                            controller.enterFullScreen();
                            break;

                        // Any other value, including 2, leaves the full-screen state as it is.
                        default:
                            break;
                    }
                }
            });
        }
    }

    public void stop() {
        Logger.log("ScreenOrientationController", "stop");
        if (orientationDetector != null) {
            orientationDetector.stop();
            orientationDetector = null;
        }
    }
}
