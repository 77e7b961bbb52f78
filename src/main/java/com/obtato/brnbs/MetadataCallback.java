package com.obtato.brnbs;

/**
 * Receives the tags of a track on the UI thread; null when they could not be read.
 */
interface MetadataCallback {
    void onMetadata(TrackMetadata info);
}
