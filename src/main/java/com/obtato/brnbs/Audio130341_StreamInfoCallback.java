/*
 * Passes the results of a stream metadata load for one audio item back to the Audio130341 screen
 * that started it: loaded metadata goes to postTrackInfo, and some status reports set lastBadHtml.
 */
package com.obtato.brnbs;

final class Audio130341_StreamInfoCallback implements TrackInfoLoadTask.LoadCallback {
    final Audio130341 owner;
    final AudioItem audioItem;

    Audio130341_StreamInfoCallback(Audio130341 audio130341, AudioItem audioItem) {
        this.owner = audio130341;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata mediaData) {
        // The metadata is paired with the item fixed at construction.
        this.owner.postTrackInfo(this.audioItem, mediaData);
    }

    @Override
    public final void onStatus(String url, int status) {
        // Only a bad or missing status page keeps the URL. Every other status is ignored.
        switch (status) {
            case TrackInfoLoadTask.STATUS_BAD_PAGE:
            case TrackInfoLoadTask.STATUS_NO_PAGE:
                // A later bad status overwrites any URL kept earlier.
                this.owner.lastBadHtml = url;
            default:
        }
    }
}
