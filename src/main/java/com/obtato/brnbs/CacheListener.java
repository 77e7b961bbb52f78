package com.obtato.brnbs;

/**
 * Told of every status change of a cache entry; may be called on any thread.
 */
public interface CacheListener {
    void onStatusChanged(String uri, CacheItem.Status newStatus);
}
