package com.obtato.brnbs;

/**
 * The audio cache as AudioCacheService and AudioCacheMap offer it. Getters never return null:
 * an unknown uri gives CacheItem.empty(), Status.NONE, false or "".
 */
public interface CachedTrackInfo {
    CacheItem getItem(String uri);

    /**
     * Absolute path of the directory the cached audio files are written to.
     */
    String getCacheDirPath();

    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, CacheItem.Status status);

    /**
     * Creates the entry when absent; a changed status is passed to the listener.
     */
    void setStatus(String uri, CacheItem.Status status);

    void setFilePath(String uri, String filePath);

    void setDownloaded(String uri, boolean downloaded);

    boolean hasItem(String uri);

    /**
     * True for an entry that was downloaded and has a path; whether the file still exists is left
     * to the caller.
     */
    boolean isCached(String uri);

    CacheItem.Status getStatus(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    String generatePath(String uri);
}
