package com.obtato.brnbs;

/**
 * The cache settings. No preference file or key exists for them, so they are fixed: caching is
 * on, so DOWNLOAD and DELETE do what they say, and queued entries are not downloaded unattended.
 */
final class CachePreferences {

    private CachePreferences() {
    }

    static boolean isCachingEnabled() {
        return true;
    }

    static boolean shouldDownloadQueued() {
        return false;
    }
}
