/*
 * Single-method callback, so a lambda can serve as the listener.
 */
package com.ixlerel.dev5820.app759719;

/**
 * Receives a track's tags, or null when it has none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
