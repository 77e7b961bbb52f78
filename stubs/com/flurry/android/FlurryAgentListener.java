/*
 * Stand-in for the Flurry listener that is told when an analytics session has started.
 */
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
