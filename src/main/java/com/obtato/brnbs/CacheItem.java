package com.obtato.brnbs;

/**
 * One entry of the audio cache. Callers only read the fields; AudioCacheMap is the writer.
 */
public class CacheItem {

    /**
     * The names travel as Status.name() in the STATUS_CHANGE broadcast and are written by name to
     * the cache file, so they must not change.
     */
    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * The file was fully downloaded.
     */
    public boolean downloaded;
    public Status status = Status.NONE;
    /**
     * Saved playback position in the player's unit; 0 plays from the start.
     */
    int progress;
    /**
     * Absolute path of the cached file, "" if none.
     */
    String filePath = "";

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        downloaded = other.downloaded;
        status = other.status;
        progress = other.progress;
        filePath = other.filePath;
    }

    public static CacheItem empty() {
        return new CacheItem();
    }
}
