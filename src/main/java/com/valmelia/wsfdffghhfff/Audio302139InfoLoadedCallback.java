package com.valmelia.wsfdffghhfff;

/**
 * Handles a finished track-info lookup for one item: closes dialog 3, clears the owner's current
 * task and pending item, copies the item's title and description together with the result's
 * artist, album and year into the owner, then shows dialog 2.
 */
final class Audio302139InfoLoadedCallback implements TrackInfoCallback {
    final Audio302139 owner;
    final AudioItem item;

    Audio302139InfoLoadedCallback(Audio302139 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.currentTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blanked so that
        // earlier values do not show.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The fields are updated before showingTrackInfo is set and the scroll is reset.
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoScrollY = 0;
        this.owner.showDialog(2);
    }
}
