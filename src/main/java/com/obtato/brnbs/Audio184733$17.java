package com.obtato.brnbs;

/**
 * Fills the owner's track-info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio184733$17 implements MetadataCallback {
    final Audio184733 owner;
    final AudioItem audioItem;

    Audio184733$17(Audio184733 audio, AudioItem item) {
        this.owner = audio;
        this.audioItem = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        Audio184733.access$5100(this.owner);
        this.owner.trackInfoTitle = this.audioItem.title;
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            // With null metadata, artist, album and year are blank. Title and description always
            // come from the audio item.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        Audio184733.access$4900(this.owner);
        this.owner.showingTrackInfo = true;
        Audio184733.access$5300(this.owner);
        this.owner.showDialog(2);
    }
}
