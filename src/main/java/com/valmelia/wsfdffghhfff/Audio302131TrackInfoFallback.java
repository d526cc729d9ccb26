/*
 * Runnable that opens dialog 2 for an item without fetched details: it drops dialog 3 and the
 * pending request, then fills title and description from the item and blanks artist, album, year
 * and shoutcast.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302131TrackInfoFallback implements java.lang.Runnable {

	final Audio302131 owner;
	final com.valmelia.wsfdffghhfff.AudioItem item;
	
	Audio302131TrackInfoFallback(Audio302131 owner, com.valmelia.wsfdffghhfff.AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoLoader = null;
		owner.pendingItem = null;
		// Unlike the track-info callback, this resets the scroll before the fields are filled.
		owner.trackInfoScrollY = 0;
		// The title comes from the item itself, so it is shown even though no info was fetched.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);

	}

}
