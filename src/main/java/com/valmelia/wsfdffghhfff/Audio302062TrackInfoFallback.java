/*
 * Runnable that opens the track-info dialog with only the item's own title and description: it
 * removes dialog 3, clears the pending fetch, blanks artist, album, year and shoutcast text,
 * resets the scroll and shows dialog 2.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302062TrackInfoFallback implements Runnable {

	final Audio302062 owner;
	final AudioItem item;
	
	Audio302062TrackInfoFallback(Audio302062 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoScrollY = 0;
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
