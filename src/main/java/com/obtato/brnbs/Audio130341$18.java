package com.obtato.brnbs;

final class Audio130341$18 implements Runnable {
    final Audio130341 this$0;
    final AudioItem val$item;

    Audio130341$18(Audio130341 audio130341, AudioItem audioItem) {
        this.this$0 = audio130341;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // This gives the same fields as a null-metadata callback: title and description come from
        // the item and the rest are blank. Here access$5300 runs before the fields are set.
        this.this$0.removeDialog(3);
        Audio130341.access$5100(this.this$0);
        Audio130341.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio130341.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
