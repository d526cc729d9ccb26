/*
 * Fills the owner's track info fields from a fetched TrackInfo and the item, then replaces dialog
 * 3 with dialog 2.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302102TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio302102 owner;
    final AudioItem item;

    Audio302102TrackInfoLoadedCallback(Audio302102 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override // com.valmelia.wsfdffghhfff.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        // The task and pending item references are dropped as soon as a result arrives, whether or
        // not trackInfo is null.
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year empty instead of null, so they never
        // hold null.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // TrackInfo is read only for artist, album and year, so shoutcast is blanked on every
        // call.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        // The scroll offset resets to 0 on every call, before showDialog(2).
        this.owner.trackInfoScrollY = 0;
        this.owner.showDialog(2);
    }
}
