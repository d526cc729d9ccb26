/*
 * Opens dialog 2 for an item using only its title and description, after removing dialog 3 and
 * clearing the pending task and item.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302120TrackInfoFallback implements Runnable {
	final Audio302120 owner;
	final AudioItem item;

	Audio302120TrackInfoFallback(Audio302120 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// This sets the same fields as the null-info case in Audio302120TrackInfoLoadedCallback.
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		// Blanking these keeps the previous track's values out of the dialog.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
