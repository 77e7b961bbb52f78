package com.obtato.brnbs;

/**
 * Metadata load callback for one audio item; results go to the owner that created it.
 */
final class Audio184733$16 implements TrackInfoLoadTask.LoadCallback {
    final Audio184733 owner;
    final AudioItem audioItem;

    Audio184733$16(Audio184733 audio, AudioItem item) {
        this.owner = audio;
        this.audioItem = item;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        Audio184733.access$3100(this.owner, this.audioItem, metadata);
    }

    @Override
    public final void onStatus(String message, int code) {
        // only codes -1 and -3 keep the message
        switch (code) {
            case -3:
            case -1:
                this.owner.lastErrorHtml = message;
                break;
            // Any other code leaves lastErrorHtml as it was.
            default:
                break;
        }
    }
}
