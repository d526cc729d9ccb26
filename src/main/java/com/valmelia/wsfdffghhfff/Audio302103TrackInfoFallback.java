/*
 * Clears the owner's pendingTask and gettingTrackInfo, fills the track-info fields from the item
 * alone, and replaces dialog 3 with dialog 2.
 */
package com.valmelia.wsfdffghhfff;

/**
 * Shows the track-info dialog with only the item's title and description. All looked-up fields
 * are blank.
 */
final class Audio302103TrackInfoFallback implements Runnable {
    private final Audio302103 owner;
    private final AudioItem item;

    Audio302103TrackInfoFallback(Audio302103 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Both pending references are nulled, so no lookup state is left on the owner once dialog
        // 2 is shown.
        owner.pendingTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll offset restarts at 0 for the new content.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
