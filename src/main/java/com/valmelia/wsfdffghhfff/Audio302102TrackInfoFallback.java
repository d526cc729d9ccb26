package com.valmelia.wsfdffghhfff;

final class Audio302102TrackInfoFallback implements Runnable {
    final Audio302102 owner;
    final AudioItem item;

    Audio302102TrackInfoFallback(Audio302102 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // This runs in place of the track info callback. It shows dialog 2 with only the title and
        // description, and all other metadata blank.
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
