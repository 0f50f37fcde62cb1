/*
 * Receives the picked resolution name, or null when nothing changed.
 */
package com.obmeria.playerlibrary.ijkplayer.controller;

public interface ResolutionListener {

    void onResolutionSelected(String resolution);
}
