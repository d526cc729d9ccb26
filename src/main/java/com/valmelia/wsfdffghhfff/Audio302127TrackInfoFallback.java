/*
 * Shows the track info dialog with only the item's title and description, after closing dialog 3
 * and clearing the pending fetch state.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302127TrackInfoFallback implements Runnable {
	
	final Audio302127 owner;
	final AudioItem item;
	
	Audio302127TrackInfoFallback(Audio302127 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        // Blank fields replace any values left over from an earlier track.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
