/*
 * Passes the results of a stream metadata load for one audio item back to the Audio130328 screen
 * that started it: loaded metadata goes to showTrackInfo, and some status reports set lastBadHtml.
 */
package com.obtato.brnbs;

final class Audio130328_StreamInfoCallback implements TrackInfoLoadTask.LoadCallback {
    final Audio130328 owner;
    final AudioItem audioItem;

    Audio130328_StreamInfoCallback(Audio130328 audio130328, AudioItem audioItem) {
        this.owner = audio130328;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata mediaData) {
        // The metadata is shown with the item fixed at construction.
        this.owner.showTrackInfo(this.audioItem, mediaData);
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
