package com.obtato.brnbs;

/**
 * The values of a live stream's SHOUTcast v1 status page (/7.html). Only TrackInfoLoadTask creates
 * one; callers compare with empty() by identity to tell "no stream data" from real data.
 */
class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The song now playing; "" when the page gave none, never null.
     */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * The one shared instance that stands for "no stream data".
     */
    static StreamMetadata empty() {
        return EMPTY;
    }
}
