package com.valmelia.wsfdffghhfff;

final class Audio302102$18 implements Runnable {
    final Audio302102 audio;
    final AudioItem item;

    Audio302102$18(Audio302102 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // This runs in place of the track info callback. It shows dialog 2 with only the title and
        // path, and all other metadata blank.
        this.audio.removeDialog(3);
        Audio302102.access$5100(this.audio);
        Audio302102.access$5300(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoNote = "";
        this.audio.infoPath = this.item.path;
        Audio302102.access$4900(this.audio);
        this.audio.infoShowing = true;
        this.audio.showDialog(2);
    }
}
