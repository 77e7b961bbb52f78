package com.obtato.brnbs;

final class Audio130328_ShowItemInfo implements Runnable {
    final Audio130328 owner;
    final AudioItem audioItem;

    Audio130328_ShowItemInfo(Audio130328 audio130328, AudioItem audioItem) {
        this.owner = audio130328;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // This gives the same fields as a null-metadata callback: title and description come from
        // the item and the rest are blank. Here pendingTrackItem is cleared before the fields are
        // set.
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
