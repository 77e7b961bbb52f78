package com.obtato.brnbs;

/**
 * Metadata load callback for one audio item; results go to the owner that created it.
 */
final class Audio184733_StreamInfoCallback implements TrackInfoLoadTask.LoadCallback {
    final Audio184733 owner;
    final AudioItem audioItem;

    Audio184733_StreamInfoCallback(Audio184733 audio, AudioItem item) {
        this.owner = audio;
        this.audioItem = item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        this.owner.showTrackInfo(this.audioItem, metadata);
    }

    @Override
    public final void onStatus(String url, int status) {
        // Only a bad or missing status page keeps the URL.
        switch (status) {
            case TrackInfoLoadTask.STATUS_BAD_PAGE:
            case TrackInfoLoadTask.STATUS_NO_PAGE:
                this.owner.lastErrorHtml = url;
                break;
            // Any other status leaves lastErrorHtml as it was.
            default:
                break;
        }
    }
}
