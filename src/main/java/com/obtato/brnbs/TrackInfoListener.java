package com.obtato.brnbs;

/**
 * Receives the result of a track info task once, on the UI thread. Null or StreamMetadata.empty()
 * means there is no stream data to show.
 */
interface TrackInfoListener {
    void onTrackInfoCompleted(StreamMetadata metadata);
}
