/*
 * A runnable that ends a track info request on the owner without lookup data. It removes dialog 3,
 * clears infoTask and pendingItem, blanks the artist, album, year and station fields, resets the
 * scroll to the top and then shows dialog 2.
 */
package com.valmelia.wsfdffghhfff;

/**
 * Shows dialog 2 with only item's title and description; no other track details are used.
 */
final class Audio302113TrackInfoFallback implements Runnable {
	final Audio302113 owner;
	final AudioItem item;

	Audio302113TrackInfoFallback(Audio302113 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.infoTask = null;
		this.owner.pendingItem = null;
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
