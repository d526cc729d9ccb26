/*
 * Shows track info built from the item alone: removes dialog 3, clears metadataTask and
 * pendingItem, copies the item's title and description, empties artist, album, year and shoutcast,
 * resets the scroll, then shows dialog 2.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302085TrackInfoFallback implements Runnable {
	final Audio302085 owner;
	final AudioItem item;
	
	Audio302085TrackInfoFallback( Audio302085 owner, AudioItem item ) { this.owner = owner; this.item = item; }
		
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
