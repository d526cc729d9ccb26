package com.valmelia.wsfdffghhfff;

final class Audio302102$17 implements TrackInfoListener {
    final Audio302102 audio;
    final AudioItem item;

    Audio302102$17(Audio302102 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override // com.valmelia.wsfdffghhfff.TrackInfoListener
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio302102.access$5100(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null trackInfo leaves artist, album and genre empty instead of null, so they never
        // hold null.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoGenre = trackInfo.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoNote = "";
        this.audio.infoPath = this.item.path;
        Audio302102.access$4900(this.audio);
        this.audio.infoShowing = true;
        Audio302102.access$5300(this.audio);
        this.audio.showDialog(2);
    }
}
