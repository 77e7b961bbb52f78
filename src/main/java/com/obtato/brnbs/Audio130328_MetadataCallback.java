/*
 * Copies the tags read for an audio item into the owning Audio130328's track-info fields, then
 * shows dialog 2. Null tags blank the artist, album and year, so the fields match what
 * Audio130328_ShowItemInfo sets.
 */
package com.obtato.brnbs;

final class Audio130328_MetadataCallback implements MetadataCallback {
    final Audio130328 owner;
    final AudioItem audioItem;

    Audio130328_MetadataCallback(Audio130328 audio130328, AudioItem audioItem) {
        this.owner = audio130328;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata info) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.audioItem.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast and description fields never come from the tags: shoutcast is always blank
        // and description comes from the item.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(2);
    }
}
