/*
 * Runnable that opens dialog 2 for item without fetched details: it removes dialog 3, nulls
 * currentLoader and pendingItem, zeroes the scroll, and fills title and description from the item
 * with the other fields empty.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302140TrackInfoFallback implements Runnable {
	
	final AudioItem item;
	
	final Audio302140 owner;
	
	Audio302140TrackInfoFallback(Audio302140 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.currentLoader = null;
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
