/*
 * Callback that hands a filled TrackInfo to the one that asked for it.
 */
package com.bririvia.sherine;

/**
 * Told on the main thread when a track's tags have been read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
