package com.valmelia.wsfdffghhfff;

final class Audio302102TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio302102 audio;
    final AudioItem item;

    Audio302102TrackInfoLoadedCallback(Audio302102 owner, AudioItem item) {
        this.audio = owner;
        this.item = item;
    }

    @Override // com.valmelia.wsfdffghhfff.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year empty instead of null, so they never
        // hold null.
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
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoScrollY = 0;
        this.audio.showDialog(2);
    }
}
