package com.valmelia.wsfdffghhfff;

/**
 * Fills the track info fields from the lookup and shows dialog 2 after removing dialog 3.
 */
final class Audio302139InfoLoadedCallback implements TrackInfoCallback {
    final Audio302139 audio;
    final AudioItem item;

    Audio302139InfoLoadedCallback(Audio302139 owner, AudioItem item) {
        this.audio = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.currentTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, and the title and description still come
        // from the item.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The fields are updated before showingTrackInfo is set and the scroll is reset.
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoScrollY = 0;
        this.audio.showDialog(2);
    }
}
