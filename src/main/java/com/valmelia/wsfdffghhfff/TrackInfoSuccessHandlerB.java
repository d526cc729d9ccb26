/*
 * Fills the owner's track-info fields from a TrackInfo result and opens dialog 2. Title and
 * description always come from the item, and shoutcast is always blank. Artist, album and year
 * come from the result, or are set to empty strings when it is null. It also clears the owner's
 * pending task and item and resets the scroll position.
 */
package com.valmelia.wsfdffghhfff;

final class TrackInfoSuccessHandlerB implements TrackInfoCallback {
    final Audio302049 owner;
    final AudioItem item;

    TrackInfoSuccessHandlerB(Audio302049 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo ti) {
        // Dialog 3 is the wait dialog, dialog 2 shows the track info.
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
