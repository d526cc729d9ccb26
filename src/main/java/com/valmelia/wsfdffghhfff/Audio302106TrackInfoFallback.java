/*
 * Shows dialog 2 for an item using only its title and description, with artist, album, year and
 * shoutcast left blank.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302106TrackInfoFallback implements Runnable {	final AudioItem item;
	final Audio302106 owner;
	Audio302106TrackInfoFallback(Audio302106 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The task and pending item are cleared and the scroll offset reset before dialog 2 is
		// shown.
		owner.trackInfoTask = null;
		owner.pendingItem = null;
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
