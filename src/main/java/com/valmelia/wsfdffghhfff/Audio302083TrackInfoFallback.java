/*
 * When run, closes progress dialog 3 and clears currentTask and pendingTrack, so the owner no
 * longer sees a request in flight. It then blanks artist, album, year and shoutcast text, resets
 * the scroll offset, sets showingTrackInfo and opens dialog 2.
 */
package com.valmelia.wsfdffghhfff;

/**
 * Runnable used to display the track information dialog with only the item's own title and description.
 */
final class Audio302083TrackInfoFallback implements Runnable {
    final Audio302083 owner;
    final AudioItem item;

    Audio302083TrackInfoFallback(Audio302083 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.currentTask = null;
        this.owner.pendingTrack = null;
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
