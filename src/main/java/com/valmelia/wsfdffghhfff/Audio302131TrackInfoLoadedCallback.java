/*
 * Callback that shows a TrackInfo result for the item in dialog 2. It copies artist, album and
 * year from the info, takes title and description from the item, and always blanks shoutcast.
 */
package com.valmelia.wsfdffghhfff;

final class Audio302131TrackInfoLoadedCallback
	implements TrackInfoCallback {
	
	final Audio302131 owner;
	final com.valmelia.wsfdffghhfff.AudioItem item;
	
	Audio302131TrackInfoLoadedCallback(Audio302131 owner, com.valmelia.wsfdffghhfff.AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(com.valmelia.wsfdffghhfff.TrackInfo trackInfo) {
		// Dialog 3 and the pending request are cleared before the fields are filled.
		owner.removeDialog(3);
		owner.trackInfoLoader = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with empty artist, album and year instead of an
		// earlier track's values.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Set before showDialog, which runs after it.
		owner.showingTrackInfo = true;
		// The scroll offset restarts at 0 for each item shown.
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}

}
