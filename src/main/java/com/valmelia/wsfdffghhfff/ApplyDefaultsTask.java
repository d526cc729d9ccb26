/*
 * Closes the owner's dialog 3, clears its current task and pending item, fills the track-info
 * fields from the item's title and description alone, then shows dialog 2.
 */
package com.valmelia.wsfdffghhfff;

final class ApplyDefaultsTask implements Runnable {
    final Audio302139 audio;
    final AudioItem item;

    ApplyDefaultsTask(Audio302139 owner, AudioItem item) {
        this.audio = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The owner's task and pending item are cleared here, before the dialog is shown.
        this.audio.currentTask = null;
        this.audio.pendingItem = null;
        // Unlike Audio302139InfoLoadedCallback, the scroll is reset before the fields are filled and
        // before showingTrackInfo is set.
        this.audio.trackInfoScrollY = 0;
        this.audio.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so that values left from an earlier track
        // never appear next to this item's title.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
