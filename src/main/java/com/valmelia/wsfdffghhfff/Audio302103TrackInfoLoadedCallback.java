/*
 * Receives the result of a track-info lookup for one item and moves the owner from dialog 3 to
 * dialog 2. Title and description always come from the item, artist, album and year come from the
 * result when there is one, and the shoutcast field is always cleared.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302103TrackInfoLoadedCallback implements
        TrackInfoCallback {
    private final AudioItem item;
    private final Audio302103 owner;

    Audio302103TrackInfoLoadedCallback(Audio302103 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * The dialog is dismissed and the pending lookup cancelled before the fields are filled.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        // Only the reference is checked, so a non-null result with null fields copies those nulls
        // as they are.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
