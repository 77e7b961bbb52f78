package com.obtato.brnbs;

final class Audio130341$17 implements MetadataCallback {
    final Audio130341 this$0;
    final AudioItem val$item;

    Audio130341$17(Audio130341 audio130341, AudioItem audioItem) {
        this.this$0 = audio130341;
        this.val$item = audioItem;
    }

    /**
     * Fills the track-info fields from the item and the metadata, then replaces dialog 3 with
     * dialog 2. Null metadata leaves artist, album and year empty. Shoutcast is always cleared.
     */
    @Override
    public final void onMetadata(TrackMetadata info) {
        this.this$0.removeDialog(3);
        Audio130341.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio130341.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio130341.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
