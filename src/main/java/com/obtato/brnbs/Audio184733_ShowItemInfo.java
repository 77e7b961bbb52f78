/*
 * Run by an Audio184733 screen for one audio item, it clears the load state, resets every
 * track-info field and swaps the progress dialog for the info dialog.
 */
package com.obtato.brnbs;

/**
 * Fallback that shows the track info dialog with only the item's title and description, with
 * every metadata field blank.
 */
final class Audio184733_ShowItemInfo implements Runnable {
    final Audio184733 owner;
    final AudioItem audioItem;

    Audio184733_ShowItemInfo(Audio184733 audio, AudioItem item) {
        this.owner = audio;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio184733.DIALOG_GET_TRACK_INFO);
        this.owner.trackInfoTask = null;
        // Both are cleared before any field is set, unlike the metadata callback, which clears
        // pendingTrackItem last.
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        // Each item's info opens scrolled to the top.
        this.owner.trackInfoScrollY = 0;
        // The flag is set before showDialog is called.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio184733.DIALOG_SHOW_TRACK_INFO);
    }
}
