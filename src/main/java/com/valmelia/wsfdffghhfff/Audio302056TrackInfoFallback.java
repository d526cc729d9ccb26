/*
 * Runnable for Audio302056 that opens dialog 2 with only the item's title and description. It
 * closes dialog 3, drops trackInfoTask and pendingItem, blanks artist, album, year and shoutcast,
 * and resets the scroll to 0.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302056TrackInfoFallback implements Runnable {
    final Audio302056 outer;
    final AudioItem item;

    Audio302056TrackInfoFallback(Audio302056 owner, AudioItem item) {
        this.outer = owner;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoScrollY = 0;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
