/*
 * Fills the owner's track info fields from one callback and then opens dialog 2. Progress dialog 3
 * is removed and currentTask and pendingTrack are cleared first. Title and description come from
 * the item bound at construction. Artist, album and year come from the TrackInfo, or are empty
 * strings when it is null. Shoutcast text is cleared and the scroll offset is set to zero, so the
 * dialog opens at the top.
 */
package com.valmelia.wsfdffghhfff;

/**
 * Callback which shows the track information dialog once track information has been retrieved.
 */
final class Audio302083TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio302083 owner;
    final AudioItem item;

    Audio302083TrackInfoLoadedCallback(Audio302083 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.currentTask = null;
        this.owner.pendingTrack = null;
        this.owner.trackInfoTitle = item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoScrollY = 0;
        this.owner.showDialog(2);
    }
}
