package com.obtato.brnbs;

/**
 * Receives the outcome of a DeleteFileTask on the main thread.
 */
public interface DeleteCallback {
    void onResult(boolean deleted);
}
