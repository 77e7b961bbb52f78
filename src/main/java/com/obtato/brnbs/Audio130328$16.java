package com.obtato.brnbs;

final class Audio130328$16 implements TrackInfoLoadTask.LoadCallback {
    final Audio130328 this$0;
    final AudioItem val$item;

    Audio130328$16(Audio130328 audio130328, AudioItem audioItem) {
        this.this$0 = audio130328;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata mediaData) {
        Audio130328.access$3100(this.this$0, this.val$item, mediaData);
    }

    @Override
    public final void onStatus(String html, int status) {
        // Only statuses -3 and -1 keep the returned html. Every other status is ignored.
        switch (status) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
            default:
        }
    }
}
