/*
 * Callback for Audio302056's track-info lookup. It closes dialog 3, drops trackInfoTask and
 * pendingItem, and fills the track-info fields from the result and the item. It then opens dialog
 * 2 scrolled to the top.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302056TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio302056 outer;
    final AudioItem item;

    Audio302056TrackInfoLoadedCallback(Audio302056 owner, AudioItem item) {
        this.outer = owner;
        this.item = item;
    }

    @Override // com.valmelia.wsfdffghhfff.TrackInfoCallback
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null TrackInfo leaves artist, album and year as empty strings, never null, while title
        // and description still come from the item.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        this.outer.trackInfoScrollY = 0;
        this.outer.showDialog(2);
    }
}
