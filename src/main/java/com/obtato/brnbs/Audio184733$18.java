package com.obtato.brnbs;

/**
 * Fallback that shows dialog 2 with only the item's title and description, with every metadata
 * field blank.
 */
final class Audio184733$18 implements Runnable {
    final Audio184733 owner;
    final AudioItem audioItem;

    Audio184733$18(Audio184733 audio, AudioItem item) {
        this.owner = audio;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio184733.access$5100(this.owner);
        Audio184733.access$5300(this.owner);
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        Audio184733.access$4900(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
