/*
 * Receives a track's metadata, or null. Artist, album and year are copied from the metadata, while
 * title and description come from the item itself. It also clears the owner's pending task and
 * item.
 */
package com.obtato.brnbs;

/**
 * Fills the owner's track-info fields for one item, then swaps the progress dialog for the
 * track info dialog.
 */
final class Audio184733_MetadataCallback implements MetadataCallback {
    final Audio184733 owner;
    final AudioItem audioItem;

    Audio184733_MetadataCallback(Audio184733 audio, AudioItem item) {
        this.owner = audio;
        this.audioItem = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.owner.removeDialog(Audio184733.DIALOG_GET_TRACK_INFO);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.audioItem.title;
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        // Resetting the scroll makes the dialog open at the top for each track.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(Audio184733.DIALOG_SHOW_TRACK_INFO);
    }
}
