package com.obtato.brnbs;

/**
 * How podcast tracks are played.
 */
public enum PlaybackPreference {
    STREAM
}
