/*
 * Stand-in for the Flurry listener that is told when an analytics session has started
 * (com.flurry.android.b).
 */
package com.flurry.android;

public interface b {
    void a();
}
