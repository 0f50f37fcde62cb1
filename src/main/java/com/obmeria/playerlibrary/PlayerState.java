/*
 * Playback states reported to listeners, plus an error record that notes whether the device was
 * offline when the error was built.
 */
package com.obmeria.playerlibrary;

import com.taldatec.common.app.AppContext;
import com.taldatec.common.bus.BusRegistry;

public enum PlayerState {
    PREPARING,
    PREPARED,
    PLAYING,
    PAUSED,
    COMPLETED,
    ERROR,
    AD_PLAYING;

    public static class ErrorInfo {
        public int code = 0;
        public int offline = 0;
        public String message;

        public ErrorInfo(int error, String message) {
            this.code = error;
            this.message = message;

            // Connectivity is sampled once here, at construction, not when the error is later
            // logged.
            if (!BusRegistry.getInstance(AppContext.get()).isConnected()) {
                this.offline = 1;
            }
        }

        @Override
        public String toString() {
            return "c=" + code + "&r=" + offline + "&m=" + message;
        }
    }
}
