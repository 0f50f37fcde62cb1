/*
 * Told by FullScreenHelper when the system navigation bar appears or goes away in full screen.
 */
package com.obmeria.playerlibrary.ijkplayer.media;

public interface UiVisibilityListener {
    void onNavigationShown();

    void onNavigationHidden();
}
