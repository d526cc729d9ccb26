package com.valmelia.wsfdffghhfff;

final class Audio302102TrackInfoFallback implements Runnable {
    final Audio302102 audio;
    final AudioItem item;

    Audio302102TrackInfoFallback(Audio302102 owner, AudioItem item) {
        this.audio = owner;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // This runs in place of the track info callback. It shows dialog 2 with only the title and
        // description, and all other metadata blank.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoScrollY = 0;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
