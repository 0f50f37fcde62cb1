/*
 * Holder shared by every player a container builds: an enabled flag and one LoggingPlayerListener
 * that lives as long as the holder.
 */
package com.obmeria.playerlibrary;

public class PlayerProxyHolder {
    private boolean enabled;
    private LoggingPlayerListener listener = new LoggingPlayerListener();

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public LoggingPlayerListener getListener() {
        return listener;
    }
}
