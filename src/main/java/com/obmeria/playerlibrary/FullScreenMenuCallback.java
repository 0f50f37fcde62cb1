/*
 * Callback, passed from PlayerContainerView down to the current player, for showing a full-screen
 * menu in a given view group.
 */
package com.obmeria.playerlibrary;

import android.view.ViewGroup;

public interface FullScreenMenuCallback {
    void showFullScreenMenu(ViewGroup view);
}
